/*
 * Runs a phone-verification screen. It shows the number being verified and takes a four-digit
 * code, either typed in or filled from an incoming SMS. It sends that code, encrypted, to the
 * server and then acts on the reply's code field. Entering four digits submits through
 * prepareCodeRequest and then sendCodeRequest, and the resend link goes through prepareResendCode
 * and then reSendCodeRequest. Both paths build a JSON body with the user id from the launching
 * intent, encrypt it with DataEncryption and pass it to BusinessController. A background thread
 * drives a 60-second donut countdown, and the resend link appears again when it ends.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.github.lzyzsd.circleprogress.DonutProgress
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import io.fabric.sdk.android.Fabric

import java.util.Locale

import kotlinx.android.synthetic.main.activity_recieve_activation_code_for_phone_log.*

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

/**
 * Expects the launching intent to carry an "id" extra. Both requests read it through from, and so
 * do both CompleteProfileActivity launches and the saved byNumberId preference.
 */
class RecieveActivationCodeForPhoneLog : AppCompatActivity() {
    /**
     * The same array is used to check and to request the permissions, so the SMS listener is bound
     * only when both are held, or after the request is answered.
     */
    var SMSPERMISSION = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)

    /**
     * The loop in showProgressbar ends through its own check against 60f, which equals this value.
     * Keep the two equal, or the donut will not fill before the resend link returns.
     */
    private val pBarMax = 60

    var sendOrResend = "send"
    var progress: DonutProgress? = null
    /**
     * Shared between the countdown thread and the resend callback, which resets it to zero while
     * the thread is still counting.
     */
    var progressCount = ((0).toFloat())
    /**
     * Created when four digits are entered and dismissed by sendCodeRequest's callbacks.
     */
    var progressDialog: MaterialDialog? = null


    /**
     * Holds the launching intent, which supplies the "verifynum", "number", "code" and "id"
     * extras.
     */
    var from: Intent? = null
    /**
     * Kept so a new countdown or onDestroy can interrupt the running one.
     */
    var pBarThread: Thread? = null


    companion object {
        var resendCount: Int? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_recieve_activation_code_for_phone_log)

        // The request is answered later in onRequestPermissionsResult. initLogic below runs
        // straight away and sees only the permissions already held.
        if (!Utils.hasPermissions(this@RecieveActivationCodeForPhoneLog, SMSPERMISSION))
            Utils.requestPermissions(this@RecieveActivationCodeForPhoneLog, Constants.REQUEST_SMS, SMSPERMISSION)

        from = intent

        Log.e("activity :", "ReceiveActivationCodeForPHoneLogActivity")
        progress = findViewById(R.id.donut_progress) as DonutProgress?
        tv_resend_code.visibility = View.VISIBLE
        tv_counter.visibility = View.INVISIBLE


        tv_resend_code.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                prepareResendCode()
            }

        })



        initLogic()

    }

    /**
     * Wires the code field and, when SMS permission is already held, starts the countdown and
     * binds the SMS listener. It then fills tv_num with the number in international form.
     */
    private fun initLogic() {
        // Fires for a typed code and for one set by the SMS listener. Only a text of exactly four
        // characters is sent, and anything else is ignored.
        et_code.setOnPinEnteredListener { str ->
            if (et_code.text.toString().length == 4) {
                tv_resend_code.visibility = View.INVISIBLE
                prepareCodeRequest(et_code.text.toString())

                // Skips building the dialog when the activity is already closing.
                if (!isFinishing)
                    progressDialog = MaterialDialog.Builder(this@RecieveActivationCodeForPhoneLog)
                            .content(R.string.please_wait)
                            .progress(true, 0)
                            .show()
            }
        }
        if (Utils.hasPermissions(this, SMSPERMISSION)) {
            showProgressbar()
            tv_resend_code.visibility = View.INVISIBLE

            SmsReceiver.bindListener(object : SmsListener {
                override fun messageReceived(messageText: String) {
                    Log.d("Text", "message received")
                    // Only the first four characters of the SMS are taken as the code. A message
                    // shorter than four characters is ignored. This listener only fills the field
                    // and leaves submitting to the pin listener.
                    if (messageText.length < 4) return
                    et_code.setText(messageText.substring(0, 4))
                    Toast.makeText(this@RecieveActivationCodeForPhoneLog, messageText.substring(0, 4), Toast.LENGTH_LONG).show()
                }
            })
        }
        // Read here only for logging. The else branch below reads the same preference again.
        var numberId = MyPreferenceManager.getFromSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.SPECIAL_USER_NUMBER_byNumber)
        Log.e("current number", "value " + numberId)
        // With "verifynum", the number comes from the intent's "number" and "code" extras.
        // Otherwise it comes from the stored preference.
        if (from!!.hasExtra("verifynum")) {
            var number = from!!.getStringExtra("number")
            var countryCode = from!!.getStringExtra("code")
            // The leading zero is swapped for the country code. For example, "0501234567" with
            // code "965" becomes "+965501234567".
            if (number.startsWith("0")) {

                tv_num.setText("+"+number.replaceFirst("0", countryCode, false))
            } else if (number.length != 9 && number.length >= 12) {
                tv_num.setText("+"+number)

            } else {
                // Shorter numbers get the country code prepended. For example, "50123456" with
                // "965" becomes "+96550123456".
                tv_num.setText("+"+countryCode + number)

            }
        } else {
            tv_num.setText("+"+MyPreferenceManager.getFromSharedPreferences(this, Constants.SPECIAL_USER_NUMBER_byNumber))

        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Called from initLogic and on every resend. It looks the view up again, shows the counter
     * instead of the resend link, and restarts the countdown.
     */
    private fun showProgressbar() {
        progress = null
        progress = findViewById(R.id.donut_progress) as DonutProgress?
        progress?.max = pBarMax
        progress!!.visibility = View.VISIBLE
        tv_resend_code.visibility = View.INVISIBLE
        tv_counter.visibility = View.VISIBLE


        // Counts up once per second; when the countdown ends the resend option is shown again. A
        // countdown still running is stopped first, so only one thread counts.
        pBarThread?.interrupt()
        // UI changes are posted through runOnUiThread because views must not be touched from this
        // thread.
        pBarThread = object : Thread() {

            override fun run() {
                this@RecieveActivationCodeForPhoneLog.runOnUiThread {
                    progress?.max = pBarMax
                    progress?.progress = 0f
                }

                progressCount = 0f
                try {
                    // For example: it shows 0, sleeps and becomes 1, and so on. After 59 is shown
                    // and the next sleep ends, the count reaches 60, so the counter hides, the
                    // link shows and the loop exits after about 60 seconds.
                    while (progressCount <= pBarMax) {

                        this@RecieveActivationCodeForPhoneLog.runOnUiThread {
                            progress?.progress = progressCount
                            tv_counter.text = progressCount.toInt().toString()
                        }
                        Thread.sleep(1000)
                        progressCount++
                        if (progressCount == 60f) {
                            progressCount = 0f
                            this@RecieveActivationCodeForPhoneLog.runOnUiThread {
                                progress?.progress = progressCount
                                tv_counter.visibility = View.INVISIBLE
                                tv_resend_code.visibility = View.VISIBLE

                            }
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
     * Restarts the countdown before the request is made, so the link stays hidden while the server
     * answers. The body holds the user id and the device language, such as "en".
     */
    private fun prepareResendCode() {
        showProgressbar()
        val jsonObject = JSONObject()
        jsonObject.put("userId", from!!.getStringExtra("id"))
        jsonObject.put("langId", Locale.getDefault().language)

        val stringJSONObject = jsonObject.toString()
        Log.e("stringJSONObject resend", stringJSONObject)
        val encryptedJsonObject = DataEncryption.encrypt(stringJSONObject)
        reSendCodeRequest(encryptedJsonObject)
    }

    /**
     * A "200" reply needs no action. Any other code is checked by comparing result.res.Msg with
     * two exact server strings, and other messages are ignored.
     */
    private fun reSendCodeRequest(encryptedJsonObject: String) {
        BusinessController.getInstance(this).getVerify(
                this,
                encryptedJsonObject,
                object : ApisCallback {
                    override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                        Log.e("response", DataEncryption.decrypt(responseData))
                        val decryptedStr = DataEncryption.decrypt(responseData)
                        val jsonObject = JSONObject(decryptedStr)
                        Log.e("call response", jsonObject.toString())
                        val code: String = jsonObject.getString("code")
                        if (code != "200") {
                            val resultActionsObject = jsonObject.getJSONObject("result")
                            val resObject = resultActionsObject.getJSONObject("res")
                            var resMsg = ""
                            if (resObject.has("Msg"))
                                resMsg = resObject.getString("Msg")
                            // An absent "Msg" leaves resMsg empty, so neither branch is taken.
                            if (resMsg == "Send SMS Fail") {

                                TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.sending_failed), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()

                            } else if (resMsg == "User get all trying times") {
                                // Resetting progressCount makes the running countdown start again
                                // from zero, so the link reappears about 60 seconds later.
                                tv_resend_code.visibility = View.INVISIBLE
                                progress?.progress = 0f
                                progressCount = 0f
                                // getString throws a JSONException if the reply has no "Next
                                // trial" key.
                                val trialNext = resObject.getString("Next trial")

                                TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.comeLater) + " " + trialNext, TastyToast.LENGTH_LONG, TastyToast.INFO).show()

                            }
                        }
                    }

                    override fun onServerError(commandType: CommandTypes, responseStr: String) {
                        TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.error_server), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()
                    }
                }
        )
    }

    /**
     * The body holds the user id and the four-digit code.
     */
    private fun prepareCodeRequest(verifyCode: String) {
        tv_resend_code.visibility = View.INVISIBLE
        val jsonObject = JSONObject()
        jsonObject.put("userId", from!!.getStringExtra("id"))
        jsonObject.put("code", verifyCode)
        val stringJSONObject = jsonObject.toString()
        val encryptedStringJsonObject = DataEncryption.encrypt(stringJSONObject)
        sendCodeRequest(encryptedStringJsonObject)
    }

    /**
     * Routes on the reply's code. Each listed branch dismisses the wait dialog, and each error
     * code listed shows the resend link again or a toast.
     */
    private fun sendCodeRequest(encryptedStringJsonObject: String) {
        BusinessController.getInstance(this).checkCode(
                this,
                encryptedStringJsonObject,
                object : ApisCallback {
                    override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                        Log.e("response", DataEncryption.decrypt(responseData))
                        val decryptedStr = DataEncryption.decrypt(responseData)
                        val jsonObject = JSONObject(decryptedStr)
                        Log.e("call response", jsonObject.toString())
                        val code: String = jsonObject.getString("code")
                        // On "201", CompleteProfileActivity opens with only the id, and only when
                        // res has a "new" key. Otherwise nothing follows the dismissal.
                        if (code == "201") {
                            if (progressDialog != null) {
                                if (progressDialog != null)
                                    progressDialog!!.dismiss()
                            }
                            val resultActionsObject = jsonObject.getJSONObject("result")
                            val resObject = resultActionsObject.getJSONObject("res")
                            if (resObject.has("new")) {
                                val intent = Intent(this@RecieveActivationCodeForPhoneLog, CompleteProfileActivity::class.java)
                                intent.putExtra("id", from!!.getStringExtra("id"))
                                MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberId, from!!.getStringExtra("id"))
                                startActivity(intent)

                            }


                        } else if (code == "200") {
                            progressDialog?.dismiss()
                            val resultActionsObject = jsonObject.getJSONObject("result")
                            val resObject = resultActionsObject.getJSONObject("res")
                            val intent = Intent(this@RecieveActivationCodeForPhoneLog, CompleteProfileActivity::class.java)
                            intent.putExtra("id", from!!.getStringExtra("id"))
                            intent.putExtra("name", resObject.getString("fullName"))
                            intent.putExtra("address", resObject.getString("address"))
                            intent.putExtra("gender", resObject.getString("gender"))
                            intent.putExtra("email", resObject.getString("email"))
                            intent.putExtra("job", resObject.getString("jobTitle"))
                            intent.putExtra("company", resObject.getString("company"))

                            MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberId, from!!.getStringExtra("id"))
                            // The name is saved under NORMAL_USER_NAME, while the other fields use
                            // the byNumber keys.
                            MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.NORMAL_USER_NAME, resObject.getString("fullName"))
                            MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberAddress, resObject.getString("address"))
                            MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberGender, resObject.getString("gender"))
                            MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberEmail, resObject.getString("email"))
                            MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberJob, resObject.getString("jobTitle"))
                            MyPreferenceManager.saveToSharedPreferences(this@RecieveActivationCodeForPhoneLog, Constants.byNumberCompany, resObject.getString("company"))

                            startActivity(intent)
                        } else if (code == "4000") {
                            if (progressDialog != null) {
                                if (progressDialog != null)
                                    progressDialog!!.dismiss()
                            }
                            TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, "Database Error", TastyToast.LENGTH_LONG, TastyToast.ERROR).show()

                        } else if (code == "4001") {
                            if (progressDialog != null) {
                                if (progressDialog != null)
                                    progressDialog!!.dismiss()
                            }
                            // On "4001", the payload is read, and only the resend link is shown.
                            val resultActionsObject = jsonObject.getJSONObject("result")
                            val resObject = resultActionsObject.getJSONObject("res")
                            tv_resend_code.visibility = View.VISIBLE
                        } else if (code == "4003") {
                            progressDialog?.dismiss()
                            tv_resend_code.visibility = View.VISIBLE
                            TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.code_is_wrong), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()

                        } else if (code == "4004") {
                            progressDialog?.dismiss()
                            tv_resend_code.visibility = View.VISIBLE
                            TastyToast.makeText(this@RecieveActivationCodeForPhoneLog, getString(R.string.code_is_wrong), TastyToast.LENGTH_LONG, TastyToast.ERROR).show()


                        }

                    }

                    // Only dismisses the dialog and logs. The resend link hidden by
                    // prepareCodeRequest stays hidden.
                    override fun onServerError(commandType: CommandTypes, responseStr: String) {
                        if (progressDialog != null) {
                            if (progressDialog != null)

                                progressDialog!!.dismiss()
                        }
                        Log.e("Error", responseStr)
                    }
                }
        )
    }

    private fun enableResendCode() {
    }

    /**
     * Only the first grant result is checked. This path binds the SMS listener but does not start
     * the countdown that initLogic starts.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.REQUEST_SMS) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SmsReceiver.bindListener(object : SmsListener {
                    override fun messageReceived(messageText: String) {
                        Log.d("Text", "message received")
                        // Like the listener bound in initLogic, this one only fills the field and
                        // leaves submitting to the pin listener.
                        if (messageText.length < 4) return
                        et_code.setText(messageText.substring(0, 4))
                        Toast.makeText(this@RecieveActivationCodeForPhoneLog, messageText.substring(0, 4), Toast.LENGTH_LONG).show()
                    }
                })
            }

        }
    }

    /**
     * Stops the countdown so that it posts no more updates to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        pBarThread?.interrupt()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

}
