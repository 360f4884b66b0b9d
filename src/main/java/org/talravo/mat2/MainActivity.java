/*
 * Hosts the main screen. onCreate shows a permission fragment until fine and coarse location are
 * granted, plus background location on Android 11 and up. Once they are granted, it installs the
 * map fragment and fills the ads slot. Depending on the stored "cell1" value, the slot shows
 * either a local image or an AdMob banner. Tapping the image, or clicking an ad, stores today's
 * day of month under "maped", which hides the slot for the rest of that day. Back at the root of
 * the fragment stack opens a dialog that stores the auto_start choice and stops the recording
 * service when it is unchecked.
 */
package org.talravo.mat2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Calendar;
import java.util.Date;

import app.data.AppUtils;
import app.data.EventLogger;
import app.data.PrefsStore;

import app.tracks.AppConstants;
import app.tracks.BackgroundPermissionFragment;
import app.tracks.BackupManager;
import app.tracks.MapFragment;
import app.tracks.PermissionCheckFragment;

@SuppressLint("RestrictedApi")
public class MainActivity extends FragmentActivity {

    static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    static final String[] BACKGROUND_PERMISSIONS = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    /**
     * Assigned in onCreate to the most recently created activity.
     */
    static MainActivity instance;
    /**
     * Null until setupAds builds the banner, and set back to null when onResume drops the slot, so
     * every lifecycle call checks it first.
     */
    private AdView adView = null;
    Toast toast = null;

    private String text(int id) {
        return getString(id);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        int stack = fm.getBackStackEntryCount();
        // The exit dialog opens only when no fragment is on the back stack; otherwise the key goes
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && stack == 0) {
            AlertDialog.Builder d = new AlertDialog.Builder(this);
            View v = LayoutInflater.from(this).inflate(R.layout.exit, null);
            final CheckBox cb = v.findViewById(R.id.skip);
            // The checkbox starts from the stored auto_start value, which defaults to true.
            cb.setChecked(PrefsStore.getBoolean("auto_start", true));
            d.setView(v);
            d.setTitle(text(R.string.msg_exit));
            d.setPositiveButton(text(R.string.msg_exit_ok), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Checked keeps auto-start on. Unchecked turns it off and stops the recording
                    // service before the activity finishes.
                    if (cb.isChecked()) {
                        PrefsStore.putBoolean("auto_start", true);
                    } else {
                        PrefsStore.putBoolean("auto_start", false);
                        stopRecording();
                    }
                    finish();
                    EventLogger.logEvent("Func", "Exec", "finish app", 1L);
                    // A NullPointerException from moving the task back is swallowed, so the exit
                    // still completes after finish.
                    try {
                        moveTaskToBack(true);
                    } catch (NullPointerException ignored) {
                    }
                }
            });
            d.setNegativeButton(text(R.string.msg_cancel), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel stores the same choice but leaves the activity open.
                    if (cb.isChecked()) {
                        PrefsStore.putBoolean("auto_start", true);
                    } else {
                        PrefsStore.putBoolean("auto_start", false);
                        stopRecording();
                    }
                }
            });
            // Dismissing the dialog without a button behaves like the exit button: it stores the
            // choice, finishes and moves the task back.
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (cb.isChecked()) {
                        PrefsStore.putBoolean("auto_start", true);
                    } else {
                        PrefsStore.putBoolean("auto_start", false);
                        stopRecording();
                    }
                    finish();
                    EventLogger.logEvent("Func", "Exec", "finish app", 1L);
                    try {
                        moveTaskToBack(true);
                    } catch (NullPointerException ignored) {
                    }
                }
            });
            d.show();
            // Returning true consumes the Back key, so the default handling does not also run.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FrameLayout ads = findViewById(R.id.ads);
        // If the slot was dismissed today, the banner is destroyed and its frame removed. On later
        // resumes findViewById returns null, so the null check prevents a second removal.
        if (isMapedToday() && ads != null) {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            LinearLayout parent = (LinearLayout) ads.getParent();
            parent.removeView(ads);
            return;
        }
        if (adView != null) {
            adView.resume();
        }
    }

    // True when the stored day of month equals today's day of month
    private boolean isMapedToday() {
        Calendar pref = Calendar.getInstance();
        pref.setTime(new Date());
        int today = pref.get(Calendar.DAY_OF_MONTH);
        // Only the day of month is compared, so a value stored on the 5th also matches the 5th of
        // the next month. The default 0 never matches, since days run from 1 to 31.
        int maped = (int) PrefsStore.getLong("maped", 0L);
        return today == maped;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The event logger is reset on every start and flushed in onStop, so each visible session
        // is handled separately.
        EventLogger.reset();
    }

    @Override
    protected void onStop() {
        EventLogger.flush();
        super.onStop();
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
    }

    public void stopRecording() {
        AppUtils.stopRecordingService(getBaseContext());
    }

    private void setupAds() {
        // The map fragment is committed before the slot is decided, so the map appears even when
        // the slot is removed.
        Fragment f = new MapFragment();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.container, f, "MainFragment").commit();

        FrameLayout fl = findViewById(R.id.ads);
        if (isMapedToday()) {
            LinearLayout parent = (LinearLayout) fl.getParent();
            parent.removeView(fl);
            return;
        }
        // cell1 defaults to -1, so with no stored value the image branch runs; the banner appears
        // only once cell1 reaches 5000.
        if (PrefsStore.getLong("cell1", -1) < 5000) {
            ImageView iv = new ImageView(this);
            iv.setBackgroundColor(Color.WHITE);
            iv.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.mapping));
            fl.addView(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar pref = Calendar.getInstance();
                    pref.setTime(new Date());
                    // Tapping the image stores today's day and removes the slot at once, without
                    // waiting for onResume.
                    PrefsStore.putLong("maped", pref.get(Calendar.DAY_OF_MONTH));
                    FrameLayout fl = findViewById(R.id.ads);
                    LinearLayout parent = (LinearLayout) fl.getParent();
                    parent.removeView(fl);
                }
            });
            return;
        }

        // MobileAds is initialized only on this banner path, never when the slot is removed or
        // shows the image.
        MobileAds.initialize(this, MainActivity::onMobileAdsInitialized);

        adView = new AdView(this);
        adView.setAdUnitId(AppConstants.adUnitId);
        adView.setAdSize(AdSize.BANNER);

        fl.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // When the listener's onAdClicked fires, today is stored, so the next onResume
                // removes the slot.
                Calendar pref = Calendar.getInstance();
                pref.setTime(new Date());
                PrefsStore.putLong("maped", pref.get(Calendar.DAY_OF_MONTH));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static context fields are assigned before any other call in this method.
        EventLogger.activity = this;
        PrefsStore.context = getApplicationContext();
        new BackupManager(this).ensureBackupDir();
        super.onCreate(savedInstanceState);
        MainActivity.instance = this;

        setContentView(R.layout.activity_main);

        AppUtils.markPhotoUpdateIfNeeded(this);
        AppUtils.saveAppVersion();

        FragmentManager fm = getSupportFragmentManager();
        Fragment error;
        String tag;
        // Missing either foreground permission shows PermissionCheckFragment under the tag
        // ErrFragment. Background location is checked only on API level R and above.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            error = new PermissionCheckFragment();
            tag = "ErrFragment";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            error = new BackgroundPermissionFragment();
            tag = "ErrFragment2";
        } else {
            // setupAds runs only when all needed permissions are granted. It commits its own
            // fragment transaction, so the method returns before the error commit below.
            setupAds();
            return;
        }
        fm.beginTransaction().replace(R.id.container, error, tag).commit();
    }
}
