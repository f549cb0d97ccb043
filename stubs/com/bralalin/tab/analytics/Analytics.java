// Stand-in for the analytics service, which is not rebuilt here: each event goes to the log.
package com.bralalin.tab.analytics;

import com.bralalin.tab.util.Logger;

public class Analytics {

    public static void trackEvent(String event) {
        Logger.log("event " + event);
    }

    public static void trackEventWithParam(String event, String name, Object value) {
        Logger.log("event " + event + " " + name + "=" + value);
    }
}
