package net.dalrolix.world.numberbook

import android.app.NotificationManager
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
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.recievers.PhonecallReceiver
import net.dalrolix.world.numberbook.activities.ui.services.MyFirebaseInstanceService
import net.dalrolix.world.numberbook.activities.ui.services.MyFirebaseMessagingService
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date

class CallJobsTest : AppTestBase() {
    private val contact = "96555123456"

    private fun phoneState(state: String, number: String?) = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).apply { if (number != null) putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number) }

    private fun dial(number: String) = Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number)

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    private fun overlayStarts() = shadowOf(app).allStartedServices.filter { it.component?.className == ResultsService::class.java.name }

    /** Waits for the lookup reply to start the overlay, then a little longer for any later one. */
    private fun lookups(expected: Int): List<Intent> {
        if (expected > 0) waitUntil { overlayStarts().size >= expected }
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        return overlayStarts()
    }

    /** A signed-in user and a friend whose contacts name [contact] "Sara". */
    private fun meAndFriend(packageId: String = "1"): Session {
        val me = newUser("96550001111", "Me")
        signIn(me, packageId)
        saveContacts(newUser("96550002222", "Friend"), "Sara" to contact)
        return me
    }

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
        assertEquals(contact, started.getStringExtra("number"))
        assertEquals("Sara", JSONArray(started.getStringExtra("names")).getJSONObject(0).getString("name"))
        assertFalse(started.hasExtra("job"))
    }

    @Test
    fun incomingCallFromSpecialUserPassesProfile() {
        val me = meAndFriend()
        val pro = newUser("96550003333", "Pro")
        call("newupgradeuser", "userId" to pro.userId, "token" to pro.token, "packType" to "2")
        call("upgradeuser", "userId" to pro.userId, "token" to pro.token, "contName" to "Dr Pro", "jobTitle" to "Dentist",
                "advEmail" to "pro@example.com", "advGender" to "M", "phoneNo" to "96550004444")
        call("verifycode", "userId" to pro.userId, "token" to pro.token, "code" to server.smsCodeFor("96550004444"))
        call("updatephoto2", "userId" to pro.userId, "token" to pro.token, "photoStr" to "7-8-")
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "96550004444"))
        val started = lookups(1).single()
        assertEquals(listOf("Dr Pro"), JSONArray(started.getStringExtra("names")).let { a -> List(a.length()) { a.getString(it) } })
        assertEquals("Dentist", started.getStringExtra("job"))
        assertEquals("pro@example.com", started.getStringExtra("email"))
        assertEquals("7", started.getStringExtra("photos"))
        assertEquals(pro.userId, started.getStringExtra("id"))
        assertEquals("96550004444", started.getStringExtra("number"))
    }

    @Test
    fun repeatedRingShortNumberAndSwitchedOffLookupsSendNothing() {
        meAndFriend()
        saveContacts(newUser("96550005555", "Other"), "Short" to "555123456")
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
        assertEquals(1, lookups(1).size)
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, contact))
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "555123456"))
        assertEquals(1, lookups(0).size)
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, contact))
        setPref("isIncomingAllowed", "false")
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
        assertEquals(1, lookups(0).size)
    }

    @Test
    fun outgoingCallLooksUpNumberAndNotifies() {
        meAndFriend()
        broadcast(dial(contact))
        val started = lookups(1).single()
        assertEquals("Sara", JSONArray(started.getStringExtra("names")).getJSONObject(0).getString("name"))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val note = shadowOf(nm).allNotifications.single()
        assertEquals(contact, shadowOf(note).contentTitle)
        val opened = shadowOf(note.contentIntent).savedIntents.last()
        assertEquals(NewResultActivity::class.java.name, opened.component!!.className)
        assertEquals(contact, opened.getStringExtra("number"))

        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, contact))
        setPref("isoutgoingAllowed", "false")
        broadcast(dial(contact))
        assertEquals(1, lookups(0).size)
    }

    @Test
    fun blockedNumberReachesEndCallOthersUntouched() {
        DatabaseHandler(app).addContact(UserModel("Spam", "0555123456"))
        val err = ByteArrayOutputStream()
        val saved = System.err
        System.setErr(PrintStream(err, true))
        try {
            broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+96555123457"))
            broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+96555123457"))
            assertFalse(err.toString().contains("CallReceiver"))
            // The hidden ITelephony is not there under Robolectric; the end-call step prints that.
            broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact))
            assertTrue(err.toString().contains("CallReceiver.onIncomingCallReceived"))
        } finally {
            System.setErr(saved)
        }
    }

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
        state(TelephonyManager.EXTRA_STATE_RINGING)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        state(TelephonyManager.EXTRA_STATE_RINGING)
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        Recorder().onReceive(app, dial("96533334444"))
        state(TelephonyManager.EXTRA_STATE_OFFHOOK)
        state(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(listOf("received 96511112222", "missed 96511112222", "received 96511112222", "answered 96511112222",
                "ended 96511112222", "outgoing 96533334444", "outgoing ended 96533334444"), Recorder.seen)
    }

    private fun overlay(extras: Intent.() -> Unit): ResultsService {
        val intent = Intent(app, ResultsService::class.java).apply(extras)
        return Robolectric.buildService(ResultsService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun overlayShowsNumberAndNamesInBothShapes() {
        ShadowSettings.setCanDrawOverlays(true)
        setPref("position", "bottom")
        overlay { putExtra("number", contact); putExtra("names", "[{\"name\":\"Sara\"},{\"name\":\"Sarah\"}]") }
        val window = windows().single()
        assertEquals(contact, window.text(R.id.dialog_number))
        assertEquals("Sara", window.text(R.id.dialog_name))
        assertEquals(2, window.findViewById<ListView>(R.id.usersListView).adapter.count)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (window.layoutParams as WindowManager.LayoutParams).gravity)

        setPref("position", "")
        val special = overlay { putExtra("number", "96550004444"); putExtra("names", "[\"Dr Pro\"]"); putExtra("job", "Dentist"); putExtra("photos", "7"); putExtra("id", "1003") }
        val second = windows().last()
        assertEquals("Dr Pro", second.text(R.id.dialog_name))
        assertEquals("Dentist", second.text(R.id.special_call_job))
        assertEquals(Gravity.CENTER, (second.layoutParams as WindowManager.LayoutParams).gravity)

        second.findViewById<View>(R.id.imageView1).performClick()
        assertEquals(1, windows().size)
        assertTrue(shadowOf(special).isStoppedBySelf)
    }

    @Test
    fun overlayClosesOnEmptyNumberAndNeedsPermission() {
        ShadowSettings.setCanDrawOverlays(true)
        val empty = overlay { putExtra("number", ""); putExtra("names", "[]") }
        assertTrue(windows().isEmpty())
        assertTrue(shadowOf(empty).isStoppedBySelf)

        ShadowSettings.setCanDrawOverlays(false)
        overlay { putExtra("number", contact); putExtra("names", "[{\"name\":\"Sara\"}]") }
        assertTrue(windows().isEmpty())
    }

    @Test
    fun checkTRunsUnpaidBillingCheckThenCStoresByNumberId() {
        val me = meAndFriend("2")
        call("newupgradeuser", "userId" to me.userId, "token" to me.token, "packType" to "2")
        broadcast(dial(contact))
        lookups(1)
        waitUntil { call("contactsearch3", "token" to me.token, "phoneNo" to contact).getJSONObject("result")
                .getJSONArray("contResult").getJSONObject(0).getString("check") == "C" }
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, contact))
        broadcast(dial(contact))
        waitUntil { pref("byNumberId") == "1" }
    }

    @Test
    fun pushMessageIsLoggedAndTokenStored() {
        val message = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
                .putExtra("gcm.notification.title", "Hi").putExtra("gcm.notification.body", "New offer")
        Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().startCommand(0, 1)
        assertTrue(ShadowLog.getLogsForTag("FCM Message").any { it.msg.contains("New offer") })

        Robolectric.buildService(MyFirebaseInstanceService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1)
        assertEquals(FirebaseInstanceId.getInstance().token, pref("token"))
    }
}
