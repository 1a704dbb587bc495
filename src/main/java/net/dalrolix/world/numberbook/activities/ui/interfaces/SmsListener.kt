/*
 * Callback that receives the body text of an incoming SMS message.
 */
package net.dalrolix.world.numberbook.activities.ui.interfaces

interface SmsListener {
    fun messageReceived(messageText: String)
}
