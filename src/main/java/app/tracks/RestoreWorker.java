package app.tracks;

import android.app.ProgressDialog;

import app.data.FileUtil;
import c0.a_2;

/**
 * Runs on workerThread. Resolves the selected document and its file name, then posts
 * RestoreDoneRunnable to the fragment's handler for the UI step.
 */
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
      a_2 document = a_2.a(this.fragment.z(), this.fragment.selectedUri);
      String fileName = FileUtil.getFileName(document, this.fragment.z());
      this.fragment.handler.post(new RestoreDoneRunnable(this, document, fileName));
   }
}
