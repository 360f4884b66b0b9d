/*
 * Cancel button handler for the restore confirmation dialog: it leaves the restore screen by
 * sending the user back to the main activity.
 */
package app.tracks;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
   final RestoreDoneRunnable doneRunnable;
   
   CancelClickListener(RestoreDoneRunnable doneRunnable) {
      super();
      this.doneRunnable = doneRunnable;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.doneRunnable.worker.fragment.returnToMainActivity();
   }
}
