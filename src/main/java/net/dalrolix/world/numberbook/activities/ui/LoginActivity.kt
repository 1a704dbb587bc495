package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import io.fabric.sdk.android.Fabric

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.hbb20.CountryCodePicker
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.GetAllContacts
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessControllerCallback
import net.cydelia.kwaitcaller.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * The launcher. A logged-in user goes straight to search; otherwise the user logs in by phone
 * number (verified on the next screen) or by Google account.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {
    private val REQUEST_PERMISSIONS = 12
    private val LOCATION_PERMISSION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    private val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    var ccp: CountryCodePicker? = null
    var etNumber: EditText? = null
    var progressDialog: MaterialDialog? = null
    var googleSignInClient: GoogleSignInClient? = null
    // Filled by LastLocationListener when a last location is known; sent as "" otherwise.
    var lat: Double? = null
    var lng: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        if (MyPreferenceManager.getFromSharedPreferences(this, Constants.LOGGED) == "true") {
            // A phone login gets its session only when the profile is completed, so its contacts
            // go up on the next start.
            sendContactsRequest()
            // A purchase whose special sign-up form is not sent yet opens that form.
            val next = if (MyPreferenceManager.getFromSharedPreferences(this, Constants.InFillingData) == "true") SpecialUserActivity::class.java else SoecialUserSearchActivity::class.java
            startActivity(Intent(this, next))
            finish()
            return
        }
        setContentView(R.layout.activity_login)
        ccp = findViewById(R.id.ccp_login)
        etNumber = findViewById(R.id.et_login_number)
        findViewById<Button>(R.id.btn_login_number).setOnClickListener(this)
        findViewById<Button>(R.id.btn_google_login).setOnClickListener(this)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // A new login starts from no Google account.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            googleLogout()
        }

        if (Utils.hasPermissions(this, LOCATION_PERMISSION)) {
            setLocation()
        } else {
            Utils.requestPermissions(this, REQUEST_PERMISSIONS, PERMISSIONS)
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btn_login_number -> {
                val number = etNumber!!.text.toString().trim()
                if (number.isEmpty()) {
                    Toast.makeText(this, getString(R.string.num_missed), Toast.LENGTH_LONG).show()
                    return
                }
                showAskCodeDialog(number)
            }
            R.id.btn_google_login -> {
                if (!Utils.haveNetworkConnection(this)) {
                    TastyToast.makeText(this, getString(R.string.check_your_connection), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                    return
                }
                startActivityForResult(googleSignInClient!!.signInIntent, Constants.RC_SIGN_IN)
            }
        }
    }

    private fun googleLogout() {
        googleSignInClient!!.signOut().setResultCallback(GoogleLogoutCallback)
    }

    @SuppressLint("MissingPermission")
    private fun setLocation() {
        // LastLocationListener needs a location; with no last fix lat and lng stay empty.
        val lastLocationListener = LastLocationListener()
        LocationServices.getFusedLocationProviderClient(this).lastLocation
                .addOnSuccessListener(this, OnSuccessListener<Location> { location ->
                    if (location != null) lastLocationListener.onSuccess(location)
                })
    }

    /**
     * Asks the user to confirm the number the code will be sent to.
     */
    private fun showAskCodeDialog(number: String) {
        val code = ccp!!.selectedCountryCode
        AlertDialog.Builder(this)
                .setTitle(R.string.confirm_number)
                .setMessage(getString(R.string.code_will_be_sent_to) + "\n+" + code + " " + number)
                .setPositiveButton(R.string.confirm) { dialog, which ->
                    if (!Utils.haveNetworkConnection(this)) {
                        AlertDialog.Builder(this)
                                .setMessage(R.string.check_your_connection)
                                .setPositiveButton(R.string.ok, NoActionClickListener())
                                .show()
                    } else {
                        dialog.dismiss()
                        preparePhoneLoginRequest(number, code)
                    }
                }
                .setNegativeButton(R.string.cancel, DismissClickListener())
                .show()
    }

    /**
     * The fields both logins send: the picked country, the language, the FCM token and the
     * location (empty when unknown).
     */
    private fun putDeviceFields(jsonObject: JSONObject) {
        jsonObject.put("countryId", ccp!!.selectedCountryNameCode)
        jsonObject.put("langId", Locale.getDefault().language)
        jsonObject.put("fcmToken", MyPreferenceManager.getFromSharedPreferences(this, "token"))
        jsonObject.put("lat", lat?.toString() ?: "")
        jsonObject.put("lng", lng?.toString() ?: "")
    }

    private fun preparePhoneLoginRequest(number: String, code: String) {
        val jsonObject = JSONObject()
        jsonObject.put("phoneNo", number)
        jsonObject.put("countryKey", code)
        putDeviceFields(jsonObject)
        progressDialog = MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0).show()

        BusinessController.getInstance(this).registerByPhone(this, DataEncryption.encrypt(jsonObject.toString()), object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                val reply = JSONObject(DataEncryption.decrypt(responseStr))
                Log.e("login response", reply.toString())
                if (reply.getString("code") == "200") {
                    val userId = reply.getJSONObject("result").getString("userId")
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.DATABASE_ID, userId)
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.SPECIAL_USER_NUMBER_byNumber, code + number.removePrefix("0"))
                    val intent = Intent(this@LoginActivity, RecieveActivationCodeForPhoneLog::class.java)
                    intent.putExtra("id", userId)
                    intent.putExtra("verifynum", "true")
                    intent.putExtra("number", number)
                    intent.putExtra("code", code)
                    startActivity(intent)
                } else {
                    TastyToast.makeText(this@LoginActivity, reply.getString("result"), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
            }

            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                Log.e("Error", responseStr)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            val account = if (task.isSuccessful) task.result else null
            if (account == null) {
                TastyToast.makeText(this, getString(R.string.sign_in_failed), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                return
            }
            prepareSocialRequest(account)
        }
    }

    private fun prepareSocialRequest(account: GoogleSignInAccount) {
        val jsonObject = JSONObject()
        jsonObject.put("socialId", account.id)
        jsonObject.put("email", account.email)
        jsonObject.put("fullName", account.displayName)
        putDeviceFields(jsonObject)
        progressDialog = MaterialDialog.Builder(this).content(R.string.please_wait).progress(true, 0).show()

        BusinessController.getInstance(this).newSocailRegister(this, DataEncryption.encrypt(jsonObject.toString()), object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                val reply = JSONObject(DataEncryption.decrypt(responseStr))
                Log.e("social response", reply.toString())
                if (reply.getString("code") == "200") {
                    val result = reply.getJSONObject("result")
                    val userId = result.getString("userId")
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.RTOKEN, result.getString("token"))
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.PACKAGE_ID, result.getString("pckgType"))
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.USER_PHOTOS, result.getString("photoStr"))
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.DATABASE_ID, userId)
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.byNumberId, userId)
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.NORMAL_USER_NAME, account.displayName)
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.LOGIN_TYPE, "google")
                    MyPreferenceManager.saveToSharedPreferences(this@LoginActivity, Constants.LOGGED, "true")
                    sendContactsRequest()
                    startActivity(Intent(this@LoginActivity, CongratulatingActivity::class.java))
                    finish()
                } else {
                    TastyToast.makeText(this@LoginActivity, reply.getString("result"), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
            }

            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                Log.e("Error", responseStr)
            }
        })
    }

    /**
     * Uploads every contact number with the name it is saved under. Without contacts permission
     * nothing is sent.
     */
    private fun sendContactsRequest() {
        if (!Utils.checkContactsPermissions(this, REQUEST_PERMISSIONS)) return
        val numbers = GetAllContacts.getAll(this) ?: return
        // Utils.getAll gives numbers and names row by row, in the same order.
        val names = HashMap<String, String>()
        val numbersAndNames = Utils.getAll(this)
        if (numbersAndNames != null) {
            for (i in 0 until Math.min(numbersAndNames.first.size, numbersAndNames.second.size)) {
                names[numbersAndNames.first[i]] = numbersAndNames.second[i]
            }
        }
        val contacts = JSONArray()
        for (number in numbers) {
            val contact = JSONObject()
            contact.put("name", names[number] ?: "")
            contact.put("phoneNo", number)
            contacts.put(contact)
        }
        val jsonObject = JSONObject()
        jsonObject.put("userId", MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID))
        jsonObject.put("token", MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN))
        jsonObject.put("contacts", contacts)
        BusinessController.getInstance(this).sendContactsData(this, DataEncryption.encrypt(jsonObject.toString()), SendContactsCallback())
    }

    companion object {
        /**
         * Sends a user whose session the server no longer knows back to login. "logged" is
         * cleared first, or the login screen would send the user straight back.
         */
        fun loginAgain(context: Context) {
            MyPreferenceManager.saveToSharedPreferences(context, Constants.LOGGED, "false")
            context.startActivity(Intent(context, LoginActivity::class.java))
            TastyToast.makeText(context, context.getString(R.string.login_again), TastyToast.LENGTH_LONG, TastyToast.INFO).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS && Utils.hasPermissions(this, LOCATION_PERMISSION)) {
            setLocation()
        }
    }

    /**
     * The sign-out result is received but its status is never inspected.
     */
    private object GoogleLogoutCallback : ResultCallback<Status> {
        override fun onResult(status: Status) {}
    }

    /**
     * Writes the last known coordinates into lat and lng.
     */
    private inner class LastLocationListener : OnSuccessListener<Location> {
        override fun onSuccess(location: Location?) {
            // This assumes a non-null location.
            lat = location!!.latitude
            lng = location.longitude
            Log.e("location", lat.toString() + " " + lng)
        }
    }

    private class NoActionClickListener : DialogInterface.OnClickListener {
        /**
         * Clicking this button takes no action of its own.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {

            // This assumes a non-null dialog.
            dialog!!.dismiss()
        }
    }

    private class SendContactsCallback : BusinessControllerCallback {
        /**
         * The response must be an encrypted String, and the cast fails for any other type. The result
         * is only logged.
         */
        override fun onRequestFinished(commandType: CommandTypes, responseData: Any) {
            Log.e("response", DataEncryption.decrypt(responseData as String))
        }

        override fun onWsError(commandType: CommandTypes, error: String) {
            Log.e("Error", error)
        }
    }
}
