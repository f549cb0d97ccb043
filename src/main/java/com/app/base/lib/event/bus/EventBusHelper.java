package com.app.base.lib.event.bus;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts events on EventBus's default bus.
 */
public class EventBusHelper {

    /**
     * Subscribers using the default thread mode run on the posting thread before this returns.
     */
    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
