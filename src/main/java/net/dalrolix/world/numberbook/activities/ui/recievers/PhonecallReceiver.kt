/*
 * Turns phone-state and outgoing-call broadcasts into call lifecycle callbacks for subclasses.
 * onReceive records the number for an outgoing call directly; for a phone-state broadcast it maps
 * the state string to a TelephonyManager state and passes it to onCallStateChanged. That method
 * compares the new state with the previous one to choose which callback fires. The previous state,
 * direction, number and start time live in the companion object, so they carry over between
 * broadcasts and depend on the system delivering broadcasts in call order.
 */
package net.dalrolix.world.numberbook.activities.ui.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import java.util.Date

abstract class PhonecallReceiver : BroadcastReceiver() {

    private val TAG = this::class.java.simpleName

    companion object {
        // Kept here, not per instance: the system makes a new receiver for each broadcast.
        private var lastState = TelephonyManager.CALL_STATE_IDLE
        private var isIncoming = false

        private var savedNumber: String? = null  //because the passed incoming is only valid in ringing
        private var callStartTime: Date? = null
    }

    // Derived classes should override these to respond to specific events of interest
    protected abstract fun onIncomingCallReceived(ctx: Context, number: String, start: Date)

    protected abstract fun onIncomingCallAnswered(ctx: Context, number: String, start: Date)

    protected abstract fun onIncomingCallEnded(ctx: Context, number: String, start: Date?, end: Date)

    protected abstract fun onOutgoingCallStarted(ctx: Context, number: String?, start: Date)

    protected abstract fun onOutgoingCallEnded(ctx: Context, number: String, start: Date?, end: Date)

    protected abstract fun onMissedCall(ctx: Context, number: String, start: Date?)

    override fun onReceive(context: Context, intent: Intent?) {
        // A broadcast without an action or extras is dropped, and no stored state changes.
        if (intent == null || intent.action == null || intent.extras == null)
            return

        Log.d(TAG, "action: ${intent.action}")

        // lastState is not updated here, so the OFFHOOK broadcast that follows arrives from IDLE
        // and takes the outgoing branch in onCallStateChanged. The number saved here is the one
        // later passed to onOutgoingCallEnded.
        if (intent.action == "android.intent.action.NEW_OUTGOING_CALL") {
            //Outgoing call
            savedNumber = intent.extras!!.getString("android.intent.extra.PHONE_NUMBER")
            onOutgoingCallStarted(context, savedNumber, Date())
        } else {
            //Incoming call
            val stateStr = intent.extras!!.getString(TelephonyManager.EXTRA_STATE)
                    ?: return

            // When the incoming number is missing, onCallStateChanged is skipped and lastState
            // stays as it was.
            val number = intent.extras!!.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)
            // An unrecognised state string is treated as idle.
            var state = TelephonyManager.CALL_STATE_IDLE
            when (stateStr) {
                TelephonyManager.EXTRA_STATE_IDLE -> state = TelephonyManager.CALL_STATE_IDLE
                TelephonyManager.EXTRA_STATE_OFFHOOK -> state = TelephonyManager.CALL_STATE_OFFHOOK
                TelephonyManager.EXTRA_STATE_RINGING -> state = TelephonyManager.CALL_STATE_RINGING
            }

            if (number != null) {
                try {
                    onCallStateChanged(context, state, number)
                } catch (e: Exception) {
                    println("" + e)
                }
            }

        }
    }

    /**
     * A null context returns before lastState is touched, so the next state is still compared
     * against the older one.
     */
    fun onCallStateChanged(context: Context?, state: Int, number: String?) {
        if (context == null) return

        // On Lollipop and later, a repeated state is dropped. For example, a second IDLE after an
        // outgoing call would otherwise call onOutgoingCallEnded twice. On older versions, repeats
        // pass through.
        if (lastState == state && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "last state == current state: $state")
            return
        }

        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                // Marks the call as incoming and stamps its start, so a later OFFHOOK or IDLE can
                // tell answered, missed and ended calls apart.
                isIncoming = true
                callStartTime = Date()
                savedNumber = number
                if (number != null) {
                    onIncomingCallReceived(context, number, callStartTime!!)
                }
            }

            // Off-hook after ringing answers the call; otherwise it is an outgoing call.
            TelephonyManager.CALL_STATE_OFFHOOK ->
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // callStartTime is non-null here because lastState can only be RINGING after
                    // the RINGING branch has set it.
                    savedNumber?.let { onIncomingCallAnswered(context, it, callStartTime!!) }
                } else {
                    isIncoming = false
                    // For an outgoing call, the start time is the moment the line goes off-hook.
                    callStartTime = Date()
                }

            // Traced sequences: RINGING then IDLE reports a missed call. RINGING, OFFHOOK, IDLE
            // reports answered, then incoming ended. IDLE, OFFHOOK, IDLE reports outgoing ended.
            TelephonyManager.CALL_STATE_IDLE ->
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    savedNumber?.let { onMissedCall(context, it, callStartTime) }
                } else if (isIncoming) {
                    savedNumber?.let { onIncomingCallEnded(context, it, callStartTime, Date()) }
                } else {
                    savedNumber?.let { onOutgoingCallEnded(context, it, callStartTime, Date()) }
                }
        }
        // Updated last so every branch above compares against the previous state, not the current
        // one.
        lastState = state
    }

}
