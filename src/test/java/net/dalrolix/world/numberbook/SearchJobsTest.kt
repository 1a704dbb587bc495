/*
 * Runs the caller-search screens under Robolectric against the test server reached through
 * `server` and `call`. SearchTestBase allows overlay drawing for each test and adds helpers that
 * open the search screen, submit a number, take the next started intent, and set up a paid special
 * user with uploaded photos. Each test signs in, seeds users and contacts on the server, goes
 * online and searches. It then builds the result activity from the intent the search screen
 * started and checks rows, visibility, toasts, started intents and the local DatabaseHandler
 * tables. Because nextStarted removes the intent it returns, each click that starts a screen must
 * be paired with exactly one nextStarted call, in order.
 */
package net.dalrolix.world.numberbook

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import net.cydelia.kwaitcaller.R
import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.NormalUserProfile
import net.dalrolix.world.numberbook.activities.ui.SearchByNameResult
import net.dalrolix.world.numberbook.activities.ui.SettingsActivity
import net.dalrolix.world.numberbook.activities.ui.SoecialUserSearchActivity
import net.dalrolix.world.numberbook.activities.ui.SpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Helpers shared by the search and result tests. */
abstract class SearchTestBase : AppTestBase() {
    /**
     * Overlay drawing is reported as allowed before every test in these classes, so screens that
     * check that permission take their normal path.
     */
    @Before
    fun overlayAllowed() = ShadowSettings.setCanDrawOverlays(true)

    /**
     * Resets the overlay flag after each test so the allowed state does not carry into other test
     * classes.
     */
    @After
    fun overlayReset() = ShadowSettings.setCanDrawOverlays(false)


    /**
     * Builds the search activity through its whole lifecycle, then calls settle() before returning
     * it so pending work has run before the test reads views.
     */
    fun searchScreen() = Robolectric.buildActivity(SoecialUserSearchActivity::class.java).setup().get().also { settle() }

    /**
     * Only types into the number field and clicks search; the caller checks the toast or reads the
     * started intent with nextStarted.
     */
    fun searchNumber(screen: Activity, number: String) {
        screen.findViewById<EditText>(R.id.et_search_number).setText(number)
        screen.findViewById<View>(R.id.btn_search_number).performClick()
    }

    /**
     * Polls with peek, which leaves the queue unchanged, until some intent is queued, then takes
     * it with nextStartedActivity, which removes it. Successive calls therefore return successive
     * intents, and a click that starts nothing makes this wait time out.
     */
    fun nextStarted(activity: Activity): Intent {
        waitUntil { settle(); shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Gives the resource id the view's current drawable was loaded from, so an icon swap can be
     * checked by resource rather than by pixels.
     */
    fun drawableRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /** Makes a paid special user [name] reachable on [phone], with [photos] ("a-b-") on the server. */
    fun specialUser(name: String, phone: String, gender: String, photos: String): Session {
        // The paid user is always created with the same phone number, so this helper can run only
        // once per test.
        val pro = newUser("50005555", "Pro")
        // Runs the upgrade in order: request the pack, send the profile fields, then confirm the
        // phone with the SMS code the server issued for that number. The `!!` fails the test at
        // once if no code was issued.
        call("newupgradeuser", "userId" to pro.userId, "token" to pro.token, "packType" to "2")
        call("upgradeuser", "userId" to pro.userId, "token" to pro.token, "contName" to name, "jobTitle" to "Dentist",
                "advEmail" to "pro@example.com", "advGender" to gender, "phoneNo" to phone)
        call("verifycode", "userId" to pro.userId, "token" to pro.token, "code" to server.smsCodeFor(phone)!!)
        // Splitting "a-b-" on "-" gives "a", "b" and an empty string; the empty piece is dropped,
        // so the files "<userId>-a.jpg" and "<userId>-b.jpg" are uploaded before the photo list is
        // sent.
        photos.split("-").filter { it.isNotEmpty() }.forEach { putPhoto("${pro.userId}-$it.jpg") }
        // The raw photo string, trailing dash included, is what is stored as the user's photo
        // list.
        call("updatephoto2", "userId" to pro.userId, "token" to pro.token, "photoStr" to photos)
        return pro
    }

    /** Puts a photo on the server stand-in as the app's upload does. */
    private fun putPhoto(name: String) {
        // Encodes a 40×30 bitmap as PNG in memory, so each uploaded file holds real image bytes
        // that the app can decode into a BitmapDrawable.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val conn = URL(server.baseUrl() + "special/uploadfile").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The boundary declared here, "b", must match the "--b" markers written in the body, or
        // the server cannot find the file part.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b")
        conn.outputStream.use {
            it.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n\r\n".toByteArray() + png + "\r\n--b--\r\n".toByteArray())
        }
        // Reading responseCode sends the request, and anything other than 200 fails the setup
        // before the search starts.
        assertEquals(200, conn.responseCode)
    }

}

class SearchJobsTest : SearchTestBase() {

    @Test
    fun searchScreenShowsTabsAndDrawerRowsStartTheirIntents() {
        signIn(newUser("50001111", "Me"))
        // The drawer's balance row shows the "points" preference after the localized label, so "7"
        // appears as "<label> 7".
        setPref("points", "7")
        val screen = searchScreen()
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf(app.getString(R.string.search_by_number), app.getString(R.string.search_by_name)),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val drawer = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val balance = app.getString(R.string.your_balance_is)
        assertEquals("$balance 7", row(drawer, 0).findViewById<TextView>(R.id.points_count).text.toString())
        assertEquals(listOf(R.string.profile, R.string.settings, R.string.shareApp, R.string.contact_support).map { app.getString(it) },
                (1..4).map { row(drawer, it).findViewById<TextView>(R.id.tv_nav_drawer).text.toString() })

        // Changing the preference and then opening the drawer must show "9", so the balance is
        // read again when the drawer opens, not only when the screen is created.
        setPref("points", "9")
        screen.findViewById<DrawerLayout>(R.id.DrawerLayout).openDrawer(GravityCompat.START, false)
        assertEquals("$balance 9", row(drawer, 0).findViewById<TextView>(R.id.points_count).text.toString())

        row(drawer, 1).performClick()
        assertEquals(NormalUserProfile::class.java.name, nextStarted(screen).component!!.className)
        // With packageID set to "2", the profile row is still expected to open NormalUserProfile,
        // so the destination does not depend on that preference.
        setPref("packageID", "2")
        row(drawer, 1).performClick()
        assertEquals(NormalUserProfile::class.java.name, nextStarted(screen).component!!.className)
        row(drawer, 2).performClick()
        assertEquals(SettingsActivity::class.java.name, nextStarted(screen).component!!.className)
        row(drawer, 3).performClick()
        // Sharing is wrapped in a chooser; the real ACTION_SEND intent is carried in EXTRA_INTENT.
        val share = nextStarted(screen)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        row(drawer, 4).performClick()
        val mail = nextStarted(screen)
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The support row sends mail to exactly one recipient.
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.size)
    }

    @Test
    fun numberTabListsNamesMarksOwnNameAndSavesHistory() {
        signIn(newUser("50001111", "Me"))
        // The searched number belongs to a registered user whose own name is expected as the first
        // row, ahead of names from other users' saved contacts.
        newUser("55123456", "Sara Owner")
        // The same number is saved in three formats: spaced with a plus, bare local digits, and
        // digits with the country prefix. The test expects all three to match the search for
        // "55123456". It also expects the two identical saved names to show as a single row, while
        // the other contact ("Dad") is not listed.
        saveContacts(newUser("50002222", "A"), "Sara" to "+965 5512 3456")
        saveContacts(newUser("50003333", "B"), "Sara" to "55123456", "Dad" to "50009999")
        saveContacts(newUser("50004444", "C"), "Dentist" to "96555123456")
        online()
        val screen = searchScreen()
        searchNumber(screen, "55123456")
        val opened = nextStarted(screen)
        assertEquals(NewResultActivity::class.java.name, opened.component!!.className)

        val result = Robolectric.buildActivity(NewResultActivity::class.java, opened).setup().get()
        assertEquals("55123456", result.text(R.id.searchedNumber))
        val list = result.findViewById<RecyclerView>(R.id.result_rv)
        assertEquals(listOf("Sara Owner", "Sara", "Dentist"),
                (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tv_blocked_name).text.toString() })
        // Only the owner's own row carries the from_dalilk mark and hides the edit icon; other
        // rows do the reverse.
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.from_dalilk).visibility)
        assertEquals(View.INVISIBLE, row(list, 0).findViewById<View>(R.id.result_edit).visibility)
        assertEquals(View.INVISIBLE, row(list, 1).findViewById<View>(R.id.from_dalilk).visibility)
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.result_edit).visibility)
        // Only the owner's name and number are stored in the searched-contacts history, not the
        // names from saved contacts.
        assertEquals(listOf("Sara Owner" to "55123456"), DatabaseHandler(app).getallContactsSearched().map { it.name to it.phoneNumber })
    }

    @Test
    fun numberTabMessagesForEmptyFieldOfflineNoDataAndLostSession() {
        signIn(newUser("50001111", "Me"))
        val screen = searchScreen()
        // A number made only of a space counts as empty and produces the num_missed toast.
        searchNumber(screen, " ")
        assertEquals(app.getString(R.string.num_missed), ShadowToast.getTextOfLatestToast())
        // While offline the search shows the connection toast and starts no screen; the assertion
        // uses peek so the queue is left as it was.
        searchNumber(screen, "55123456")
        assertEquals(app.getString(R.string.check_your_connection), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).peekNextStartedActivity())

        online()
        searchNumber(screen, "55123456")
        val empty = Robolectric.buildActivity(NewResultActivity::class.java, nextStarted(screen)).setup().get()
        assertEquals(0, empty.findViewById<RecyclerView>(R.id.result_rv).adapter!!.itemCount)
        // A search with no matches still opens the result screen, which shows an empty list and
        // the toast, and nothing is saved to history.
        assertEquals("no data found", ShadowToast.getTextOfLatestToast())
        assertTrue(DatabaseHandler(app).getallContactsSearched().isEmpty())
        // A result screen built from an intent that carries only the number extra also shows an
        // empty list.
        val bare = Robolectric.buildActivity(NewResultActivity::class.java, Intent().putExtra("number", "55123456")).setup().get()
        assertEquals(0, bare.findViewById<RecyclerView>(R.id.result_rv).adapter!!.itemCount)

        // A refresh token the server rejects ends the session. The next search opens
        // LoginActivity, sets "logged" to "false" and shows the login-again toast.
        setPref("rtoken", "expired")
        searchNumber(screen, "55123456")
        assertEquals(LoginActivity::class.java.name, nextStarted(screen).component!!.className)
        assertEquals("false", pref("logged"))
        assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun numberTabOpensSpecialUserWithPhotosAndActions() {
        signIn(newUser("50001111", "Me"))
        // The gender code "f" is expected to be shown as "female" on the result screen. The photo
        // string "a-b-" is expected to fill the main image and only the first thumbnail.
        specialUser("Dr Pro", "96566667777", "f", "a-b-")
        online()
        val screen = searchScreen()
        searchNumber(screen, "96566667777")
        val opened = nextStarted(screen)
        assertEquals(SpecialUserSearchResult::class.java.name, opened.component!!.className)

        val result = Robolectric.buildActivity(SpecialUserSearchResult::class.java, opened).setup().get()
        assertEquals(listOf("Dr Pro", "96566667777", "Dentist", "pro@example.com", "female"),
                listOf(R.id.special_result_name, R.id.special_result_number, R.id.tv_job_info, R.id.tv_email_info, R.id.tv_gender_info).map { result.text(it) })
        val main = result.findViewById<ImageView>(R.id.img_user_image)
        val thumb = result.findViewById<ImageView>(R.id.special_user_image1)
        // Photos load in the background, so the test waits until both views hold decoded bitmaps.
        waitUntil { settle(); main.drawable is BitmapDrawable && thumb.drawable is BitmapDrawable }
        assertEquals(View.VISIBLE, thumb.visibility)
        assertEquals(View.GONE, result.findViewById<View>(R.id.special_user_image2).visibility)

        // Clicking a thumbnail opens a dialog whose img_large view loads the same photo at full
        // size.
        thumb.performClick()
        val enlarged = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(enlarged.isShowing)
        val large = enlarged.findViewById<ImageView>(R.id.img_large)
        waitUntil { settle(); large.drawable is BitmapDrawable }

        result.findViewById<View>(R.id.img_new_call).performClick()
        // CALL_PHONE is not granted yet, so the click may start more than one screen. Every queued
        // intent is drained, and the test only requires that one of them dials the number with a
        // "+" prefix.
        assertTrue("tel:+96566667777" in generateSequence { shadowOf(result).nextStartedActivity }.map { "${it.data}" }.toList())
        // Once the permission is granted, the same click starts exactly the dial intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        result.findViewById<View>(R.id.img_new_call).performClick()
        assertEquals("tel:+96566667777", shadowOf(result).nextStartedActivity.data.toString())
        result.findViewById<View>(R.id.img_new_message).performClick()
        assertEquals("+96566667777", shadowOf(result).nextStartedActivity.getStringExtra("address"))
        result.findViewById<View>(R.id.img_add_to_contacts).performClick()
        assertEquals("+96566667777", shadowOf(result).nextStartedActivity.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        result.findViewById<View>(R.id.img_new_whatsapp).performClick()
        // This button is expected to start no activity in the test environment.
        assertNull(shadowOf(result).nextStartedActivity)
        // Blocking stores the number without the "+" in the blocked table and swaps the icon to
        // the gray block drawable.
        result.findViewById<View>(R.id.img_new_block).performClick()
        assertEquals(listOf("96566667777"), DatabaseHandler(app).getall().map { it.phoneNumber })
        assertEquals(R.drawable.ic_block_ico___gray, drawableRes(result.findViewById(R.id.img_new_block)))
    }

    @Test
    fun nameTabListsNumbersWithCallSmsAndAddMenu() {
        signIn(newUser("50001111", "Me"))
        // Two users save the same number under names that differ only in case, plus a second
        // number whose name also contains the search text. The test expects one row per distinct
        // number, so two rows.
        saveContacts(newUser("50002222", "A"), "Sara Ali" to "96555123456", "Dad" to "96550009999")
        saveContacts(newUser("50003333", "B"), "sara" to "96555123456", "Sarah K" to "96555777888")
        // Installs a provider with no device contacts and grants both contact permissions, so only
        // server results fill the list.
        Robolectric.setupContentProvider(NoContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        online()
        val screen = searchScreen()
        screen.findViewById<EditText>(R.id.et_search_name).setText("sara")
        screen.findViewById<View>(R.id.btn_search_name).performClick()
        val opened = nextStarted(screen)
        assertEquals(SearchByNameResult::class.java.name, opened.component!!.className)

        val result = Robolectric.buildActivity(SearchByNameResult::class.java, opened).setup().get()
        assertEquals("sara", result.text(R.id.searchedNumber))
        val list = result.findViewById<RecyclerView>(R.id.result_rv)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("96555123456", row(list, 0).findViewById<TextView>(R.id.tv_number).text.toString())
        // menu() is called again before each action so every item is run from a freshly opened
        // popup for the same row.
        val menu = menu(list, 0)
        assertEquals(listOf(R.string.item_menu_call, R.string.item_menu_sms, R.string.item_menu_add_to_contacts).map { app.getString(it) },
                (0 until menu.size()).map { menu.getItem(it).title.toString() })
        menu.performItemAction(menu.getItem(0), 0)
        assertEquals("tel:+96555123456", shadowOf(result).nextStartedActivity.data.toString())
        menu(list, 0).let { it.performItemAction(it.getItem(1), 0) }
        assertEquals("+96555123456", shadowOf(result).nextStartedActivity.getStringExtra("address"))
        menu(list, 0).let { it.performItemAction(it.getItem(2), 0) }
        assertEquals("+96555123456", shadowOf(result).nextStartedActivity.getStringExtra(ContactsContract.Intents.Insert.PHONE))
    }

    private fun menu(list: RecyclerView, position: Int): MenuBuilder {
        row(list, position).findViewById<View>(R.id.img_searched_icon_menu).performClick()
        // Reads the adapter's private "popupMenu" field by reflection, which holds the popup
        // opened by the last icon click, and casts its menu to MenuBuilder so items can be
        // triggered directly.
        return ReflectionHelpers.getField<PopupMenu>(list.adapter, "popupMenu").menu as MenuBuilder
    }
}
