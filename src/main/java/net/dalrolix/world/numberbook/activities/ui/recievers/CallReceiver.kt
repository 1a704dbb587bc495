/*
 * Reacts to the phone call events that PhonecallReceiver passes in. An incoming call is ended when
 * its last nine characters match an entry stored in DatabaseHandler. An outgoing call, unless
 * turned off in preferences, is looked up on the server. The lookup sends an encrypted JSON
 * request through BusinessController, and a successful reply starts ResultsService and posts a
 * notification that opens a result screen. A reply flag can start a subscription check through
 * BillingProcessor, whose outcome goes back to the server as a renewal request. context1 is set at
 * the start of the call callbacks and read later by that renewal path, so one of those callbacks
 * must run first.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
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
import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.utils.MyPreferenceManager
import net.dalrolix.world.numberbook.activities.ui.webservices.ApisCallback
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessController
import net.cydelia.kwaitcaller.R

import org.json.JSONObject

class CallReceiver : PhonecallReceiver() {
    private val TAG = "callReceiver"
    /**
     * A new handler is built on every incoming call from that call's context.
     */
    private var db: DatabaseHandler? = null
    internal var results: String? = null
    private var mNotificationManager: NotificationManager? = null
    /**
     * Starts at 1 and is overwritten in sendNotification from the looked-up number. It serves as
     * both the PendingIntent request code and the notification id, and it keeps its last parsed
     * value when parsing fails.
     */
    var NOTIFICATION_ID = 1

    /**
     * Set in checkSubscriptionValidity and read from its billing callbacks and worker thread.
     */
    var bp: BillingProcessor? = null
    /**
     * Context of the latest incoming or outgoing call. prepareRenewRequest and sendCancelRequest
     * read it with !!, so a call callback must have set it before them.
     */
    var context1: Context? = null
    internal var nameProfile: String? = null

    override fun onIncomingCallReceived(ctx: Context, number: String, start: Date) {
        context1 = ctx
        db = DatabaseHandler(ctx)


        val dataList = db!!.getall()
        val dataValues = ArrayList<String>()

        // Each stored number is cut to its last nine characters, so the stored entries and the
        // caller's number are compared on that tail only.
        for (model in dataList) {

            val value = model.phoneNumber


            // For +00123456789 (12 characters), i = 3 and mobile becomes 123456789. For 12345, i =
            // -4, so maxOf keeps the whole string. A null phoneNumber throws at !!.
            val i = value!!.length - 9
            val mobile = value.substring(maxOf(0, i), value.length)

            dataValues.add(mobile)

        }


        var phoneNumber = number


        // The caller's number must be cut by the same nine-character rule as the stored entries,
        // or equal tails would not match.
        phoneNumber = phoneNumber.substring(maxOf(0, phoneNumber.length - 9), phoneNumber.length)


        if (dataValues.contains(phoneNumber)) {


            // KITKAT_WATCH is API 20. From that level the internal telephony object is reached
            // through TelephonyManager's non-public getITelephony. Below it, disconnectCall goes
            // through ServiceManager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                val telephonyManager = ctx
                        .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager


                // Disconnect phone
                try {
                    val c = Class.forName(telephonyManager.javaClass.name)
                    var m = c.getDeclaredMethod("getITelephony")
                    // getITelephony is not public, so reflection must make it accessible before
                    // invoke.
                    m.isAccessible = true
                    val telephonyService = m.invoke(telephonyManager) // Get the internal ITelephony object
                    // endCall and silenceRinger are looked up on the runtime class of the returned
                    // object, not on a fixed interface name.
                    val b = Class.forName(telephonyService!!.javaClass.name)
                    m = b.getDeclaredMethod("endCall")
                    // The ringer is silenced before the call is ended, where the platform still
                    // has silenceRinger. Any other reflection failure is only printed, and the call
                    // keeps ringing.
                    val silenceRingerMethod = b.declaredMethods.firstOrNull { it.name == "silenceRinger" }
                    silenceRingerMethod?.invoke(telephonyService)
                    m.invoke(telephonyService)
                    // To end call

                } catch (e: Exception) {
                    e.printStackTrace()

                }

            } else {
                disconnectCall()

            }

        }


    }

    /**
     * Answered, ended and missed incoming calls need no handling.
     */
    override fun onIncomingCallAnswered(ctx: Context, number: String, start: Date) {}


    override fun onIncomingCallEnded(ctx: Context, number: String, start: Date?, end: Date) {}

    override fun onOutgoingCallStarted(ctx: Context, number: String?, start: Date) {
        context1 = ctx
        // The lookup runs unless the preference holds exactly the string false.
        if (MyPreferenceManager.getFromSharedPreferences(ctx, Constants.isoutgoingAllowed) != "false") {

            searchForNumber(ctx, number)

        }


    }

    override fun onOutgoingCallEnded(ctx: Context, number: String, start: Date?, end: Date) {


    }

    override fun onMissedCall(ctx: Context, number: String, start: Date?) {}

    private fun searchForNumber(context: Context, number: String?) {


        // The token is read under rtoken from the default shared preferences, with an empty string
        // when it is absent.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val userData = sharedPreferences.getString("rtoken", "")
        val tMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The SIM's country ISO code, sent as countryId.
        val countryId = tMgr.simCountryIso


        val jsonObject = JSONObject()

        // When PACKAGE_ID is 1, mobUserId is sent empty. Any other package sends the stored
        // byNumberId. A check reply of C later stores 1 there.
        if (MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID) != "1") {

            jsonObject.put("mobUserId", MyPreferenceManager.getFromSharedPreferences(context, Constants.byNumberId))
        } else {

            jsonObject.put("mobUserId", "")


        }


        jsonObject.put("countryId", countryId)
        jsonObject.put("phoneNo", number)
        jsonObject.put("token", userData)
        jsonObject.put("countryKey", "")


        val userDataJsonObject = jsonObject.toString()


        // The whole JSON text is encrypted, and only the encrypted string is passed on.
        val encryptionString = DataEncryption.encrypt(userDataJsonObject)
        sendCallSearchRequest(encryptionString, context, number)
    }

    private fun sendCallSearchRequest(encryptedStringJsonObject: String, context: Context, number: String?) {

        // All handling of the reply happens inside this callback.
        BusinessController.getInstance(context).sendCallSearchData(context, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {


                Log.e("response", DataEncryption.decrypt(responseData))
                // The reply is decrypted before parsing. A null result fails at !!, and a reply
                // without code throws from getString.
                val result = DataEncryption.decrypt(responseData)!!

                var jsonObject: JSONObject? = JSONObject(result)
                Log.e("call response", jsonObject.toString())

                val value = jsonObject!!.getString("code")
                // Code 200 carries result as an object in one of two shapes: a single detailed
                // contact marked by packType, or a contResult array of name entries.
                if (value == "200") {

                    var jo: JSONObject? = JSONObject()
                    jo = jsonObject.getJSONObject("result")

                    if (jo.has("packType")) {
                        // names holds the whole contName array as JSON text. The name read below
                        // is only its first entry, or an empty string when the array is empty.
                        val names = jo.getJSONArray("contName").toString()

                        val callsService = ResultsService()

                        val intent = Intent(context, ResultsService::class.java)
                        var photos = ""
                        var email = ""
                        var company = ""
                        var address = ""
                        var gender = ""
                        var jobTitle = ""
                        // Optional fields stay empty strings when they are absent. fullPhone,
                        // userId and check are read with getString, so a reply without them
                        // throws.
                        if (jo.has("photoStr")) {
                            photos = jo.getString("photoStr")

                        }

                        if (jo.has("advEmail")) {
                            email = jo.getString("advEmail")
                        }

                        if (jo.has("jobTitle")) {
                            jobTitle = jo.getString("jobTitle")
                        }

                        val namesF = jo.getJSONArray("contName")

                        val name = namesF.optString(0)
                        val mobile = jo.getString("fullPhone")


                        if (jo.has("advGender")) {
                            gender = jo.getString("advGender")
                        }

                        val id = jo.getString("userId")

                        if (jo.has("address")) {
                            address = jo.getString("address")
                        }

                        if (jo.has("company")) {
                            company = jo.getString("company")
                        }

                        val check = jo.getString("check")
                        // Only T starts a subscription check. C stores 1 as byNumberId, and F only
                        // logs. Any other value does nothing.
                        when (check) {
                            "T" -> {
                                Log.e("Do", "Do check")
                                checkSubscriptionValidity(context)
                            }
                            "F" -> Log.e("Don't", "Don't check")
                            "C" -> MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")
                        }

                        intent.putExtra("address", address)
                        intent.putExtra("company", company)
                        intent.putExtra("number", mobile)
                        intent.putExtra("names", names)
                        intent.putExtra("job", jobTitle)
                        intent.putExtra("email", email)
                        intent.putExtra("photos", photos)
                        intent.putExtra("id", id)
                        // With an empty name list, no notification is posted and the service is
                        // not started.
                        if (namesF.length() == 0) {


                        } else {
                            // The notification title is the dialed number. name goes in as both
                            // name and names, so the opened screen gets the first name twice,
                            // while the service intent carries the full array.
                            sendNotification(context, number!!, name, name, mobile, jobTitle, email, id, photos, address, company, gender)
                            callsService.start(context, intent)
                        }


                    } else if (jo.has("contResult")) {
                        val checkResults = jo.getJSONArray("contResult")




                        // The check flag is taken from the first contResult entry only and acts
                        // like the check in the packType branch.
                        if (checkResults.length() != 0) {
                            val arrayObj = checkResults.getJSONObject(0)

                            // The raw value is compared with strings, so only a string T, F or C
                            // matches.
                            val check = arrayObj["check"]

                            if (check == "F") {
                                Log.e("Don't", "Don't check")
                            } else if (check == "T") {
                                Log.e("Do", "Do check")

                                // context1 was set by onOutgoingCallStarted to the same context
                                // before this lookup began.
                                checkSubscriptionValidity(this@CallReceiver.context1!!)

                            } else if (check == "C") {


                                MyPreferenceManager.saveToSharedPreferences(context, Constants.byNumberId, "1")

                            }

                        }

                        if ( checkResults.length() == 0) {

                        } else {

                            // fullPhone is required here too and throws when it is missing.
                            val mobileNumber = jo.getString("fullPhone")
                            val names = checkResults.toString()


                            val callsService = ResultsService()

                            val intent = Intent(context, ResultsService::class.java)


                            intent.putExtra("number", mobileNumber)
                            intent.putExtra("names", names)

                            // An empty job sends sendNotification to NewResultActivity, with the
                            // first entry's name and the whole array as JSON text.
                            sendNotification(context, number!!, checkResults.getJSONObject(0).getString("name"), names, mobileNumber, "", "", "", "", "", "","")

                            callsService.start(context, intent)
                        }

                    }

                } else if (value == "4000") {


                    // Code 4000 with the text No session marks the user logged out and opens the
                    // login screen. Other 4000 texts and other codes are ignored.
                    val resultText = jsonObject.getString("result")

                    if (resultText == "No session") {

                        MyPreferenceManager.saveToSharedPreferences(context, Constants.LOGGED, "false")
                        val intent = Intent(context, LoginActivity::class.java)
                        // NEW_TASK is needed because startActivity is called from a context that
                        // is not an Activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                        TastyToast.makeText(context, context.getString(R.string.login_again), TastyToast.LENGTH_LONG, TastyToast.INFO)
                                .show()

                    }

                }

            }

            override fun onServerError(commandType: CommandTypes, responseStr: String) {
                Log.e("Error", responseStr)

            }
        })

    }

    /**
     * msg becomes the notification title. mobile sets the notification id, and job picks which
     * screen the tap opens.
     */
    private fun sendNotification(context: Context, msg: String, name: String, names: String, mobile: String, job: String, email: String, id: String, photos: String, address: String, company: String, gender: String) {

        mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val resultIntent: Intent

        // An empty job opens NewResultActivity with only name, names and number. Otherwise
        // newSpecialUserSearchResult also gets the detail extras.
        if (job == "") {
            resultIntent = Intent(context, NewResultActivity::class.java)

        } else {
            resultIntent = Intent(context, newSpecialUserSearchResult::class.java)
            resultIntent.putExtra("job", job)
            resultIntent.putExtra("email", email)
            resultIntent.putExtra("photos", photos)
            resultIntent.putExtra("id", id)
            resultIntent.putExtra("address", address)
            resultIntent.putExtra("company", company)
            resultIntent.putExtra("gender", gender)
        }
        resultIntent.putExtra("name", name)
        resultIntent.putExtra("names", names)
        resultIntent.putExtra("number", mobile)
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK



        val resultPendingIntent = TaskStackBuilder.create(context)
                .run {

                    // addNextIntentWithParentStack puts the target's declared parent activities
                    // under it, so Back from the opened screen goes to them.
                    addNextIntentWithParentStack(resultIntent)

                    try {
                        // For mobile +001234567, substring(4) is 234567, which becomes the id. A
                        // value shorter than four characters, with non-digits, or too large for
                        // Int throws, and the id keeps its previous value.
                        val finalPhoneNumber = mobile.substring(4)
                        NOTIFICATION_ID = finalPhoneNumber.toInt()
                    } catch (e: Exception) {
                    }


                    // FLAG_UPDATE_CURRENT replaces the extras of a pending intent already made
                    // with this request code, and FLAG_ONE_SHOT lets it fire once.
                    getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
                }





        val mBuilder = NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(msg)
                .setAutoCancel(true)
        // Set pending intent
        mBuilder.setContentIntent(resultPendingIntent)


        // The same id is reused for the same number, so a new lookup replaces that number's
        // earlier notification instead of adding one.
        mNotificationManager!!.notify(NOTIFICATION_ID, mBuilder.build())


    }

    /**
     * Reaches endCall through the platform's hidden ServiceManager and ITelephony classes. Any
     * failure along the chain is printed, and the call stays connected.
     */
    fun disconnectCall() {
        try {

            val classTelephony = Class.forName("com.android.internal.telephony.ITelephony")
            // classes[0] is the first member class of ITelephony, and its asInterface turns the
            // phone service binder into an object that has endCall.
            val clsInterface = classTelephony.classes[0]


            val serviceManagerObject = Class.forName("android.os.ServiceManager")
            val serviceManagerNativeObject = Class.forName("android.os.ServiceManagerNative")
            val getService = serviceManagerObject.getMethod("getService", String::class.java)

            val tempInterfaceMethod = serviceManagerNativeObject.getMethod("asInterface", IBinder::class.java)
            val binder = Binder()

            // A Binder with no local interface is wrapped by asInterface, and the result serves as
            // the receiver for the getService call below.
            binder.attachInterface(null, "fake")
            val telephonyInterface = tempInterfaceMethod.invoke(null, binder)

            // The binder registered under the service name phone.
            val retbinder = getService.invoke(telephonyInterface, "phone") as IBinder

            val getITelephonyMethod = clsInterface.getMethod("asInterface", IBinder::class.java)


            val ITelephonyStub = getITelephonyMethod.invoke(null, retbinder)

            val endCallMethod = classTelephony.getMethod("endCall")


            // Invoke endCall()
            endCallMethod.invoke(ITelephonyStub)

        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    /**
     * Maps the stored package to its subscription product id, waits for billing to initialize,
     * then reports whether that subscription will renew.
     */
    private fun checkSubscriptionValidity(context: Context) {


        Log.e("prepare", "preparing cancel : ")
        val item = MyPreferenceManager.getFromSharedPreferences(context, Constants.PACKAGE_ID)


        val stringLoggedPackage: String

        // 2, 3 and 4 map to the monthly, half-year and yearly product ids. Any other value becomes
        // 1, which skips the check.
        when (item) {
            "2" -> stringLoggedPackage = Constants.monthlyPakage
            "3" -> stringLoggedPackage = Constants.halfYearPackage
            "4" -> stringLoggedPackage = Constants.yearlyPackage
            else -> stringLoggedPackage = "1"
        }

        val licenseKey: String = Constants.APP_BILLING_CERTIFICATE
        // initialize below starts the setup, and the work continues in onBillingInitialized.
        bp = BillingProcessor(context, licenseKey, object : BillingProcessor.IBillingHandler {
            override fun onProductPurchased(productId: String, details: TransactionDetails?) {
                //called when single product successfully subscribed or purchased
            }

            override fun onPurchaseHistoryRestored() {
                //called when purchase history was restored and the list of all owned PRODUCT ID's
                //was loaded from Google Play
            }

            override fun onBillingError(errorCode: Int, error: Throwable?) {

            }

            override fun onBillingInitialized() {
                // Owned purchases are reloaded first, so the subscription details read below
                // reflect the store's current state.
                bp!!.loadOwnedPurchasesFromGoogle()


                Log.e("string package", stringLoggedPackage)

                val thread = Thread { // here we are checking if we have other package does we need to check the validity
                    if (stringLoggedPackage != "1") {

                        Log.e("logged details ", "logged details ")
                        var details: TransactionDetails? = null
                        if (bp != null) {
                            details = bp!!.getSubscriptionTransactionDetails(stringLoggedPackage)
                        }

                        if (details != null) {

                            // A subscription that is not auto-renewing sends C, and an
                            // auto-renewing one sends R. No details at all also sends C.
                            if (!details.purchaseInfo.purchaseData.autoRenewing) {
                                Log.e("i came here ", "condition satisfied  ")
                                prepareRenewRequest("C")
                            } else {
                                prepareRenewRequest("R")

                                Log.e("i came here ", "Don't cancel  ")
                            }


                        } else {
                            Log.e("i came here ", "null package")
                            prepareRenewRequest("C")

                        }


                    }


                }// end thread

                thread.start()
            }
        })

        bp?.initialize()
    }

    /**
     * Builds userId, token and the renew status from preferences read through context1, encrypts
     * the JSON and sends it. It throws at !! if no call callback has set context1.
     */
    internal fun prepareRenewRequest(satus: String) {
        val userId = MyPreferenceManager.getFromSharedPreferences(context1!!, Constants.byNumberId)
        val token = MyPreferenceManager.getFromSharedPreferences(context1!!, Constants.RTOKEN)

        val jsonObject = JSONObject()
        jsonObject.put("userId", userId)
        jsonObject.put("token", token)
        jsonObject.put("renew", satus)

        val userDataJsonObject = jsonObject.toString()


        val encryptionString = DataEncryption.encrypt(userDataJsonObject)
        sendCancelRequest(encryptionString)


    }

    private fun sendCancelRequest(encryptedStringJsonObject: String) {

        // Only logs the reply: code 200 and code 4000 each write a log line, and nothing else
        // changes state.
        BusinessController.getInstance(context1!!).renewAction(context1!!, encryptedStringJsonObject, object : ApisCallback {
            override fun onConnectionSuccess(commandType: CommandTypes, responseData: String) {
                Log.e("response", DataEncryption.decrypt(responseData))
                val result = DataEncryption.decrypt(responseData)!!
                val jsonObject = JSONObject(result)
                val value = jsonObject.getString("code")
                if (value == "200") {

                    Log.e("error ", "renewal succes")
                } else if (value == "4000") {

                    Log.e("error ", "database error")
                }
            }

            override fun onServerError(commandType: CommandTypes, error: String) {

                Log.e("Error", error)

            }
        })
    }
}
