/*
 * Static helpers that turn a screenshot into a shared image. saveAndShareScreenshot scales it,
 * writes it as a JPEG into one of five rotating files in the share directory and calls
 * shareByTarget. shareByTarget wraps the file in a FileProvider URI and either opens a chooser or
 * sends it straight to a matching app. drawWatermark and rotateBitmap prepare bitmaps, and
 * openWebsite opens a fixed URL. The only state kept is the ssnum counter in PrefsStore.
 */
package app.tracks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.format.Time;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.data.EventLogger;
import app.data.PrefsStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.talravo.mat2.R;

public abstract class ShareHelper {
   public ShareHelper() {
      super();
   }
   
   /**
    * Draws in place on the given bitmap, so that bitmap must be mutable. Every size is a base unit
    * times scale. With scale 2 the result is a 268x52 rounded box at offset 2, a 48-pixel launcher
    * icon at offset 4, and two 22-pixel text lines at x 57 with baselines 23 and 45.
    */
   public static void drawWatermark(FragmentActivity activity, float scale, Bitmap bitmap) {
      Canvas canvas = new Canvas(bitmap);
      Paint backgroundPaint = new Paint();
      backgroundPaint.setColor(1711276032);
      int margin = (int)(1f * scale);
      int boxWidth = (int)(134f * scale);
      int boxHeight = (int)(26f * scale);
      RectF box = new RectF(((float)margin), ((float)margin), ((float)(boxWidth + margin)), ((float)(boxHeight + margin)));
      canvas.drawRoundRect(box, 2f * scale, 2f * scale, backgroundPaint);
      Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
      int iconOffset = (int)(2f * scale);
      int iconSize = (int)(24f * scale);
      canvas.drawBitmap(icon, null, new Rect(iconOffset, iconOffset, iconOffset + iconSize, iconOffset + iconSize), null);
      int textSize = (int)(11f * scale);
      Paint textPaint = new Paint();
      textPaint.setAntiAlias(true);
      textPaint.setStrokeWidth(1f);
      textPaint.setTextSize(((float)textSize));
      int baseline = margin + textSize - 1;
      textPaint.setColor(-1);
      String appName = activity.getString(R.string.app_name);
      int textLeft = (int)(29f * scale);
      float textX = ((float)(textLeft - 1));
      canvas.drawText(appName, textX, ((float)baseline), textPaint);
      canvas.drawText(AppConstants.shortUrl, textX, ((float)(baseline + textSize)), textPaint);
   }
   
   public static void openWebsite(final FragmentActivity activity) {
      Uri uri = Uri.parse(AppConstants.twitterSearchUrl);
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      activity.startActivity(intent);
   }
   
   /**
    * Only shrinks. The longer side is brought to maxSize and the other side follows the same
    * ratio, truncated; a bitmap already within maxSize still goes through createScaledBitmap at
    * its own size. Example: 2560x1920 with 1280 gives scale 0.5 and 1280x960. Square bitmaps take
    * the height branch.
    */
   public static Bitmap scaleBitmap(Bitmap bitmap, final int maxSize) {
      int rawWidth = bitmap.getWidth();
      int rawHeight = bitmap.getHeight();
      if(rawWidth > rawHeight) {
         if(rawWidth <= maxSize) {
         }
         else {
            float actualScale = (((float)maxSize)) / (((float)rawWidth));
            rawWidth = (int)((rawWidth) * actualScale);
            rawHeight = (int)((rawHeight) * actualScale);
         }
      }
      else if(rawHeight <= maxSize) {
      }
      else {
         float actualScale = (((float)maxSize)) / (((float)rawHeight));
         rawWidth = (int)((rawWidth) * actualScale);
         rawHeight = (int)((rawHeight) * actualScale);
      }
      return Bitmap.createScaledBitmap(bitmap, rawWidth, rawHeight, true);
   }
   
   /**
    * Only positive angles rotate; zero or a negative angle returns the input object itself. Any
    * Exception from createBitmap is printed and the original is returned.
    */
   public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
      if(rotation > 0) {
         try {
            Matrix matrix = new Matrix();
            matrix.postRotate(((float)rotation));
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
         }
         catch(Exception e) {
            e.printStackTrace();
            return bitmap;
         }
      }
      return bitmap;
   }
   
   /**
    * With text, the intent is typed text/plain and carries that text; without it, the type is
    * image/jpeg and the fixed text "MyAllTracks" is added. The image URI is attached either way. A
    * non-null packageName selects the first resolved activity whose class name contains it, and
    * false is returned if none does; a null packageName leaves the choice to the system.
    */
   public static boolean shareToPackage(final FragmentActivity activity, String packageName, String text, Uri imageUri) {
      Intent intent = new Intent("android.intent.action.SEND");
      if(text == null) {
         intent.setType("image/jpeg");
      }
      else {
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", text);
      }
      intent.putExtra("android.intent.extra.STREAM", imageUri);
      if(text == null) {
         intent.putExtra("android.intent.extra.TEXT", "MyAllTracks");
      }
      if(packageName != null) {
         PackageManager packageManager = activity.getPackageManager();
         List<ResolveInfo> candidates = packageManager.queryIntentActivities(intent, 0);
         int index = 0;
         ResolveInfo match;
         while(true) {
            if(index >= candidates.size()) {
               return false;
            }
            match = candidates.get(index);
            if(match.activityInfo.name.contains(packageName)) {
               break;
            }
            index = index + 1;
         }
         ActivityInfo activityInfo = match.activityInfo;
         intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
      }
      activity.startActivity(intent);
      return true;
   }
   
   /**
    * The URI is built first for every target. "line" returns false without sharing, "twitter" and
    * "other" use the chooser, and any other target is used as a name fragment for shareToPackage.
    * getUriForFile throws if imagePath is outside the paths the provider exposes.
    */
   private static boolean shareByTarget(final FragmentActivity activity, String target, String text, String imagePath) {
      Uri imageUri = FileProvider.getUriForFile(activity, "org.talravo.mat2.fileprovider", new File(imagePath));
      if("line".equals(target)) {
         return false;
      }
      if("twitter".equals(target)) {
         return ShareHelper.shareWithChooser(activity, text, imageUri);
      }
      if("other".equals(target)) {
         return ShareHelper.shareWithChooser(activity, text, imageUri);
      }
      return ShareHelper.shareToPackage(activity, target, text, imageUri);
   }
   
   public static boolean shareWithChooser(final FragmentActivity activity, String text, Uri imageUri) {
      activity.getContentResolver();
      new Time().setToNow();
      Intent intent = new Intent("android.intent.action.SEND");
      intent.putExtra("android.intent.extra.SUBJECT", text);
      intent.putExtra("android.intent.extra.TEXT", text);
      intent.putExtra("android.intent.extra.TITLE", text);
      intent.putExtra("android.intent.extra.STREAM", imageUri);
      intent.setType("image/*");
      activity.startActivity(Intent.createChooser(intent, "Share"));
      return true;
   }
   
   /**
    * Returns whether a share was launched. ssnum names the file before being advanced: ssnum 4
    * writes ss4.jpg and stores 0. Because the counter moves before the write, a failed write still
    * advances the slot.
    */
   public static boolean saveAndShareScreenshot(final FragmentActivity activity, String target, boolean includeCaption, Bitmap screenshot) {
      Bitmap scaled = ShareHelper.scaleBitmap(screenshot, 1280);
      long shotIndex = PrefsStore.getLong("ssnum", 0L);
      BackupManager backupManager = new BackupManager(activity);
      String shareDir = backupManager.getSharePath();
      new File(shareDir).mkdirs();
      // The file name is appended straight to getSharePath, so that path is expected to end with a
      // separator.
      StringBuilder pathBuilder = new StringBuilder();
      pathBuilder.append(shareDir);
      pathBuilder.append("ss");
      pathBuilder.append(shotIndex);
      pathBuilder.append(".jpg");
      String imagePath = pathBuilder.toString();
      shotIndex = shotIndex + 1;
      // The file name cycles through five slots.
      long nextIndex = shotIndex > 4 ? 0 : shotIndex;
      PrefsStore.putLong("ssnum", nextIndex);
      FileOutputStream output = null;
      try {
         output = new FileOutputStream(imagePath);
         // JPEG quality is 90. The stream is closed and nulled before sharing, so the finally
         // block only closes it on the failure paths.
         if(scaled.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
            output.close();
            output = null;
            String caption = " #myalltracks \n" + AppConstants.storeShareText + "\n";
            // When includeCaption is false, null text is passed, which makes shareToPackage send
            // image/jpeg with its fixed text.
            boolean shared = ShareHelper.shareByTarget(activity, target, includeCaption ? caption : null, imagePath);
            EventLogger.logEvent("Func", "Exec", (shared ? "share ok[" : "share notf[") + target + "]", 1L);
            return shared;
         }
         EventLogger.logEvent("Func", "Exec", "share error 1", 1L);
         return false;
      }
      catch(FileNotFoundException e) {
         e.printStackTrace();
         EventLogger.logEvent("Func", "Exec", "share error 2", 1L);
         return false;
      }
      catch(IOException e) {
         e.printStackTrace();
         EventLogger.logEvent("Func", "Exec", "share error 3", 1L);
         return false;
      }
      finally {
         if(output != null) {
            try {
               output.close();
            }
            catch(IOException e) {
               e.printStackTrace();
            }
         }
      }
   }
}
