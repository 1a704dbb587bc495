/*
 * Lets the user enter a four-character activation code for a phone number and verify it with the
 * server. onResume wires the pin field: once it holds four characters, prepareCodeRequest builds
 * and encrypts a JSON body that sendCodeRequest posts, and a success stores verification flags and
 * opens the photo selection screen. A 60-second countdown on a worker thread (showProgressbar)
 * keeps the resend link hidden until it runs out, and prepareResendCode restarts that countdown
 * while asking the server for a new code. When the PACKST preference holds 7 and SMS permissions
 * are granted, an SmsReceiver listener copies an incoming message's first four characters into the
 * pin field, which then submits them like typed input. progressCount is the state shared between
 * the countdown thread and the UI handlers that reset it.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.Manifest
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

import kotlinx.android.synthetic.main.activity_activation_phone_num.*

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

class ReceiveActivationCodeActivity : AppCompatActivity() {
    companion object {
        var resendCount: Int? = null
    }

    var progress: DonutProgress? = null
    /**
     * Seconds counted so far, written by both the countdown thread and UI handlers; it is a Float
     * so it can be assigned to DonutProgress.progress directly.
     */
    private var progressCount: Float = 0.toFloat()
    var SMSPERMISSION = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
    /**
     * Used as the donut maximum and as the loop bound in showProgressbar, though that loop breaks
     * earlier, when the count reaches the literal 60f.
     */
    private val pBarMax = 60
    var sendOrResend = "send"
    private var pBarThread: Thread? = null

    var progressDialog: MaterialDialog?=null
    /**
     * Holds the launching intent from onCreate; onResume dereferences it with !!, relying on
     * onCreate having run first, which the activity lifecycle guarantees.
     */
    var from:Intent?=null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_activation_phone_num)
        from=intent
        Log.e("activity :","ReceiveActivationCodeActivity")

        progress = findViewById<DonutProgress>(R.id.donut_progress)

        progress?.max = pBarMax
        progress?.progress = 0f
        progressCount = 0f
        // The countdown is not started here, so the resend link is usable right away; the timer
        // only starts in onResume's auto-read branch or after a resend.
        findViewById<TextView>(R.id.tv_resend_code).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE

        findViewById<TextView>(R.id.tv_resend_code).setOnClickListener {
            prepareResendCode()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set again on every resume, and each call replaces the previous listener on the field.
        findViewById<PinEntryEditText>(R.id.et_code).setOnPinEnteredListener {

            // Only exactly four characters submit, so clearing the field with setText("")
            // elsewhere never triggers a request.
            if (et_code.text.toString().length == 4) {
                progress?.visibility = View.INVISIBLE
                progress?.progress = 0f
                // A running countdown thread is not interrupted here; it reads this reset value
                // and keeps counting from 0.
                progressCount = 0f
                findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE
                prepareCodeRequest(et_code.text.toString())

                // The dialog is dismissed by sendCodeRequest's callbacks, on success, on a failure
                // code or on a server error.
                progressDialog= MaterialDialog.Builder(this)
                        .content(R.string.please_wait)
                        .progress(true,0)
                        .show()
            }
        }
        Log.e("current number","value "+ MyPreferenceManager.getFromSharedPreferences(this@ReceiveActivationCodeActivity,Constants.SPECIAL_USER_NUMBER))

        // With the verifynum extra the number comes from the intent, otherwise from saved
        // preferences; either way the shown text gets a leading + and is later sent as phoneNo on
        // resend.
        if (from!!.hasExtra("verifynum")){
            var num=from!!.getStringExtra("number")
            findViewById<TextView>(R.id.tv_num).text = "+" + num
        }else{
            findViewById<TextView>(R.id.tv_num).text = "+" + MyPreferenceManager.getFromSharedPreferences(this@ReceiveActivationCodeActivity,Constants.SPECIAL_USER_NUMBER)
        }


        val packStatus=MyPreferenceManager.getFromSharedPreferences(this@ReceiveActivationCodeActivity, Constants.PACKST)
        // An empty stored value maps to 10, so only a stored "7" enters the branch below; for
        // example "" gives 10 and skips it, while "7" gives 7 and enables auto-reading.
        val packStatusValue=if (packStatus!="")packStatus.toInt() else 10
        if (packStatusValue==7){
             // Storing "1" makes the auto-read setup one-shot: later resumes read 1 and skip this
             // branch.
             MyPreferenceManager.saveToSharedPreferences(this@ReceiveActivationCodeActivity, Constants.PACKST,"1")
            if (Utils.hasPermissions(this@ReceiveActivationCodeActivity, SMSPERMISSION)) {
                showProgressbar()
                findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE
                SmsReceiver.bindListener(object : SmsListener {
                    override fun messageReceived(messageText: String) {
                        Log.d("Text", messageText)
                        if (messageText.length < 4) return
                        // the code is the first 4 characters of the SMS
                        et_code.setText(messageText.substring(0, 4))
                        Toast.makeText(this@ReceiveActivationCodeActivity, messageText.substring(0, 4), Toast.LENGTH_LONG).show()
                    }
                })
            } else {
                // The SMS listener is bound only after the grant arrives in
                // onRequestPermissionsResult, and that path does not start the countdown.
                Utils.requestPermissions(this@ReceiveActivationCodeActivity, Constants.REQUEST_SMS, SMSPERMISSION)
            }
        }

    }



    private fun showProgressbar() {
        findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_counter).visibility = View.VISIBLE
        // Runs the countdown on a worker thread and posts each view update through runOnUiThread.
        // progressCount is shared with the UI thread, so resetting it to 0 elsewhere restarts this
        // count. A countdown still running is stopped first, so only one thread counts.
        pBarThread?.interrupt()
        pBarThread = object : Thread() {
            override fun run() {
                try {
                    // Trace from 0: the UI shows 0, the thread sleeps a second and increments to
                    // 1, and so on, until after showing 59 the count becomes 60, which resets it
                    // and ends the loop, roughly 60 seconds in all.
                    while (progressCount <= pBarMax) {
                        runOnUiThread {
                            progress?.progress = progressCount
                            findViewById<TextView>(R.id.tv_counter).text = progressCount.toInt().toString() + ""
                        }
                        // An interrupt here raises InterruptedException, caught below, which ends
                        // run; this is how the countdown is stopped.
                        sleep(1000)
                        progressCount++

                        if (progressCount == 60f) {
                            progressCount=0f
                            runOnUiThread {
                                progress?.progress = progressCount
                                findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE
                            }
                            // Called from the worker thread, so enableResendCode posts its view
                            // changes to the UI thread itself.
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
     * Binds the same click handler as onCreate, so a tap after the timer leads to
     * prepareResendCode again.
     */
    fun enableResendCode() {
        runOnUiThread(Runnable {
            findViewById<TextView>(R.id.tv_resend_code).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_resend_code).setOnClickListener {
                prepareResendCode()
            }
        })
    }


    /**
     * Resetting progressCount before showProgressbar makes the new countdown start at 0;
     * showProgressbar also interrupts any thread still counting.
     */
    private fun prepareResendCode() {
        findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE
        progress?.progress = 0f
        progressCount = 0f
        showProgressbar()



        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val userId = MyPreferenceManager.getFromSharedPreferences(this@ReceiveActivationCodeActivity, Constants.DATABASE_ID)
        val language = Locale.getDefault().language


        val jsonObject = JSONObject()
        jsonObject.put("token", token)
        jsonObject.put("userId", userId)
        // Reads the label text, so the number is sent with the + that onResume prepended.
        jsonObject.put("phoneNo", tv_num.text.toString())
        jsonObject.put("langId", language)
        val stringJSONObject = jsonObject.toString()
        Log.e("stringJSONObject resend", stringJSONObject)

        // The body is encrypted as a whole string, and responses are decrypted the same way before
        // being parsed as JSON.
        val encryptedData = DataEncryption.encrypt(stringJSONObject)
        reSendCodeRequest(encryptedData)
    }

    private fun reSendCodeRequest(encryptedString: String) {
        BusinessController.getInstance(this@ReceiveActivationCodeActivity).reSendCode(this@ReceiveActivationCodeActivity, encryptedString, object : ApisCallback {
            override fun onConnectionSuccess(callTypes: CommandTypes, responseString: String) {

                Log.e("response", DataEncryption.decrypt(responseString))
                val jsonObject = JSONObject(DataEncryption.decrypt(responseString))
                Log.e("resend response", jsonObject.toString())
                val code = jsonObject.getString("code")
                // Only "4000" gets feedback, a toast about too many numbers; "200" and any other
                // code do nothing visible, and the countdown already started keeps running.
                when (code) {

                    "200" -> {

                    }

                    "4000" -> {
                        TastyToast.makeText(this@ReceiveActivationCodeActivity,getString(R.string.number_exceeded),TastyToast.LENGTH_LONG,TastyToast.ERROR).show()
                    }


                }
            }

            // A server error on resend is only logged; the countdown and resend link behave as if
            // the request succeeded.
            override fun onServerError(callTypes: CommandTypes, responseString: String) {
                Log.e("Error", responseString)
            }

        })
    }


    /**
     * Same body as the resend request but with the entered code in place of phoneNo.
     */
    private fun prepareCodeRequest(code: String) {
        findViewById<TextView>(R.id.tv_resend_code).visibility = View.INVISIBLE
        val token = MyPreferenceManager.getFromSharedPreferences(this, Constants.RTOKEN)
        val userId = MyPreferenceManager.getFromSharedPreferences(this@ReceiveActivationCodeActivity, Constants.DATABASE_ID)
        val language = Locale.getDefault().language


        val jsonObject = JSONObject()
        jsonObject.put("token", token)
        jsonObject.put("userId", userId)
        jsonObject.put("code", code)
        jsonObject.put("langId", language)
        val stringJSONObject = jsonObject.toString()

        val encryptedData = DataEncryption.encrypt(stringJSONObject)
        sendCodeRequest(encryptedData)

    }

    private fun sendCodeRequest(encryptedString: String) {
        BusinessController.getInstance(this@ReceiveActivationCodeActivity).sendVerificationData(this@ReceiveActivationCodeActivity, encryptedString, object : ApisCallback {
            override fun onConnectionSuccess(callTypes: CommandTypes, responseString: String) {

                Log.e("response", DataEncryption.decrypt(responseString))
                // getString in the when below throws JSONException from org.json when the response
                // has no code field.
                val jsonObject = JSONObject(DataEncryption.decrypt(responseString))
                Log.e("call response", jsonObject.toString())
                val code = jsonObject.getString("code")
                when (code) {

                    "200" -> {
                        progressDialog?.dismiss()
                        TastyToast.makeText(this@ReceiveActivationCodeActivity,getString(R.string.verified),TastyToast.LENGTH_LONG,TastyToast.SUCCESS).show()
                        // These three flags mark the number as verified; PACKST becomes "0", so
                        // the auto-read branch in onResume is not entered on a later visit.
                        MyPreferenceManager.saveToSharedPreferences(this@ReceiveActivationCodeActivity, Constants.TEMP_SPECIAL, "true")
                        MyPreferenceManager.saveToSharedPreferences(this@ReceiveActivationCodeActivity, Constants.INVERIFY, "false")
                        MyPreferenceManager.saveToSharedPreferences(this@ReceiveActivationCodeActivity, Constants.PACKST, "0")
                        startActivity(Intent(this@ReceiveActivationCodeActivity, SpecialUSerPhotoSelcectActicity::class.java))
                        finish()
                    }

                    else -> {
                        progressDialog?.dismiss()
                        // The donut is shown again at 0, but progressCount is not reset here, so a
                        // running countdown redraws it with its own value on the next tick.
                        progress?.visibility = View.VISIBLE
                        progress?.progress = 0f

                        // Clearing the field leaves zero characters, so the pin listener does not
                        // resubmit; the result field of the response is shown as the error text.
                        et_code.setText("")
                        findViewById<TextView>(R.id.tv_resend_code).visibility = View.VISIBLE
                        TastyToast.makeText(this@ReceiveActivationCodeActivity,jsonObject.getString("result"),TastyToast.LENGTH_LONG,TastyToast.ERROR).show()
                    }
                }

            }

            override fun onServerError(callTypes: CommandTypes, responseString: String) {
                // Unlike a failure code, a server error hides the donut and counter and leaves
                // only the resend link to continue.
                progress?.visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_counter).visibility = View.INVISIBLE
                progressDialog?.dismiss()
                et_code.setText("")
                findViewById<TextView>(R.id.tv_resend_code).visibility = View.VISIBLE
                Log.e("Error", responseString)
            }

        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry of grantResults is checked before the listener is bound.
        if (requestCode == Constants.REQUEST_SMS && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SmsReceiver.bindListener(object : SmsListener {
                override fun messageReceived(messageText: String) {
                    Log.d("Text", messageText)
                    if (messageText.length < 4) return

                    // Like the listener bound in onResume, this one only fills the field, whose pin
                    // listener submits the code.
                    et_code.setText(messageText.substring(0, 4))
                    Toast.makeText(this@ReceiveActivationCodeActivity, messageText.substring(0, 4), Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupting wakes the thread from sleep, so it stops counting instead of posting
        // updates and enabling resend after the activity is gone.
        pBarThread?.interrupt()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After the default back handling, the search screen is opened explicitly and this
        // activity is finished.
        startActivity(Intent(this@ReceiveActivationCodeActivity, SoecialUserSearchActivity::class.java))
        finish()
    }


}
