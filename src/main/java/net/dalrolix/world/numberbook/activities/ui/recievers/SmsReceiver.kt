/*
 * Reads incoming SMS broadcasts and decodes each PDU into a message. The body of any message whose
 * displayed sender equals one fixed id is passed to a single listener. The listener is held in the
 * companion object, so it must be bound through bindListener before messages arrive; until then
 * matching messages are dropped.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage
import net.dalrolix.world.numberbook.activities.ui.interfaces.SmsListener

class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras!!
        // Each array element is one raw PDU. Parts are checked and forwarded separately, so a
        // multi-part message reaches the listener as several calls.
        val pdus = bundle.get("pdus") as Array<*>

        for (pdu in pdus) {
            val message = SmsMessage.createFromPdu(pdu as ByteArray)
            val senderId = message.displayOriginatingAddress
            if (senderId == "Dalilk App") {
                val messageBody = message.messageBody
                mListener?.messageReceived(messageBody)
            }
        }
    }

    companion object {

        /**
         * Only one listener is kept; binding again replaces the previous one.
         */
        private var mListener: SmsListener? = null

        fun bindListener(listener: SmsListener) {
            mListener = listener
        }
    }


}
