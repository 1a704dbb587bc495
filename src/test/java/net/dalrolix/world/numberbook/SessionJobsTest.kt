/*
 * Covers session and startup flows: the first-visit welcome screen, login that forwards to search
 * and uploads device contacts, deleting a device contact, ending the session, profile editing, the
 * saved language and the plain layouts. Tests set preferences and call the server through
 * AppTestBase helpers, build activities or call receivers directly, and read which screens were
 * started from the application's queue. screens() and loginOpened() remove the intents they read,
 * so each check sees only what was started since the previous one. The language test changes
 * process-wide locale state and restores it in a finally block.
 */
package net.dalrolix.world.numberbook

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import net.cydelia.kwaitcaller.R
import net.dalrolix.world.numberbook.activities.ui.CompleteProfileActivity
import net.dalrolix.world.numberbook.activities.ui.CongratulatingActivity
import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.MainActivity
import net.dalrolix.world.numberbook.activities.ui.NormalUserProfile
import net.dalrolix.world.numberbook.activities.ui.SoecialUserSearchActivity
import net.dalrolix.world.numberbook.activities.ui.SplashActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.recievers.CallReceiver
import net.dalrolix.world.numberbook.activities.ui.recievers.CallsReceiver
import net.dalrolix.world.numberbook.activities.ui.utils.App
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Locale

class SessionJobsTest : AppTestBase() {

    @Test
    fun welcomeScreenFirstVisitThenStraightToSearch() {
        // On the first visit the welcome screen starts nothing by itself and records "first" under
        // firstTime.
        val first = Robolectric.buildActivity(CongratulatingActivity::class.java).setup().get()
        assertEquals(listOf<String>(), screens())
        assertEquals("first", pref("firstTime"))
        // The search button opens the search screen and finishes the welcome screen.
        first.findViewById<View>(R.id.btn_search_for_caller).performClick()
        assertEquals(listOf(SoecialUserSearchActivity::class.java.name), screens())
        assertTrue(first.isFinishing)

        // On a second visit the welcome screen goes straight to search with no click.
        Robolectric.buildActivity(CongratulatingActivity::class.java).setup()
        assertEquals(listOf(SoecialUserSearchActivity::class.java.name), screens())
    }

    @Test
    fun loggedInLaunchOpensSearchAndUploadsContacts() {
        val me = newUser("51230001", "Me")
        signIn(me)
        // The provider's add returns the provider itself. One number is stored spaced with a plus
        // and the other as bare digits.
        Robolectric.setupContentProvider(MatrixBook::class.java, ContactsContract.AUTHORITY).add("Sara" to "+965 5512 3456", "Ali" to "96566667777")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // With only one of the two contacts rights, both are asked for before the contacts are read.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        val asking = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        // Only READ_CONTACTS is checked here; the comment above states that both permissions are
        // requested.
        assertTrue(Manifest.permission.READ_CONTACTS in shadowOf(asking).lastRequestedPermission.requestedPermissions)
        // Drains whatever the first login screen started so the next assertion sees only the
        // second launch.
        screens()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        // With both permissions granted and a saved session, the login screen finishes at once and
        // opens search.
        assertTrue(login.isFinishing)
        assertEquals(listOf(SoecialUserSearchActivity::class.java.name), screens())

        val other = newUser("51230002", "Other")
        // optJSONObject(0) gives null when contResult is empty, so nameFor returns null until the
        // upload has reached the server.
        fun nameFor(number: String) = call("manualsearch3", "token" to other.token, "phoneNo" to number)
                .getJSONObject("result").getJSONArray("contResult").optJSONObject(0)?.getString("name")
        // The contacts upload runs in the background, so the test polls another user's search
        // until the first number resolves. The spaced, plus-prefixed entry is expected to be found
        // under its digits-only form.
        waitUntil { nameFor("96555123456") != null }
        assertEquals("Sara", nameFor("96555123456"))
        assertEquals("Ali", nameFor("96566667777"))
    }

    @Test
    fun deleteContactRemovesTheContactHoldingTheNumber() {
        val book = Robolectric.setupContentProvider(MatrixBook::class.java, ContactsContract.AUTHORITY).add("Sara" to "96555123456", "Ali" to "96566667777")
        // deleteContact reports true, and only the row holding that exact number is removed from
        // the provider.
        assertTrue(Utils.deleteContact("96555123456", app))
        assertEquals(listOf("Ali"), book.rows.map { it["display_name"] })
    }

    @Test
    fun sessionEndsOnInvalidPackAndOnRefusedCallLookup() {
        // A logged-in state with invalidPack set makes the search screen open login, finish, and
        // reset both flags to "false".
        setPref(Constants.LOGGED, "true")
        setPref(Constants.invalidPack, "true")
        val search = Robolectric.buildActivity(SoecialUserSearchActivity::class.java).setup().get()
        assertEquals(listOf(LoginActivity::class.java.name), screens())
        assertTrue(search.isFinishing)
        assertEquals("false", pref(Constants.LOGGED))
        assertEquals("false", pref(Constants.invalidPack))

        // A session built by hand instead of by newUser, so the server never issued its token; the
        // test expects caller lookups with it to be refused.
        val stale = Session("1001", "stale", "51230003")
        signIn(stale)
        // Calling onReceive directly with an outgoing-call broadcast triggers the lookup; the
        // refusal opens login and clears the logged flag.
        CallReceiver().onReceive(app, Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "96555123456"))
        val login = loginOpened()
        assertEquals("false", pref(Constants.LOGGED))

        signIn(stale)
        // Builds a phone-state broadcast carrying the given call state and the incoming number.
        fun state(s: String) = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, s)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "96555123456")
        // Ringing starts the lookup, and the refused token again opens login.
        CallsReceiver().onReceive(app, state(TelephonyManager.EXTRA_STATE_RINGING))
        loginOpened()
        // When the call ends the session stays ended, and the latest toast is the login-again
        // message.
        CallsReceiver().onReceive(app, state(TelephonyManager.EXTRA_STATE_IDLE))
        assertEquals("false", pref(Constants.LOGGED))
        assertEquals(app.getString(R.string.login_again), ShadowToast.getTextOfLatestToast())

        // The login intent started by CallReceiver opens a screen that stays open and shows the
        // number-login button, because the session is no longer logged.
        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        assertFalse(screen.isFinishing)
        assertTrue(screen.findViewById<View>(R.id.btn_login_number).isShown)
    }

    @Test
    fun profileEditOpensPrefilledAndSavesChanges() {
        online()
        val me = newUser("51230004", "Rana")
        signIn(me)
        // Company and address are empty strings, so only name, job, gender and email are expected
        // in the form.
        listOf(Constants.NORMAL_USER_NAME to "Rana", Constants.byNumberJob to "Nurse", Constants.byNumberGender to "f",
                Constants.byNumberEmail to "rana@example.com", Constants.byNumberCompany to "", Constants.byNumberAddress to "")
                .forEach { setPref(it.first, it.second) }
        val profile = Robolectric.buildActivity(NormalUserProfile::class.java).setup().get()
        profile.findViewById<View>(R.id.edit_profile).performClick()
        // Drains started intents until the one that opens CompleteProfileActivity, skipping any
        // others started on the way.
        val open = generateSequence { shadowOf(app).nextStartedActivity }
                .first { it.component?.className == CompleteProfileActivity::class.java.name }

        val edit = Robolectric.buildActivity(CompleteProfileActivity::class.java, open).setup().get()
        // In edit mode the submit button reads "save" and textView4 is hidden, while the fields
        // are filled from preferences.
        assertEquals(app.getString(R.string.save), edit.findViewById<Button>(R.id.btn_special_user_complete_register).text.toString())
        assertEquals(View.INVISIBLE, edit.findViewById<View>(R.id.textView4).visibility)
        assertEquals(listOf("Rana", "Nurse", "rana@example.com"),
                listOf(R.id.et_special_user_name, R.id.et_special_user_job, R.id.et_special_user_email).map { edit.text(it) })
        assertTrue(edit.findViewById<RadioButton>(R.id.female).isChecked)
        edit.findViewById<EditText>(R.id.et_special_user_job).setText("Doctor")
        edit.findViewById<View>(R.id.btn_special_user_complete_register).performClick()
        // Saving sends the profile in the background and then opens search, so the test waits for
        // that screen.
        waitUntil { screens().contains(SoecialUserSearchActivity::class.java.name) }

        // The stored profile is read back by logging in by phone again: loguserphone issues an SMS
        // code and verifyphonecode returns the user record under result.res.
        call("loguserphone", "phoneNo" to me.phone, "countryKey" to "965")
        val stored = call("verifyphonecode", "userId" to me.userId, "code" to server.smsCodeFor(me.phone)!!)
                .getJSONObject("result").getJSONObject("res")
        assertEquals(listOf("Rana", "Doctor", "f", "rana@example.com"),
                listOf("fullName", "jobTitle", "gender", "email").map { stored.getString(it) })
    }

    @Test
    fun appAppliesSavedLanguageOnlyWhenOneIsSaved() {
        // Locale.getDefault is process-wide, so it is saved here and restored after the test.
        val saved = Locale.getDefault()
        // A copy of the test's context, as the system gives the app at start; LocaleHelper changes its configuration.
        val base = app.createConfigurationContext(Configuration(app.resources.configuration))
        try {
            // With no "lang" preference, attaching keeps the current default language.
            assertEquals(saved.language, attached(base).resources.configuration.locales[0].language)
            setPref("lang", "ar")
            // After "lang" is set to "ar", both the attached context's configuration and the
            // process default locale change to Arabic.
            assertEquals("ar", attached(base).resources.configuration.locales[0].language)
            assertEquals("ar", Locale.getDefault().language)
        } finally {
            // Restores the default locale and the copied configuration, which attaching changed in
            // place, even if an assertion failed.
            Locale.setDefault(saved)
            base.resources.configuration.setLocale(saved)
        }
    }

    @Test
    fun splashAndMainShowTheirLayouts() {
        // Each screen's root layout must hold exactly one TextView with the app name; single()
        // fails if there are none or more than one.
        for (screen in listOf(SplashActivity::class.java, MainActivity::class.java)) {
            val root = Robolectric.buildActivity(screen).setup().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            assertEquals(app.getString(R.string.app_name), (0 until root.childCount).map { root.getChildAt(it) }
                    .filterIsInstance<TextView>().single().text.toString())
        }
    }

    /**
     * attachBaseContext is protected, so it is called by reflection on a new App with the copied
     * context; the returned App's resources reflect any language applied.
     */
    private fun attached(base: Context) =
            App().also { ReflectionHelpers.callInstanceMethod<Unit>(it, "attachBaseContext", ClassParameter.from(Context::class.java, base)) }

    /** The screens started since the last look; system and permission screens left out. */
    private fun screens() = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    /**
     * Waits until any screen is started, removes it from the queue, and requires that it is the
     * login screen; its intent is returned so the screen can be built later.
     */
    private fun loginOpened(): Intent {
        var started: Intent? = null
        waitUntil { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(LoginActivity::class.java.name, started!!.component!!.className)
        return started!!
    }
}
