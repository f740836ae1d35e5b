/*
 * Chooses how a pending local message is pushed. A message with no server id that is a reply or
 * was sent gets a SendMessageTask. Any other message, including a reply that already has a server
 * id, gets an UpdateMessageTask.
 */
package com.tordevio.sdk.messaging.internal.task;

import com.tordevio.sdk.messaging.Message;
import com.tordevio.sdk.messaging.MessageDatabase;
import com.tordevio.sdk.messaging.MessagingAPIClient;

public abstract class PushMessageTask extends SynchronousTask {
    public static PushMessageTask createTask(MessagingAPIClient client, MessageDatabase database, Message message) {
        if (message.getServerId() == null && (message.isReply() || message.isSent())) {
            return new SendMessageTask(client, database, message);
        } else {
            return new UpdateMessageTask(client, database, message);
        }
    }

    abstract boolean wasSuccessful();
}
