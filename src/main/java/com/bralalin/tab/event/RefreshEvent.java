package com.bralalin.tab.event;

/**
 * Posted on the event bus to clear a screen's status and progress.
 */
public class RefreshEvent {
}
