package com.tordevio.sdk.loads.event;

/**
 * Posted after a todo sync has stored the todos.
 */
public class TodosChangedEvent {
}
