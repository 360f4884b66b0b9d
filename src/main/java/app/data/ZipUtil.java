/*
 * Extracts a zip stream into a destination directory, skipping any entry whose canonical path
 * falls outside that directory. I/O problems are returned as accumulated error text instead of
 * being thrown. The text starts out null, so a null return means nothing was recorded. The first
 * appended code produces a string beginning with "null".
 */
package app.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ZipUtil {
    /**
     * The path must match exactly or start with the base plus a separator, so "/data/out" accepts
     * "/data/out/a" but rejects "/data/outer".
     */
    private static boolean isInside(String path, String basePath) {
        if (path.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.startsWith(prefix);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static String unzip(InputStream inputStream, String destPath) {
        String error = null;
        File destDir = new File(destPath);
        ZipInputStream zIn = new ZipInputStream(new BufferedInputStream(inputStream));
        while (true) {
            ZipEntry entry;
            try {
                entry = zIn.getNextEntry();
            } catch (IOException e) {
                // A failure reading the next entry ends extraction and returns the earlier errors
                // plus this one.
                return error + ":z01:" + e;
            }
            if (entry == null) {
                return error;
            }
            File f = new File(destDir, entry.getName());
            String canonicalizedNewPath;
            String canonicalizedDestPath;
            try {
                canonicalizedNewPath = f.getCanonicalPath();
                // The destination is canonicalised the same way as the entry, so symlinks and "."
                // segments compare in one form.
                canonicalizedDestPath = new File(destDir, ".").getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
                error = error + ":z00:" + e;
                // An entry whose path cannot be resolved is recorded and skipped, and extraction
                // continues.
                continue;
            }
            if (!isInside(canonicalizedNewPath, canonicalizedDestPath)) {
                // An entry such as "../x" resolves outside the destination and is dropped without
                // adding any error text.
                continue;
            }
            if (entry.isDirectory()) {
                f.mkdirs();
                continue;
            }
            BufferedOutputStream bo = null;
            try {
                // The wrapper reads only the current entry, because zIn returns -1 at the entry's
                // end. It is never closed, since closing it would close zIn.
                InputStream is = new BufferedInputStream(zIn);
                // f was built under destDir, so its parent is non-null.
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                bo = new BufferedOutputStream(new FileOutputStream(f));
                int read = 0;
                byte[] temp = new byte[512];
                while (-1 != (read = is.read(temp))) {
                    bo.write(temp, 0, read);
                }
            } catch (FileNotFoundException e2) {
                // A write failure is recorded and the loop moves on to the next entry, possibly
                // leaving a partly written file.
                error = error + ":z09:" + e2;
            } catch (IOException e3) {
                error = error + ":z09:" + e3;
            } catch (Throwable th) {
                // Unchecked exceptions close the output and then propagate, which ends the whole
                // extraction.
                if (bo != null) {
                    try {
                        bo.close();
                    } catch (IOException e) {
                    }
                }
                throw th;
            }
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e1) {
                    // A close failure appends ":z10:" without the exception text.
                    error = new StringBuilder().append(error).append(":z10:").toString();
                }
            }
        }
    }
}
