package net.dalrolix.world.numberbook.activities.ui

import android.util.Log

import com.cydelia.dollarprice.apis_connections.CommandTypes

import net.dalrolix.world.numberbook.activities.ui.utils.DataEncryption
import net.dalrolix.world.numberbook.activities.ui.webservices.BusinessControllerCallback

class LoginActivitySendContactsRequest1 : BusinessControllerCallback {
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
