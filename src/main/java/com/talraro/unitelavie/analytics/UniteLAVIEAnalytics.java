/*
 * Holds the string constants for analytics: Param gives the Bundle keys and Event gives the event
 * names that the event classes pass to AbstractAnalyticsEvent. POLICY, AUTHORITY, JOIN_GROUP,
 * SHARE, NOTIFICATION and PROJECTION have the same text in both classes, so one string is both an
 * event name and a parameter key.
 */
package com.talraro.unitelavie.analytics;

public final class UniteLAVIEAnalytics {

    /**
     * Bundle keys; the first three are written into every event by AbstractAnalyticsEvent's
     * constructor.
     */
    public static class Param {
        public static final String UUID = "uuid";
        public static final String TIMESTAMP = "timestamp";
        public static final String ANDROID_VERSION = "android_version";
        /**
         * Value is one of the page names chosen in ShowUsageAnalyticsEvent.
         */
        public static final String SELECT_USAGE_PAGE = "select_usage_page";

        public static final String DEFAULT_STORAGE_PATH = "default_storage_path";
        public static final String AUTHORITY = "authority";
        public static final String POLICY = "policy";

        public static final String JOIN_GROUP = "join_group";
        public static final String HYPERLINK = "hyperlink";
        /**
         * Shared by join, leave, projection and share events for their failure text.
         */
        public static final String ERROR = "error";
        public static final String SCREENS = "screens";
        public static final String SHARE = "share";
        public static final String RECEIVER = "receiver";
        public static final String SENDER = "sender";
        public static final String SHARE_TYPE = "share_type";
        /**
         * Leaving a group is logged under the event LEAVE_GROUP but with this differently named
         * result key.
         */
        public static final String EXIT_GROUP = "exit_group";
        public static final String DEVICE_NAME = "device_name";
        public static final String DEVICE_MODEL = "device_model";
        public static final String NOTIFICATION = "notification";
        public static final String PROJECTION = "projection";
        public static final String MODEL = "model";

        /**
         * Protected rather than private, so the holder can be subclassed but not created from
         * outside the package.
         */
        protected Param() {
        }
    }

    /**
     * Event names returned by getEventType of each event class.
     */
    public static class Event {
        public static final String SHOW_USAGE = "show_usage";
        public static final String RENAME = "rename";
        public static final String SHOW_ABOUT = "show_about";
        public static final String SET_DEFAULT_PATH = "set_default_path";
        public static final String POLICY = "policy";
        public static final String POLICY_LINK = "policy_link";
        public static final String START_UP = "start_up";
        public static final String AUTHORITY = "authority";
        public static final String JOIN_GROUP = "join_group";
        public static final String LEAVE_GROUP = "leave_group";
        public static final String SHARE = "share";
        public static final String NOTIFICATION = "notification";
        public static final String CRASH = "crash";
        public static final String PROJECTION = "projection";

        protected Event() {
        }
    }

}
