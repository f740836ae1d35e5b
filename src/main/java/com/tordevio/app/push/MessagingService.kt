/*
 * Receives push messages and new tokens from Firebase Cloud Messaging. The data map of each
 * message is copied into Intent extras and handed to PushJobIntentService, which processes it as
 * queued background work. A new token is persisted through MessageSubscriptionManager.
 */
package com.tordevio.app.push

import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessagingService : FirebaseMessagingService() {
    private val LOG_TAG = javaClass.canonicalName

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d(LOG_TAG, "From: " + remoteMessage!!.from)

        if (remoteMessage.data != null) {
            val intent = Intent()
            // Each data entry becomes a String extra, and PushJobIntentService later reads keys
            // such as type, inbox_count and banner from these extras.
            for ((key, value) in remoteMessage.data.entries) {
                Log.d(LOG_TAG, "Data: $key, $value")
                intent.putExtra(key, value)
            }
            // Placeholder extra added alongside the message data
            intent.putExtra("dummy", "value")
            PushJobIntentService.enqueueWork(this, intent)
        }
    }

    override fun onNewToken(fcmToken: String?) {
        super.onNewToken(fcmToken)
        Log.d(LOG_TAG, "Received new FCM token: $fcmToken")
        MessageSubscriptionManager.saveToken(this, fcmToken)
    }
}
