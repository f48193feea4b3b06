/*
 * Shared string keys and integer codes for broadcasts, tab names, activity request codes, intent
 * extras and shared-preference keys, plus default map coordinates and a default feed host. Classes
 * read them directly or by implementing the interface, as NotificationUtils does.
 */
package net.norridex.organizer.utils;

public interface Consts {

    // Broadcast Receiver Constants:
    public final static String BR_TAB = "BR_TAB";
    public final static String BR_TAB_COLOR = "BR_TAB_COLOR";

    public final static String BR_RSS = "BR_RSS";
    public final static String BR_RSS_GET_DATA = "BR_RSS_GET_DATA";

    // Tab Names:
    public static final String TAB_MONTH = "month";
    public static final String TAB_WEEK = "week";
    public static final String TAB_DAY = "day";
    public static final String TAB_TAB = "tab";

    // Result Constants:
    public static final int REQUEST_ADD = 1;
    public static final int REQUEST_EDIT = 2;
    public static final int REQUEST_MAP = 3;
    public static final int REQUEST_MEMBER = 4;
    public static final int REQUEST_RSS = 5;

    /**
     * Both defaults are 0, the point where the equator meets the prime meridian.
     */
    public static final float DEFAULT_LAT = 0;
    public static final float DEFAULT_LNG = 0;
    /**
     * Stored as a bare host with no scheme.
     */
    public static final String DEFAULT_RSS_FEED = "news.yandex.ru";
    
    // Intent EXTRAS:
    public static final String EXT_RESULT_ID = "result_int";
    /**
     * NotificationUtils puts the event id under this key and sets EXT_FROM_NOTIFY to true in the
     * intent that opens EventAddActivity from a notification.
     */
    public static final String EXT_REQUEST_ID = "request_int";
    public static final String EXT_RESULT_URI = "result_uri";

    public static final String EXT_REQUEST_TIME = "request_time";

    public static final String EXT_ID = "id";
    public static final String EXT_PRIORITY = "priority";
    public static final String EXT_TITLE = "title";
    public static final String EXT_URL = "url";
    public static final String EXT_WEB_URL = "web_url";
    public static final String EXT_EDIT = "edit";
    public static final String EXT_LAT = "lat";
    public static final String EXT_LNG = "lng";
    
    public static final String EXT_FROM_NOTIFY = "from_notify";

    // Shared Preferences:
    public static final String PREFS_MAP_TYPE = "prefs_map_type";
    public static final String PREFS_MAP_TRAFFIC = "prefs_map_traffic";
    public static final String PREFS_RSS_FEED = "prefs_rss_feed";
    
}
