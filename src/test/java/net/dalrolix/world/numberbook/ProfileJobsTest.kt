/*
 * Checks the profile, search history, blocked list and settings screens against the test server
 * and the app's local database. ProfileJobsTest drives NormalUserProfile, SettingsActivity and the
 * ResultsService overlay. ProfileTestBase supplies the shared steps: connecting before each test,
 * uploading and probing photos over HTTP, reading popup menus and answering gallery picks. Every
 * photo here is the same 40x30 PNG, so a shown bitmap width of 40 means the server copy was shown
 * at full size. A width of 20 means the picked image was scaled down before display.
 */
package net.dalrolix.world.numberbook

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Switch
import net.cydelia.kwaitcaller.R
import net.dalrolix.world.numberbook.activities.ui.BillingActivity
import net.dalrolix.world.numberbook.activities.ui.NormalUserProfile
import net.dalrolix.world.numberbook.activities.ui.SettingsActivity
import net.dalrolix.world.numberbook.activities.ui.SoecialUserSearchActivity
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Several tests build NormalUserProfile more than once, because the prefs they change are read
 * when the screen is created.
 */
class ProfileJobsTest : ProfileTestBase() {

    @Test
    fun profileShowsNamePhotoTabsAndUpgradeFab() {
        val me = newUser("51234567", "Mona")
        // signIn with no package makes a free user, for whom photo editing is hidden and the
        // upgrade button leads to billing.
        signIn(me)
        setPref("username", "Mona")
        // userPhotos is the number in the photo's file name, so with 1 the profile loads the file
        // ending -1.jpg uploaded just below.
        setPref("userPhotos", "1")
        putPhoto("${me.userId}-1.jpg")
        val profile = Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()
        assertEquals("Mona", profile.text(R.id.normal_user_name))
        val photo = profile.findViewById<ImageView>(R.id.img_special_user_main)
        // The photo loads after setup, so await keeps polling; width is null until a bitmap is
        // set.
        await { width(photo) == 40 }
        val tabs = profile.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf(app.getString(R.string.search_history), app.getString(R.string.blocked_number_title)),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.INVISIBLE, profile.findViewById<View>(R.id.tv_edit_photo).visibility)
        profile.findViewById<View>(R.id.fab).performClick()
        // opened skips permission requests, so the first real screen the button starts must be
        // BillingActivity.
        assertEquals(BillingActivity::class.java.name, opened(profile).component!!.className)

        // With packageID 2, a newly built profile hides the upgrade button and shows the
        // edit-photo link.
        setPref("packageID", "2")
        val paid = Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()
        assertEquals(View.INVISIBLE, paid.findViewById<View>(R.id.fab).visibility)
        assertEquals(View.VISIBLE, paid.findViewById<View>(R.id.tv_edit_photo).visibility)
    }

    @Test
    fun pickedPhotoIsResizedUploadedAndReplacesThePreviousOne() {
        val me = newUser("51234568", "Sami")
        // Package 2 makes the user paid, which the first test shows is needed for the edit-photo
        // link.
        signIn(me, packageId = "2")
        // Storage permissions are granted first, so the photo tap goes straight to the gallery
        // pick.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        val first = pickPhoto()
        // The picked image is 40 pixels wide, so a width of 20 shows it was halved before being
        // shown.
        assertEquals(20, width(first.findViewById(R.id.img_special_user_main)))
        val done = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.info_updated), shadowOf(done).message.toString())
        // The upload ends in an info_updated dialog; confirming it takes the user to the search
        // screen.
        done.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(SoecialUserSearchActivity::class.java.name, opened(first).component!!.className)
        // The first upload is stored under the user's id with index 1.
        assertEquals(200, image("${me.userId}-1.jpg"))

        pickPhoto()
        // A second pick deletes the -1 file, stores -2, and raises the index to 2 both in the
        // userPhotos pref and on the server.
        assertEquals(404, image("${me.userId}-1.jpg"))
        assertEquals(200, image("${me.userId}-2.jpg"))
        assertEquals("2", pref("userPhotos"))
        assertEquals("2", serverPhoto(me))
    }

    @Test
    fun twoDigitPhotoIsShownAndAFailedUploadClosesTheWaitDialog() {
        val me = newUser("51234569", "Sami")
        signIn(me, packageId = "2")
        // A two-digit index must be read in full; a 40-wide bitmap only appears if the file ending
        // -12.jpg was the one loaded.
        setPref("userPhotos", "12")
        putPhoto("${me.userId}-12.jpg")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Uploads now go to a path the server answers with 404, so the pick ends in an error
        // toast.
        APIConstants.normalUploadURL = server.baseUrl() + "gone"
        val profile = Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()
        await { width(profile.findViewById(R.id.img_special_user_main)) == 40 }
        profile.findViewById<View>(R.id.img_special_user_main).performClick()
        pick(profile)
        // The error toast starts with the HTTP status, and the wait dialog opened for the upload
        // must be closed.
        await { ShadowToast.getTextOfLatestToast()?.startsWith("HTTP 404") == true }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun historyRowPopupCallsAndRemovesTheRow() {
        // An empty contacts provider with both contacts permissions granted is in place before the
        // screen reads contacts.
        Robolectric.setupContentProvider(NoContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val db = DatabaseHandler(app)
        // addSearched fills the search-history table that the first tab lists.
        db.addSearched(UserModel("Ali", "96550000001"))
        db.addSearched(UserModel("Badr", "96550000002"))
        val profile = Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()
        val rows = list(profile, R.id.searched_rv)
        val menu = popup(rows, 0)
        // The row menu offers these five items in this order.
        assertEquals(listOf(R.string.item_menu_call, R.string.item_menu_sms, R.string.item_menu_add_to_contacts, R.string.item_menu_remove, R.string.block)
                .map { app.getString(it) }, (0 until menu.adapter.count).map { (menu.adapter.getItem(it) as MenuItem).title.toString() })
        choose(R.string.item_menu_call)
        val dial = opened(profile)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent adds a plus sign in front of the stored number.
        assertEquals("tel:+96550000001", dial.data.toString())
        // Each choice closes the menu, so it is opened again before the next one.
        popup(rows, 0)
        choose(R.string.item_menu_remove)
        assertEquals(1, rows.adapter!!.itemCount)
        // Remove deletes the row from both the list and the history table, keeping the other
        // entry.
        assertEquals(listOf("96550000002"), db.getallContactsSearched().map { it.phoneNumber })
    }

    @Test
    fun historyPopupBlocksThenOffersUnblock() {
        val db = DatabaseHandler(app)
        db.addSearched(UserModel("Ali", "96550000001"))
        val profile = Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()
        val rows = list(profile, R.id.searched_rv)
        popup(rows, 0)
        // Blocking adds the number to the table getall reads, and the toast confirms it.
        choose(R.string.block)
        assertEquals(app.getString(R.string.blocked), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("96550000001"), db.getall().map { it.phoneNumber })
        popup(rows, 0)
        // For a number that is now blocked, the same menu offers unblock in place of block.
        choose(R.string.unblock)
        assertEquals(app.getString(R.string.unblocked), ShadowToast.getTextOfLatestToast())
        assertTrue(db.getall().isEmpty())
        // Blocking and unblocking leave the history row in place.
        assertEquals(1, db.getallContactsSearched().size)
    }

    @Test
    fun blockedTabUnblocksARow() {
        val db = DatabaseHandler(app)
        // addContact fills the blocked table that the second tab lists.
        db.addContact(UserModel("Ali", "96550000001"))
        db.addContact(UserModel("Badr", "96550000002"))
        val profile = Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()
        // The blocked list is on the second page, so the pager is moved there before its rows are
        // read.
        profile.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val rows = list(profile, R.id.blocked_rv)
        // Position 1 is Badr, the second row added, so only Ali stays blocked.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btn_unblock).performClick()
        assertEquals(app.getString(R.string.unblocked), ShadowToast.getTextOfLatestToast())
        assertEquals(1, rows.adapter!!.itemCount)
        assertEquals(listOf("96550000001"), db.getall().map { it.phoneNumber })
    }

    @Test
    fun settingsStoreSwitchesAndPositionUsedByTheOverlay() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val incoming = settings.findViewById<Switch>(R.id.settings_allow_icoming)
        val outgoing = settings.findViewById<Switch>(R.id.settings_allow_outgoing)
        val group = settings.findViewById<View>(R.id.radio_position)
        // Both switches start as true in prefs before any click.
        assertEquals("true", pref("isIncomingAllowed"))
        assertEquals("true", pref("isoutgoingAllowed"))
        incoming.performClick()
        assertEquals("false", pref("isIncomingAllowed"))
        // The position group stays visible while at least one of the two switches is on; it hides
        // only when both are off.
        assertEquals(View.VISIBLE, group.visibility)
        outgoing.performClick()
        assertEquals("false", pref("isoutgoingAllowed"))
        assertEquals(View.INVISIBLE, group.visibility)
        incoming.performClick()
        assertEquals("true", pref("isIncomingAllowed"))
        assertEquals(View.VISIBLE, group.visibility)
        settings.findViewById<RadioButton>(R.id.bottom).performClick()
        // The chosen position is in prefs once the screen is left with back.
        settings.onBackPressed()
        assertEquals("bottom", pref("position"))

        // Overlay permission is granted before the service is created, so it builds its params.
        ShadowSettings.setCanDrawOverlays(true)
        val overlay = Robolectric.buildService(ResultsService::class.java).create().get()
        // The bottom position saved above becomes bottom, horizontally centred gravity in the
        // overlay's layout params.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, overlay.params!!.gravity)
        // onDestroy is called by hand because the service was only created, not run through a full
        // lifecycle.
        overlay.onDestroy()
    }

    /** Opens the profile, taps the photo and picks a 40x30 image; returns once the upload has been recorded. */
    private fun pickPhoto(): Activity {
        val profile = Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()
        profile.findViewById<View>(R.id.img_special_user_main).performClick()
        pick(profile)
        // The upload runs in the background, so this waits for the result dialog the caller
        // inspects.
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return profile
    }

    private fun list(activity: Activity, id: Int): RecyclerView {
        // settle runs pending layout, so findViewHolderForAdapterPosition returns holders for the
        // rows.
        settle()
        return activity.findViewById(id)
    }

    private fun popup(rows: RecyclerView, row: Int): ListView {
        // Each row opens its menu from its own menu icon; the menu appears as the latest popup
        // window.
        rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.img_searched_icon_menu).performClick()
        return popupList()
    }

    /**
     * Returns 200 while the server holds the file and 404 once it is gone.
     */
    private fun image(name: String) = photoStatus(name)

    /** The photo index the server holds for the user, read back through a fresh login. */
    private fun serverPhoto(s: Session): String {
        // A fresh login and code check come first; validateprofiledata then returns the stored
        // profile, including photoStr.
        call("loguserphone", "phoneNo" to s.phone, "countryKey" to "965", "countryId" to "KW")
        call("verifyphonecode", "userId" to s.userId, "code" to server.smsCodeFor(s.phone))
        return call("validateprofiledata", "userId" to s.userId, "fullName" to "x")
                .getJSONObject("result").getJSONObject("res").getString("photoStr")
    }

}

/** Helpers shared by the profile and upgrade job tests; every test runs with a connected network. */
abstract class ProfileTestBase : AppTestBase() {
    /**
     * Runs before each test in subclasses, so every test starts online.
     */
    @Before
    fun connect() = online()

    /**
     * null until the view holds a BitmapDrawable, which lets await keep polling.
     */
    fun width(image: ImageView) = (image.drawable as? BitmapDrawable)?.bitmap?.width

    /** Like waitUntil, but also moves the clock on, for work the app or Picasso posts with a delay. */
    fun await(condition: () -> Boolean) = waitUntil {
        // Each poll first lets delayed main-thread work run, then tests the condition.
        settle()
        condition()
    }

    /**
     * A plain GET; responseCode returns 404 as a value instead of throwing, so callers can assert
     * on it.
     */
    fun photoStatus(name: String) = (URL(server.baseUrl() + "images/" + name).openConnection() as HttpURLConnection).responseCode

    /** Puts a 40x30 photo on the server stand-in as the app's upload does. */
    fun putPhoto(name: String) {
        // Sends one multipart part named file with boundary b. The filename sets the name the
        // photo is later served under from images/.
        val conn = URL(server.baseUrl() + "normal/uploadfile").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b")
        conn.outputStream.use {
            it.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n\r\n".toByteArray() + png() + "\r\n--b--\r\n".toByteArray())
        }
        // A failed upload stops the test here rather than in a later check.
        assertEquals(200, conn.responseCode)
    }

    fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        // A blank 40x30 bitmap. PNG ignores the quality of 100, so the bytes depend only on the
        // size.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * The popup's content is either the ListView itself or a group whose first child is the
     * ListView.
     */
    fun popupList(): ListView =
            shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }

    /** Taps the item with this title in the popup menu on screen. */
    fun choose(title: Int) {
        val list = popupList()
        // Titles are compared to the resource string. first throws if no item has that title,
        // which fails the test.
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == app.getString(title) }
        // The item is clicked by position without a view. settle then lets the chosen action run
        // before the caller checks.
        list.performItemClick(null, at, at.toLong())
        settle()
    }

    /** Waits for the next screen the activity opens, passing over permission requests. */
    fun opened(a: Activity): Intent {
        var next: Intent? = null
        await {
            next = shadowOf(a).nextStartedActivity
            // Skips permission-request intents queued before the screen, so only a real screen or
            // null ends the loop.
            while (next?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) next = shadowOf(a).nextStartedActivity
            next != null
        }
        // Waits until a non-permission screen starts and returns its intent.
        return next!!
    }

    /** Answers a gallery pick started by the activity with a 40x30 image file. */
    fun pick(activity: Activity) {
        // The last activity started for a result must be an ACTION_PICK request, or the test fails
        // here.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The file is written in the activity's cache directory and returned as a file URI, as a
        // gallery would return a chosen image.
        val file = File(activity.cacheDir, "picked.png").apply { writeBytes(png()) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
