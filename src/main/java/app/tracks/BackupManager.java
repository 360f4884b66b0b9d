/*
 * Backs up and restores the app's SQLite database files. backupDatabases gathers the .db and
 * .db-journal files into one backup file, made of a 24-byte magic header followed by a zip whose
 * entry bytes are XORed with 0x55. exportBackup rebuilds that file and then writes the whole
 * backup folder as a plain zip to a caller's stream. restoreBackup reverses the first step: it
 * skips the header, unzips and un-XORs into a staging folder, and only then replaces the database
 * files. readBackupHeader checks the header's version, and all paths come from the host activity's
 * files directory and database path.
 */
package app.tracks;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.data.EventLogger;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupManager {

    private FragmentActivity host;
    /**
     * The magic is exactly 24 characters, with the version digits "0001" at offsets 19–22;
     * extractBackup and readBackupHeader both read exactly 24 bytes, so changing its length breaks
     * both.
     */
    final String magic = "MyAllTracksBackup.v0001:";
    /**
     * Highest header version that readBackupHeader accepts.
     */
    final int version = 1;

    public BackupManager (FragmentActivity host) {
        this.host = host;
    }

    /**
     * Recurses with addFolderToZip. The entry name is the folder path plus the file name, so path
     * "B" and file "x.backup" give "B/x.backup". putNextEntry closes any earlier open entry.
     * Errors are logged and rethrown so zipFolder also sees them.
     */
    private void addFileToZip(final String path, String srcFile, ZipOutputStream zip) throws IOException {

        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            addFolderToZip(path, srcFile, zip);
        } else {
            byte[] buf = new byte[1024];
            String entryName = path + "/" + folder.getName();
            int len;
            try (FileInputStream in = new FileInputStream(srcFile)) {
                zip.putNextEntry(new ZipEntry(entryName));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
            } catch (java.io.FileNotFoundException fnr) {
                EventLogger.logEvent ("ERROR", "Error", "addFileToZip.1:" + fnr.getMessage() + ":" + entryName, 1L);
                throw fnr;
            } catch (java.io.IOException io) {
                EventLogger.logEvent ("ERROR", "Error", "addFileToZip.2:" + io.getMessage() + ":" + entryName, 1L);
                throw io;
            }
        }
    }

    /**
     * On the top call the path is "", so the folder's own name becomes the first path segment. A
     * folder named B holding x.backup therefore yields the entry "B/x.backup".
     */
    private void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws IOException {
        File folder = new File(srcFolder);

        for (String fileName : folder.list()) {
            if (path.equals("")) {
                addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip);
            } else {
                addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip);
            }
        }
    }

    /**
     * XORs every byte of the whole array with 0x55 in place. Applying it twice restores the input,
     * so the same method both scrambles and unscrambles.
     */
    private void scramble(byte[] ba) {
        for (int i = 0; i < ba.length; i++) {
            ba[i] ^= 0x55;
        }
    }

    /**
     * Returns 0 on success, -1 if the file cannot be created, -2 if the header cannot be written,
     * and -4 if writing the zip fails. The magic is written straight to the FileOutputStream
     * before it is wrapped, so it sits uncompressed ahead of the zip data. Entries use bare file
     * names, and a listed file that cannot be opened is skipped.
     */
    private int zipFiles(List<String> _files, String zipFileName) {
        int BUFFER = 1024;
        byte data[] = new byte[BUFFER];
        ZipOutputStream out;
        FileOutputStream dest;
        try {
            dest = new FileOutputStream(zipFileName);
            dest.write (magic.getBytes());
            out = new ZipOutputStream(dest);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }
        try {
            for (int i = 0; i < _files.size(); i++) {
                // Now data to be compressed
                File f = new File (_files.get(i));
                try (FileInputStream fi = new FileInputStream(_files.get(i))) {
                    String entryName = f.getName();
                    ZipEntry entry = new ZipEntry(entryName);
                    out.putNextEntry(entry);

                    int count;

                    // Only the first count bytes of the scrambled buffer reach the zip.
                    while ((count = fi.read(data)) != -1) {
                        scramble (data);
                        out.write(data, 0, count);
                    }
                    out.closeEntry();

                } catch (java.io.FileNotFoundException e) {
                }
            }
            // Closing writes the zip's central directory; without it the archive cannot be read
            // back.
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return -4;
        } finally {
            // After out.close() the file is already closed and this does nothing.
            try {
                dest.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Copies in 4 KB chunks until end of stream and leaves both streams open for the caller.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[4096];
        int n = 0;
        while ((n = input.read(buf)) != -1) {
            output.write(buf, 0, n);
        }
    }

    /**
     * Deletes each entry in the database directory and ignores the results. File.delete fails on a
     * non-empty folder, so subfolders with content remain.
     */
    private void clearDatabaseDir() {
        String path = getDatabaseDir();
        String[] children = new File(path).list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                String fullPath = path + "/" + children[i];
                new File(fullPath).delete();
            }
        }
    }

    /**
     * Reverses zipFiles. It discards the 24-byte header so ZipInputStream starts at the first zip
     * record, then un-XORs each entry and writes it to toDirectory plus the bare name, so
     * toDirectory must end with a separator. Returns 0, -1 if a file cannot be opened, or -2 on
     * another I/O error.
     */
    private int extractBackup(String backupFile, String toDirectory) {
        ZipInputStream zipFile = null;
        BufferedOutputStream bufferOut = null;

        int _size = 1024;
        try {
            FileInputStream fis = new FileInputStream(backupFile);
            byte[] header = new byte[25];
            fis.read(header, 0, 24);
            zipFile = new ZipInputStream(fis);
            ZipEntry ze;
            while ((ze = zipFile.getNextEntry()) != null) {
                File file = new File(toDirectory, ze.getName());
                // The result is not used: entries are written under their bare file name only
                file.getCanonicalPath().startsWith(toDirectory);
                bufferOut = new BufferedOutputStream(
                        new FileOutputStream(toDirectory + file.getName()));
                byte[] buffer = new byte[_size];
                int count;
                while ((count = zipFile.read(buffer)) != -1) {
                    // A second XOR with 0x55 restores the bytes that zipFiles scrambled.
                    scramble (buffer);
                    bufferOut.write(buffer, 0, count);
                }
                zipFile.closeEntry();
                // Each output file is closed inside the loop; the finally block closes the last
                // one again, which has no further effect.
                bufferOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (bufferOut != null) {
                    bufferOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private File getBackupDir() {
        return new File (getBackupPath ());
    }

    /**
     * Files directory plus "/" plus the backup subfolder, always ending in a separator.
     */
    public String getBackupPath() {
        return getFilesPath() + "MyAllTracks/";
    }

    /**
     * Points at the same folder as getBackupPath but has no trailing separator, and it is computed
     * from the activity passed in.
     */
    public static String getAppDataPath(FragmentActivity fragmentActivity) {
        return fragmentActivity.getBaseContext().getFilesDir().getPath() + "/MyAllTracks";
    }

    /**
     * Gives a name of the form YYYYMMDD-HHMMSS.mapping. Calendar.MONTH counts from 0, hence the
     * +1, so January prints as 01.
     */
    public static String timestampName() {
        Calendar calendar = Calendar.getInstance();

        return String.format ("%d%02d%02d-%02d%02d%02d.mapping",
                calendar.get (Calendar.YEAR),
                calendar.get (Calendar.MONTH) + 1,
                calendar.get (Calendar.DATE),
                calendar.get (Calendar.HOUR_OF_DAY),
                calendar.get (Calendar.MINUTE),
                calendar.get (Calendar.SECOND));
    }

    /**
     * Asks for the path of a database named "test" and drops its last 5 characters ("/test"):
     * ".../databases/test" becomes ".../databases", with no trailing separator.
     */
    private String getDatabaseDir() {
        File f = host.getDatabasePath("test");
        String path = f.getAbsolutePath();
        return path.substring (0, path.length() - 5);
    }

    /**
     * Writes a plain zip with no header or XOR. Closing the ZipOutputStream also closes os. Errors
     * are logged and rethrown.
     */
    private void zipFolder (String sourceFolder, OutputStream os) throws IOException {
        try {
            ZipOutputStream zos = new ZipOutputStream (os);
            addFolderToZip ("", sourceFolder, zos);
            zos.flush ();
            zos.close ();
        }catch (java.io.FileNotFoundException e) {
            EventLogger.logEvent ("ERROR", "Error", "zipFolder.1:" + e.getMessage (), 1L);
            throw e;
        }catch (java.io.IOException e) {
            EventLogger.logEvent ("ERROR", "Error", "zipFolder.2:" + e.getMessage (), 1L);
            throw e;
        }
    }

    /**
     * Refreshes the backup file with backupDatabases before zipping the backup folder into os. The
     * uri is used only for its display name, which is returned. Returns null if either step fails.
     */
    public String exportBackup (Uri uri, OutputStream os) {
        DocumentFile df = DocumentFile.fromSingleUri (host.getBaseContext (), uri);
        String datadir = getBackupPath ();
        int backup_result = backupDatabases ();
        if (backup_result == 0) {
            try {
                zipFolder(datadir, os);
            } catch (Exception e) {
                EventLogger.logEvent ("ERROR", "Error", "backup2.2:", 1L);
                return null;
            }
        }else {
            EventLogger.logEvent ("ERROR", "Error", "backup2.1:" + backup_result, 1L);
            return null;
        }
        return df.getName ();
    }

    /**
     * Keeps names whose first ".db" ends the name ("a.db": index 1 == 4-3) or whose first
     * ".db-journal" ends it ("a.db-journal": index 1 == 12-11). Returns the zipFiles code, or -10
     * if the directory cannot be listed.
     */
    public int backupDatabases() {
        String path = getDatabaseDir();
        ensureBackupDir();
        String[] children = new File(path).list();
        if (children != null) {
            List<String> _files = new ArrayList<String>();
            for (int i = 0; i < children.length; i++) {
                String fname = children[i];
                if ((fname.indexOf(".db") == fname.length() - 3) ||
                        (fname.indexOf(".db-journal") == fname.length() - 11)) {
                    _files.add(path + "/" + fname);
                }
            }
            String backupFile = getBackupFile();
            return zipFiles(_files, backupFile);
        }
        return -10;
    }

    // The header is the 24-byte magic string with a four-digit version at offset 19.
    //
    // return values:
    //   null: the backup's version is supported
    //   otherwise a trace of the steps taken and the reason the check failed
    public String readBackupHeader (String backupFile) {
        // Each ":pNN." marker appended to result records a step reached, so a failure string shows
        // how far the check got. For the current magic, substring(19, 23) is "0001", giving 1 ≤ 1,
        // so the method returns null. A file shorter than 24 bytes leaves zero bytes in that
        // slice, so parsing it fails and the method goes down the NumberFormatException path.
        InputStream is = null;
        String result = "";
        result += ":p01.";
        boolean supported = false;

        try {
            is = new FileInputStream (backupFile);
            result += ":p02.";
            byte[] header = new byte[25];
            result += ":p03.";
            is.read (header, 0, 24);
            result += ":p04.";
            String header_str = new String (header);
            result += ":p05.";
            String version_str = header_str.substring (19, 23);
            result += ":p06." + version_str + ".";
            int version = Integer.valueOf (version_str);
            // Any version up to and including this.version is accepted, so older backups pass.
            if (version <= this.version) {
                supported = true;
            } else {
                result += ":p10.1," + version;
            }
        } catch (java.lang.NumberFormatException nfe) {
            result += ":p11" + nfe;
            nfe.printStackTrace();
        } catch (java.io.FileNotFoundException fnr) {
            result += ":p12" + fnr;
            fnr.printStackTrace();
        } catch (java.io.IOException io) {
            result += ":p13" + io;
            io.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException io) {
                    result += ":p14" + io;
                    io.printStackTrace();
                }
            }
        }
        return supported ? null : result;
    }

    /**
     * Creates the folder along with any missing parents; the result is not checked.
     */
    public void ensureBackupDir () {
        File backupDir = getBackupDir ();
        backupDir.mkdirs ();
    }

    public String getFilesPath() {
        return host.getBaseContext().getFilesDir().getPath() + "/";
    }

    public String getBackupFile() {
        return getBackupPath () + "/myalltracks.backup";
    }

    /**
     * Picks, at random, a database file whose name starts with "hm_16_", ends in ".db" and is
     * larger than 32768 bytes. Math.random() is below 1, so x runs from 0 to size-1: with 3
     * candidates, 0.7 gives floor(2.1) = 2. Returns null when there is no candidate.
     */
    public String pickRandomDatabase()
    {
        String path = getDatabaseDir();
        String[] children = new File(path).list();
        List<String> _files = new ArrayList<String>();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                String fname = children[i];
                if ((fname.indexOf(".db") == fname.length() - 3) && fname.indexOf ("hm_16_") == 0) {
                    String fullPath = path + "/" + fname;
                    File f = new File (fullPath);
                    if (f.length() > 32768) {
                        _files.add (fullPath);
                    }
                }
            }
        }
        int x = (int) Math.floor (Math.random () * _files.size ());
        String database = null;
        if (_files.size () > 0) {
            database = _files.get (_files.size () >= x ? x : 0);
        }
        return database;
    }

    public String getSharePath() {
        return getFilesPath() + "share/";
    }

    /**
     * Returns the extractBackup code. Only when it is 0 are the current databases deleted and the
     * staged files renamed into the database directory; otherwise the staged files are deleted so
     * the next restore starts with an empty staging folder.
     */
    public int restoreBackup (String backupFile) {
        String dbDir = getDatabaseDir() + "/";
        // Extracts into a staging folder first, so a backup that fails to extract leaves the
        // current databases in place.
        File stage = new File(getFilesPath() + "restore/");
        stage.mkdirs();
        int result = extractBackup (backupFile, stage.getPath() + "/");
        if (result == 0) {
            clearDatabaseDir ();
        }
        for (File f : stage.listFiles()) {
            if (result == 0) {
                f.renameTo(new File(dbDir + f.getName()));
            } else {
                f.delete();
            }
        }
        return result;
    }

}
