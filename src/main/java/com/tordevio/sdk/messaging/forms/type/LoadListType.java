package com.tordevio.sdk.messaging.forms.type;

/**
 * The form field type that lists the driver's loads. The graph lists it among AppModule's injects;
 * it has no members of its own.
 */
public class LoadListType {
}
