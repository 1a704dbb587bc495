/*
 * Builds and sends form-encoded POST requests to the app's web-service endpoints through
 * ServerController, with one method per endpoint. Each sender takes a body string built by the
 * caller, puts it in a single form field, and tags the request with CommandTypes.REGISTER. Most
 * senders hand the caller's ApisCallback straight to ServerController, so their replies never pass
 * through this class. sendContactsData and sendSearchData work differently: they store a
 * BusinessControllerCallback and pass this, so their replies come back through onConnectionSuccess
 * or onServerError and are forwarded to the stored callback. getInstance must run first for server
 * errors to be reported, because it stores the Context used to load the error message.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.cydelia.dollarprice.apis_connections.CommandTypes
import net.cydelia.kwaitcaller.R
import java.util.HashMap

/**
 * Serves both as the request builder and as the ApisCallback for the two forwarding senders. It
 * keeps one forwarding callback per instance, so contact and search calls made on the same
 * instance share that callback.
 */
class BusinessController : ApisCallback {

    companion object {

        private var _businessControllerCallback: BusinessControllerCallback? = null

        /**
         * Shared by every instance and overwritten by each getInstance call. onServerError reads
         * it to load the localized error text and skips reporting while it is null.
         */
        private var _context: Context? = null

        /**
         * Returns a new instance on each call, not a cached one. Only the Context is shared
         * between instances, through the companion.
         */
        fun getInstance(context: Context): BusinessController {
            _context = context
            return BusinessController()
        }
    }
    private lateinit var authCommand: CommandTypes

    /**
     * Set by sendContactsData and sendSearchData just before sending, and the latest assignment
     * receives the reply. A second call on the same instance before the first reply arrives sends
     * both replies to the later callback. Inside instance methods this name resolves to this
     * property, not to the companion field.
     */
    var _businessControllerCallback: BusinessControllerCallback? = null


    fun sendRegisterationData(context: Context, body: String, apisCallback: ApisCallback){
        // Each sender appends its endpoint path to MAIN_ENDPOINT. Only DeleteImage uses a full URL
        // constant on its own.
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.REGISTERATIONREQUEST

        val headers = HashMap<String, String>()
        // The form-urlencoded type matches passing the body as a key/value map. Every sender sets
        // this same header.
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        // The whole caller-built body string is sent as the value of the single form field j, and
        // no other fields are added.
        bodymap.put("j", body)

        // The caller's ApisCallback receives the reply directly, so onConnectionSuccess in this
        // class is not involved.
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }

    // Intentionally does nothing.
    fun sendRegistrationIdRequest(id: String, context: Context?, apisCallback: ApisCallback) {
    }

    fun sendContactsData(context: Context, body: String, bussenesControllerCallback: BusinessControllerCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.CONTACTS_REQUEST

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        // Must be stored before sendRequest, because the reply arrives at this object's
        // onConnectionSuccess, which forwards it to this field.
        this._businessControllerCallback = bussenesControllerCallback
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        // CommandTypes.REGISTER matters here: onConnectionSuccess acts only on REGISTER, so any
        // other type would cause the reply to be logged and then ignored.
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, this)

    }

    fun sendSearchData(context: Context, body: String, bussenesControllerCallback: BusinessControllerCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.SEARCH_REQUEST

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        // Uses the same forwarding path as sendContactsData: the callback is stored first, and
        // then this is passed as the ApisCallback.
        this._businessControllerCallback = bussenesControllerCallback
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, this)
    }

    fun sendCallSearchData(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.CALL_SEARCH_REQUEST

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }

    fun sendUpgradeData(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.UPGRADE_REQUEST

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }

    fun sendVerificationData(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.SEND_CODE

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun reSendCode(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.RESEND_CODE

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun phtoRequest(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.PHOTO_REQUEST

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }

    fun updateVerifyRequest(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.verifyUpdat

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }

    fun updateResendRequest(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.verifyResendCode

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun sendUpdateRequest(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.updateProfile

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun DeleteImage(context: Context, body: String, apisCallback: ApisCallback){
        // Unlike the other senders, this URL is not built on MAIN_ENDPOINT, and the body goes
        // under the form key filename instead of j.
        val url = APIConstants.deleteImageURL

        // Logs the URL joined with the filename, although the filename travels in the form body
        // and not in the URL.
        Log.e("delete url", url + body)
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("filename", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)

    }
    fun sendValidityCheck(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.cancelUser

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun searchByName(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.searchByName

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun reporting(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.reportRequest

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }

    fun registerByPhone(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.loginByNumber

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun getVerify(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.getVerify

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun checkCode(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.checkCode

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun completeProfile(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.completeProfile

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun newSocailRegister(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.newSocialResult

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }

    fun newUpgrade(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.newUpgrade

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    fun renewAction(context: Context, body: String, apisCallback: ApisCallback){
        val url = APIConstants.MAIN_ENDPOINT + APIConstants.renewAction

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/x-www-form-urlencoded";
        val bodymap = HashMap<String, String>()
        bodymap.put("j", body)
        ServerController.sendRequest(context, CommandTypes.REGISTER, url, bodymap, headers, ServerController.MethodTypes.POST, apisCallback)
    }
    /**
     * Receives replies only for requests sent with this as the callback, which are those from
     * sendContactsData and sendSearchData. Every reply is logged, but only REGISTER is handled, so
     * any other command type is dropped after the log line.
     */
    override fun onConnectionSuccess(commandType: CommandTypes, responseStr: String) {
        Log.e("volly"," response "+responseStr)

        when (commandType) {
            CommandTypes.REGISTER -> {

                // An empty reply goes to onWsError with that empty string instead of to
                // onRequestFinished.
                if (!TextUtils.isEmpty(responseStr)) {
                    try {
                        Log.e("volly"," success "+responseStr)
                        // Passes the raw response string as responseData and leaves parsing to the
                        // callback, which may throw JSONException as its interface declares.
                        _businessControllerCallback!!.onRequestFinished(commandType, responseStr)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Any exception thrown inside onRequestFinished becomes an onWsError call
                        // carrying the same raw response. A callback that fails partway therefore
                        // receives both calls for a single reply.
                        _businessControllerCallback!!.onWsError(commandType, responseStr)
                    }
                } else {
                    _businessControllerCallback!!.onWsError(commandType, responseStr)
                }
            }

        }
    }


    /**
     * Discards the server's responseStr and sends the localized error_server text instead. If no
     * callback was stored, or getInstance never supplied a Context, the error is only logged.
     */
    override fun onServerError(commandType: CommandTypes, responseStr: String) {
        Log.e("error","onServerError")
        if (_businessControllerCallback != null && _context != null) {
            _businessControllerCallback!!.onWsError(commandType, _context!!.getString(R.string.error_server))
        }
    }
}
