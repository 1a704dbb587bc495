/*
 * Runs when Firebase issues a new registration token. It reads the current token, stores it under
 * "token" in the default shared preferences, and hands it to sendRegistrationToServer.
 */
package net.dalrolix.world.numberbook.activities.ui.services

import android.preference.PreferenceManager
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

open class MyFirebaseInstanceService : FirebaseInstanceIdService() {

    companion object {

        private val TAG = "FCM Token"
    }

    override fun onTokenRefresh() {
        //Get hold of the registration token
        val refreshedToken = FirebaseInstanceId.getInstance().token

        //The token itself is kept out of the log
        Log.d("Token", "Refreshed token: " + (if (refreshedToken != null) "received" else "null"))
        val prfs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // apply writes in the background. A null token passed to putString removes the "token" key
        // rather than storing a value.
        prfs.edit().putString("token", refreshedToken).apply()

        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(token: String?) {}


}
