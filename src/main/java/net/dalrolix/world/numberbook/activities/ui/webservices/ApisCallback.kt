/*
 * Receives a request's raw response text, tagged with its CommandTypes, through separate success
 * and server-error methods.
 */
package net.dalrolix.world.numberbook.activities.ui.webservices

import com.cydelia.dollarprice.apis_connections.CommandTypes

interface ApisCallback {

    fun onConnectionSuccess(commandType: CommandTypes, responseStr: String)

    fun onServerError(commandType: CommandTypes, responseStr: String)
}
