/*
 * Sends a PUT for one message that already exists on the server. read_at and deleted_at are
 * included only when each local timestamp is newer than the time it was last synced. A new thread
 * handles the reply: it stamps the pushed fields' synced-at times with the moment the push began,
 * saves the message and calls finish(). The response body is not inspected; success depends only
 * on the success listener being called.
 */
package com.tordevio.sdk.messaging.internal.task;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevio.sdk.messaging.Message;
import com.tordevio.sdk.messaging.MessageDatabase;
import com.tordevio.sdk.messaging.MessagingAPIClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// Pushes read_at and deleted_at as necessary to the server.
public class UpdateMessageTask extends PushMessageTask {

    protected Message message;
    protected MessagingAPIClient client;
    protected MessageDatabase database;
    protected boolean successful;

    public UpdateMessageTask(final MessagingAPIClient client, MessageDatabase database, Message message) {
        super();
        this.client = client;
        this.message = message;
        this.database = database;
    }

    public boolean wasSuccessful() {
        return successful;
    }
    
    public void execute(final Context context) throws InterruptedException {
        super.execute(context);
        
        final Map<String, String> params = new HashMap<String, String>();
        Log.v("eleos-mob-sdk.messaging", "Sync: Pushing message " + message.getServerId());
        // Captured before the request and later stored as the new synced-at value, so a read or
        // delete recorded locally after this point still compares as newer on the next sync.
        final Date syncDate = new Date();
        // Final so the response thread can tell which fields were actually sent and mark only
        // those as synced.
        final boolean syncedReadAt;
        final boolean syncedDeletedAt;
        
        Date readSyncedAt = message.getReadSyncedAt();
        Date readAt = message.getReadAt();
        // A field is sent only if it is set and was either never synced or changed since. For
        // example, read at t=5 with the last sync at t=3 is sent, while read at t=3 with sync at
        // t=3 is not, because after() is strict.
        if (readAt != null && (readSyncedAt == null || message.getReadAt().after(readSyncedAt))) {
            params.put("read_at", client.formatDate(message.getReadAt()));
            syncedReadAt = true;
        } else {
            syncedReadAt = false;
        }
        
        Date deletedSyncedAt = message.getDeletedSyncedAt();
        if (message.getDeletedAt() != null && 
                (deletedSyncedAt == null || message.getDeletedAt().after(deletedSyncedAt))) {
            Log.v("eleos-mob-sdk.messaging", "Deleted at changed, including it in update.");
            params.put("deleted_at", client.formatDate(message.getDeletedAt()));
            syncedDeletedAt = true;
        } else {
            syncedDeletedAt = false;
        }

        // If neither field qualifies, params is empty and the PUT is still sent.
        Log.v("eleos-mob-sdk.messaging", "Sync: Pushing changed properties: " + params);
        String url = "/messages/" + message.getServerId();
        client.put(url, params, new Response.Listener<String>() {
            public void onResponse(final String response) {
                (new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Only the fields included in this request get their synced-at moved
                            // forward; the other field keeps its older value.
                            if (syncedReadAt) {
                                message.setReadSyncedAt(syncDate);
                                Log.v("eleos-mob-sdk.messaging", "Pushed message " + message.getServerId() + 
                                        " as read synced at: " + syncDate);
                            }
                            if (syncedDeletedAt) {
                                message.setDeletedSyncedAt(syncDate);
                                Log.v("eleos-mob-sdk.messaging", "Pushed message " + message.getServerId() + 
                                        " as deleted synced at: " + syncDate);
                            }
                            // Saving stores the new synced-at values, so the next sync's
                            // comparisons see them.
                            database.createOrUpdateMessage(message);
                            successful = true;
                            finish();
                        } catch (Exception e) {
                            handleFailure(new RuntimeException("Exception while syncing.", e));
                        }                       
                    }
                })).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleFailure(error);
            }
        });
    }

    /**
     * Reached from both the error listener and the response thread. It sets false before finish()
     * so a waiting caller reads a failed result.
     */
    protected void handleFailure(Throwable e) {
        Log.e("eleos-mob-sdk.messaging", "Unable to sync message " + message.getServerId() + ": ", e);
        this.successful = false;
        finish();
    }
}
