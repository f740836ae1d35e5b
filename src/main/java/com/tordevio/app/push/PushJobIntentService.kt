/*
 * Handles push payloads that MessagingService queues as background work. onHandleWork drops a
 * message unless the session passes its authentication checks, and processMessage then dispatches
 * on the type extra to handlers that update loads, post EventBus events, sync conversations or
 * rescans, and show notifications. Each notification is built in steps: buildNotification or
 * buildRescanNotification creates the builder and its tap target, handleSound picks the sound and,
 * on Android O and later, a channel for that sound, and showNotification posts it. The last inbox
 * count is kept in Prefs so that a repeated count does not notify again. The injected managers are
 * filled in onCreate, before any work runs.
 */
package com.tordevio.app.push

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import com.tordevio.app.Prefs
import com.tordevio.app.R
import com.tordevio.app.analytics.Analytics
import com.tordevio.app.documents.DocumentListActivity
import com.tordevio.app.loads.event.UpdateLoadsEvent
import com.tordevio.app.messaging.ConversationDetailActivity
import com.tordevio.app.messaging.ConversationListActivity
import com.tordevio.app.rescanning.RescanRequestDetailActivity
import com.tordevio.sdk.auth.SessionManager
import com.tordevio.sdk.loads.LoadManager
import com.tordevio.sdk.messaging.ConversationManager
import com.tordevio.sdk.messaging.event.MessageArrivedEvent
import com.tordevio.sdk.scanning.RescanManager
import com.tordevio.sdk.util.inject.InjectingApplication

import de.greenrobot.event.EventBus

import javax.inject.Inject

import kotlin.jvm.JvmField

class PushJobIntentService : JobIntentService() {

    companion object {
        /**
         * Passed to JobIntentService.enqueueWork, which needs the same job id on every enqueue for
         * this service class.
         */
        private var JOB_ID = 1011 // Unique job id
        private const val CHANNEL_ID = "Message Notification Service"
        /**
         * All message-style notifications share this id, so each new one replaces the one before
         * it, and clearNotification removes it.
         */
        @JvmField var MESSAGE_NOTIFICATION_ID = 122
        /**
         * Base for rescan notification ids; handleRescan adds the numeric rescan id so that each
         * request gets its own notification.
         */
        @JvmField var RESCAN_NOTIFICATION_ID_START = 4096

        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, PushJobIntentService::class.java, JOB_ID, work)
        }
    }

    /**
     * The injected fields stay null until onCreate runs the object graph injection, and the
     * handlers dereference them with !!.
     */
    @JvmField @Inject
    var mSessionManager: SessionManager? = null

    @JvmField @Inject
    var mConversationManager: ConversationManager? = null

    @JvmField @Inject
    var mLoadManager: LoadManager? = null

    @JvmField @Inject
    var mRescanManager: RescanManager? = null

    private val LOG_TAG = javaClass.canonicalName

    override fun onCreate() {
        super.onCreate()
        (application as InjectingApplication).objectGraph.inject(this)
    }

    override fun onHandleWork(intent: Intent) {
        Log.d(LOG_TAG, "onHandleWork()")

        // MessagingService puts at least one extra on every intent it enqueues, so extras is
        // non-null for those intents.
        val extras = intent.extras!!

        // A message is dropped, not retried, when the session is unauthenticated or its
        // authentication fails the second check. Only otherwise is the payload processed.
        if (!mSessionManager!!.isAuthenticated) {
            Log.w(LOG_TAG, "Ignoring push message (not authenticated)")
        } else if (mSessionManager!!.authentication != null
                && !mSessionManager!!.authentication.isDriveAxleAuthenticated) {
            Log.w(LOG_TAG, "Ignoring push message (not Drive Axle authenticated)")
        } else {
            // Any exception from a handler, for example one caused by a missing required key, is
            // logged here so that one bad payload does not fail the job.
            try {
                processMessage(extras)
            } catch (ex: Exception) {
                Log.e(LOG_TAG, "Exception while displaying push message", ex)
            }

        }
    }

    fun processMessage(bundle: Bundle) {
        // A missing or non-String type yields null and falls through to the else branch.
        val type = bundle.get("type") as? String

        when (type) {
            "new_transaction" -> handleNewTransaction(bundle)
            "inbox_count" -> handleInboxCount(bundle)
            "load_changed" -> handleLoadChanged(bundle)
            "summary" -> handleSummary(bundle)
            "new_rescan_request" -> handleNewRescan(bundle)
            else -> Log.w(LOG_TAG, "Unrecognized push message type: $type")
        }
    }

    fun handleLoadChanged(bundle: Bundle) {
        // load_id is required, and a missing value throws; onHandleWork catches it.
        val loadId = bundle.get("load_id") as String

        Log.i(LOG_TAG, "Got message for load: $loadId")
        val load = mLoadManager!!.getLoad(loadId)
        if (load != null) {
            Log.d(LOG_TAG, "message received for load: " +
                    load.actionTriggered + ", " + load)
            load.clearWorkflowActions()
            mLoadManager!!.updateLoad(load)

            Analytics.logEvent(Analytics.LoadsEvent.WORKFLOW_ACTION_UPDATE_PUSH_MESSAGE)
        } else {
            Log.d(LOG_TAG, "Unrecognized load: $loadId")
        }
        // UpdateLoadsEvent is posted whether or not the load was known locally, so listeners
        // refresh in both cases.
        EventBus.getDefault().post(UpdateLoadsEvent())
    }

    fun handleNewTransaction(bundle: Bundle) {
        Log.d(LOG_TAG, "handleNewTransaction()")
        // Passing true lets a notification for a single message open that conversation directly.
        val notification = buildNotification(bundle, true, "Notifications Channel")

        handleSound(bundle, notification)

        showNotification(MESSAGE_NOTIFICATION_ID, notification.build())

        val count = getInboxCount(bundle)

        // Record the count so a later inbox_count message with the same count is skipped.
        Prefs.setLastInboxCount(applicationContext, count.toLong())

        EventBus.getDefault().post(MessageArrivedEvent())
        mConversationManager!!.syncForeground(false)
    }

    /**
     * Reconciles the notification with the server's unread count. A count of 0 removes the
     * notification and resets the stored count. A count that differs from the stored one (stored
     * 3, received 4) shows a notification on the low channel without calling handleSound. An equal
     * count does nothing.
     */
    fun handleInboxCount(bundle: Bundle) {
        val count = getInboxCount(bundle)

        Log.d(LOG_TAG, "handleInboxCount(): $count")
        if (count == 0) {
            clearNotification()
            Prefs.setLastInboxCount(applicationContext, 0L)
        } else if (count != Prefs.getLastInboxCount(applicationContext).toInt()) {
            val notification = buildNotification(bundle, true, "Notifications Channel (Low)")
            showNotification(MESSAGE_NOTIFICATION_ID, notification.build())
            Prefs.setLastInboxCount(applicationContext, count.toLong())
            EventBus.getDefault().post(MessageArrivedEvent())
        } else {
            Log.d(LOG_TAG, "Inbox count matches, so skipping...")
        }
    }

    /**
     * A missing inbox_count gives 0. A value that does not parse as an Int throws from !!, and
     * onHandleWork catches it.
     */
    fun getInboxCount(bundle: Bundle): Int {
        val countString = bundle.get("inbox_count") as String?
        return if (countString != null) countString.toIntOrNull()!! else 0
    }

    fun getTransactionUuid(bundle: Bundle): String? {
        return bundle.get("transaction_uuid") as String?
    }

    /**
     * A summary never links to a single conversation, because addConversationDetail is false.
     */
    fun handleSummary(bundle: Bundle) {
        val notification = buildNotification(bundle, false, "Notifications Channel")
        handleSound(bundle, notification)
        showNotification(MESSAGE_NOTIFICATION_ID, notification.build())
        EventBus.getDefault().post(MessageArrivedEvent())
    }

    /**
     * Forces an alert with the default sound before building, so handleSound always plays a sound
     * for rescan requests whatever the payload says.
     */
    fun handleNewRescan(bundle: Bundle) {
        bundle.putString("alert", "true")
        bundle.putString("sound", "default")

        handleRescan(bundle)
        mRescanManager!!.synchronize()
    }

    fun buildNotification(bundle: Bundle, addConversationDetail: Boolean, channel: String): NotificationCompat.Builder {
        val banner = bundle.get("banner") as String?

        val context = this

        val builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(banner)

        // On O and later, handleSound replaces this channel when it runs afterwards;
        // handleInboxCount does not call it, so its notification keeps this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channel)
        }
        val inboxCount = getInboxCount(bundle)
        // The title follows the count: 1 gives "1 new message", 3 gives "3 new messages", and 0 or
        // a missing count gives "New message".
        if (inboxCount > 0) {
            val messageWord = if (inboxCount == 1)
                "message"
            else
                "messages"

            builder.setContentTitle(inboxCount.toString() + " new " + messageWord)
        } else {
            builder.setContentTitle("New message")
        }

        // The back stack always starts at the conversation list, so pressing Back from the detail
        // screen returns there.
        val resultBuilder = TaskStackBuilder.create(context)
        resultBuilder.addNextIntent(Intent(context, ConversationListActivity::class.java))
        val uuid = getTransactionUuid(bundle)
        // Open the conversation directly when there is a single new message
        if (addConversationDetail && uuid != null && inboxCount == 1) {
            val conversationDetailIntent = Intent(context, ConversationDetailActivity::class.java)
            Log.v(LOG_TAG, "Making a notification to go to transaction $uuid")
            conversationDetailIntent.putExtra("ARG_TRANSACTION_UUID", uuid)
            resultBuilder.addNextIntent(conversationDetailIntent)
        }

        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so the stack carries
        // this message's extras. FLAG_IMMUTABLE is required from API 31.
        val resultPendingIntent = resultBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(resultPendingIntent)

        return builder
    }

    @SuppressLint("WrongConstant")
    fun handleSound(bundle: Bundle, builder: NotificationCompat.Builder) {
        // An alert is on only when the string equals "true", ignoring case. A missing value or any
        // other value means a silent notification.
        val alert = bundle.get("alert") as String?
        val alertBool = if (alert != null) alert.toBoolean() else false

        var sound = bundle.get("sound") as String?
        var alarm: Uri? = null
        Log.d(LOG_TAG, "Alert: $alertBool, $sound")
        if (alertBool) {
            if (sound != null) {
                // Unknown sound names fall back to the default sound, while "none" leaves alarm
                // null so that nothing plays.
                when (sound) {
                    "none" -> sound = "none"
                    "default" -> alarm = getDefaultSound()
                    "echo" -> alarm = Uri.parse("android.resource://$packageName/${R.raw.echo}")
                    "guitar" -> alarm = Uri.parse("android.resource://$packageName/${R.raw.guitar}")
                    "honk" -> alarm = Uri.parse("android.resource://$packageName/${R.raw.honk}")
                    "marimba" -> alarm = Uri.parse("android.resource://$packageName/${R.raw.marimba}")
                    else -> alarm = getDefaultSound()
                }
            } else {
                alarm = getDefaultSound()
            }
        } else {
            // Silent messages use their own channel, which has no sound or vibration set.
            sound = "none"
            Log.d(LOG_TAG, "Alert is false, alarm is null")
        }

        // On O and later, the sound and vibration come from the channel, not from the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build()
            // A channel's sound and vibration are fixed once the channel exists, so each sound
            // name gets its own channel id, such as "Message Notification Service: honk". Creating
            // a channel again with an existing id leaves those settings as they were.
            val soundChannelId = if (alertBool) "$CHANNEL_ID: $sound" else "$CHANNEL_ID (silent)"
            builder.setChannelId(soundChannelId)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(soundChannelId, "Message Notifications, $sound", importance)
            channel.setSound(alarm, audioAttributes)

            if (alertBool) {
                channel.vibrationPattern = longArrayOf(0, 300) // delay, vibrate
                channel.enableVibration(true)
            }

            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.createNotificationChannel(channel)
        } else {
            // Before O, the builder carries the priority, sound and vibration itself, and
            // vibration is set only when a sound URI was found.
            builder.setPriority(Notification.PRIORITY_HIGH)
            if (alertBool) {
                Log.d(LOG_TAG, "Set sound on pre oreo")
                builder.setSound(alarm) // This sets the sound to play

                if (alarm != null) {
                    builder.setVibrate(longArrayOf(0, 300)) // delay, vibrate
                }
            }
        }
    }

    /**
     * Falls back to the default ringtone when no default notification sound is set; the result can
     * still be null.
     */
    fun getDefaultSound(): Uri? {
        var alarm: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        if (alarm == null) {
            alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        }
        return alarm
    }

    /**
     * Reusing an id replaces the notification already shown under that id.
     */
    fun showNotification(id: Int, notification: Notification) {
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(id, notification)
    }

    fun clearNotification() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(MESSAGE_NOTIFICATION_ID)
    }

    /**
     * rescan_id and banner are required; load_number may be missing, in which case the generic
     * rescan title is used.
     */
    fun handleRescan(bundle: Bundle) {
        val rescanRequestId = bundle.get("rescan_id") as String

        Log.d(LOG_TAG, "handleRescan(): $rescanRequestId")
        val loadNumbers = bundle.get("load_number") as String?
        val text = bundle.get("banner") as String
        val notification = buildRescanNotification(loadNumbers, rescanRequestId, text)

        handleSound(bundle, notification)

        // A rescan id of "17" gives notification id 4113. A non-numeric id leaves 0 and uses 4096,
        // so all such requests share one notification.
        var rescanId = 0
        try {
            rescanId = Integer.parseInt(rescanRequestId)
        } catch (e: Exception) {
            // Non-numeric id: use the base notification id
        }

        showNotification(RESCAN_NOTIFICATION_ID_START + rescanId, notification.build())

    }

    /**
     * The tap target opens the rescan request detail on top of the document list, and the title
     * includes the load number when one is given.
     */
    fun buildRescanNotification(loadNumber: String?, id: String, banner: String): NotificationCompat.Builder {
        val context = this
        val title: String
        if (loadNumber == null) {
            title = getString(R.string.title_rescan_document)
        } else {
            title = String.format(resources.getString(R.string.title_rescan_request), loadNumber)
        }

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        val stackBuilder = TaskStackBuilder.create(context).apply {
            // Adds the back stack
            addNextIntent(Intent(context, DocumentListActivity::class.java))
            addNextIntent(Intent(context, RescanRequestDetailActivity::class.java).apply {
                putExtra("ARG_RESCAN_REQUEST_ID", id)
            }
            )
        }
        // Gets a PendingIntent containing the entire back stack. The request code is per rescan
        // request, so a later notification does not cancel the intent of one still showing.
        val resultPendingIntent = stackBuilder.getPendingIntent(id.hashCode(), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // build notification
        val builder = NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(banner)
                .setContentIntent(resultPendingIntent)
                .setLights(ContextCompat.getColor(context, R.color.led_pending_upload), 400, 1000)
                .setSmallIcon(R.drawable.ic_holo_dark_custom_content_document)

        // The channel is set here in all cases, but handleRescan calls handleSound afterwards, and
        // on O and later that replaces it with a sound channel.
        builder.setChannelId("Document Notifications Channel")

        return builder
    }

}
