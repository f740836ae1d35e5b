/*
 * Runs one reply push as a SynchronousTask. execute sends the body as the only parameter and
 * returns once the request is queued. A new thread then handles the server's JSON. finish() is
 * called on success and on every failure path, so waitForCompletion() always returns, and
 * wasSuccessful() is only meaningful after that wait.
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

import org.json.JSONObject;

// Pushes a local message to the server as a reply, then updates the local message from the server's response.
public class SendMessageTask extends PushMessageTask {

    protected Message message;
    protected MessagingAPIClient client;
    protected MessageDatabase database;
    protected boolean successful;

    public SendMessageTask(MessagingAPIClient client, MessageDatabase database, Message message) {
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
        
        Map<String, String> params = new HashMap<String, String>();
        // Required params
        params.put("message", message.getBody());
        
        // Captured before the post, so the sync time given to parseJSON marks when the push began.
        final Date syncDate = new Date();
        // The parent's id forms the path; for example, parent 42 gives messages/42/replies.
        String url = "messages/" + this.message.getParentId() + "/replies";
        Log.v("eleos-mob-sdk.messaging", "Sync: Pushing local message " + message.getBody() + ": " + params.toString());
        client.postJSON(url, params, new Response.Listener<JSONObject>() {
            public void onResponse(final JSONObject response) {
                (new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The server's JSON is parsed into the same Message object that was
                            // pushed, and that object is what updateLocalMessage stores.
                            message.parseJSON(client, response, syncDate);
                            database.updateLocalMessage(message);
                            // The flag is set before finish() because the waiter reads it as soon
                            // as the semaphore is released.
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
     * Used for both network errors and processing exceptions, so a caller blocked in
     * waitForCompletion() is always released, with successful false.
     */
    protected void handleFailure(Throwable e) {
        Log.e("eleos-mob-sdk.messaging", "Unable to sync message " + message.getServerId() + ": ", e);
        this.successful = false;
        finish();
    }

}
