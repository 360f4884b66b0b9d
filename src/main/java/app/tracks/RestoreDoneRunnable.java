/*
 * Runs on the fragment's handler after RestoreWorker has resolved the chosen document. It closes
 * the download progress dialog and asks the user to confirm restoring that file by name. OK starts
 * the restore and the cancel button returns to the main activity.
 */
package app.tracks;

import android.app.AlertDialog;

import androidx.documentfile.provider.DocumentFile;

import org.talravo.mat2.R;

class RestoreDoneRunnable implements Runnable {
   final RestoreWorker worker;
   final DocumentFile document;
   final String name;
   
   RestoreDoneRunnable(RestoreWorker worker, DocumentFile document, String name) {
      super();
      this.worker = worker;
      this.document = document;
      this.name = name;
   }
   
   @Override
   public void run() {
      this.worker.dialog.dismiss();
      this.worker.dialog.hide();
      new AlertDialog.Builder(this.worker.fragment.getActivity()).setTitle(this.worker.fragment.loadString(R.string.msg_rs_title)).setMessage(String.format(this.worker.fragment.loadString(R.string.msg_rs_msg), this.document.getName())).setPositiveButton("OK", new ConfirmRestoreClickListener(this)).setNegativeButton(this.worker.fragment.loadString(R.string.msg_cancel), new CancelClickListener(this)).show();
   }
}
