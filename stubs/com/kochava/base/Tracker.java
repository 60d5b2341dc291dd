/* Stand-in for the Kochava Tracker v3 SDK's Tracker (with its Configuration and Event builders): a plain
   tracker that sends nothing anywhere; configure and sendEvent log what they got under the tag
   "Kochava". */
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Kochava";

    public static void configure(Configuration configuration) {
        Log.d(TAG, "configure: appGuid=" + configuration.appGuid
                + ", package=" + (configuration.context == null ? null : configuration.context.getPackageName()));
    }

    public static void sendEvent(Event event) {
        Log.d(TAG, "sendEvent: type=" + event.eventType + " " + event.values);
    }

    public static class Configuration {

        final Context context;
        String appGuid;

        public Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }
    }

    public static class Event {

        final int eventType;
        final Map<String, Object> values = new LinkedHashMap<>();

        public Event(int eventType) {
            this.eventType = eventType;
        }

        public Event setLevel(String level) {
            values.put("level", level);
            return this;
        }

        public Event setPrice(double price) {
            values.put("price", price);
            return this;
        }

        public Event setCurrency(String currency) {
            values.put("currency", currency);
            return this;
        }

        public Event setName(String name) {
            values.put("name", name);
            return this;
        }
    }
}
