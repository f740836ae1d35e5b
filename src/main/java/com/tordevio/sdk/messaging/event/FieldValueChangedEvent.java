package com.tordevio.sdk.messaging.event;

import android.view.View;

import com.tordevio.sdk.messaging.forms.Field;

/**
 * Posted by FormFragment when the driver changed a field; the view's field_value tag holds the new value.
 */
public class FieldValueChangedEvent {
    private final View mView;
    private final Field mField;

    public FieldValueChangedEvent(View view, Field field) {
        mView = view;
        mField = field;
    }

    public View getView() {
        return mView;
    }

    public Field getField() {
        return mField;
    }
}
