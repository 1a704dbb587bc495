/*
 * Receives web-service results forwarded by BusinessController: the raw reply on success, or an
 * error string on failure.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import com.cydelia.dollarprice.apis_connections.CommandTypes
import org.json.JSONException

interface BusinessControllerCallback {

    @Throws(JSONException::class)
    fun onRequestFinished(commandType: CommandTypes, responseData: Any)

    fun onWsError(commandType: CommandTypes, error: String)
}
