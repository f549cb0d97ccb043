package com.bralalin.tab.event;

/**
 * Posted on the event bus when the user leaves the edit flow to start again.
 */
public class ExitEvent {
}
