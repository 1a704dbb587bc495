/*
 * Collects a special user's name, job, email, gender and phone number and sends them, encrypted,
 * to the server either as a package upgrade or as an edit of data already held. onCreate asks for
 * the SMS permissions and calls initView, which picks the mode from the "fromEdit" extra: edit
 * mode pre-fills the form and locks the number, while upgrade mode shows the SIM country's flag.
 * The complete button runs onClick's checks, opens a progress dialog and calls
 * sendSpecialUserData, which builds the JSON and passes it to sendUpdateRequest or
 * sendUpgradeRequest according to status. The activity fields carry the form values from onClick
 * into those callbacks, which save them to preferences and open the next screen.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import io.fabric.sdk.android.Fabric

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.hbb20.Country
import net.dalrolix.world.numberbook.activities.ui.hbb20.CountryCodePicker
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.utils.Validator
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.kwaitcaller.R

import org.json.JSONObject

class SpecialUserActivity : AppCompatActivity(), View.OnClickListener {
    private var progressDialog: MaterialDialog? = null
    /**
     * SIM country ISO. It is read in initView for the flag and read again in sendSpecialUserData
     * for the countryId field.
     */
    private var simCC: String? = null
    var ccp: CountryCodePicker? = null
    /**
     * Dialling code. initView replaces it with GetCountryZipCode's result, which is empty when the
     * SIM ISO matches no entry. A country picked in the picker replaces it again.
     */
    var code = "966"
    /**
     * Two-letter country name code. It changes only when a country is picked, onClick stops if it
     * is empty, and a successful upgrade saves it as SPECIAL_USER_CountryName.
     */
    var name = "SA"
    /**
     * Either "fromEdit" or "fromUpgrade", set once by initView. sendSpecialUserData uses it to
     * choose the packType source and the endpoint.
     */
    var status: String? = null
    /**
     * This field and the four after it are filled by onClick from the form. The success callbacks
     * read them with !!, so they rely on onClick having run before any request is sent.
     */
    var number: String? = null
    var email: String? = null
    var gender: String? = null
    var job: String? = null
    var sname: String? = null
    var nameMap: MutableMap<String, String> = mutableMapOf()
    /**
     * Both SMS permissions are checked together, and onCreate requests them together if either is
     * missing.
     */
    var SMSPERMISSION = arrayOf(RECEIVE_SMS, READ_SMS)


    /**
     * The permission request does not block, so initView builds the form before the user answers
     * the dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_special_user)
        if (!Utils.hasPermissions(this, SMSPERMISSION)) {
            Utils.requestPermissions(this, Constants.REQUEST_SMS, SMSPERMISSION)
        }
        initView()
    }


    @SuppressLint("WrongConstant")
    private fun initView() {
        // An entry "966,SA" with SIM ISO "sa" makes code "966". With no match, code becomes ""
        // until a country is picked.
        code = GetCountryZipCode()
        val typeface = ResourcesCompat.getFont(this, R.font.font)
        findViewById<TextView>(R.id.textView).typeface = typeface
        findViewById<TextView>(R.id.textView4).typeface = typeface
        if (intent.hasExtra("fromEdit")) {
            // Edit mode fills the four fields from the extras and locks the number, so only name,
            // job and email can change.
            if (intent.extras!!.containsKey("fromEdit")) {
                status = "fromEdit"
                ccp = findViewById(R.id.ccp2) as CountryCodePicker
                // This local job shadows the field, so the job field stays null until onClick
                // reads the form.
                var job = intent.extras!!.getString(Constants.SPECIAL_USER_JOB)

                var extraEmail=intent.extras!!.getString(Constants.SPECIAL_USER_EMAIL)

                var extraNumber=intent.extras!!.getString(Constants.SPECIAL_USER_NUMBER)
                var extraName=intent.extras!!.getString(Constants.SPECIAL_USER_NAME)
                findViewById<EditText>(R.id.et_special_user_number).setText(extraNumber)
                findViewById<EditText>(R.id.et_special_user_job).setText(job)
                findViewById<EditText>(R.id.et_special_user_name).setText(extraName)
                findViewById<EditText>(R.id.et_special_user_email).setText(extraEmail)

                // The heading is hidden and the button reads "save" instead of completing a
                // registration.
                val textEdit = findViewById(R.id.textView4) as TextView
                textEdit.setVisibility(View.INVISIBLE)
                // Focus, enabled state, cursor and key listener are all switched off, so the
                // number cannot be typed into even if the field gets touched.
                findViewById<EditText>(R.id.et_special_user_number).isFocusable = false
                findViewById<EditText>(R.id.et_special_user_number).isEnabled = false
                findViewById<EditText>(R.id.et_special_user_number).isCursorVisible = false
                findViewById<EditText>(R.id.et_special_user_number).setKeyListener(null);
                val btCom = findViewById(R.id.btn_special_user_complete_register) as Button
                btCom.text = getString(R.string.save)
                findViewById<EditText>(R.id.et_special_user_number).setBackgroundColor(Color.TRANSPARENT)
                findViewById<EditText>(R.id.et_special_user_number).setKeyListener(null);
                // Hiding the picker stops its listener from ever firing in edit mode, so code and
                // name keep their initial values.
                ccp!!.visibility = View.INVISIBLE
            }
        } else {
            val tMgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            simCC = tMgr.simCountryIso
            // An empty or null ISO falls back to "SA". For example, ISO "" gives simCC "SA", and
            // Country("sa") supplies the flag.
            simCC = if (simCC==null||simCC!!.length == 0) "SA" else tMgr.simCountryIso
            val country: Country = Country(simCC!!.toLowerCase(), "", "")
            ccp = findViewById(R.id.ccp2) as CountryCodePicker
            ccp!!.imageViewFlag!!.setImageResource(Country.getFlagResID(country))
            status = "fromUpgrade"
        }
        findViewById<Button>(R.id.btn_special_user_complete_register).typeface = typeface
        // Email gets an email keyboard and the number gets a phone keypad. Both are set after the
        // mode branch, so they apply in either mode.
        findViewById<EditText>(R.id.et_special_user_email).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        findViewById<EditText>(R.id.et_special_user_number).inputType = InputType.TYPE_CLASS_PHONE

        // On each pick, the number field is reset to the bare dialling code. Picking code "971"
        // sets the text to "971" and puts the cursor at index 3, so the user types the rest after
        // it.
        ccp!!.setOnCountryChangeListener(object : CountryCodePicker.OnCountryChangeListener {
            override fun onCountrySelected() {

                code = ccp!!.selectedCountryCode
                name = ccp!!.selectedCountryNameCode
                findViewById<EditText>(R.id.et_special_user_number).gravity = Gravity.LEFT
                findViewById<EditText>(R.id.et_special_user_number).setText(code)
                // The keyboard opens 50 ms later. The selection is posted so it runs after setText
                // has been applied.
                findViewById<EditText>(R.id.et_special_user_number).postDelayed(Runnable {
                    Utils.showKeyboard(findViewById<EditText>(R.id.et_special_user_number), this@SpecialUserActivity)
                }, 50)
                findViewById<EditText>(R.id.et_special_user_number).post {
                    findViewById<EditText>(R.id.et_special_user_number).setSelection(code.length)
                }
            }
        })
        findViewById<Button>(R.id.btn_special_user_complete_register).setOnClickListener(this)
        val locale = Locale.getDefault()
        // In Arabic the radio button turns right-to-left, while the number stays left-aligned
        // because digits read left to right.
        if (locale.getLanguage() == "ar") {
            findViewById<RadioButton>(R.id.female).layoutDirection = View.LAYOUT_DIRECTION_RTL
            findViewById<EditText>(R.id.et_special_user_number).gravity = Gravity.LEFT

        }


    }

    /**
     * Only the complete button is handled. Checks run in a fixed order, and the first failure
     * returns without dismissing anything, because no dialog exists yet.
     */
    override fun onClick(v: View?) {

        if (v == findViewById<Button>(R.id.btn_special_user_complete_register)) {
            if (!Utils.haveNetworkConnection(this)) {
                TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }

            email = findViewById<EditText>(R.id.et_special_user_email).text.toString()
            number = findViewById<EditText>(R.id.et_special_user_number).text.toString()
            var selId= (findViewById<RadioGroup>(R.id.rg_radio_group)).checkedRadioButtonId
            // Any checked id other than male gives "f". This includes -1, which is returned when
            // no button is checked.
            gender = if (selId==net.cydelia.kwaitcaller.R.id.male) "m" else "f" // m || f
            sname= findViewById<EditText>(R.id.et_special_user_name).text.toString()
            job = findViewById<EditText>(R.id.et_special_user_job).text.toString()

            if (sname!!.isEmpty()) {
                Toast.makeText(this, getString(R.string.name_missed), Toast.LENGTH_LONG).show()
                return
            }
            if (number!!.isEmpty()) {
                Toast.makeText(this, getString(R.string.num_missed), Toast.LENGTH_LONG).show()
                return
            }

            // An empty email is allowed. A non-empty email fails when Validator.validateEmail
            // returns any non-empty string.
            if (email!!.isNotEmpty() && Validator.validateEmail(email!!) != "") {
                Toast.makeText(this, getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show()
                return
            }

            // Length must be 9 to 12 characters, counting any dialling code the picker put in
            // front. "966501234567" (12) passes and "9665012345678" (13) fails. On failure the
            // text is cleared and a red hint is shown instead of a toast.
            if (number!!.length > 12 || number!!.length < 9) {
                findViewById<EditText>(R.id.et_special_user_number).setText("")
                findViewById<EditText>(R.id.et_special_user_number).hint = getString(R.string.wrong_number)
                findViewById<EditText>(R.id.et_special_user_number).setHintTextColor(Color.RED);
                return
            }
            // PhoneNumberUtils.isGlobalPhoneNumber rejects text that is not a dialable global
            // number, such as letters or a lone "+".
            if (!PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                TastyToast.makeText(this, getString(R.string.not_valid_number), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }
            if (name.isEmpty()) {
                findViewById<EditText>(R.id.et_special_user_number).setText("")
                findViewById<EditText>(R.id.et_special_user_number).hint = getString(R.string.select_code)
                findViewById<EditText>(R.id.et_special_user_number).setHintTextColor(Color.RED);
                return
            }
            // The dialog is closed by the callbacks on every outcome, or by sendSpecialUserData's
            // offline branch.
            progressDialog = MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0).show()
            sendSpecialUserData(code, name, sname!!, job!!, email!!, gender!!, number!!)
        }
    }


    /**
     * userId and FTOKEN come from preferences saved elsewhere. The number is saved before the
     * request, so it stays stored even if the request later fails.
     */
    private fun sendSpecialUserData(code: String, name: String, sname: String, job: String, email: String, gender: String, number: String) {
        var userId = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        var FTOKEN = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        MyPreferenceManager.saveToSharedPreferences(this, Constants.SPECIAL_USER_NUMBER, number)

        val tMgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // countryId always comes from the current SIM, falling back to "SA". A country chosen in
        // the picker only affects the number text and name.
        simCC = tMgr.simCountryIso

        val json = JSONObject()
        // Edit sends the package from PACKAGE_ID, while upgrade sends the one from
        // recentUpgradedPackage. Apart from packType, both branches build the same fields.
        if (status == "fromEdit") {
            val tMgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tMgr.simCountryIso

            json.put("packType", MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKAGE_ID))
            Log.e("name", MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_CountryName))
            if (simCC != null && simCC!!.length != 0)
                json.put("countryId", simCC)
            else
                json.put("countryId", "SA")

        } else {
            json.put("packType", MyPreferenceManager.getFromSharedPreferences(this, Constants.recentUpgradedPackage))
            if (simCC != null && simCC!!.length != 0)
                json.put("countryId", simCC)
            else
                json.put("countryId", "SA")
        }

        json.put("token", FTOKEN)
        json.put("phoneNo", number)
        json.put("userId", userId)
        json.put("contName", sname)
        json.put("jobTitle", job)
        json.put("advEmail", email)
        json.put("advGender", gender)
        // The device language, such as "ar" or "en", is sent as langId.
        json.put("langId", Locale.getDefault().getLanguage())

        var jsonString = json.toString()
        // The whole JSON travels as a single DataEncryption string, and every response is
        // decrypted with the same class before parsing.
        jsonString = DataEncryption.encrypt(jsonString)
        Log.e("json", jsonString)

        // Connectivity is checked again here, so a drop after onClick's check still gets the same
        // toast and closes onClick's progress dialog.
        if (Utils.haveNetworkConnection(this))
            if (status == "fromEdit")
                sendUpdateRequest(jsonString)
            else
                sendUpgradeRequest(jsonString)
        else {
            progressDialog?.dismiss()
            TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
        }
    }

    /**
     * The response is decrypted and parsed, and its "code" is compared as a string. "200" is
     * success; anything else shows the server's "result" text and keeps the user on the form.
     */
    private fun sendUpgradeRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this).sendUpgradeData(this, encryptedStringJsonObject,
                object : ApisCallback {
                    override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                        Log.e("response", DataEncryption.decrypt(responseData))
                        val decryptedResponse = DataEncryption.decrypt(responseData)
                        val mainObj = JSONObject(decryptedResponse)
                        Log.e("call response", mainObj.toString())

                        val code = mainObj.getString("code")

                        if (code == "200") {
                            // Two toasts are shown on success: this info one and the
                            // "sending_code" one just before the next screen opens.
                            TastyToast.makeText(this@SpecialUserActivity, getString(R.string.verifyanyTime), TastyToast.LENGTH_LONG, TastyToast.INFO).show()
                            progressDialog?.dismiss()
                            val intent = Intent(this@SpecialUserActivity, ReceiveActivationCodeActivity::class.java)
                            // The next screen receives the field's current text as "num", which is
                            // the same value onClick stored in number.
                            intent.putExtra("num", findViewById<EditText>(R.id.et_special_user_number).text.toString())
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.InFillingData, "false")
                            // Fixed values are stored under PACKST, TEMP_PACK_ID and INVERIFY,
                            // along with InFillingData set to "false". These mark the upgrade as
                            // waiting for code verification.
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.PACKST, "7")
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.TEMP_PACK_ID, "5")
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.INVERIFY, "upgrade")
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.NUM, findViewById<EditText>(R.id.et_special_user_number).text.toString())
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_EMAIL, email!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_JOB, job!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_NAME, sname!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_GENDER, gender!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_NUMBER, number!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_CountryName, name)
                            TastyToast.makeText(this@SpecialUserActivity, getString(R.string.sending_code), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                            startActivity(intent)
                            // finish removes the form from the back stack, so Back from the
                            // activation screen does not return to it.
                            finish()
                        } else {
                            val result = mainObj.getString("result")
                            TastyToast.makeText(this@SpecialUserActivity, result, TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                            progressDialog?.dismiss()
                        }
                    }

                    // The dialog is dismissed and a general server error toast is shown.
                    override fun onServerError(commandType: CommandTypes, responseStr: String) {
                        progressDialog?.dismiss()
                        TastyToast.makeText(this@SpecialUserActivity, getString(R.string.error_server), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                        Log.e("Error", responseStr)
                    }
                })

    }

    // Finds the dialling code for the SIM's country in the "code,ISO" entries of CountryCodes
    fun GetCountryZipCode(): String {

        // It stays "" when no entry matches, or when the SIM ISO is empty.
        var CountryZipCode = ""

        val manager = this@SpecialUserActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val CountryID = manager.simCountryIso.toUpperCase()
        val rl = this@SpecialUserActivity.getResources().getStringArray(R.array.CountryCodes)
        for (g in rl) {
            // Each entry is split on commas, with trailing empty parts dropped. "966,SA" gives
            // ["966","SA"]; only index 1 is compared, after trimming both sides.
            val array = g.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
            if (array[1].trim() == CountryID.trim()) {
                CountryZipCode = array[0]
                break
            }
        }
        return CountryZipCode
    }

    /**
     * This has the same response handling as sendUpgradeRequest, but success opens
     * SoecialUserSearchActivity. It saves the profile fields but not the country name or the
     * verification flags.
     */
    private fun sendUpdateRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this).sendUpdateRequest(this, encryptedStringJsonObject,
                object : ApisCallback {
                    override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                        Log.e("response", DataEncryption.decrypt(responseData))
                        val decryptedResponse = DataEncryption.decrypt(responseData)
                        val mainObj = JSONObject(decryptedResponse)
                        Log.e("call response", mainObj.toString())

                        val code = mainObj.getString("code")

                        if (code == "200") {
                            progressDialog?.dismiss()
                            val intent = Intent(this@SpecialUserActivity, SoecialUserSearchActivity::class.java)
                            // This overload is called with number without !!, unlike the calls
                            // that follow.
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.NUM, number)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_EMAIL, email!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_JOB, job!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_NAME, sname!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_GENDER, gender!!)
                            MyPreferenceManager.saveToSharedPreferences(this@SpecialUserActivity, Constants.SPECIAL_USER_NUMBER, number!!)
                            TastyToast.makeText(this@SpecialUserActivity, getString(R.string.data_updated), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                            startActivity(intent)
                            finish()
                        } else {
                            val result = mainObj.getString("result")
                            TastyToast.makeText(this@SpecialUserActivity, result, TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                            progressDialog?.dismiss()
                        }
                    }

                    override fun onServerError(commandType: CommandTypes, responseStr: String) {
                        // The form stays open with its values, so the user can press save again.
                        progressDialog?.dismiss()
                        TastyToast.makeText(this@SpecialUserActivity, getString(R.string.error_server), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                        Log.e("Error", responseStr)
                    }
                })

    }

    /**
     * Back closes the activity directly and does not ask about unsaved form data.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

}
