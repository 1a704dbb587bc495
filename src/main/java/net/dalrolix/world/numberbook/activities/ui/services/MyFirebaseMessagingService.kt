package net.dalrolix.world.numberbook.activities.ui.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.dalrolix.world.numberbook.activities.ui.SoecialUserSearchActivity
import net.cydelia.kwaitcaller.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = "FCM Message"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d(TAG, "From: " + remoteMessage!!.from!!)
        Log.d(TAG, "Notification Message Body: " + remoteMessage.notification?.body)
        // A data-only message has no notification part, so nothing is posted for it.
        if (remoteMessage.notification != null) showNotification(remoteMessage)
    }

    private fun showNotification(remoteMessage: RemoteMessage) {

        val title = remoteMessage.notification!!.title
        val message = remoteMessage.notification!!.body
        val clickAction = remoteMessage.notification!!.clickAction

        Log.e("messageDetails", "From: " + remoteMessage.notification!!.title + " " + remoteMessage.notification!!.body + " " + remoteMessage.notification!!.clickAction)

        //create intent to start the result Activity
        val resultIntent: Intent
        // A missing or empty click action opens the search activity. Any other value is parsed as a
        // URI and opened with ACTION_VIEW.
        if (clickAction.isNullOrEmpty()) {
            resultIntent = Intent(this, SoecialUserSearchActivity::class.java)
        } else{
            resultIntent = Intent(Intent.ACTION_VIEW)
            resultIntent.data = Uri.parse(clickAction)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        //Wrap the intent so the notification can launch it
        val resultPendingIntent: PendingIntent

        // With FLAG_ONE_SHOT, this pending intent can be sent only once.
        resultPendingIntent = PendingIntent.getActivity(
                this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT)


        //Build the notification
        val builder = NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setColor(Color.parseColor("#FFE74C3C"))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent)

        //get an instance of the NotificationManager service
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID 0 means each new notification replaces the previous one.
        notificationManager.notify(0, builder.build())
    }

}
