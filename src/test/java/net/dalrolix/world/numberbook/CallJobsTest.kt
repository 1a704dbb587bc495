/*
 * Drives the app's call handling under Robolectric against the test server. Phone-state and
 * outgoing-call broadcasts reach the app's receivers, which look the number up and start
 * ResultsService with the result. The tests inspect started services, notifications and pending
 * intents, or create the service themselves to check the overlay window. The receivers keep call
 * state across broadcasts, so each test ends with an idle broadcast. The receiver callback order,
 * push messages and token storage are covered as well.
 */
package net.dalrolix.world.numberbook

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import net.cydelia.kwaitcaller.R
import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.SoecialUserSearchActivity
import net.dalrolix.world.numberbook.activities.ui.recievers.PhonecallReceiver
import net.dalrolix.world.numberbook.activities.ui.services.MyFirebaseInstanceService
import net.dalrolix.world.numberbook.activities.ui.services.MyFirebaseMessagingService
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date

class CallJobsTest : AppTestBase() {
    /**
     * Every call test rings or dials this number; the friend's uploaded contacts name it "Sara".
     */
    private val contact = "96555123456"

    /**
     * EXTRA_INCOMING_NUMBER is added only for a non-null number, so null gives a broadcast without
     * one.
     */
    private fun phoneState(state: String, number: String?) = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).apply { if (number != null) putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number) }

    private fun dial(number: String) = Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number)

    /**
     * Idling after sending lets the receivers run before anything is checked. The lookup reply
     * still arrives later, from a worker thread.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    /**
     * Counts every ResultsService start since the test began, so the count only grows. Each lookup
     * that reaches the service adds one.
     */
    private fun overlayStarts() = shadowOf(app).allStartedServices.filter { it.component?.className == ResultsService::class.java.name }

    /** Waits for the lookup reply to start the overlay, then a little longer for any later one. */
    private fun lookups(expected: Int): List<Intent> {
        // With expected 0 there is nothing to wait for, and only the quiet period runs, so a test
        // can assert that no new start happened.
        if (expected > 0) waitUntil { overlayStarts().size >= expected }
        // Idles in 20 ms steps for 500 ms after the expected starts, so a stray extra lookup would
        // still be counted.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        return overlayStarts()
    }

    /** A signed-in user and a friend whose contacts name [contact] "Sara". */
    private fun meAndFriend(packageId: String = "1"): Session {
        val me = newUser("96550001111", "Me")
        // packageId ends up in the "packageID" preference through signIn.
        signIn(me, packageId)
        // The friend is a separate user, so the name comes from another user's uploaded contacts.
        saveContacts(newUser("96550002222", "Friend"), "Sara" to contact)
        return me
    }

    /**
     * Builds the intent a lookup would send to ResultsService, for tests that open the overlay
     * without a call.
     */
    private fun names(number: String, names: String) = Intent(app, ResultsService::class.java).putExtra("number", number).putExtra("names", names)

    /** Starts the overlay service as the system does for the given intent. */
    private fun overlay(intent: Intent): ResultsService =
            Robolectric.buildService(ResultsService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * The views added to the window manager, which are the open overlay windows.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the receivers' kept call state to idle and withdraws overlay permission, so neither
     * leaks into the next test.
     */
    @After
    fun endCall() {
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, contact))
        ShadowSettings.setCanDrawOverlays(false)
    }

    @Test
    fun incomingCallShowsNamesFromContacts() {
        meAndFriend()
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
        val started = lookups(1).single()
        // A result for a user who has not upgraded carries no "job" extra.
        assertFalse(started.hasExtra("job"))
        // The notification (posted below API 26) opens the result screen with the first name.
        val note = PendingIntent.getActivities(app, contact.substring(4).toInt(), arrayOf(Intent(app, NewResultActivity::class.java)),
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_NO_CREATE)
        // note was fetched with request code "96555123456".substring(4), which is 5123456. With
        // FLAG_NO_CREATE it is null unless the app already made that PendingIntent.
        assertEquals("Sara", shadowOf(note).savedIntents.last().getStringExtra("name"))
        // The overlay window is added only when drawing over other apps is allowed, as
        // overlayClosesOnEmptyNumberAndNeedsPermission checks.
        ShadowSettings.setCanDrawOverlays(true)
        overlay(started)
        val window = windows().single()
        assertEquals(contact, window.text(R.id.dialog_number))
        assertEquals("Sara", window.text(R.id.dialog_name))
        // The list has one row per name in the lookup result.
        assertEquals(1, window.findViewById<ListView>(R.id.usersListView).adapter.count)
    }

    @Test
    fun incomingCallFromSpecialUserPassesProfile() {
        meAndFriend()
        val pro = newUser("96550003333", "Pro")
        // Upgrades with packType "2" and then stores the profile with a second phone. verifycode
        // confirms that phone with the SMS code the server issued for it, and the call then rings
        // from that phone.
        call("newupgradeuser", "userId" to pro.userId, "token" to pro.token, "packType" to "2")
        call("upgradeuser", "userId" to pro.userId, "token" to pro.token, "contName" to "Dr Pro", "jobTitle" to "Dentist",
                "advEmail" to "pro@example.com", "advGender" to "M", "phoneNo" to "96550004444")
        call("verifycode", "userId" to pro.userId, "token" to pro.token, "code" to server.smsCodeFor("96550004444"))
        // The stored photo list "7-8-" reaches the service as "7", as asserted below.
        call("updatephoto2", "userId" to pro.userId, "token" to pro.token, "photoStr" to "7-8-")
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "96550004444"))
        val started = lookups(1).single()
        assertEquals("pro@example.com", started.getStringExtra("email"))
        assertEquals("7", started.getStringExtra("photos"))
        assertEquals(pro.userId, started.getStringExtra("id"))
        ShadowSettings.setCanDrawOverlays(true)
        overlay(started)
        val window = windows().single()
        assertEquals("96550004444", window.text(R.id.dialog_number))
        assertEquals("Dr Pro", window.text(R.id.dialog_name))
        assertEquals("Dentist", window.text(R.id.special_call_job))
    }

    @Test
    fun repeatedRingShortNumberAndSwitchedOffLookupsSendNothing() {
        meAndFriend()
        saveContacts(newUser("96550005555", "Other"), "Short" to "555123456")
        // A second RINGING with no IDLE in between is the same call, so it must not start a second
        // lookup.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
        assertEquals(1, lookups(1).size)
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, contact))
        // This number has only nine digits, so even though another user saved it, no lookup runs
        // and the count stays 1.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555123456"))
        assertEquals(1, lookups(0).size)
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, contact))
        // With isIncomingAllowed set to "false", a ringing call starts no lookup.
        setPref("isIncomingAllowed", "false")
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
        assertEquals(1, lookups(0).size)
    }

    @Test
    fun lookupWithoutSessionOpensLogin() {
        // No signIn was done, so there is no session. The lookup ends by opening LoginActivity
        // with the login_again toast.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast())
        // The outgoing path ends the same way.
        broadcast(dial(contact))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun outgoingCallLooksUpNumberAndNotifies() {
        meAndFriend()
        broadcast(dial(contact))
        val started = lookups(1).single()
        // names is a JSON array of objects, each with a "name" field.
        assertEquals("Sara", JSONArray(started.getStringExtra("names")).getJSONObject(0).getString("name"))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Exactly one notification is posted. It is titled with the number and opens
        // NewResultActivity with the number and the first name.
        val note = shadowOf(nm).allNotifications.single()
        assertEquals(contact, shadowOf(note).contentTitle)
        val opened = shadowOf(note.contentIntent).savedIntents.last()
        assertEquals(NewResultActivity::class.java.name, opened.component!!.className)
        assertEquals(contact, opened.getStringExtra("number"))
        assertEquals("Sara", opened.getStringExtra("name"))

        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, contact))
        // isoutgoingAllowed set to "false" stops outgoing lookups the same way.
        setPref("isoutgoingAllowed", "false")
        broadcast(dial(contact))
        assertEquals(1, lookups(0).size)
    }

    @Test
    fun blockedNumberReachesEndCallOthersUntouched() {
        DatabaseHandler(app).addContact(UserModel("Spam", "0555123456"))
        val err = ByteArrayOutputStream()
        val saved = System.err
        // stderr is captured with autoflush because the only trace of the end-call step is the
        // stack trace printed there.
        System.setErr(PrintStream(err, true))
        try {
            // This number differs from the stored 0555123456 in its last digit, so it must not
            // reach the end-call step.
            broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+96555123457"))
            broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+96555123457"))
            // Matches a printed exception whose first frame is
            // CallReceiver.onIncomingCallReceived.
            val endCallFailed = Regex("Exception\\s+at \\S+CallReceiver.onIncomingCallReceived")
            assertFalse(endCallFailed.containsMatchIn(err.toString()))
            // The hidden ITelephony is not there under Robolectric; the end-call step prints that.
            broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
            // 96555123456 is expected to match the stored 0555123456 even though the prefix
            // differs; the two share their last nine digits.
            assertTrue(endCallFailed.containsMatchIn(err.toString()))
        } finally {
            // Restoring stderr in finally keeps the capture from outliving a failed assertion.
            System.setErr(saved)
        }
    }

    /**
     * Records each callback by kind and number. The list lives in the companion object because
     * every broadcast gets a fresh Recorder.
     */
    class Recorder : PhonecallReceiver() {
        override fun onIncomingCallReceived(ctx: Context, number: String, start: Date) { seen += "received $number" }
        override fun onIncomingCallAnswered(ctx: Context, number: String, start: Date) { seen += "answered $number" }
        override fun onIncomingCallEnded(ctx: Context, number: String, start: Date?, end: Date) { seen += "ended $number" }
        override fun onOutgoingCallStarted(ctx: Context, number: String?, start: Date) { seen += "outgoing $number" }
        override fun onOutgoingCallEnded(ctx: Context, number: String, start: Date?, end: Date) { seen += "outgoing ended $number" }
        override fun onMissedCall(ctx: Context, number: String, start: Date?) { seen += "missed $number" }
        companion object { val seen = ArrayList<String>() }
    }

    @Test
    fun callStateSequencesGiveTheRightCallbacks() {
        Recorder.seen.clear()
        // The system makes a new receiver for each broadcast.
        fun state(s: String) = Recorder().onReceive(app, phoneState(s, "96511112222"))
        // Ringing and then idle, with no offhook between, is reported as a missed call.
        state(TelephonyManager.EXTRA_STATE_RINGING)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        // Ringing, offhook, idle gives the received, answered and ended callbacks.
        state(TelephonyManager.EXTRA_STATE_RINGING)
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        // After an outgoing-call broadcast, offhook and idle give the outgoing callbacks, not
        // answered and ended.
        Recorder().onReceive(app, dial("96533334444"))
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(listOf("received 96511112222", "missed 96511112222", "received 96511112222", "answered 96511112222",
                "ended 96511112222", "outgoing 96533334444", "outgoing ended 96533334444"), Recorder.seen)
    }

    @Test
    fun overlayIsPlacedBySavedPositionAndClosedByUser() {
        ShadowSettings.setCanDrawOverlays(true)
        // "bottom" puts the window at the bottom centre; the empty value set below falls back to
        // Gravity.CENTER.
        setPref("position", "bottom")
        overlay(names(contact, "[{\"name\":\"Sara\"}]"))
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (windows().single().layoutParams as WindowManager.LayoutParams).gravity)
        setPref("position", "")
        val service = overlay(names(contact, "[{\"name\":\"Sara\"}]"))
        // The service runs in the foreground, and its notification's channel must already have
        // been created.
        val channel = shadowOf(service).lastForegroundNotification.channelId
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(channel))
        // The second service's window is the last one added; the first service's window stays
        // open.
        val second = windows().last()
        assertEquals(Gravity.CENTER, (second.layoutParams as WindowManager.LayoutParams).gravity)

        // Clicking imageView1 removes only this window and stops the service.
        second.findViewById<View>(R.id.imageView1).performClick()
        assertEquals(1, windows().size)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun overlayClosesOnEmptyNumberAndNeedsPermission() {
        ShadowSettings.setCanDrawOverlays(true)
        // An empty number stops the service at once, without adding a window.
        val empty = overlay(names("", "[]"))
        assertTrue(windows().isEmpty())
        assertTrue(shadowOf(empty).isStoppedBySelf)

        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission no window is added, even for a valid result.
        overlay(names(contact, "[{\"name\":\"Sara\"}]"))
        assertTrue(windows().isEmpty())
    }

    @Test
    fun checkTRunsUnpaidBillingCheckThenCStoresByNumberId() {
        // Signs in with packageID "2" and then upgrades with packType "2"; the first lookup after
        // that leads to the billing step described below.
        val me = meAndFriend("2")
        call("newupgradeuser", "userId" to me.userId, "token" to me.token, "packType" to "2")
        broadcast(dial(contact))
        lookups(1)
        // Billing answers unpaid, so the app reports the package cancelled and the server then answers "C".
        waitUntil { call("contactsearch3", "token" to me.token, "phoneNo" to contact).getJSONObject("result")
                .getJSONArray("contResult").getJSONObject(0).getString("check") == "C" }
        // After the first lookup, byNumberId is still the user's own id. Only the lookup made
        // after the server answers "C" sets it to "1".
        assertEquals(me.userId, pref("byNumberId"))
        broadcast(dial(contact))
        waitUntil { pref("byNumberId") == "1" }
    }

    @Test
    fun pushMessagePostsItsNotificationAndTokenIsStored() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Delivers a message intent to the messaging service as the system would, with "from" set
        // on every message.
        fun send(message: Intent) = Robolectric.buildService(MyFirebaseMessagingService::class.java, message.putExtra("from", "sender")).create().startCommand(0, 1)
        // A data-only message posts nothing.
        send(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("offer", "7"))
        // A message with no notification fields posts nothing.
        assertTrue(nm.allNotifications.isEmpty())
        /** A null click action sends only the body, with no title and no click action. */
        fun push(clickAction: String?): Intent {
            send(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.body", "New offer").apply {
                if (clickAction != null) putExtra("gcm.notification.title", "Hi").putExtra("gcm.notification.click_action", clickAction) })
            // single() is checked after each push, so each posted notification replaces the
            // previous one rather than adding another.
            val posted = nm.allNotifications.single()
            assertEquals("New offer", shadowOf(posted).contentText)
            return shadowOf(posted.contentIntent).savedIntent
        }
        // A null or empty click action opens SoecialUserSearchActivity.
        assertEquals(SoecialUserSearchActivity::class.java.name, push(null).component!!.className)
        assertEquals(SoecialUserSearchActivity::class.java.name, push("").component!!.className)
        // A URL as click action opens that URL with ACTION_VIEW.
        val offer = push("https://example.com/offer")
        assertEquals(Intent.ACTION_VIEW, offer.action)
        assertEquals("https://example.com/offer", offer.dataString)

        // The instance-id event makes the app store the current token under the "token"
        // preference.
        Robolectric.buildService(MyFirebaseInstanceService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1)
        assertEquals(FirebaseInstanceId.getInstance().token, pref("token"))
    }
}
