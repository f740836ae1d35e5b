/*
 * Pulls messages changed on the server, optionally starting from a saved handle, and merges them
 * into the local database. execute marks the task started, sends a GET for messages and returns at
 * once. A new thread then saves each message, links replies, and records the next handle and the
 * success flag before calling finish(). Network errors and processing exceptions also end in
 * finish(), so a caller in waitForCompletion() is released either way.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchMessagesTask extends SynchronousTask {
    protected String handle;
    protected MessagingAPIClient client;
    protected MessageDatabase database;

    /**
     * Set from since_handle before the loop, so it can already be filled even if a later message
     * fails.
     */
    protected String nextHandle;
    /**
     * Written before finish(); a caller reads it after waitForCompletion(), and the semaphore's
     * release and acquire make the write visible to that caller.
     */
    protected boolean successful;

    public FetchMessagesTask(String handle, MessagingAPIClient client, MessageDatabase database) {
        super();
        this.handle = handle;
        this.client = client;
        this.database = database;
    }

    public String getNextHandle() {
        return nextHandle;
    }

    public boolean wasSuccessful() {
        return successful;
    }

    public void execute(final Context context) throws InterruptedException {
        super.execute(context);

        Map<String, String> params = new HashMap<String, String>();
        // A null handle leaves out since entirely rather than sending an empty value.
        if (handle != null) {
            params.put("since", handle);
        }

        // Taken once before the request, so every message in the response is parsed with the same
        // sync time.
        final Date syncDate = new Date();
        client.getJSON("messages", params, new Response.Listener<JSONObject>() {
            public void onResponse(final JSONObject response) {
                (new Thread(new Runnable() {
                    public void run() {
                        try {
                            JSONArray messages = response.getJSONArray("messages");
                            nextHandle = client.saneString(response, "since_handle");
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject json = messages.getJSONObject(i);
                                String serverId = client.saneString(json, "id");
                                Log.v("eleos-mob-sdk.messaging", "Updated message: " + serverId);
                                Message lastMessage = database.findMessageByServerId(serverId);
                                // An unknown server id becomes a new Message only when deleted_at
                                // is absent. For example, an unknown id with deleted_at set is
                                // logged and skipped, while a known id is updated even if it is
                                // deleted.
                                if (lastMessage == null) {
                                    Date deletedAt = client.parsePreciseDate(json, "deleted_at");
                                    if (deletedAt == null) {
                                        Log.v("eleos-mob-sdk.messaging", "New message: " + serverId);
                                        lastMessage = new Message();
                                    } else {
                                        Log.v("eleos-mob-sdk.messaging", "Ignoring new deleted message from server: " + 
                                                serverId);
                                    }
                                }
                                if (lastMessage != null) {
                                    lastMessage.parseJSON(client, json, syncDate);
                                    database.createOrUpdateMessage(lastMessage);
                                }
                            }
                            database.linkReplies();
                            successful = true;
                            finish();
                        } catch (Exception e) {
                            // Any exception from reading keys, parsing or the database lands here,
                            // so the task still finishes, with successful false.
                            handleFailure(new RuntimeException("Invalid JSON response.", e));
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

    protected void handleFailure(Throwable e) {
        e.printStackTrace();
        Log.e("eleos-mob-sdk.messaging", "Unable to fetch messages: ", e);
        this.successful = false;
        finish();
    }
}
