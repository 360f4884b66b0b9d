/*
 * Holds app-wide static values: a size threshold, an ad unit id, share texts and links, a search
 * URL, plus mutable flags for ad loading state and backup mode.
 */
package app.tracks;

public abstract class AppConstants {

    public static float sizeThreshold = 220;

    public static String adUnitId = "YOUR_AD_UNIT_ID";

    public static String storeShareText = "[GooglePlay]http://link.example/app";

    public static String shortUrl = "http://link.example/app";

    public static String twitterSearchUrl = "https://twitter.com/search?f=realtime&q="
            + "%23myalltracks" + "&src=typd";


    public static boolean adsLoaded = false;

    public static boolean adsRequested = false;

    public static boolean backupMode;
}
