package com.tordevio.sdk.messaging.event;

import com.tordevio.sdk.messaging.forms.Tx;

/**
 * Posted when a transaction written by the driver has been saved.
 */
public class NewTransactionSavedEvent {
    private final Tx mTransaction;

    public NewTransactionSavedEvent(Tx transaction) {
        mTransaction = transaction;
    }

    public Tx getTransaction() {
        return mTransaction;
    }
}
