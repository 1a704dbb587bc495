/*
 * Drives the login screens end to end under Robolectric, using the server object inherited from
 * AppTestBase. The flows covered are phone login through the activation code screen and profile
 * completion; refusals for an empty, offline or invalid number; wrong codes and resend limits; SMS
 * auto-fill; and Google sign-in with contact upload. Each test builds activities, clicks their
 * views and follows the intents they start with next and screens. Both helpers drain the shadow's
 * queue of started activities, so a later call only sees screens started after the previous one.
 * Code screens are recorded so cleanUp can stop their progress threads.
 */
package net.dalrolix.world.numberbook

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import net.cydelia.kwaitcaller.R
import net.dalrolix.world.numberbook.activities.ui.CompleteProfileActivity
import net.dalrolix.world.numberbook.activities.ui.CongratulatingActivity
import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.RecieveActivationCodeForPhoneLog
import net.dalrolix.world.numberbook.activities.ui.SoecialUserSearchActivity
import net.dalrolix.world.numberbook.activities.ui.interfaces.SmsListener
import net.dalrolix.world.numberbook.activities.ui.recievers.SmsReceiver
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class LoginJobsTest : AppTestBase() {
    /**
     * Holds every code screen built through codeScreen, so cleanUp can interrupt each one's
     * pBarThread after the test. Activities built any other way are not tracked here.
     */
    private val codeScreens = ArrayList<RecieveActivationCodeForPhoneLog>()

    /**
     * Resets state that outlives a single activity: progress threads, the Google account handed to
     * sign-in, and the listener SmsReceiver reports to.
     */
    @After
    fun cleanUp() {
        // The ?. skips screens whose pBarThread was never started.
        codeScreens.forEach { it.pBarThread?.interrupt() }
        // Clears the account supplied in googleLoginToWelcomeAndSignOutOnReturn and signs out, so
        // the next test's LoginActivity does not start with it.
        GoogleSignIn.supplyAccount(null)
        GoogleSignIn.getClient(null, null).signOut()
        // Replaces the listener a code screen bound with one that ignores every message, so an SMS
        // sent in a later test cannot reach a finished screen.
        SmsReceiver.bindListener(object : SmsListener { override fun messageReceived(messageText: String) {} })
    }

    @Test
    fun phoneLoginFromTapToSearch() {
        // The login button checks the connection, so online() must come before it is clicked.
        online()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The number keeps its leading zero in the number extra. It is dropped from the stored
        // bynumber, which gets the country key 966 in front, as the assertions below show.
        login.findViewById<EditText>(R.id.et_login_number).setText("0501234567")
        login.findViewById<View>(R.id.btn_login_number).performClick()
        // The button only opens a confirmation dialog; the request is sent once that dialog is
        // confirmed.
        confirm()
        val toCode = next(login, RecieveActivationCodeForPhoneLog::class.java)
        assertEquals("0501234567", toCode.getStringExtra("number"))
        assertEquals("966", toCode.getStringExtra("code"))
        assertEquals("966501234567", pref("bynumber"))

        // Built from the exact intent LoginActivity started, so the screen gets the id, number and
        // code extras.
        val code = codeScreen(toCode)
        // The screen shows a plus sign, the country key and the number without its leading zero.
        assertEquals("+966501234567", code.text(R.id.tv_num))
        // The server remembers the code it sent for each full number; typing that code completes
        // verification.
        pin(code, server.smsCodeFor("966501234567")!!)
        val toProfile = next(code, CompleteProfileActivity::class.java)

        // The profile screen is built from the intent the code screen started, carrying the user's
        // id on to registration.
        val profile = Robolectric.buildActivity(CompleteProfileActivity::class.java, toProfile).setup().get()
        profile.findViewById<EditText>(R.id.et_special_user_name).setText("Nour")
        profile.findViewById<View>(R.id.btn_special_user_complete_register).performClick()
        next(profile, SoecialUserSearchActivity::class.java)
        // The wait dialog must be closed, not just hidden behind the next screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("true", pref("logged"))
        // The stored rtoken and the id extra must be accepted together by the server. A newcontact
        // call with an empty contacts array returns code 200 only if they are.
        assertEquals("200", call("newcontact", "userId" to toCode.getStringExtra("id")!!, "token" to pref("rtoken")!!,
                "contacts" to org.json.JSONArray()).getString("code"))
    }

    @Test
    fun loginScreenRefusesEmptyNumberOfflineCancelAndServerRefusal() {
        // There is no online() before the first clicks, so the connection check fails until
        // online() is called below.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val number = login.findViewById<EditText>(R.id.et_login_number)
        // With the field empty, the button toasts num_missed before any dialog is created, which
        // assertNull confirms.
        login.findViewById<View>(R.id.btn_login_number).performClick()
        assertEquals(app.getString(R.string.num_missed), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        number.setText("501234567")
        login.findViewById<View>(R.id.btn_login_number).performClick()
        // Offline, confirming the dialog leads to a second AlertDialog whose message is the
        // connection warning.
        confirm()
        assertEquals(app.getString(R.string.check_your_connection),
                (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The Google button checks the connection too, but reports it with a toast instead of a
        // dialog.
        login.findViewById<View>(R.id.btn_google_login).performClick()
        assertEquals(app.getString(R.string.check_your_connection), ShadowToast.getTextOfLatestToast())

        online()
        // Online again, the same number brings up the confirmation dialog; its negative button
        // cancels and closes it.
        login.findViewById<View>(R.id.btn_login_number).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // This short number passes the local checks and reaches the server. The server's refusal
        // arrives as a literal toast text rather than a string resource.
        number.setText("123")
        login.findViewById<View>(R.id.btn_login_number).performClick()
        confirm()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Invalid phone number" }
        // screens drains every screen started since the activity was built, so an empty list shows
        // no step in this test opened a screen.
        assertEquals(listOf<Intent>(), screens(login))
    }

    @Test
    fun codeScreenWrongCodeReturningUserMissingNameAndServerDown() {
        online()
        // newUser registers Huda with this phone, so the later login counts as a returning user
        // with a stored name.
        val me = newUser("501112222", "Huda")
        // The login call is made directly with country key 965. The code screen only needs the
        // userId it returns as the id extra.
        val id = call("loguserphone", "phoneNo" to "501112222", "countryKey" to "965", "countryId" to "KW")
                .getJSONObject("result").getString("userId")
        val code = codeScreen(Intent(app, RecieveActivationCodeForPhoneLog::class.java).putExtra("id", id))
        val right = server.smsCodeFor(me.phone)!!
        // Picks whichever of 0000 and 1111 differs from the right code, so the attempt is always
        // wrong.
        pin(code, if (right == "0000") "1111" else "0000")
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.code_is_wrong) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // After a wrong code, the resend link is visible.
        assertEquals(View.VISIBLE, code.findViewById<View>(R.id.tv_resend_code).visibility)

        pin(code, right)
        val toProfile = next(code, CompleteProfileActivity::class.java)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // For a returning user, the stored name is passed on as the name extra and prefilled in
        // the field.
        assertEquals("Huda", toProfile.getStringExtra("name"))
        val profile = Robolectric.buildActivity(CompleteProfileActivity::class.java, toProfile).setup().get()
        assertEquals("Huda", profile.text(R.id.et_special_user_name))
        // Clearing the name makes register toast name_missed and start no screen.
        profile.findViewById<EditText>(R.id.et_special_user_name).setText("")
        profile.findViewById<View>(R.id.btn_special_user_complete_register).performClick()
        assertEquals(app.getString(R.string.name_missed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<Intent>(), screens(profile))

        profile.findViewById<EditText>(R.id.et_special_user_name).setText("Huda")
        // Points later calls built from MAIN_ENDPOINT at a path the server fails. Registration
        // then shows error_server, and its wait dialog must still close.
        APIConstants.MAIN_ENDPOINT = server.baseUrl() + "down/"
        profile.findViewById<View>(R.id.btn_special_user_complete_register).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_server) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun resendLinkRunsCountdownAndShowsServerLimits() {
        val me = newUser("503334444", "Sami")
        // Three verification sends before the screen opens mean the screen's resend meets the
        // server's limit instead of sending a code.
        repeat(3) { call("verifyphonelogin", "userId" to me.userId) }
        val code = codeScreen(Intent(app, RecieveActivationCodeForPhoneLog::class.java).putExtra("id", me.userId))
        val link = code.findViewById<View>(R.id.tv_resend_code)
        assertEquals(View.VISIBLE, link.visibility)
        // Tapping hides the link and shows tv_counter at once, before the server has answered.
        link.performClick()
        assertEquals(View.INVISIBLE, link.visibility)
        assertEquals(View.VISIBLE, code.findViewById<View>(R.id.tv_counter).visibility)
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(app.getString(R.string.comeLater) + " 20") == true }
        // tv_counter must hold a plain integer, or toInt throws and the wait fails.
        waitUntil { code.text(R.id.tv_counter).toInt() >= 1 }

        // A user registered through socialregister has no phone number, so a resend for it fails
        // with sending_failed.
        val googleUser = call("socialregister", "socialId" to "g1", "email" to "a@example.com").getJSONObject("result").getString("userId")
        val noPhone = codeScreen(Intent(app, RecieveActivationCodeForPhoneLog::class.java).putExtra("id", googleUser))
        noPhone.findViewById<View>(R.id.tv_resend_code).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.sending_failed) }
    }

    @Test
    fun smsFromAppSenderFillsPin() {
        online()
        // Both SMS permissions are granted before the code screen is created.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        // The account is made with country key 966 only, so the code is looked up under 966 plus
        // the number.
        val id = call("loguserphone", "phoneNo" to "505556666", "countryKey" to "966").getJSONObject("result").getString("userId")
        val code = codeScreen(Intent(app, RecieveActivationCodeForPhoneLog::class.java).putExtra("id", id))
        val sms = server.smsCodeFor("966505556666")!!
        // A message from a phone-number sender is ignored, even though it carries the right code.
        sms("+96512345678", "$sms is your code")
        assertEquals("", code.text(R.id.et_code))
        // The same text from the alphanumeric sender fills et_code with the code.
        sms("Dalilk App", "$sms is your code")
        assertEquals(sms, code.text(R.id.et_code))
        // A full code moves on to the profile screen without any further tap.
        next(code, CompleteProfileActivity::class.java)
    }

    @Test
    fun googleLoginToWelcomeAndSignOutOnReturn() {
        online()
        // MatrixBook serves two contacts, one written with a plus sign and spaces, the other as
        // plain digits, for the upload after sign-in.
        Robolectric.setupContentProvider(MatrixBook::class.java, ContactsContract.AUTHORITY).add("Sara" to "+965 5512 3456", "Ali" to "96566667777")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_google_login).performClick()
        // The Google button starts sign-in for a result; answering RESULT_CANCELED must toast
        // sign_in_failed and start no screen.
        var signIn = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals(app.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<Intent>(), screens(login))

        // supplyAccount sets the account the next sign-in reports; the RESULT_OK answer below then
        // completes login.
        GoogleSignIn.supplyAccount(GoogleSignInAccount.create("g-42", null, "mona@example.com", "Mona", null, null, "g-42", HashSet()))
        login.findViewById<View>(R.id.btn_google_login).performClick()
        signIn = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())
        next(login, CongratulatingActivity::class.java)
        assertEquals("google", pref("login_type"))
        assertEquals("true", pref("logged"))
        // The contact upload runs after the welcome screen opens. Its result is only seen in the
        // log under the tag response, so the test polls the log.
        waitUntil { ShadowLog.getLogsForTag("response").any { it.msg.contains("2 contacts saved") } }
        val other = newUser("96550009999", "Other")
        // A different user's search for 96555123456 finds Sara, so "+965 5512 3456" was uploaded
        // with the plus sign and spaces removed.
        val found = call("manualsearch3", "token" to other.token, "phoneNo" to "96555123456").getJSONObject("result")
        assertEquals("Sara", found.getJSONArray("contResult").getJSONObject(0).getString("name"))
        assertEquals("Ali", call("manualsearch3", "token" to other.token, "phoneNo" to "96566667777").getJSONObject("result")
                .getJSONArray("contResult").getJSONObject(0).getString("name"))

        // With logged set to false while an account is still signed in, a new LoginActivity must
        // sign it out when it is set up.
        setPref("logged", "false")
        assertTrue(GoogleSignIn.getLastSignedInAccount(app) != null)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertNull(GoogleSignIn.getLastSignedInAccount(app))
    }

    /**
     * Builds and fully starts a code screen from the intent, recording it for cleanUp.
     */
    private fun codeScreen(intent: Intent) =
            Robolectric.buildActivity(RecieveActivationCodeForPhoneLog::class.java, intent).setup().get().also { codeScreens += it }

    /** Clears the field and types the code digit by digit; the field reports a full code after its pop-in animation. */
    private fun pin(code: Activity, value: String) {
        val field = code.findViewById<EditText>(R.id.et_code)
        field.setText("")
        value.forEach { field.append(it.toString()) }
        // idleFor moves the main looper's clock one second, so the posts waiting for that time run
        // before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Taps the positive button of the latest dialog, then runs the main looper. It fails with a
     * cast or null error if the latest dialog is not an AlertDialog.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The screens the activity has started since the last look; permission and sign-in requests left out. */
    private fun screens(from: Activity) = generateSequence { shadowOf(from).nextStartedActivity }.filter { it.component != null }.toList()

    /** Waits for the activity to start the given screen and returns its intent. */
    private fun next(from: Activity, screen: Class<*>): Intent {
        var started: Intent? = null
        // screens drains the whole queue but only the first screen is kept, so any later ones
        // started by then are lost.
        waitUntil { started = screens(from).firstOrNull(); started != null }
        // Fails if the first screen started is not the one expected.
        assertEquals(screen.name, started!!.component!!.className)
        return started!!
    }

    /** Delivers an SMS as the system does, as a GSM deliver PDU from the given sender. */
    private fun sms(from: String, body: String) {
        // Any sender not starting with a plus sign is treated as alphanumeric.
        val alpha = !from.startsWith("+")
        // For an alphanumeric sender, the length byte is twice the packed byte count; "Dalilk App"
        // packs into 9 bytes, so it is 18. For a number, the length byte is the digit count and
        // the digits go two per byte with the second digit in the high half. In "+96512345678", 11
        // digits plus F make 6 pairs: "96" becomes 6*16+9, and the last pair "8F" becomes 15*16+8.
        // With an even digit count, the extra F stands alone and is filtered out.
        val address = if (alpha) septets(from).let { byteArrayOf((it.size * 2).toByte(), 0xD0.toByte()) + it }
        else from.drop(1).let { d -> byteArrayOf(d.length.toByte(), 0x91.toByte()) +
                (d + "F").chunked(2).filter { it.length == 2 }.map { ((it[1].digitToIntOrNull() ?: 15) * 16 + it[0].digitToInt()).toByte() } }
        // The byte before the packed body is the body's length in characters, not in bytes.
        val pdu = byteArrayOf(0, 4) + address + byteArrayOf(0, 0) + ByteArray(7) { 0x11 } + byteArrayOf(body.length.toByte()) + septets(body)
        // The PDU is sent in the pdus array with format 3gpp, the same extras the system broadcast
        // carries.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        // Runs the main looper so the receiver handles the broadcast before the caller checks
        // et_code.
        idle()
    }

    /** Packs ASCII letters, digits and spaces (the same in the GSM alphabet) 7 bits each. */
    private fun septets(text: String): ByteArray {
        // The byte count rounds seven bits per character up to whole bytes; 10 characters take 70
        // bits, so (70+7)/8 gives 9.
        val out = ByteArray((text.length * 7 + 7) / 8)
        text.forEachIndexed { i, c ->
            val bit = i * 7
            // Character i starts at bit i*7; its low bits go into the byte holding that bit,
            // shifted to the bit's offset. toByte drops anything above 8 bits.
            out[bit / 8] = (out[bit / 8].toInt() or (c.code shl (bit % 8))).toByte()
            // When the offset is 2 or more, the 7 bits cross into the next byte, which gets the
            // rest shifted right by 8 minus the offset. For i=2, bit 14 has offset 6: two bits
            // stay in byte 1 and c shr 2 goes into byte 2.
            if (bit % 8 > 1) out[bit / 8 + 1] = (out[bit / 8 + 1].toInt() or (c.code shr (8 - bit % 8))).toByte()
        }
        return out
    }
}
