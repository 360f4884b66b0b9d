/*
 * Drives the restore screen from start to finish. onStart creates the UI handler and starts a
 * worker that resolves the selected document. That worker's confirm dialog calls restoreFromUri,
 * which stops MyService, unzips the document into the app's files directory on a background thread
 * and hands the extracted backup to restoreFile. restoreFile checks the backup header, restores
 * the backup and posts a result dialog. Its OK runs runCalc, which recomputes stored totals and
 * then returns to the main activity. Background steps report back through handler, and the OK
 * button of each error dialog returns to the main activity.
 */
package app.tracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.data.AppUtils;
import app.data.CellIndex;
import app.data.EventLogger;
import app.data.PrefsStore;
import app.data.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.talravo.mat2.MyService;
import org.talravo.mat2.R;

public class RestoreFragment extends Fragment {
   /**
    * The Calc dialog shown while runCalc's thread works; dismissCalcDialog closes and clears it.
    */
   private ProgressDialog calcDialog;
   /**
    * Set while the stats thread runs; the posted cleanup clears it on the UI thread.
    */
   private Thread calcThread;
   /**
    * Set in onStart on the thread that runs it. Background threads post all UI work through it, so it
    * must exist before any worker starts.
    */
   public Handler handler;
   /**
    * Progress dialog from showRestoreProgress; the unzip thread dismisses it at the end.
    */
   private ProgressDialog restoreDialog;
   /**
    * RestoreWorker reads it, and so does the confirm button at click time. It must be set through
    * setSelectedUri before onStart starts the download.
    */
   Uri selectedUri;
   /**
    * Holds the latest background thread: first the document lookup from startDownload, then the
    * unzip thread from restoreFromUri.
    */
   private Thread workerThread;
   
   public RestoreFragment() {
      super();
      this.calcDialog = null;
      this.calcThread = null;
      this.handler = null;
      this.restoreDialog = null;
      this.selectedUri = null;
   }
   
   /**
    * Resolves the string through the host activity, so the fragment must be attached; restoreFile
    * also calls it off the UI thread.
    */
   final String loadString(int resId) {
      return this.getActivity().getString(resId);
   }
   
   /**
    * Style 0 is the spinner style. The dialog is shown here and returned so runCalc can keep it
    * for dismissCalcDialog.
    */
   private ProgressDialog createCalcDialog() {
      final ProgressDialog dialog = new ProgressDialog(this.getActivity());
      final boolean disabled = false;
      final int style = 0;
      dialog.setTitle("Calc");
      dialog.setMessage("");
      dialog.setIndeterminate(disabled);
      dialog.setProgressStyle(style);
      dialog.setMax(100);
      dialog.incrementProgressBy(30);
      dialog.incrementSecondaryProgressBy(70);
      dialog.setCancelable(disabled);
      dialog.show();
      return dialog;
   }
   
   /**
    * Runs on the unzip thread, so each dialog is posted through handler. A missing file, or a
    * non-null result from readBackupHeader, ends in a dialog whose OK returns to the main
    * activity. Otherwise restoreBackup runs right here on the background thread.
    */
   private void restoreFile(final String filePath) {
      BackupManager backupManager = new BackupManager(this.getActivity());
      if(new File(filePath).exists()) {
         String backupError = backupManager.readBackupHeader(filePath);
         if(backupError != null) {
            final String errorDetail = backupError;
            Runnable versionErrorTask = new Runnable() {
               @Override public void run() {
                  EventLogger.logEvent("GUI", "Button_Click", "restore version error", 1L);
                  final AlertDialog.Builder builder = new AlertDialog.Builder(RestoreFragment.this.getActivity());
                  builder.setTitle(RestoreFragment.this.loadString(R.string.msg_bu_ve));
                  builder.setMessage(String.format(RestoreFragment.this.loadString(R.string.msg_pz_ud), filePath) + ":" + errorDetail);
                  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override public void onClick(final DialogInterface dialog, final int which) {
                        RestoreFragment.this.returnToMainActivity();
                     }
                  });
                  builder.setCancelable(false);
                  builder.create().show();
               }
            };
            handler.post(versionErrorTask);
         }
         else {
            // A result of 0 picks msg_rs_ok and any other value picks msg_rs_ng; either way, OK
            // leads on to runCalc.
            int resultRes = backupManager.restoreBackup(filePath) == 0 ? R.string.msg_rs_ok : R.string.msg_rs_ng;
            final String resultMessage = this.loadString(resultRes);
            handler.post(new Runnable() {
               @Override public void run() {
                  final AlertDialog.Builder builder = new AlertDialog.Builder(RestoreFragment.this.getActivity());
                  builder.setTitle(RestoreFragment.this.loadString(R.string.msg_rs_title2));
                  builder.setMessage(resultMessage);
                  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                     @Override public void onClick(final DialogInterface dialog, final int which) {
                        RestoreFragment.this.runCalc();
                     }
                  });
                  builder.setCancelable(false);
                  builder.create().show();
               }
            });
         }
      }
      else {
         Runnable notFoundTask = new Runnable() {
            @Override public void run() {
               EventLogger.logEvent("GUI", "Button_Click", "restore file not found", 1L);
               final AlertDialog.Builder builder = new AlertDialog.Builder(RestoreFragment.this.getActivity());
               builder.setTitle(RestoreFragment.this.loadString(R.string.msg_bu_nf));
               builder.setMessage("[" + filePath + "]");
               builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  @Override public void onClick(final DialogInterface dialog, final int which) {
                     RestoreFragment.this.returnToMainActivity();
                  }
               });
               builder.setCancelable(false);
               builder.create().show();
            }
         };
         handler.post(notFoundTask);
      }
   }
   
   /**
    * Shows the non-cancelable download dialog and gives it to RestoreWorker, whose
    * RestoreDoneRunnable closes it; the worker reads selectedUri on its own thread.
    */
   private void startDownload() {
      ProgressDialog dialog = new ProgressDialog(this.getActivity());
      final boolean disabled = false;
      final int style = 0;
      dialog.setTitle("now downloading...");
      dialog.setMessage("");
      dialog.setIndeterminate(disabled);
      dialog.setProgressStyle(style);
      dialog.setMax(100);
      dialog.incrementProgressBy(30);
      dialog.incrementSecondaryProgressBy(70);
      dialog.setCancelable(disabled);
      dialog.show();
      this.workerThread = new Thread(new RestoreWorker(this, dialog));
      this.workerThread.start();
   }
   
   /**
    * Runs on the UI thread after the stats are stored. Besides closing the dialog, it starts
    * recording again through AppUtils, since showRestoreProgress stopped MyService.
    */
   private void dismissCalcDialog() {
      this.calcDialog.dismiss();
      this.calcDialog = null;
      AppUtils.startRecordingService(this.getActivity().getBaseContext());
   }
   
   /**
    * Locking turns configuration orientation 1 (portrait) into request 1
    * (SCREEN_ORIENTATION_PORTRAIT), and 2 (landscape) into request 0
    * (SCREEN_ORIENTATION_LANDSCAPE). Any other value leaves the request as it was. Unlocking
    * requests -1, SCREEN_ORIENTATION_UNSPECIFIED.
    */
   private void setOrientationLocked(boolean lock) {
      Activity activity = this.getActivity();
      if(lock) {
         int orientation = this.getResources().getConfiguration().orientation;
         switch(orientation) {
            case 1: {
               activity.setRequestedOrientation(1);
               break;
            }
            case 2: {
               activity.setRequestedOrientation(0);
               break;
            }
         }
      }
      else {
         activity.setRequestedOrientation(-1);
      }
   }
   
   /**
    * The activity is finished and its task sent to the back, then that same activity starts
    * MainActivity by explicit package and class name with a VIEW action.
    */
   final void returnToMainActivity() {
      Intent intent = new Intent("android.intent.action.VIEW");
      FragmentActivity activity = this.getActivity();
      activity.finish();
      activity.moveTaskToBack(true);
      intent.setClassName("org.talravo.mat2", "org.talravo.mat2.MainActivity");
      activity.startActivity(intent);
   }
   
   /**
    * calcDialog is assigned before the thread starts because the posted cleanup dismisses it
    * through dismissCalcDialog.
    */
   private void runCalc() {
      this.calcDialog = this.createCalcDialog();
      this.calcThread = new Thread(new Runnable() {
         @Override public void run() {
            CellIndex cellIndex = new CellIndex(RestoreFragment.this.getActivity());
            RestoreFragment fragment = RestoreFragment.this;
            HistoryStatsLoader statsLoader = new HistoryStatsLoader(fragment.getActivity(), cellIndex);
            // These one-element arrays act as output parameters that collectStats fills; the
            // values are then stored in PrefsStore under area1, area2, cell1 and cell2.
            double[] area1 = new double[1];
            double[] area2 = new double[1];
            long[] cell1 = new long[1];
            long[] cell2 = new long[1];
            statsLoader.collectStats(area1, area2, cell1, cell2);
            PrefsStore.putDouble("area1", area1[0]);
            PrefsStore.putDouble("area2", area2[0]);
            PrefsStore.putLong("cell1", cell1[0]);
            PrefsStore.putLong("cell2", cell2[0]);
            RestoreFragment.this.handler.post(new Runnable() {
               @Override public void run() {
                  RestoreFragment.this.dismissCalcDialog();
                  RestoreFragment.this.setOrientationLocked(false);
                  RestoreFragment.this.calcThread = null;
                  RestoreFragment.this.returnToMainActivity();
               }
            });
         }
      });
      this.calcThread.start();
   }
   
   /**
    * MyService is stopped before the dialog appears and before restoreFromUri starts its thread;
    * the dialog is kept in restoreDialog for that thread to dismiss.
    */
   private void showRestoreProgress(String title) {
      FragmentActivity activity = this.getActivity();
      activity.stopService(new Intent(activity.getBaseContext(), MyService.class));
      ProgressDialog dialog = new ProgressDialog(this.getActivity());
      final boolean disabled = false;
      final int style = 0;
      dialog.setTitle(title);
      dialog.setMessage("");
      dialog.setIndeterminate(disabled);
      dialog.setProgressStyle(style);
      dialog.setMax(100);
      dialog.incrementProgressBy(30);
      dialog.incrementSecondaryProgressBy(70);
      dialog.setCancelable(disabled);
      dialog.show();
      this.restoreDialog = dialog;
   }
   
   /**
    * Called by the confirm button with the document's display name and URI; the work runs on a new
    * thread stored in workerThread.
    */
   final void restoreFromUri(final String fileName, final Uri uri) {
      this.showRestoreProgress("Restore");
      this.workerThread = new Thread(new Runnable() {
         @Override public void run() {
            boolean unzipped = false;
            String errorMessage = "";
            // An empty child name gives the files directory itself, which is created here if
            // absent.
            File extDir = new File(RestoreFragment.this.getContext().getFilesDir(), "");
            if(!extDir.exists()) {
               extDir.mkdirs();
            }
            // Only names without "myalltracks.backup" are unzipped. Other names, like an archive
            // that fails to open, end in the error dialog.
            if(fileName.indexOf("myalltracks.backup") == -1) {
               String targetPath = extDir.getPath();
               try {
                  // A null stream or an IOException only appends to errorMessage and leaves
                  // unzipped false; a null stream, for example, yields ":openInputStream:".
                  InputStream input = RestoreFragment.this.getActivity().getContentResolver().openInputStream(uri);
                  if(input == null) {
                     errorMessage = errorMessage + ":" + "openInputStream:";
                  }
                  else {
                     // A null return from unzip counts as success; any other value is error text.
                     String unzipError = ZipUtil.unzip(input, targetPath);
                     if(unzipError == null) {
                        unzipped = true;
                     }
                     else {
                        errorMessage = errorMessage + ":" + unzipError + ":";
                     }
                  }
               }
               catch(IOException e) {
                  errorMessage = errorMessage + ":" + e + ":";
               }
            }
            // The error dialog shows msg_pz_ud formatted with fileName, followed directly by the
            // collected error text.
            if(!unzipped) {
               final String errorMsg = errorMessage;
               RestoreFragment.this.handler.post(new Runnable() {
                  @Override public void run() {
                     EventLogger.logEvent("GUI", "Button_Click", "restore unzip error", 1L);
                     final AlertDialog.Builder builder = new AlertDialog.Builder(RestoreFragment.this.getActivity());
                     builder.setTitle("restore error.");
                     builder.setMessage(String.format(RestoreFragment.this.loadString(R.string.msg_pz_ud), fileName) + errorMsg);
                     builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, final int which) {
                           RestoreFragment.this.returnToMainActivity();
                        }
                     });
                     builder.setCancelable(false);
                     builder.create().show();
                  }
               });
            }
            else {
               // The archive is expected to hold MyAllTracks/myalltracks.backup; if it does not,
               // restoreFile shows its not-found dialog.
               RestoreFragment.this.restoreFile(extDir.getPath() + "/MyAllTracks/myalltracks.backup");
            }
            // Dialog.dismiss may be called from any thread; the dialogs above are already posted.
            RestoreFragment.this.restoreDialog.dismiss();
         }
      });
      this.workerThread.start();
   }
   
   @Override
   public void onStart() {
      super.onStart();
      EventLogger.setScreen("RestoreView");
      // Each onStart builds a new handler and starts another download pass, with its own dialog
      // and worker.
      this.handler = new Handler();
      this.startDownload();
   }
   
   public void setSelectedUri(Uri uri) {
      this.selectedUri = uri;
   }
   
   @Override
   public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated without attaching to the container; the restore flow itself starts from onStart.
      return inflater.inflate(R.layout.fragment_restore, container, false);
   }
}
