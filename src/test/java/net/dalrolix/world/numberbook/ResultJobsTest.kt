/*
 * Covers the number result screens. These include the actions on a result (block, dial, message,
 * WhatsApp, add to contacts, back), points earned from ads and spent on name reports, and banner
 * ads for free versus paid users. It also covers result screens opened from call notifications.
 * openResult sets up a signed-in user and two other users whose uploaded contacts name the same
 * number, then runs a search whose started intent opens NewResultActivity. endCall runs after
 * every test and returns the phone state to idle, so a ringing or outgoing call does not carry
 * into the next test.
 */
package net.dalrolix.world.numberbook

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.reward.RewardItem
import net.cydelia.kwaitcaller.R
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.NormalUserProfile
import net.dalrolix.world.numberbook.activities.ui.SoecialUserSearchActivity
import net.dalrolix.world.numberbook.activities.ui.adapters.ResultAdapter
import net.dalrolix.world.numberbook.activities.ui.newSpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ResultJobsTest : SearchTestBase() {
    /**
     * The number both helper users' contacts name in openResult, as Sara in row 0 and Sara S in
     * row 1.
     */
    private val number = "96555123456"

    @After
    fun endCall() {
        // Idle ends whatever call a test started; resultScreensOpenFromCallNotifications also
        // calls this between its two calls.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        idle()
    }

    /** Signs me in with [pack], has two users name [number] and opens its result from the number tab. */
    private fun openResult(pack: String = "1"): NewResultActivity {
        // The pack defaults to 1, a free user; report links and banners depend on it.
        signIn(newUser("50001111", "Me"), pack)
        saveContacts(newUser("50002222", "A"), "Sara" to number)
        saveContacts(newUser("50003333", "B"), "Sara S" to number)
        online()
        val screen = searchScreen()
        searchNumber(screen, number)
        // The result screen is built from the intent the search screen started. settle lets its
        // list load before callers read rows.
        return Robolectric.buildActivity(NewResultActivity::class.java, nextStarted(screen)).setup().get().also { settle() }
    }

    /**
     * The report link sits in each result row; position picks which contact name it reports.
     */
    private fun reportLink(result: NewResultActivity, position: Int) = row(result.findViewById(R.id.result_rv), position).findViewById<View>(R.id.result_edit)

    /**
     * findViewsWithText matches text that contains the given string, ignoring case, across the
     * whole dialog window.
     */
    private fun dialogShows(text: String) = ArrayList<View>().also {
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
    }

    private fun balanceShown() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.your_balance_is).text.toString()

    private fun banner(activity: Activity) = activity.findViewById<LinearLayout>(R.id.rel_layout_result_add)

    @Test
    fun resultActionsBlockDialMessageContactsAndBack() {
        val result = openResult()
        val block = result.findViewById<ImageView>(R.id.img_new_block)
        block.performClick()
        // Blocking stores the name shown with the number in the blocked table.
        assertEquals(listOf("Sara" to number), DatabaseHandler(app).getall().map { it.name to it.phoneNumber })
        assertEquals(R.drawable.ic_block_ico___gray, drawableRes(block))
        assertEquals(app.getString(R.string.blocked), ShadowToast.getTextOfLatestToast())
        // A new screen for the same number reads the blocked state back from the table and shows
        // the gray icon.
        val again = Robolectric.buildActivity(NewResultActivity::class.java, result.intent).setup().get()
        assertEquals(R.drawable.ic_block_ico___gray, drawableRes(again.findViewById(R.id.img_new_block)))
        // Tapping again on the new screen unblocks the number and turns the icon green.
        again.findViewById<View>(R.id.img_new_block).performClick()
        assertTrue(DatabaseHandler(app).getall().isEmpty())
        assertEquals(R.drawable.ic_block_ico___green, drawableRes(again.findViewById(R.id.img_new_block)))
        assertEquals(app.getString(R.string.unblocked), ShadowToast.getTextOfLatestToast())

        result.findViewById<View>(R.id.img_new_call).performClick()
        val dial = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+$number", dial.data.toString())
        result.findViewById<View>(R.id.img_new_message).performClick()
        val sms = shadowOf(result).nextStartedActivity
        assertEquals("vnd.android-dir/mms-sms", sms.type)
        assertEquals("+$number", sms.getStringExtra("address"))

        result.findViewById<View>(R.id.img_new_whatsapp).performClick()
        // With no activity able to open the chat, the tap starts nothing.
        assertNull(shadowOf(result).nextStartedActivity)
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Conversation")
        // Registers a package activity that handles https view intents; the tap below then starts
        // the chat.
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsapp)
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsapp,
                IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        result.findViewById<View>(R.id.img_new_whatsapp).performClick()
        val chat = shadowOf(result).nextStartedActivity
        assertEquals("com.whatsapp", chat.`package`)
        assertEquals("https://api.whatsapp.com/send?phone=+$number&text=", chat.data.toString())

        result.findViewById<View>(R.id.img_add_to_contacts).performClick()
        // Without contacts permission, the first tap only asks for it, with request code 100.
        assertEquals(100, shadowOf(result).lastRequestedPermission.requestCode)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(result).nextStartedActivity.action)
        // After the permissions are granted, the same tap opens the insert-contact screen with the
        // number prefixed by a plus sign.
        Robolectric.setupContentProvider(NoContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        result.findViewById<View>(R.id.img_add_to_contacts).performClick()
        val add = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, add.action)
        assertEquals("+$number", add.getStringExtra(ContactsContract.Intents.Insert.PHONE))

        result.onBackPressed()
        // Back opens the search screen and finishes the result screen.
        assertEquals(SoecialUserSearchActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)
        assertTrue(result.isFinishing)
    }

    @Test
    fun closedInterstitialAndRewardedVideoEachAddAPoint() {
        val result = openResult()
        reportLink(result, 0).performClick()
        // With no points, the report link opens a dialog carrying the minimum_points text once.
        assertEquals(1, dialogShows(app.getString(R.string.minimum_points)).size)
        // The earn_points text also appears outside the button, so the last Button among the
        // matches is taken.
        dialogShows(app.getString(R.string.earn_points)).last { it is Button }.performClick()
        // The interstitial shown from that button adds one point, and the dialog's balance follows
        // it.
        assertEquals("1", pref("points"))
        val balance = app.getString(R.string.your_balance_is)
        assertEquals("$balance 1", balanceShown())

        val adapter = result.findViewById<RecyclerView>(R.id.result_rv).adapter as ResultAdapter
        val shown = ShadowDialog.getShownDialogs().size
        // Closing a rewarded video without a reward must not open another dialog.
        adapter.onRewardedVideoAdClosed()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        // onRewarded adds the item's amount to points; the balance text updates only when the
        // video is closed afterwards.
        adapter.onRewarded(object : RewardItem {
            override fun getType() = "points"
            override fun getAmount() = 1
        })
        assertEquals("2", pref("points"))
        adapter.onRewardedVideoAdClosed()
        assertEquals("$balance 2", balanceShown())

        // An interstitial shows once; the one loaded after the close earns the next point.
        settle()
        // The interstitial is reloaded after closing, and settle lets that load finish so the next
        // tap earns a point.
        reportLink(result, 0).performClick()
        dialogShows(app.getString(R.string.earn_points)).last { it is Button }.performClick()
        assertEquals("3", pref("points"))
    }

    @Test
    fun reportNeedsFivePointsSendsTheNameAndCostsThree() {
        val result = openResult()
        setPref("points", "4")
        val link = reportLink(result, 1)
        // With 4 points, the link shows the minimum_points dialog again and takes no points.
        link.performClick()
        assertEquals(1, dialogShows(app.getString(R.string.minimum_points)).size)
        assertEquals("4", pref("points"))

        // With 5 points the form opens and the interstitial adds one; two quick reports then spend 6.
        setPref("points", "5")
        for (i in 1..2) {
            link.performClick()
            // Earlier dialogs stay in the shown list, so the form is the showing dialog that holds
            // submit_report.
            val form = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.submit_report) != null }
            // The form names the contact from row 1, the second helper user's Sara S.
            assertEquals("Sara S", form.findViewById<TextView>(R.id.tv_full_name).text.toString())
            form.findViewById<EditText>(R.id.et_new_name).setText("Sara Salem")
            form.findViewById<EditText>(R.id.et_panned_word).setText("S")
            form.findViewById<View>(R.id.submit_report).performClick()
        }
        // The reports run in the background, so this waits for the points pref to reach its final
        // value.
        waitUntil { pref("points") == "" }
        // The server records the banned word sent with the report.
        assertEquals("S", server.pannedWordFor(number))
        assertEquals(app.getString(R.string.reported), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        val other = newUser("50004444", "C")
        // Another user's search for the number must now include the new name.
        val names = call("manualsearch3", "token" to other.token, "phoneNo" to number).getJSONObject("result").getJSONArray("contResult")
        assertTrue((0 until names.length()).any { names.getJSONObject(it).getString("name") == "Sara Salem" })

        setPref("packageID", "2")
        val paid = Robolectric.buildActivity(NewResultActivity::class.java, result.intent).setup().get()
        // A paid user's rows hide the report link.
        assertEquals(View.INVISIBLE, row(paid.findViewById(R.id.result_rv), 1).findViewById<View>(R.id.result_edit).visibility)
    }

    @Test
    fun freeUserGetsBannersOnResultAndProfileAndPaidUserNone() {
        val free = openResult()
        assertEquals(View.VISIBLE, banner(free).visibility)
        // A free user gets an AdView inside the banner layout on both the result and profile
        // screens.
        assertTrue(banner(free).getChildAt(0) is AdView)
        assertTrue(banner(Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()).getChildAt(0) is AdView)

        setPref("recent_package", "monthly")
        // recent_package set to monthly is enough to leave the banner empty.
        assertEquals(0, banner(Robolectric.buildActivity(NewResultActivity::class.java, free.intent).setup().get()).childCount)
        setPref("packageID", "2")
        setPref("recent_package", "")
        // packageID 2 with recent_package empty also leaves both banners empty.
        assertEquals(0, banner(Robolectric.buildActivity(NewResultActivity::class.java, free.intent).setup().get()).childCount)
        assertEquals(0, banner(Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()).childCount)
    }

    @Test
    fun resultScreensOpenFromCallNotifications() {
        signIn(newUser("50001111", "Me"))
        saveContacts(newUser("50002222", "A"), "Sara" to number)
        // A special user with profile details on the server, used as the incoming caller below.
        val pro = specialUser("Dr Pro", "96566667777", "M", "7-8-")

        // An outgoing call to a known number posts a notification whose content intent opens the
        // result screen.
        app.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil { shadowOf(nm).allNotifications.isNotEmpty() }
        // savedIntents holds the intent the notification's PendingIntent was built with, so the
        // screen opens as a tap would open it.
        val plain = Robolectric.buildActivity(NewResultActivity::class.java,
                shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntents.last()).setup().get()
        assertEquals(number, plain.text(R.id.searchedNumber))
        assertEquals("Sara", row(plain.findViewById(R.id.result_rv), 0).findViewById<TextView>(R.id.tv_blocked_name).text.toString())
        // The outgoing call is ended before the incoming one starts.
        endCall()

        // Incoming calls build the notification without posting it (API 26+), so its intent is looked up.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "96566667777"))
        val target = arrayOf(Intent(app, newSpecialUserSearchResult::class.java))
        // FLAG_NO_CREATE returns null until the app has built a PendingIntent with the same
        // request code and target, so the wait polls for it.
        val stored = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_ONE_SHOT
        waitUntil { PendingIntent.getActivities(app, 6667777, target, stored) != null }
        val opened = shadowOf(PendingIntent.getActivities(app, 6667777, target, stored)).savedIntents.last()
        val special = Robolectric.buildActivity(newSpecialUserSearchResult::class.java, opened).setup().get()
        // The special result screen shows the caller's number, name, job, gender and email as
        // text.
        assertEquals(listOf("96566667777", "Dr Pro", "Dentist", "male", "pro@example.com"),
                listOf(R.id.tv_num, R.id.tv_name_value, R.id.tv_job_value, R.id.tv_gender_value, R.id.tv_email_value).map { special.text(it) })
        val photo = special.findViewById<ImageView>(R.id.img_profil)
        // The photo loads asynchronously, so each poll settles before checking for a bitmap.
        waitUntil { settle(); photo.drawable is BitmapDrawable }
        assertEquals(pro.userId, opened.getStringExtra("id"))
        // Both calls add their number to search history. Sorting by name makes the check
        // independent of insertion order.
        assertEquals(listOf("96566667777" to "Dr Pro", number to "Sara"), DatabaseHandler(app).getallContactsSearched().map { it.phoneNumber to it.name }.sortedBy { it.second })
    }
}
