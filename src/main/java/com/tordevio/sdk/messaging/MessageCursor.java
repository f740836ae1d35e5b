package com.tordevio.sdk.messaging;

import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utility class for the handling of cursors and database results.
 */
public class MessageCursor {

    /**
     * Loads a message object from the cursor row at the specified position. Only the columns
     * present in the cursor are filled in.
     */
    public static Message loadShallowMessageAtPosition(Cursor messagesCursor, int position) {
        Message message = null;
        try {
            // Moves the caller's cursor. Returns null for a null cursor, an out-of-range position
            // or an unreadable row.
            if (messagesCursor != null && messagesCursor.moveToPosition(position)) {
                message = Message.messageFromCursor(messagesCursor);
            }
        } catch (ParseException e) {
            Log.e("eleos-mob-sdk.messaging", "Unable to load message at position " +
                    position + ": ", e);
        }
        return message;
    }

    /**
     * Loads the full message object from the database for the cursor row at the specified
     * position, looked up by its local ID.
     */
    public static Message loadMessageAtPosition(Cursor messagesCursor,
            MessageDatabase database, int position) {
        Message message = null;
        try {
            // The cursor row is read only for its local ID; a second query then loads the full
            // row. The result is null if that row is no longer stored.
            if (messagesCursor != null && messagesCursor.moveToPosition(position)) {
                message = database.findMessageByLocalId(
                    Message.messageFromCursor(messagesCursor).getId());
            }
        } catch (ParseException e) {
            Log.e("eleos-mob-sdk.messaging", "Unable to load message at position " +
                    position + ": ", e);
        }
        return message;
    }

    /**
     * This method scans the provided cursor and returns the positions of the rows whose
     * local message IDs are in the provided set.
     */
    public static List<Integer> findMessagePositions(Cursor messagesCursor, Set<Integer> localIds) {
        List<Integer> viewPositions = new ArrayList<Integer>();
        // Leaves the cursor past the last row. Positions come back in ascending order. Unreadable
        // rows are logged and skipped, and a null cursor gives an empty list.
        if (messagesCursor != null && messagesCursor.moveToFirst()) {
            while (!messagesCursor.isAfterLast()) {
                try {
                    Message viewMessage = Message.messageFromCursor(messagesCursor);
                    if (localIds.contains(viewMessage.getId())) {
                        viewPositions.add(messagesCursor.getPosition());
                    }
                } catch (ParseException e) {
                    Log.e("eleos-mob-sdk.messaging", "Unable to load message at position " +
                            messagesCursor.getPosition() + ": ", e);
                }
                messagesCursor.moveToNext();
            }
        }
        return viewPositions;
    }

}
