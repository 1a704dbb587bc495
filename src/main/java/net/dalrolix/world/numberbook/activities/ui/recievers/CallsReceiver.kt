/*
 * Reacts to phone call broadcasts by tracking the call state, looking up ringing numbers on the
 * app's server and showing any match as a notification, while also reporting the user's
 * subscription renewal status. onReceive records outgoing numbers, or maps the phone-state extras
 * to a TelephonyManager state and passes it to onCallStateChanged, which ignores repeats using
 * state kept in the companion object. A new ringing state starts a billing check, whose result is
 * sent to the server as a renew or cancel flag, and may send an encrypted search request for the
 * caller. A successful search reply starts ResultsService and posts a notification that opens a
 * result screen. Most helpers read the ctx field with !!, so onReceive must have run on the same
 * instance first.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder
import android.telephony.TelephonyManager
import android.util.Log

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.sdsmdg.tastytoast.TastyToast
import com.cydelia.dollarprice.apis_connections.CommandTypes

import java.util.Date

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import net.dalrolix.world.numberbook.activities.ui.NewResultActivity
import net.dalrolix.world.numberbook.activities.ui.constants.Constants
import net.dalrolix.world.numberbook.activities.ui.newSpecialUserSearchResult
import net.dalrolix.world.numberbook.activities.ui.services.ResultsService
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.kwaitcaller.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each broadcast may arrive on a fresh instance, so the instance fields only carry values within
 * one onReceive call and the callbacks it starts.
 */
class CallsReceiver : BroadcastReceiver() {

    /**
     * Set at the start of onReceive and read with !! by the renew, delete and notification
     * helpers; calling them before onReceive throws.
     */
    internal var ctx: Context? =null
    internal var bundle:Bundle? =null

    /**
     * Replaced on every checkSubscriptionValidity call; the billing callback reads it back with !!
     * once initialization finishes.
     */
    var bp:BillingProcessor?=null
    /**
     * Starts at 1 and is replaced by a value derived from the phone number in sendNotification; it
     * is also the pending intent request code.
     */
    var NOTIFICATION_ID = 1
    private var mNotificationManager: NotificationManager? = null

    /**
     * Outgoing-call broadcasts only store the dialled number; every other broadcast is treated as
     * a phone-state change.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Get the current call state
        ctx = context
        // The outgoing branch does not call onCallStateChanged, so lastState changes only through
        // phone-state broadcasts.
        if (intent.action == "android.intent.action.NEW_OUTGOING_CALL") {
            val extras = intent.extras!!
            savedNumber = extras.getString("android.intent.extra.PHONE_NUMBER")
        } else
        {
            // The !! throws if the broadcast carries no extras; both branches assume extras are
            // present.
            val extras = intent.extras!!
            val stateStr = extras.getString(TelephonyManager.EXTRA_STATE)
            val number = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)
            // A missing or unrecognised state string is handled as idle.
            var state = TelephonyManager.CALL_STATE_IDLE
            if (stateStr == TelephonyManager.EXTRA_STATE_IDLE) {
                state = TelephonyManager.CALL_STATE_IDLE
            } else if (stateStr == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                state = TelephonyManager.CALL_STATE_OFFHOOK
            } else if (stateStr == TelephonyManager.EXTRA_STATE_RINGING) {
                state = TelephonyManager.CALL_STATE_RINGING
            }


            // The number may be null, for example when the broadcast omits the incoming number
            // extra; onCallStateChanged only searches when it is non-null.
            onCallStateChanged(context, state, number)
        }
    }


    /**
     * Asks the billing library whether the stored subscription still auto-renews and reports the
     * outcome through prepareRenewRequest; nothing is sent for the free package.
     */
    private fun checkSubscriptionValidity(con:Context) {


        Log.e("prepare","preparing cancel : ")
        val loggedPackId = MyPreferenceManager.getFromSharedPreferences(con, Constants.PACKAGE_ID)
        var stringLoggedPackage = ""
        // Stored package id "2", "3" or "4" selects the matching subscription product constant;
        // any other id, including an unset one, gives "1", which makes the initialization callback
        // skip the check.
        stringLoggedPackage = when (loggedPackId) {
            "2" ->
                Constants.monthlyPakage
            "3" -> Constants.halfYearPackage
            "4" -> Constants.yearlyPackage
            else ->
                "1"
        }
        // The handler's callbacks run later, after initialize() below; only onBillingInitialized
        // does any work, so billing errors go unreported.
        bp = BillingProcessor(con,Constants.APP_BILLING_CERTIFICATE,  object:BillingProcessor.IBillingHandler{
            override fun onBillingInitialized() {
                bp!!.loadOwnedPurchasesFromGoogle()
                Log.e("string package",stringLoggedPackage)

                // The subscription lookup and the network request run on a separate thread rather
                // than inside the billing callback.
                Thread(Runnable {

                    if (stringLoggedPackage!="1") {
                        Log.e("logged details ", "logged details ")
                        // Null details mean no subscription transaction for this product is known
                        // after loading owned purchases, which is reported as "C", the same as a
                        // subscription that will not renew.
                        val loggedPakSubDetails = bp?.getSubscriptionTransactionDetails(stringLoggedPackage)
                        if (loggedPakSubDetails != null) {
                            val billingData = loggedPakSubDetails.purchaseInfo.purchaseData
                            // autoRenewing false sends "C"; true sends "R".
                            if (!billingData.autoRenewing) {
                                Log.e("i came here ", "condition satisfied  ")
                                prepareRenewRequest("C")

                            } else {
                                prepareRenewRequest("R")
                            }


                        } else {
                            prepareRenewRequest("C")
                        }
                    }
                }).start()
            }

            override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            }

            override fun onBillingError(errorCode: Int, error: Throwable?) {
            }

            override fun onPurchaseHistoryRestored() {

            }
        })
        // The safe call never skips here, because bp was assigned just above.
        bp?.initialize()
    }

    /**
     * Splits the stored photo list on '-' and issues one server delete per id. For "11-22-" it
     * deletes "11" then "22"; text after the last '-' is never deleted, and at most five ids are
     * handled.
     */
    fun prepareDeletePhotos() {
        var i = 0
        val photoIds = arrayOf("", "", "", "", "")
        val photos = MyPreferenceManager.getFromSharedPreferences(ctx!!, Constants.USER_PHOTOS)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx!!)
        val dpId = sharedPref.getString("databaseId", "")
        var currentId = ""
        var ir:Int=0
        // Characters accumulate in currentId until a '-' ends the id; two '-' in a row produce an
        // empty id, which is still sent.
        while (ir<photos.length){
            if (photos[ir] == '-') {

                deletePhotoFromServer(0,currentId,dpId)
                Log.e("current splited",currentId)
                photoIds[i] = currentId
                currentId = ""
                // The break on the fifth id keeps i within the five slots of photoIds.
                if (i ==4) {
                    break
                }
                i++
            } else {
                currentId += photos[ir]
            }


            ++ir
        }
    }

    /**
     * The delete is sent as the file name database id, '-', photo id, ".jpg"; for database id "7"
     * and photo id "11" that is "7-11.jpg".
     */
    private fun deletePhotoFromServer(photosPostion:Int,id:String,dpId:String) {
        val myBusinessController = BusinessController.getInstance(ctx!!)
        // A success toast is shown only when the reply's code is "200"; server errors are only
        // logged.
        myBusinessController.DeleteImage(ctx!!,dpId + "-" + id +".jpg", object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                val jsonReply = JSONObject(responseData)
                Log.e("call response", jsonReply.toString())
                val code = jsonReply.getString("code")
                if (code=="200") {
                    val result = jsonReply.getString("result")
                    TastyToast.makeText(ctx,result, TastyToast.LENGTH_LONG,TastyToast.SUCCESS).show()

                }

            }

            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                Log.e("Error",responseStr)
            }


        })
    }

    /**
     * Acts only on transitions: lastState is shared across instances, so repeated broadcasts of
     * the same state return early.
     */
    private fun onCallStateChanged(context: Context, state: Int, number: String?) {
        if (lastState == state) {
            //No change, debounce extras
            return
        }
        when (state) {
            // Every new ringing transition triggers a billing check as well as the optional number
            // search.
            TelephonyManager.CALL_STATE_RINGING -> {
                checkSubscriptionValidity(context)
                isIncoming = true
                callStartTime = Date()
                savedNumber = number
                val isIncomingAllowed = MyPreferenceManager.getFromSharedPreferences(context, Constants.isIncomingAllowed)
                if (isIncomingAllowed=="false") {

                }
                else {
                    // Only numbers longer than nine characters are searched: "0123456789" (10) is
                    // sent, "123456789" (9) is not.
                    if (number != null) {
                        if (number.length > 9) {
                            searchForNumber(context, number)
                        }
                    }
                }
            }
            TelephonyManager.CALL_STATE_OFFHOOK
            //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
            -> {
                // Off-hook reached from idle rather than ringing is an outgoing call, so the
                // incoming flag is cleared and the start time reset.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false
                    callStartTime = Date()
                }
            }
            // None of the idle branches act; the only effect of an idle transition is the
            // lastState update below.
            TelephonyManager.CALL_STATE_IDLE -> if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                //Ring but no pickup-  a miss
            } else if (isIncoming) {


            } else {

            }
        }
        // Stored last, so the checks above still compare against the previous state.
        lastState = state
    }

    /**
     * Builds the JSON search request from stored preferences and the SIM country, encrypts it and
     * hands it to sendCallSearchRequest.
     */
    private fun searchForNumber(context: Context, number: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val rtoken = sharedPref.getString("rtoken", "")
        val mTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val countryIso = mTelephonyManager.simCountryIso
        val parmsObject: JSONObject
        parmsObject = JSONObject()
        val packageid = MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID)
        // For any package other than "1" the stored user id is sent; the free package sends an
        // empty mobUserId.
        if (packageid!="1") {
            val item_id = MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberId)
            parmsObject.put("mobUserId", item_id)
        }
        else {
            parmsObject.put("mobUserId","")
        }
        parmsObject.put("countryId",countryIso)
        parmsObject.put("phoneNo", number)
        parmsObject.put("token", rtoken)
        parmsObject.put("countryKey","")
        val stringJsonObject = parmsObject.toString()
        // The server receives only the encrypted string, and its replies are decrypted the same
        // way in sendCallSearchRequest.
        val encryptedStringJsonObject = DataEncryption.encrypt(stringJsonObject)

        sendCallSearchRequest(encryptedStringJsonObject,context,number)

    }

    /**
     * Parses the decrypted reply and picks one of three outcomes by code and shape: a detailed
     * result, a list of contact names, or an expired session.
     */
    private fun sendCallSearchRequest(encryptedStringJsonObject: String,context:Context,number: String){

        val myBusinessController = BusinessController.getInstance(context)
        myBusinessController.sendCallSearchData(context,encryptedStringJsonObject, object : ApisCallback {

            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response",DataEncryption.decrypt(responseData))


                // getString and getJSONObject throw JSONException when a key is missing, and
                // nothing in this callback catches it.
                val reesult = DataEncryption.decrypt(responseData)
                val jsonResponce = JSONObject(reesult)
                Log.e("call response", jsonResponce.toString())
                val statusCode = jsonResponce.getString("code")
                // A "200" reply has a "result" object whose shape decides the branch: with
                // "packType" it is a detailed profile; otherwise, if it has "contResult", it is a
                // list of names.
                if (statusCode.equals("200")){


                    var responseResultsJson = JSONObject()
                    responseResultsJson = jsonResponce.getJSONObject("result")
                    if (responseResultsJson.has("packType")) {

                        val address: String
                        val company: String
                        val phone: String
                        var names: String
                        val name: String
                        val jobTittle: String
                        val email: String
                        val photos: String
                        val id: String
                        val rcvJSONArray: JSONArray
                        // contName is serialised whole as the names extra, while its first entry
                        // becomes the displayed name.
                        rcvJSONArray = responseResultsJson.getJSONArray("contName")
                        names = rcvJSONArray.toString()
                        val resultsService = ResultsService()
                        val intentm = Intent(context, ResultsService::class.java)
                        photos = responseResultsJson.getString("photoStr")
                        email = responseResultsJson.getString("advEmail")
                        jobTittle = responseResultsJson.getString("jobTitle")
                        id = rcvJSONArray.optString(0)
                        address = responseResultsJson.getString("address")
                        company = responseResultsJson.getString("company")
                        phone = responseResultsJson.getString("fullPhone")
                        val gender = responseResultsJson.getString("advGender")
                        val userNewId = responseResultsJson.getString("userId")
                        val status = responseResultsJson.getString("check")
                        // The check flag controls the subscription: "T" rechecks billing, "C"
                        // stores "1" as the user id, and "F" or any other value does nothing.
                        when {
                            status != null -> when (status) { "T" -> {Log.e("Do", "Do check")
                                checkSubscriptionValidity(context)


                            }
                                "F" -> Log.e("Don't","Don't check")
                                "C" -> {
                                    Log.e("cancel", "cancel user")
                                    MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")
                                }
                            }
                        }

                        intentm.putExtra("address", address)
                        intentm.putExtra("company", company)
                        intentm.putExtra("number", phone)
                        intentm.putExtra("names", names)
                        intentm.putExtra("job", jobTittle)
                        intentm.putExtra("email", email)
                        intentm.putExtra("photos", photos)
                        intentm.putExtra("id", userNewId)
                        // An empty name list still runs the check flag handling above but shows
                        // nothing and does not start the service.
                        if (rcvJSONArray.length()==0){


                        }
                        else{
                            name = rcvJSONArray.get(0).toString()
                            // The caller's number becomes the notification title, and the first
                            // name is passed as both name and names.
                            sendNotification(number,name,name,phone, jobTittle,email,userNewId,photos,address,company,gender)
                            resultsService.start(context, intentm)

                        }

                    }
                    else if ( responseResultsJson.has("contResult")){

                        val rcvJSONArray: JSONArray
                        // In this shape the check flag is read from the first array entry rather
                        // than from the result object.
                        rcvJSONArray = responseResultsJson.getJSONArray("contResult")
                        if (rcvJSONArray.length()==0){


                        }
                        else {
                            val status = rcvJSONArray.getJSONObject(0).get("check")

                            when {
                                status == "F" -> Log.e("Don't","Don't check")
                                status == "T" -> { Log.e("Do","Do check")
                                    checkSubscriptionValidity(context)

                                }
                                status == "C" -> {
                                    Log.e("cancel", "cancel user")
                                    MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")
                                }

                            }
                            val phone: String
                            var names: String
                            val name: String
                            names = rcvJSONArray.toString()
                            val resultsService = ResultsService()
                            val intentm = Intent(context, ResultsService::class.java)
                            phone = responseResultsJson.getString("fullPhone")
                            intentm.putExtra("number", phone)
                            intentm.putExtra("names", names)
                            // Passing empty strings for job and the other profile fields makes
                            // sendNotification open NewResultActivity.
                            name = rcvJSONArray.getJSONObject(0).getString("name")
                            sendNotification(number,name,names,phone,"","","","","","","")
                            resultsService.start(context, intentm)

                        }
                    }

                }
                else if (statusCode=="4000"){
                    // Only a "4000" reply whose result is exactly "No session" logs the user out;
                    // other "4000" replies are ignored.
                    val resultText: String = jsonResponce.getString("result")
                    if (resultText=="No session") {
                        MyPreferenceManager.saveToSharedPreferences(context, Constants.LOGGED, "false")
                        val i = Intent(context, LoginActivity::class.java)
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // receiver context, not from an activity.
                        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                        context.startActivity(i)
                        TastyToast.makeText(context,context.getString(R.string.login_again), TastyToast.LENGTH_LONG,TastyToast.INFO).show()
                    }
                }
            }

            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                Log.e("Error",responseStr)
            }


        })
    }

    /**
     * Sends the renewal flag ("R" or "C") with the stored user id and token; it reads ctx, so it
     * relies on onReceive having set it on this instance.
     */
    fun prepareRenewRequest(satus:String){
        val userId = MyPreferenceManager.getFromSharedPreferences(ctx!!,Constants.byNumberId)
        val rToken = MyPreferenceManager.getFromSharedPreferences(ctx!!,Constants.RTOKEN)

        val parmsObject = JSONObject()

        parmsObject.put("userId",userId)
        parmsObject.put("token",rToken)
        parmsObject.put("renew",satus)

        val stringJsonObject = parmsObject.toString()
        val encryptedStringJsonObject = DataEncryption.encrypt(stringJsonObject)

        sendCancelRequest(encryptedStringJsonObject)
    }

    /**
     * The reply is only logged: "200" and "4000" write different messages, and no preference or
     * state is changed.
     */
    private fun sendCancelRequest(encryptedStringJsonObject: String){

        val myBusinessController = BusinessController.getInstance(ctx!!)
        myBusinessController.renewAction(ctx!!,encryptedStringJsonObject, object : ApisCallback {

            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response",DataEncryption.decrypt(responseData))


                val reesult = DataEncryption.decrypt(responseData)
                val jsonResponce = JSONObject(reesult)
                val statusCode = jsonResponce.getString("code")
                if (statusCode.equals("200")){
                        Log.e("error ", "renewal succes")



                }
                else if ( statusCode =="4000"){
                        Log.e("error ","database error")

                }


            }

            override fun onServerError(commandType: CommandTypes, error: String) {
                Log.e("Error",error)
            }


        })
    }

    companion object {
        //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        private var callStartTime: Date? = null
        private var isIncoming: Boolean = false
        private var savedNumber: String? = null
    }

    /**
     * Builds a tap target for the lookup result and posts it under an id derived from the phone
     * number, so different callers get separate notifications.
     */
    private fun sendNotification(msg:String,name:String,names:String,mobile:String,job:String,email:String,id:String,photos:String,address:String,company:String,gender:String) {
        this.mNotificationManager = ctx!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var intent: Intent

        // An empty job selects NewResultActivity with only name, names and number; any job selects
        // newSpecialUserSearchResult with the full profile extras.
        if(job==""){
            intent = Intent(ctx, NewResultActivity::class.java)
        }
        else {
            intent = Intent(ctx, newSpecialUserSearchResult::class.java)
            intent.putExtra("job",job)
            intent.putExtra("email",email)
            intent.putExtra("photos",photos)
            intent.putExtra("id",id)
            intent.putExtra("address",address)
            intent.putExtra("company",company)
            intent.putExtra("gender",gender)

        }


        intent.putExtra("name",name)
        intent.putExtra("names",names)
        intent.putExtra("number",mobile)

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK )

        val stackBuilder = TaskStackBuilder.create(ctx!!)

        // The task stack adds the parents declared for the target activity, so pressing back from
        // the result leads into the app.
        stackBuilder.addNextIntentWithParentStack(intent)



        // The id is the number without its first four characters, e.g. "00001234567" gives
        // 1234567; a short number, non-digits or a value beyond Int range throw and leave the
        // previous id.
        try {
            NOTIFICATION_ID = mobile.substring(4).toInt()
        } catch (e: Exception) {

        }

        // Using the id as the request code keeps pending intents of different numbers apart, and
        // FLAG_UPDATE_CURRENT replaces the extras of one already made for that id.
        val contentIntent = stackBuilder.getPendingIntent(
                NOTIFICATION_ID,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val mBuilder = NotificationCompat.Builder(ctx)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(msg)
                .setAutoCancel(true)



        mBuilder.setContentIntent(contentIntent)
        try {
            // The notification is posted only on API levels below O; on newer levels the builder
            // and pending intent are created but not shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mNotificationManager!!.notify(NOTIFICATION_ID, mBuilder.build())
            }


        }
        catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
