/*
 * Robolectric tests of the premium upgrade path: reporting a purchase in BillingActivity, filling
 * the special sign-up form, confirming a number with an SMS code, choosing and uploading photos,
 * and viewing or editing the special profile. Tests build activities, drive them with clicks and
 * text changes, and then check two things: the next started intent, read with opened, and what the
 * server holds, read through call or through found, which searches as a second user. Helpers build
 * on each other: specialUser starts from paidUser, and signUpForm and specialProfile reach their
 * screens through a launch or the drawer rather than by building them directly. Preferences are
 * seeded with setPref before a screen is built, clearStatics resets static fields after every
 * test, and one test repoints APIConstants.MAIN_ENDPOINT and then restores it.
 */
package net.dalrolix.world.numberbook

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.provider.Telephony
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import net.cydelia.kwaitcaller.R
import net.dalrolix.world.numberbook.activities.ui.BillingActivity
import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.ReceiveActivationCodeActivity
import net.dalrolix.world.numberbook.activities.ui.SoecialUserSearchActivity
import net.dalrolix.world.numberbook.activities.ui.SpecialUSerPhotoSelcectActicity
import net.dalrolix.world.numberbook.activities.ui.SpecialUserActivity
import net.dalrolix.world.numberbook.activities.ui.SpecialUserProfileActivity
import net.dalrolix.world.numberbook.activities.ui.UpdateRequestVerificationCode
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.fragments.SpecialProfileInfo
import net.dalrolix.world.numberbook.activities.ui.recievers.SmsReceiver
import net.dalrolix.world.numberbook.activities.ui.webservices.APIConstants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

class UpgradeJobsTest : ProfileTestBase() {

    @After
    fun clearStatics() {
        // These fields are static, so without this reset an SMS listener or photo list left by one
        // test would still be there in the next.
        ReflectionHelpers.setStaticField(SmsReceiver::class.java, "mListener", null)
        SpecialUSerPhotoSelcectActicity.photosPathesList = ArrayList()
        SpecialUSerPhotoSelcectActicity.photoIndex = ArrayList()
    }

    @Test
    fun purchaseReportedByBillingUpgradesAndReturnsToSearch() {
        val me = newUser("51230001", "Huda")
        signIn(me)
        val billing = Robolectric.buildActivity(BillingActivity::class.java).setup().get()
        // The assertions after this loop show that tapping the package buttons alone leaves
        // packageID at "1" and the server reporting the user as unpaid.
        for (id in listOf(R.id.btn_package1, R.id.btn_package2, R.id.btn_package3)) {
            billing.findViewById<View>(id).performClick()
            settle()
        }
        assertEquals("1", pref("packageID"))
        assertFalse(paid(me))

        // The purchase is reported by calling onProductPurchased directly with a null second
        // argument; for the half-year package, packageID then becomes "3".
        billing.onProductPurchased(Constants.halfYearPackage, null)
        await { shown(R.string.you_are_now_premium) }
        assertEquals("3", pref("packageID"))
        assertTrue(paid(me))
        press(android.R.string.ok)
        assertTrue(billing.isFinishing)
        assertEquals(SoecialUserSearchActivity::class.java.name, opened(billing).component!!.className)
        // Launching again after the purchase lands on SpecialUserActivity rather than on the
        // search screen.
        assertEquals(SpecialUserActivity::class.java.name, start().component!!.className)
    }

    @Test
    fun purchaseRefusedByServerShowsWhy() {
        val me = newUser("51230011", "Huda")
        // The session carries the token "stale", so the server refuses the call that this purchase
        // report makes, and the screen shows "no session".
        signIn(Session(me.userId, "stale", me.phone))
        val billing = Robolectric.buildActivity(BillingActivity::class.java).setup().get()
        billing.onProductPurchased(Constants.monthlyPakage, null)
        await { ShadowToast.getTextOfLatestToast() == "no session" }
        signIn(me)
        // Upgrading through newupgradeuser first means the next report meets a user the server has
        // already upgraded, and that reply surfaces as "unexpected error".
        call("newupgradeuser", "token" to me.token, "packType" to "2")
        billing.onProductPurchased(Constants.yearlyPackage, null)
        await { ShadowToast.getTextOfLatestToast() == "unexpected error" }
    }

    @Test
    fun startAfterPurchaseOpensSignUpWhoseCodeAndPhotoStepsEndOnSearch() {
        val me = paidUser("51230002")
        val form = signUpForm()
        form.findViewById<View>(R.id.ccp2).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        settle()
        val number = form.findViewById<EditText>(R.id.et_special_user_number)
        assertEquals("965", number.text.toString())
        number.append("51230002")
        fill(form, "Rami", "rami@example.com", "Chef")
        form.findViewById<View>(R.id.btn_special_user_complete_register).performClick()
        val next = opened(form)
        assertEquals(ReceiveActivationCodeActivity::class.java.name, next.component!!.className)

        // Granted before the activation screen is built, so the screen finds them already granted
        // when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        val verify = Robolectric.buildActivity(ReceiveActivationCodeActivity::class.java, next).setup().get()
        assertEquals("+96551230002", verify.text(R.id.tv_num))
        // The body is exactly the server's code for the number; reading it moves the screen on, so
        // opened(verify) on the next line is the photo step.
        app.sendBroadcast(sms("Dalilk App", server.smsCodeFor("96551230002")))
        val photos = Robolectric.buildActivity(SpecialUSerPhotoSelcectActicity::class.java, opened(verify)).setup().get()
        // In search results contName is a JSON array, so only its first entry is compared.
        assertEquals("Rami", found(me, "96551230002").getJSONArray("contName").getString(0))
        photos.findViewById<View>(R.id.btn_images_submit).performClick()
        // Submitting with no photos still shows a dialog whose OK leads to the search screen, and
        // later launches also open the search screen.
        press(android.R.string.ok)
        assertEquals(SoecialUserSearchActivity::class.java.name, opened(photos).component!!.className)
        assertEquals(SoecialUserSearchActivity::class.java.name, start().component!!.className)
    }

    @Test
    fun specialFormRejectsBadInput() {
        paidUser("51230003")
        val form = signUpForm()
        val number = form.findViewById<EditText>(R.id.et_special_user_number)
        // Fills the three text fields, replaces the number, taps submit and returns the latest
        // toast text, which may be left over from an earlier submit.
        fun submit(name: String, num: String, email: String): String? {
            fill(form, name, email, "Chef")
            number.setText(num)
            form.findViewById<View>(R.id.btn_special_user_complete_register).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        // The name is checked first: an empty name gives name_missed even when the number is
        // valid.
        assertEquals(app.getString(R.string.name_missed), submit("", "96551230003", ""))
        assertEquals(app.getString(R.string.num_missed), submit("Rami", "", ""))
        assertEquals(app.getString(R.string.enter_valid_email), submit("Rami", "96551230003", "rami@"))
        // An 8-digit and a 13-digit number are refused without a toast of their own: the field is
        // emptied and its hint becomes wrong_number, while the 11-digit 96551230003 passes this
        // check.
        for (bad in listOf("96551230", "9655123000312")) {
            submit("Rami", bad, "")
            assertEquals("", number.text.toString())
            assertEquals(app.getString(R.string.wrong_number), number.hint.toString())
        }
    }

    @Test
    fun activationCodeScreenRejectsAWrongPinAndLimitsResends() {
        val me = paidUser("51230004")
        call("upgradeuser", "token" to me.token, "contName" to "Rami", "jobTitle" to "Chef", "phoneNo" to "96551230004")
        setPref("snumber", "96551230004")
        // Started with an empty Intent; the number is supplied beforehand through the "snumber"
        // preference.
        val verify = Robolectric.buildActivity(ReceiveActivationCodeActivity::class.java, Intent()).setup().get()
        val code = server.smsCodeFor("96551230004")
        // Picks a code that cannot match: "1111" when the server's code is "0000", otherwise
        // "0000". Setting the text alone starts the check, with no button tap.
        verify.findViewById<EditText>(R.id.et_code).setText(if (code == "0000") "1111" else "0000")
        await { ShadowToast.getTextOfLatestToast() == "Wrong code" }
        assertEquals("", verify.text(R.id.et_code))
        // The number_exceeded toast must appear within these four taps on the resend link.
        repeat(4) { verify.findViewById<View>(R.id.tv_resend_code).performClick() }
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.number_exceeded) }
    }

    @Test
    fun activationCodeScreenRunsOneCountdownAndSendsAnSmsCodeOnce() {
        val me = paidUser("51230010")
        call("upgradeuser", "token" to me.token, "contName" to "Rami", "jobTitle" to "Chef", "phoneNo" to "96551230010")
        setPref("snumber", "96551230010")
        setPref("packSt", "7")
        val verify = Robolectric.buildActivity(ReceiveActivationCodeActivity::class.java, Intent()).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        // Delivers the permission result by hand; 0 is PackageManager.PERMISSION_GRANTED, so both
        // requested permissions count as granted.
        verify.onRequestPermissionsResult(Constants.REQUEST_SMS, verify.SMSPERMISSION, intArrayOf(0, 0))
        val link = verify.findViewById<View>(R.id.tv_resend_code)
        link.performClick()
        await { ShadowLog.getLogsForTag("resend response").size == 1 }
        verify.findViewById<EditText>(R.id.et_code).setText(if (server.smsCodeFor("96551230010") == "0000") "1111" else "0000")
        await { ShadowToast.getTextOfLatestToast() == "Wrong code" }
        link.performClick()
        val start = System.currentTimeMillis()
        // If the counter advances once a second, reaching 3 takes about 3000 ms; a second
        // countdown running on the same view would roughly halve that and fail the 2500 ms bound.
        await { verify.text(R.id.tv_counter).toInt() >= 3 }
        assertTrue(System.currentTimeMillis() - start > 2500)

        await { ShadowLog.getLogsForTag("resend response").size == 2 }
        // The number of "call response" logs is counted before the SMS arrives, so the final
        // assertion can show that the code from the SMS is checked exactly once, even after the
        // 500 ms wait.
        val checks = ShadowLog.getLogsForTag("call response").size
        app.sendBroadcast(sms("Dalilk App", server.smsCodeFor("96551230010")))
        assertEquals(SpecialUSerPhotoSelcectActicity::class.java.name, opened(verify).component!!.className)
        Thread.sleep(500)
        settle()
        assertEquals(checks + 1, ShadowLog.getLogsForTag("call response").size)
    }

    @Test
    fun specialUserPicksPhotosThatAreUploadedAndRecorded() {
        val me = specialUser("51230005")
        setPref("packageID", "2")
        val photos = Robolectric.buildActivity(SpecialUSerPhotoSelcectActicity::class.java).setup().get()
        for (slot in listOf(R.id.special_user_image1, R.id.special_user_image2)) {
            photos.findViewById<View>(slot).performClick()
            choose(R.string.add_photo)
            pick(photos)
            // Each filled slot then shows an image 20 wide.
            assertEquals(20, width(photos.findViewById(slot)))
        }
        photos.findViewById<View>(R.id.btn_images_submit).performClick()
        await { shown(R.string.you_are_now_premium) }
        press(android.R.string.ok)
        assertEquals(SoecialUserSearchActivity::class.java.name, opened(photos).component!!.className)
        // Uploaded files are named after the user id and the slot number, and photoStr lists those
        // numbers, each followed by '-'.
        assertEquals(200, photoStatus("${me.userId}-1.jpg"))
        assertEquals(200, photoStatus("${me.userId}-2.jpg"))
        assertEquals("1-2-", found(me, "96551230005").getString("photoStr"))
        assertEquals("10", pref("packageID"))
        assertEquals("Rami", specialProfile().text(R.id.user_name))
    }

    @Test
    fun photoNamesWaitForEveryUploadAndAFailedOneClosesTheWaitDialog() {
        val me = specialUser("51230007")
        val photos = Robolectric.buildActivity(SpecialUSerPhotoSelcectActicity::class.java).setup().get()
        for (slot in listOf(R.id.special_user_image1, R.id.special_user_image2)) {
            photos.findViewById<View>(slot).performClick()
            choose(R.string.add_photo)
            pick(photos)
        }
        val first = File(Environment.getExternalStorageDirectory(), "${me.userId}-1.jpg")
        val kept = first.readBytes()
        // The first picked file is removed from external storage, with its bytes kept, so its
        // upload fails while the second one still succeeds.
        first.delete()
        photos.findViewById<View>(R.id.btn_images_submit).performClick()
        await { ShadowToast.getTextOfLatestToast()?.contains(first.name) == true && photoStatus("${me.userId}-2.jpg") == 200 }
        // A few short sleeps with settle give late callbacks time to run before the stored result
        // is checked: userPhotos holds the text "null" rather than a list of names, and the wait
        // dialog is closed.
        repeat(5) { Thread.sleep(50); settle() }
        assertEquals("null", pref("userPhotos"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Restoring the file lets a second submit upload both photos and record "1-2-".
        first.writeBytes(kept)
        photos.findViewById<View>(R.id.btn_images_submit).performClick()
        await { shown(R.string.you_are_now_premium) }
        assertEquals("1-2-", found(me, "96551230007").getString("photoStr"))
    }

    @Test
    fun photoMenuSetsProfilePhotoAndDeletes() {
        val me = specialUser("51230006")
        call("updatephoto2", "token" to me.token, "photoStr" to "1-2-")
        putPhoto("${me.userId}-1.jpg")
        putPhoto("${me.userId}-2.jpg")
        setPref("userPhotos", "1-2-")
        val profile = specialProfile()
        profile.findViewById<View>(R.id.tv_edit_photos).performClick()
        // Built from the intent that the profile's edit-photos link started, so the photo screen
        // receives the list that was stored as userPhotos.
        val photos = Robolectric.buildActivity(SpecialUSerPhotoSelcectActicity::class.java, opened(profile)).setup().get()
        photos.findViewById<View>(R.id.special_user_image2).performClick()
        choose(R.string.item_menu_set_as_profile)
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.photo_set_as_profile) }
        // Setting slot 2 as the profile photo moves photo 2 to the front of the server's list.
        assertEquals("2-1-", found(me, "96551230006").getString("photoStr"))

        photos.findViewById<View>(R.id.special_user_image1).performClick()
        // After the reorder, slot 1 holds photo 2, so deleting it removes userId-2.jpg (404) and
        // leaves "1-".
        choose(R.string.item_menu_delete)
        await { photos.isFinishing }
        assertEquals(404, photoStatus("${me.userId}-2.jpg"))
        assertEquals("1-", found(me, "96551230006").getString("photoStr"))
    }

    @Test
    fun specialProfileShowsDetailsAndEditsThem() {
        val me = specialUser("51230008")
        // The list names photos 3 and 4, but only photo 3's file is put on the server.
        setPref("userPhotos", "3-4-")
        putPhoto("${me.userId}-3.jpg")
        val profile = specialProfile()
        assertEquals(listOf("Rami", "rami@example.com", "96551230008"), listOf(R.id.user_name, R.id.tv_email, R.id.tv_number).map { profile.text(it) })
        await { width(profile.findViewById(R.id.img_special_user_main)) == 40 }
        val tabs = profile.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf(R.string.search_history, R.string.blocked_number_title, R.string.special_info).map { app.getString(it) },
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // A new view for the same info page splits the photo list afresh: only slot 1 shows a photo.
        val info = profile.supportFragmentManager.fragments.single { it is SpecialProfileInfo }
        profile.supportFragmentManager.beginTransaction().detach(info).commitNow()
        profile.supportFragmentManager.beginTransaction().attach(info).commitNow()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.special_user_image1, R.id.special_user_image2, R.id.special_user_image3)
                .map { info.view!!.findViewById<View>(it).visibility })
        profile.findViewById<View>(R.id.tv_edit_photos).performClick()
        val photos = opened(profile)
        assertEquals(SpecialUSerPhotoSelcectActicity::class.java.name, photos.component!!.className)
        // The photo list reaches the photo screen through the "userPhotos" extra, unchanged from
        // the preference.
        assertEquals("3-4-", photos.getStringExtra("userPhotos"))

        profile.findViewById<View>(R.id.tv_edit_profile).performClick()
        val form = Robolectric.buildActivity(SpecialUserActivity::class.java, opened(profile)).setup().get()
        assertEquals("Rami", form.text(R.id.et_special_user_name))
        // When editing, the number cannot be changed on the form; a changed number goes through
        // UpdateRequestVerificationCode instead.
        assertFalse(form.findViewById<View>(R.id.et_special_user_number).isEnabled)
        form.findViewById<EditText>(R.id.et_special_user_job).setText("Baker")
        form.findViewById<View>(R.id.btn_special_user_complete_register).performClick()
        assertEquals(SoecialUserSearchActivity::class.java.name, opened(form).component!!.className)
        assertEquals("Baker", found(me, "96551230008").getString("jobTitle"))
    }

    @Test
    fun changedNumberIsVerifiedByCodeWithLimitedResends() {
        val me = specialUser("51230009")
        // The profile is updated to a number other than the 96551230009 used at sign-up, and the
        // same number is stored as "phoneNo" for the screen.
        call("updateprofile", "token" to me.token, "contName" to "Rami", "jobTitle" to "Chef", "phoneNo" to "96559990009")
        setPref("phoneNo", "96559990009")
        setPref("packSt", "7")
        val verify = Robolectric.buildActivity(UpdateRequestVerificationCode::class.java).setup().get()
        repeat(4) { verify.findViewById<View>(R.id.tv_resend_code).performClick() }
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.number_exceeded) }
        APIConstants.MAIN_ENDPOINT = server.baseUrl() + "down/"
        verify.findViewById<View>(R.id.tv_resend_code).performClick()
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_server) }
        APIConstants.MAIN_ENDPOINT = server.baseUrl() + "api/v1/"
        verify.findViewById<EditText>(R.id.et_code).setText(if (server.smsCodeFor("96559990009") == "0000") "1111" else "0000")
        await { ShadowToast.getTextOfLatestToast() == "Wrong code" }
        // A wrong code also closes the wait dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        verify.findViewById<EditText>(R.id.et_code).setText("")
        verify.findViewById<EditText>(R.id.et_code).setText(server.smsCodeFor("96559990009"))
        assertEquals(SpecialUSerPhotoSelcectActicity::class.java.name, opened(verify).component!!.className)
        // After the right code, the server finds the profile under the new number.
        assertEquals("Rami", found(me, "96559990009").getJSONArray("contName").getString(0))

        val back = Robolectric.buildActivity(UpdateRequestVerificationCode::class.java).setup().get()
        // Pressing back on a fresh verification screen leads to the search screen instead of only
        // closing it.
        back.onBackPressed()
        assertEquals(SoecialUserSearchActivity::class.java.name, opened(back).component!!.className)
    }

    /** Starts the app from its launcher entry, as the user does, and returns the screen it opens. */
    private fun start(): Intent =
            opened(Robolectric.buildActivity(LoginActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get())

    /** The special sign-up form that a start opens while a purchase's form is unsent. */
    private fun signUpForm(): SpecialUserActivity {
        // Sets the flag directly, without going through a purchase, so that the next launch routes
        // to the form.
        setPref(Constants.InFillingData, "true")
        val open = start()
        assertEquals(SpecialUserActivity::class.java.name, open.component!!.className)
        return Robolectric.buildActivity(SpecialUserActivity::class.java, open).setup().get()
    }

    /** The special profile that the search screen's drawer Profile row opens, on its info tab. */
    private fun specialProfile(): SpecialUserProfileActivity {
        val search = Robolectric.buildActivity(SoecialUserSearchActivity::class.java).setup().get()
        // Clears the intents the search screen started during setup, so the intent read next is
        // the one the row tap starts.
        shadowOf(search).clearNextStartedActivities()
        row(search.findViewById(R.id.recyclerView), 1).performClick()
        val open = opened(search)
        assertEquals(SpecialUserProfileActivity::class.java.name, open.component!!.className)
        val profile = Robolectric.buildActivity(SpecialUserProfileActivity::class.java, open).setup().get()
        profile.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        settle()
        return profile
    }

    /** A signed-in user whose package the server counts as paid. */
    private fun paidUser(local: String): Session {
        // The upgrade is done on the server with packType "2", and the same package is passed to
        // signIn and stored as "recent_package".
        val me = newUser(local, "Rami")
        call("newupgradeuser", "token" to me.token, "packType" to "2")
        signIn(me, "2")
        setPref("recent_package", "2")
        return me
    }

    /** A paid user whose special profile (number 965 + local) the server has verified, with the details stored in the app. */
    private fun specialUser(local: String): Session {
        val me = paidUser(local)
        // Sends the details and then confirms them with the server's own SMS code for 965 plus the
        // local number, so the profile counts as verified without any screen.
        call("upgradeuser", "token" to me.token, "contName" to "Rami", "jobTitle" to "Chef", "phoneNo" to "965$local", "advEmail" to "rami@example.com")
        call("verifycode", "token" to me.token, "code" to server.smsCodeFor("965$local"))
        // Stores in preferences the same details that were just sent to the server.
        listOf("sname" to "Rami", "email" to "rami@example.com", "job" to "Chef", "snumber" to "965$local", "gender" to "m")
                .forEach { setPref(it.first, it.second) }
        setPref("packageID", "10")
        // Storage permissions are granted for the photo tests, which read and write files in
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return me
    }

    /** What another user's number search shows for the given number. */
    private fun found(owner: Session, number: String): JSONObject {
        // The searcher's number is "5", then the last six digits of the owner's phone, then "9": a
        // phone ending in 51230005 gives 52300059, which differs from the owner's local number
        // 51230005.
        val other = newUser("5" + owner.phone.takeLast(6) + "9", "Other")
        return call("manualsearch3", "token" to other.token, "phoneNo" to number).getJSONObject("result")
    }

    /**
     * The probe is an upgradeuser call carrying only the token; the answer rests solely on the
     * reply's code field.
     */
    private fun paid(s: Session) = call("upgradeuser", "token" to s.token).getString("code") == "4001"

    private fun fill(form: Activity, name: String, email: String, job: String) {
        form.findViewById<EditText>(R.id.et_special_user_name).setText(name)
        form.findViewById<EditText>(R.id.et_special_user_email).setText(email)
        form.findViewById<EditText>(R.id.et_special_user_job).setText(job)
    }

    /**
     * Walks the tree depth-first in child order; a ViewGroup adds only its descendants, and a view
     * that is not a TextView adds nothing.
     */
    private fun texts(v: View): List<TextView> =
            if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    private fun shown(text: Int): Boolean {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // This is false when there is no dialog or when the latest one is hidden, so a dismissed
        // dialog whose text matches does not count.
        return dialog != null && dialog.isShowing && texts(dialog.window!!.decorView).any { it.text == app.getString(text) }
    }

    /** Taps the button with this text in the latest dialog. */
    private fun press(text: Int) {
        // This throws if no dialog exists or if none of its TextViews has this text, so the dialog
        // must be showing before it is pressed.
        texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text == app.getString(text) }.performClick()
        settle()
    }

    /** The SMS_RECEIVED broadcast for one 3GPP SMS from an alphanumeric sender. */
    private fun sms(from: String, body: String): Intent {
        val pdu = ByteArrayOutputStream()
        val sender = septets(from)
        // The length byte rounds the sender's 7 bits per character up to whole 4-bit units: the 10
        // characters of "Dalilk App" give (70 + 3) / 4 = 18.
        pdu.write(byteArrayOf(0, 4, ((from.length * 7 + 3) / 4).toByte(), 0xD0.toByte()))
        pdu.write(sender)
        // The final byte is the body's character count, not its packed byte count.
        pdu.write(byteArrayOf(0, 0, 0x52, 0x10, 0x10, 0, 0, 0, 0, body.length.toByte()))
        pdu.write(septets(body))
        // The intent carries a single PDU in the "pdus" array and names its format.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu.toByteArray())).putExtra("format", "3gpp")
    }

    /**
     * Packs 7 bits per character, least significant first, into bytes: "ab" (0x61, 0x62) makes acc
     * 0x3161 after the second character, writes 0x61, keeps 0x31 with 6 bits left, and so gives
     * [0x61, 0x31]. Each character is taken as exactly 7 bits, so codes must be below 128.
     */
    private fun septets(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        var acc = 0
        var bits = 0
        for (c in text) {
            acc = acc or (c.code shl bits)
            bits += 7
            while (bits >= 8) { out.write(acc and 0xff); acc = acc ushr 8; bits -= 8 }
        }
        // Writes the bits left over after the last full byte, and leaves nothing out when the
        // total is a multiple of 8.
        if (bits > 0) out.write(acc)
        return out.toByteArray()
    }
}
