/*
 * Answers whether a directory with the fixed folder name sits in the parent of the public
 * Downloads directory, which is the shared storage root.
 */
package app.data;

import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

/**
 * Tells whether the old photo folder exists: MyAllTracks beside Downloads on shared storage,
 * the folder that the photo restore (MapFragment.pickRestoreFolder) offers.
 */
public class PhotoUpdateChecker {
    public PhotoUpdateChecker(FragmentActivity activity) {
    }

    public boolean isUpdateNeeded() {
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A plain file with that name gives false.
        return new File(dl.getParentFile(), "MyAllTracks").isDirectory();
    }
}
