/*
 * Background step of the restore screen. It resolves the fragment's selectedUri into a
 * DocumentFile, reads its display name and posts RestoreDoneRunnable to the fragment's handler,
 * along with the open download dialog.
 */
package app.tracks;

import android.app.ProgressDialog;

import androidx.documentfile.provider.DocumentFile;

class RestoreWorker implements Runnable {
   final ProgressDialog dialog;
   final RestoreFragment fragment;
   
   RestoreWorker(RestoreFragment fragment, ProgressDialog dialog) {
      super();
      this.fragment = fragment;
      this.dialog = dialog;
   }
   
   @Override
   public void run() {
      DocumentFile document = DocumentFile.fromSingleUri(this.fragment.getContext(), this.fragment.selectedUri);
      String fileName = document.getName();
      this.fragment.handler.post(new RestoreDoneRunnable(this, document, fileName));
   }
}
