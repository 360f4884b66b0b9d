/*
 * Static helpers that keep app-wide state in PrefsStore: a saved version number, a flag saying
 * whether photos need updating, and a flag that gates the recording service. The photo check reads
 * the saved version, so markPhotoUpdateIfNeeded has to run before saveAppVersion overwrites that
 * value with the built-in code. parseDate converts colon-separated timestamps.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.talravo.mat2.MyService;

public abstract class AppUtils {
    public static void applyFlag(Context context, String flag, boolean value) {
    }

    public static int getVersionCode() {
        return 504;
    }

    public static void markPhotoUpdateIfNeeded(androidx.fragment.app.FragmentActivity activity) {
        int savedAppVersion = getSavedAppVersion();
        PhotoUpdateChecker photoUpdateChecker = new PhotoUpdateChecker(activity);
        // When no version was ever saved the default is 100, and 100 <= 120, so PhotoUpdateChecker
        // is still consulted. Only clearPhotoUpdateFlag sets the flag back to false.
        if (savedAppVersion <= 120 && photoUpdateChecker.isUpdateNeeded()) {
            PrefsStore.putBoolean("need_photo_update", true);
        }
    }

    public static Date parseDate(String value) {
        Date date;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        try {
            // Input that does not match the pattern returns null instead of throwing. Any trailing
            // text after a matching prefix is ignored by SimpleDateFormat.parse.
            date = simpleDateFormat.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    public static int getSavedAppVersion() {
        // The version is stored as a long and narrowed to int here.
        return (int) PrefsStore.getLong("app_version", 100L);
    }

    public static boolean isPhotoUpdateNeeded() {
        return PrefsStore.getBoolean("need_photo_update", false);
    }

    public static void clearPhotoUpdateFlag() {
        PrefsStore.putBoolean("need_photo_update", false);
    }

    public static void startRecordingService(Context context) {
        // Recording is on when the key has never been set. From API 26 a background start needs
        // startForegroundService, and the service must then call startForeground promptly.
        if (PrefsStore.getBoolean("key_rec", true)) {
            Intent i = new Intent(context, MyService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }
    }

    public static void stopRecordingService(Context context) {
        context.stopService(new Intent(context, MyService.class));
    }

    public static void saveAppVersion() {
        PrefsStore.putLong("app_version", getVersionCode());
    }
}
