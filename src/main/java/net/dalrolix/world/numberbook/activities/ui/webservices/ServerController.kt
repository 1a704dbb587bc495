package net.dalrolix.world.numberbook.activities.ui.webservices

import android.content.Context
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.error.AuthFailureError
import com.android.volley.error.VolleyError
import com.android.volley.request.StringRequest
import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.cydelia.kwaitcaller.R

/**
 * One shared instance; the context from the latest sendRequest is kept and used for queueing and
 * error strings.
 */
object ServerController {

    enum class MethodTypes {
        POST,
        GET
    }

    private var _context: Context? = null


    /**
     * A request is dispatched only when command type, URL and callback are all non-null; otherwise
     * nothing is sent and no callback runs.
     */
    fun sendRequest(context: Context, commandType: CommandTypes?, urlStr: String?, params: Map<String, String>, headerParams: Map<String, String>, method: MethodTypes, apisCallback: ApisCallback?) {
        try {
            _context = context
            if (method === MethodTypes.POST) {
                if (commandType != null && apisCallback != null && urlStr != null) postRequest(commandType, urlStr, params, headerParams, apisCallback)
                Log.d("volleyParams","sendRequest")
            } else if (method === MethodTypes.GET) {
                if (apisCallback != null && commandType != null && urlStr != null) getRequest(commandType, urlStr, params, apisCallback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions thrown while building or queueing a request reach the caller as a server
            // error.
            apisCallback!!.onServerError(commandType!!, e.toString())
        }
    }

    /**
     *
     * @param commandType command type is used to distinguish each request and as the request queue tag.
     * @param requestUrl url of request.
     * @param params which are being sent as body parameters.
     * @param headerParams which are being sent as request headers.
     * @param apisCallback callback for pushing responses upon main coomponenets.
     */
    fun postRequest(commandType: CommandTypes?, requestUrl: String, params: Map<String, String>, headerParams: Map<String, String>, apisCallback: ApisCallback?) {
        try {
            var postRequest: StringRequest?
            postRequest = object : StringRequest(Request.Method.POST, requestUrl, Response.Listener { result ->
                if (apisCallback != null && commandType != null && result != null) apisCallback.onConnectionSuccess(commandType, result)
            }, Response.ErrorListener { error ->
                if (apisCallback != null && commandType != null && error != null && error.message != null) apisCallback.onServerError(commandType, error.message!!)
            }) {

                // Volley sends these as the form-encoded POST body.
                override fun getParams(): Map<String, String> {
                    params.toString()
                    return params
                }

                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    return headerParams
                }

                override fun getParamsEncoding(): String {
                    return super.getParamsEncoding()
                }

                // super.deliverError invokes the ErrorListener when the error has a message; only
                // a failure without one is passed on here, so each reaches onServerError once.
                override fun deliverError(error: VolleyError?) {
                    super.deliverError(error)
                    if (error?.message == null) apisCallback!!.onServerError(commandType!!, error.toString())
                }

                override fun deliverResponse(response: String?) {
                    super.deliverResponse(response)
                }
            }
            postRequest!!.retryPolicy = DefaultRetryPolicy(
                    0, //initial timeout in ms
                    0, //no retries
                    1.0f)

            // The command type name is the queue tag, letting pending requests be grouped or
            // cancelled per command.
            if (_context != null && commandType != null && commandType.name != null) {
                VolleySingleton.getInstance(_context!!).addToRequestQueue(postRequest, commandType.name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            apisCallback!!.onServerError(commandType!!, _context!!.getString(R.string.error_server))
        }
    }

    /**
     *
     * @param commandType command type used to distinguish the request and as the request queue tag.
     * @param requestUrl url of request.
     * @param params parameters of the request.
     * @param apisCallback callback for pushing responses upon main coomponenets.
     */
    fun getRequest(commandType: CommandTypes?, requestUrl: String, params: Map<String, String>, apisCallback: ApisCallback?) {

        val getRequest: StringRequest = object : StringRequest(Request.Method.GET, requestUrl, Response.Listener { result ->
            if (apisCallback != null && commandType != null && result != null) apisCallback.onConnectionSuccess(commandType, result)
        }, Response.ErrorListener { error ->
            if (apisCallback != null && commandType != null && error != null && error.message != null) apisCallback.onServerError(commandType, error.message!!)
        }) {
            override fun getParams(): Map<String, String> {
                Log.d("getParams",params.toString())
                return params
            }

            override fun getParamsEncoding(): String {
                return super.getParamsEncoding()
            }

            // The caller gets the localized server error text here when the error has no message;
            // otherwise the ErrorListener passes the raw message, so each failure arrives once.
            override fun deliverError(error: VolleyError?) {
                super.deliverError(error)
                if (error?.message == null) apisCallback!!.onServerError(commandType!!, _context!!.getString(R.string.error_server))
            }
        }

        // Calling getRequest directly before any sendRequest leaves the context null, so the
        // request is silently not queued.
        if (_context != null && commandType != null && commandType.name != null) {
            VolleySingleton.getInstance(_context!!).addToRequestQueue(getRequest, commandType.name)
        }
    }

}
