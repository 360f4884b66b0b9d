/*
 * Confirm button handler for the restore dialog: it starts restoring the chosen document, passing
 * its display name and the fragment's selectedUri as read at click time.
 */
package app.tracks;

import android.content.DialogInterface;

class ConfirmRestoreClickListener implements DialogInterface.OnClickListener {
   final RestoreDoneRunnable doneRunnable;
   
   ConfirmRestoreClickListener(RestoreDoneRunnable doneRunnable) {
      super();
      this.doneRunnable = doneRunnable;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.doneRunnable.worker.fragment.restoreFromUri(this.doneRunnable.name, this.doneRunnable.worker.fragment.selectedUri);
   }
}
