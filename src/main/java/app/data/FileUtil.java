/*
 * Copies a file or directory tree to a new location. It also turns a document picked through the
 * storage framework into a file path backed by an open descriptor.
 */
package app.data;

import android.content.Context;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public abstract class FileUtil {
    /**
     * Returns the destination path of each regular file copied; directories are created but not
     * listed. A missing source yields an empty list, and a file whose copy fails is skipped
     * silently.
     */
    public static ArrayList copyRecursively(String srcPath, String destPath) {
        ArrayList destPaths = new ArrayList();
        File src = new File(srcPath);
        File dest = new File(destPath);

        if (!src.exists()) {
            return destPaths;
        }

        if (src.isFile()) {
            try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest)) {
                // android.os.FileUtils.copy needs API level 29 or later.
                FileUtils.copy(in, out);
                destPaths.add(destPath);
            } catch (Exception e) {

            }
        } else if (src.isDirectory()) {
            dest.mkdirs();
            File[] list = src.listFiles();
            // listFiles returns null on an I/O error, which leaves that directory empty in the
            // copy.
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    destPaths.addAll(copyRecursively(srcPath + "/" + list[i].getName(), destPath + "/" + list[i].getName()));
                }
            }
        }
        return destPaths;
    }

    // Returns a path to the opened descriptor; the detached descriptor stays open for the caller.
    public static String resolveFilePath(DocumentFile backupArchive, Context context) {
        if (backupArchive != null && backupArchive.isFile()) {
            try {
                ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(backupArchive.getUri(), "r");
                if (fileDescriptor != null) {
                    // detachFd hands over the raw descriptor, so closing or collecting the
                    // ParcelFileDescriptor does not close it. The /proc/self/fd path then reaches
                    // the same open file from inside this process.
                    int fd = fileDescriptor.detachFd();
                    return "/proc/self/fd/" + fd;
                }
            } catch (FileNotFoundException e) {
                return "";
            }
        } else if (backupArchive != null && backupArchive.isDirectory()) {
            try {
                ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(backupArchive.getUri(), "r");
                if (fileDescriptor != null) {
                    int fd = fileDescriptor.detachFd();
                    return "/proc/self/fd/" + fd;
                }
            } catch (FileNotFoundException e) {
            }
        }
        // An empty string means the document was null, was neither a file nor a directory, or
        // could not be opened.
        return "";
    }
}
