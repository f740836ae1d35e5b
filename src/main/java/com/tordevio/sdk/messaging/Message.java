/*
 * Represents one message row as a set of named properties held by the inherited DatabaseObject
 * accessors, with typed getters and setters over them. A Message is filled from a database row
 * through messageFromCursor, from server JSON through parseJSON, or from a Parcel through CREATOR.
 * The predicates derive status from stored fields: responseId decides whether a response is
 * possible, responseType picks its kind, a parentId of "new" marks an outgoing message, and any
 * other non-null parentId marks a reply.
 */
package com.tordevio.sdk.messaging;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a single message, either downloaded from the server or created locally.
 * Replies refer to their parent message through the parent ID.
 */
public class Message extends DatabaseObject implements Parcelable{
    
    /**
     * Response kinds matched exactly, case-sensitively, against the stored responseType by
     * requiresBooleanResponse and requiresTextResponse.
     */
    public static final String RESPONSE_TYPE_BOOLEAN = "boolean";
    public static final String RESPONSE_TYPE_TEXT = "text";
    
    @Override
    protected String[] getColumnNames() {
        // Column names as used in the messages table; this array, getPropertyNames and
        // getPropertyTypes each hold 15 entries that line up by index, e.g. position 3 is
        // latest_reply_id, latestReplyId and INTEGER.
        return new String[] { "id", "parent_id", "server_id",
                "latest_reply_id", "body", "body_preview", "subject", "sender", "sent_at", "read_at",
                "deleted_at", "read_synced_at", "deleted_synced_at" ,"response_type" ,"response_id"};
    }

    @Override
    protected String[] getPropertyNames() {
        return new String[] { "id", "parentId", "serverId", "latestReplyId", "body", "bodyPreview",
                "subject", "sender", "sentAt", "readAt", "deletedAt", "readSyncedAt",
                "deletedSyncedAt","responseType","responseId" };
    }

    @Override
    protected PropertyType[] getPropertyTypes() {
        // The five timestamps from sentAt to deletedSyncedAt are DATE; latestReplyId holds the
        // local integer id of a reply, while parentId holds a server id string.
        return new PropertyType[] { PropertyType.INTEGER,
                PropertyType.STRING, PropertyType.STRING, PropertyType.INTEGER, PropertyType.STRING,
                PropertyType.STRING, PropertyType.STRING, PropertyType.STRING, PropertyType.DATE,
                PropertyType.DATE, PropertyType.DATE, PropertyType.DATE, PropertyType.DATE,PropertyType.STRING,PropertyType.STRING };
    }

    public Integer getId() {
        return integerValueForProperty("id");
    }

    public String getServerId() {
        return stringValueForProperty("serverId");
    }

    public void setServerId(String serverId) {
        setValueForProperty("serverId", serverId);
    }

    public String getParentId() {
        return stringValueForProperty("parentId");
    }
    
    public void setParentId(String parentId) {
        setValueForProperty("parentId", parentId);
    }
    
    public Integer getLatestReplyId() {
        return integerValueForProperty("latestReplyId");
    }
    
    public void setLatestReplyId(Integer latestReplyId) {
        setValueForProperty("latestReplyId", latestReplyId);
    }

    public String getSender() {
        return stringValueForProperty("sender");
    }

    public void setSender(String sender) {
        setValueForProperty("sender", sender);
    }

    public String getSubject() {
        return stringValueForProperty("subject");
    }

    public void setSubject(String subject) {
        setValueForProperty("subject", subject);
    }

    public String getBody() {
        return stringValueForProperty("body");
    }

    public String getBodyPreview() {
        return stringValueForProperty("bodyPreview");
    }

    public void setBody(String body) {
        setValueForProperty("body", body);
        // Truncate the preview to 1024 characters maximum
        String preview = body != null ? body.substring(0, Math.min(body.length(), 1024)) : null;
        setValueForProperty("bodyPreview", preview);
    }

    public Date getSentAt() {
        return dateValueForProperty("sentAt");
    }

    public void setSentAt(Date sentAt) {
        setValueForProperty("sentAt", sentAt);
    }

    public Date getReadAt() {
        return dateValueForProperty("readAt");
    }

    public void setReadAt(Date readAt) {
        setValueForProperty("readAt", readAt);
    }

    public Date getDeletedAt() {
        return dateValueForProperty("deletedAt");
    }

    public void setDeletedAt(Date deletedAt) {
        setValueForProperty("deletedAt", deletedAt);
    }

    public Date getReadSyncedAt() {
        return dateValueForProperty("readSyncedAt");
    }

    public void setReadSyncedAt(Date readSyncedAt) {
        setValueForProperty("readSyncedAt", readSyncedAt);
    }

    public Date getDeletedSyncedAt() {
        return dateValueForProperty("deletedSyncedAt");
    }

    public void setDeletedSyncedAt(Date deletedSyncedAt) {
        setValueForProperty("deletedSyncedAt", deletedSyncedAt);
    }

    public String getResponseType() {
        return stringValueForProperty("responseType");
    }
    
    public void setResponseType(String responseType) {
        setValueForProperty("responseType", responseType);
    }

    public String getResponseId() {
        return stringValueForProperty("responseId");
    }
    
    public void setResponseId(String responseId) {
        setValueForProperty("responseId", responseId);
    }
    
    public boolean canRespond() {
        // Only responseId is checked, so a message with a responseType but no responseId cannot be
        // answered.
        return getResponseId() != null;
    }
    
    public boolean requiresBooleanResponse() {
        // Both conditions must hold: a responseType of "boolean" with a null responseId returns
        // false.
        return canRespond() && RESPONSE_TYPE_BOOLEAN.equals(getResponseType());
    }
    
    public boolean requiresTextResponse() {
        return canRespond() && RESPONSE_TYPE_TEXT.equals(getResponseType());
    }

    public boolean isRead() {
        return getReadAt() != null;
    }
    
    public boolean isSent() {
        // Outgoing messages carry the literal parent ID "new" instead of a server ID; the
        // database's message list includes these rows alongside top-level messages.
        return "new".equals(getParentId());
    }
    
    public boolean isDeliveredToServer() {
        return getServerId() != null;
    }
    
    /**
     * Messages can be a reply to another message if they have a parent_id associated with
     * them but are not new.
     */
    public boolean isReply() {
        // Excludes "new" first, so parentId "abc" makes a reply while "new" or null does not.
        return !isSent() && getParentId() != null;
    }
    
    public boolean hasReplies() {
        // Reads the raw property rather than going through getLatestReplyId; any non-null local
        // reply id counts as having replies.
        return valueForProperty("latestReplyId") != null;
    }

    public Message(Parcel p){
        super(p);
    }
    /**
     * Empty constructor used by messageFromCursor, which fills every property from the cursor
     * afterwards.
     */
    public Message() {
        
    }

    public static Message messageFromCursor(Cursor cursor) throws ParseException {
        Message msg = new Message();
        // Throws ParseException if a stored column cannot be converted, for example an unreadable
        // date string.
        msg.fillFromCursor(cursor);
        return msg;
    }

    public void parseJSON(MessagingAPIClient client, JSONObject json, Date syncDate)
            throws JSONException, ParseException {
        String id = client.saneString(json, "id");
        setSubject(client.saneString(json, "subject"));
        setServerId(id);
        setParentId(client.saneString(json, "parent_id"));
        setSender(client.saneString(json, "sender"));
        // Only sent_at keeps the server's own timestamp; read and delete state below use syncDate
        // instead.
        setSentAt(client.parsePreciseDate(json, "sent_at"));
        setResponseType(client.saneString(json, "response_type"));
        setResponseId(client.saneString(json, "response_id"));
        // The server's read_at value is only tested for null, never stored; if it is absent, any
        // existing local readAt is left unchanged rather than cleared.
        if (client.parsePreciseDate(json, "read_at") != null) {
            // If the read_at date is set in the message object from the server,
            // we will set both readAt and readSyncedAt to be this server response date.
            setReadAt(syncDate);
            // "Synced" means that this state should be reflected in the server.
            setReadSyncedAt(syncDate);
            Log.v("eleos-mob-sdk.messaging", "Marking message " + id + " as read synced at: "
                    + syncDate);
        }
        if (client.parsePreciseDate(json, "deleted_at") != null) {
            // If the deleted_at date is set in the message object from the server,
            // we will set both deletedAt and deletedSyncedAt to be this server response date.
            setDeletedAt(syncDate);
            // "Synced" means that this state should be reflected in the server.
            setDeletedSyncedAt(syncDate);
            Log.v("eleos-mob-sdk.messaging", "Marking message " + id + " as deleted synced at: "
                    + syncDate);
        }
        String body = client.saneString(json, "body");
        // Only update the body if it was provided in the JSON object.
        if (body != null) {
            setBody(body);
        }
    }

    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder("Message [");
        // Appends every property as name=value separated by spaces, e.g. "Message [id=5
        // parentId=null ... ]", with null values printed as "null".
        for (int i = 0; i < getPropertyNames().length; i++) {
            String propertyName = getPropertyNames()[i];
                msg.append(propertyName).append("=").append(valueForProperty(propertyName))
                        .append(" ");
         }
        return msg.append("]").toString();
    }
    
    public static final Parcelable.Creator<Message> CREATOR
    = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which hands the parcel to DatabaseObject to
            // restore the properties.
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };




}
