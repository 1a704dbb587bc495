/*
 * Runs a phone-number verification screen that waits for a four-digit code, sends it encrypted to
 * the server, and moves to the photo selection screen once the server accepts it. On the first
 * resume after the stored pack state is 7, it starts a 60-second countdown on a background thread
 * and, when SMS permission is held, fills the code field from incoming messages. A complete
 * four-digit entry builds a JSON request through prepareCodeRequest and sendCodeRequest. When the
 * countdown ends, the resend view is shown, and tapping it sends a resend request and restarts the
 * countdown. Progress and countdown state are shared between the UI thread and the countdown
 * thread.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.crashlytics.android.Crashlytics
import com.github.lzyzsd.circleprogress.DonutProgress
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import io.fabric.sdk.android.Fabric

import java.util.Locale

import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.interfaces.SmsListener
import net.dalrolix.world.numberbook.activities.ui.recievers.SmsReceiver
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.utils.Utils
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.kwaitcaller.R

import org.json.JSONObject

class UpdateRequestVerificationCode : AppCompatActivity() {

    /**
     * Donut view that shows the countdown; onCreate sets its maximum to pBarMax.
     */
    var progress: DonutProgress? = null
    /**
     * Seconds elapsed in the current countdown. The countdown thread increments it, and the UI
     * thread resets it to 0 on pin entry and on resend.
     */
    var progressCount: Float = 0.toFloat()
    var progressDialog: MaterialDialog? = null
    /**
     * Both permissions are checked together by Utils.hasPermissions and requested together when
     * they are missing.
     */
    var SMSPERMISSION = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
    /**
     * Countdown length in seconds; the loop in showProgressbar breaks once progressCount reaches
     * 60.
     */
    private val pBarMax = 60
    var sendOrResend = "send"
    /**
     * Holds the countdown thread started most recently, so onDestroy can interrupt it.
     */
    var pBarThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_activation_phone_num)
        Log.e("activity :", "UpdateReceiveActivationCodeActivity")
        progress = findViewById(R.id.donut_progress) as DonutProgress
        // The donut is scaled so one unit equals one second of the countdown.
        progress?.max = pBarMax
        progress?.progress = 0f
        progressCount = 0f
        val resendView = findViewById(R.id.tv_resend_code) as TextView
        resendView.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()

        val et = findViewById(R.id.et_code) as PinEntryEditText
        et.setOnPinEnteredListener(object : PinEntryEditText.OnPinEnteredListener {
            override fun onPinEntered(str: CharSequence) {
                val codeEditText = findViewById(R.id.et_code) as PinEntryEditText
                // Only a field holding exactly four characters triggers verification, matching the
                // four characters taken from SMS messages.
                if (codeEditText.text.toString().length == 4) {
                    progress?.visibility = View.INVISIBLE
                    progress?.progress = 0f
                    progressCount = 0f
                    val counterView = findViewById(R.id.tv_counter) as TextView
                    counterView.visibility = View.INVISIBLE
                    val reSendView = findViewById(R.id.tv_resend_code) as TextView
                    reSendView.visibility = View.INVISIBLE
                    // progressCount is reset above, so a countdown thread that is still running
                    // starts again from 0 and shows the resend view only after another 60 seconds.
                    prepareCodeRequest(codeEditText.text.toString())
                    // This dialog is dismissed when the verify response or a server error arrives.
                    progressDialog = MaterialDialog.Builder(this@UpdateRequestVerificationCode).content(R.string.please_wait).progress(true, 0).show()
                }
            }
        })
        val counterView = findViewById(R.id.tv_counter) as TextView
        counterView.visibility = View.INVISIBLE
        val num = findViewById(R.id.tv_num) as TextView
        num.text = MyPreferenceManager.getFromSharedPreferences(this, Constants.NUM)
        // When nothing is stored, packSt defaults to 10, which skips the SMS and countdown setup
        // below.
        val packSt: Int
        val st = MyPreferenceManager.getFromSharedPreferences(this, Constants.PACKST)
        if (st != "") {
            packSt = st.toInt()
        } else {
            packSt = 10
        }
        // The countdown and SMS setup run only when the stored state is 7. Writing "1" right away
        // means later resumes, such as returning from the permission dialog, read 1 and do not
        // start a second countdown.
        if (packSt == 7) {
            MyPreferenceManager.saveToSharedPreferences(this, Constants.PACKST, "1")
            if (Utils.hasPermissions(this, SMSPERMISSION)) {
                showProgressbar()
                val resendView = findViewById(R.id.tv_resend_code) as TextView
                resendView.visibility = View.INVISIBLE
                // The listener only fills the code field. Once four characters are set, the pin
                // listener above sends the verification request.
                SmsReceiver.bindListener(object : SmsListener {
                    override fun messageReceived(messageText: String) {
                        Log.d("Text", messageText)
                        val tvCode = findViewById(R.id.et_code) as PinEntryEditText
                        // The code is taken as the last four characters of the message. A message
                        // shorter than four characters is ignored.
                        if (messageText.length < 4) return
                        tvCode.setText(messageText.substring(messageText.length - 4, messageText.length))
                        Toast.makeText(this@UpdateRequestVerificationCode, messageText.substring(messageText.length - 4, messageText.length), Toast.LENGTH_LONG).show()
                    }
                })
            } else {
                // The result arrives in onRequestPermissionsResult, which binds the SMS listener
                // but does not start the countdown.
                Utils.requestPermissions(this, Constants.REQUEST_SMS, SMSPERMISSION)
            }
            // The resend view is hidden when permission is held, so this click listener takes
            // effect only after enableResendCode shows it, or when permission was refused and the
            // view stays visible from onCreate.
            findViewById<TextView>(R.id.tv_resend_code).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    prepareResendCode()
                }
            })
        }
    }


    /**
     * show the verification code progress
     */
    private fun showProgressbar() {
        val reSendView = findViewById(R.id.tv_resend_code) as TextView
        reSendView.visibility = View.INVISIBLE
        val counterView = findViewById(R.id.tv_counter) as TextView
        counterView.visibility = View.VISIBLE
        // Each second the thread posts the current count to the UI, sleeps, and then increments.
        // For example, the counter shows 0 through 59, and after the sixtieth sleep the count hits
        // 60 and the countdown ends.
        pBarThread = object : Thread() {
            override fun run() {
                try {
                    // The loop condition still allows 60, but the check below breaks at 60 first,
                    // so the condition never ends the loop on its own.
                    while (progressCount <= pBarMax) {
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                progress?.progress = progressCount
                                val counter = findViewById(R.id.tv_counter) as TextView
                                // View updates must run on the UI thread, so each tick is posted
                                // through runOnUiThread.
                                counter.text = progressCount.toInt().toString() + ""
                            }
                        })
                        Thread.sleep(1000)
                        progressCount++

                        if (progressCount == 60f) {
                            progressCount = 0f
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    progress?.progress = progressCount
                                    val counterView = findViewById(R.id.tv_counter) as TextView
                                    counterView.visibility = View.INVISIBLE
                                }
                            })
                            enableResendCode()
                            break
                        }
                    }
                } catch (e: InterruptedException) {

                }

            }
        }
        pBarThread!!.start()
    }

    /**
     * once the progress has finished, resend verification code button is enabled.
     */
    fun enableResendCode() {
        // This is called from the countdown thread, so the view changes are posted to the UI
        // thread.
        runOnUiThread(object : Runnable {
            override fun run() {
                val reSendView = findViewById(R.id.tv_resend_code) as TextView
                reSendView.visibility = View.VISIBLE
                (findViewById(R.id.tv_resend_code) as TextView).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        prepareResendCode()
                    }
                })
            }
        })
    }

    /**
     * prepare resend verification code request
     */
    fun prepareResendCode() {
        val reSendView = findViewById(R.id.tv_resend_code) as TextView
        // The resend view stays hidden until the new countdown ends, which keeps taps from
        // overlapping while a countdown runs.
        reSendView.visibility = View.INVISIBLE
        progress?.progress = 0f
        progressCount = 0f
        showProgressbar()
        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val userId = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        // langId holds only the ISO language code of the default locale, for example "en" for an
        // English locale.
        val lanCode = Locale.getDefault().language
        val jsonObject = JSONObject()
        jsonObject.put("token", token)
        jsonObject.put("userId", userId)
        val num = findViewById(R.id.tv_num) as TextView
        // phoneNo comes from the number that onResume read from preferences into tv_num. The
        // verify request leaves this field out.
        jsonObject.put("phoneNo", num.text.toString())
        jsonObject.put("langId", lanCode)
        // The whole JSON text is encrypted with DataEncryption before it is handed to
        // BusinessController.
        reSendCodeRequest(DataEncryption.encrypt(jsonObject.toString()))
    }

    /**
     *
     * @param encryptedJasonObjectStrRequest verification code request
     */

    private fun reSendCodeRequest(encryptedJasonObjectStrRequest: String) {
        BusinessController.getInstance(this).updateResendRequest(this, encryptedJasonObjectStrRequest, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
                // Responses arrive encrypted and are decrypted before they are parsed as JSON,
                // which must contain a "code" field.
                val jsonObject = JSONObject(DataEncryption.decrypt(responseData))
                Log.e("resend response", jsonObject.toString())
                val code = jsonObject.getString("code")
                // Only code 4000 gives feedback, the number_exceeded toast. Code 200 and any other
                // code are silent, and the countdown restarted in prepareResendCode keeps running.
                if (code != "200") {
                    if (code == "4000") {
                        TastyToast.makeText(this@UpdateRequestVerificationCode, getString(R.string.number_exceeded), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                    }
                }
            }

            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                TastyToast.makeText(this@UpdateRequestVerificationCode, getString(R.string.error_server), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                Log.e("Error", responseStr)
            }
        })
    }

    /**
     * prepare verify code request
     */

    private fun prepareCodeRequest(code: String) {
        val reSendView = findViewById(R.id.tv_resend_code) as TextView
        reSendView.visibility = View.INVISIBLE
        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val userId = MyPreferenceManager.getFromSharedPreferences(this, Constants.DATABASE_ID)
        val lanCode = Locale.getDefault().language
        val jsonObject = JSONObject()
        jsonObject.put("token", token)
        jsonObject.put("userId", userId)
        // The four-digit code entered in the pin field, or filled from an SMS, is sent as "code"
        // together with the stored token and user id.
        jsonObject.put("code", code)
        jsonObject.put("langId", lanCode)
        sendCodeRequest(DataEncryption.encrypt(jsonObject.toString()))
    }

    /**
     *
     * @param encryptedStringJsonObject verification code request
     */

     private fun sendCodeRequest(encryptedStringJsonObject: String) {
        // The pin listener shows progressDialog only after this call returns, and both response
        // paths below dismiss it.
        BusinessController.getInstance(this).updateVerifyRequest(this, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
                val jsonObject = JSONObject(DataEncryption.decrypt(responseData))
                Log.e("call response", jsonObject.toString())
                val responseCode = jsonObject.getString("code")
                // The server signals success with the string "200". Any other code is treated as a
                // rejection, and its "result" text is shown to the user.
                if (responseCode == "200") {
                    if (progressDialog != null) {
                        progressDialog?.dismiss()
                    }
                    TastyToast.makeText(this@UpdateRequestVerificationCode, getString(R.string.verified), TastyToast.LENGTH_LONG, TastyToast.SUCCESS).show()
                    // On success, TEMP_SPECIAL and INVERIFY are updated, and PACKST goes to "0" so
                    // a later visit to this screen skips the countdown and SMS setup.
                    MyPreferenceManager.saveToSharedPreferences(this@UpdateRequestVerificationCode, Constants.TEMP_SPECIAL, "true")
                    MyPreferenceManager.saveToSharedPreferences(this@UpdateRequestVerificationCode, Constants.INVERIFY, "false")
                    MyPreferenceManager.saveToSharedPreferences(this@UpdateRequestVerificationCode, Constants.PACKST, "0")
                    // Calling finish() after starting the next screen removes this activity from
                    // the back stack.
                    this@UpdateRequestVerificationCode.startActivity(Intent(this@UpdateRequestVerificationCode, SpecialUSerPhotoSelcectActicity::class.java))
                    finish()
                } else {
                    progressDialog?.dismiss()
                    // The pin field keeps its text, so the user can edit it to submit a new code.
                    // The resend view reappears once the running countdown reaches 60.
                    progress?.visibility = View.INVISIBLE
                    val counterView = findViewById(R.id.tv_counter) as TextView
                    counterView.visibility = View.INVISIBLE
                    TastyToast.makeText(this@UpdateRequestVerificationCode, jsonObject.getString("result"), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                }
            }

            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                progressDialog?.dismiss()
                progress?.visibility = View.INVISIBLE
                val counterView = findViewById(R.id.tv_counter) as TextView
                counterView.visibility = View.INVISIBLE
                // Server errors give no toast here. The decrypted error text is only written to
                // the log.
                Log.e("Error", DataEncryption.decrypt(responseStr))
            }
        })
    }

    /**
     * Only REQUEST_SMS results are handled, and only a grant of the first requested permission
     * binds the SMS listener.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.REQUEST_SMS) {
            // an interrupted permission request delivers empty results
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SmsReceiver.bindListener(object : SmsListener {
                    override fun messageReceived(messageText: String) {
                        Log.d("Text", messageText)
                        if (messageText.length < 4) return
                        // Like the listener bound in onResume, this one only fills the field, whose
                        // pin listener submits the code, and shows a toast.
                        val tvCode = findViewById(R.id.et_code) as PinEntryEditText
                        tvCode.setText(messageText.substring(messageText.length - 4, messageText.length))
                        Toast.makeText(this@UpdateRequestVerificationCode, messageText.substring(messageText.length - 4, messageText.length), Toast.LENGTH_LONG).show()
                    }
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown thread so it makes no more UI posts after the activity is destroyed.
        pBarThread?.interrupt()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Going back always leads to SoecialUserSearchActivity, and finish() makes sure this
        // screen is not kept.
        startActivity(Intent(this, SoecialUserSearchActivity::class.java))
        finish()
    }

    companion object {
        var resendCount: Int? = null
    }
}
