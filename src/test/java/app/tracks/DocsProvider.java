/*
 * Serves a cache folder under a documents-provider authority and wraps the user's steps around the
 * system picker. put writes a file and makes its bytes readable and writable through the shadow
 * content resolver, both as a document and inside its top folder's tree. query answers the
 * metadata and child listings a folder walk asks for, and pick answers the app's pending activity
 * for result with a uri. register must install the provider before any uri is used. The dialog
 * helpers and waitFor poll while idling the main looper, because the app's work finishes on other
 * threads.
 */
package app.tracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.talravo.mat2.AppTestSupport;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** A documents provider over a test folder (the picker's side), and the user's steps on the map screen. */
public class DocsProvider extends ContentProvider {
    /**
     * Every document and tree uri built here carries this authority, and register installs the
     * provider under it.
     */
    static final String AUTH = "t3.docs";

    static File root() {
        // A document id is the file's path relative to this folder, with "/" between folder names.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs");
    }

    /**
     * Writes a file under the documents folder and gives its document uri. Its bytes are served as
     * streams (also under its top folder's tree): ParcelFileDescriptor needs java.io opened to it.
     */
    static Uri put(String id, byte[] data) throws IOException {
        final File f = new File(root(), id);
        // mkdirs creates missing folders, so nested ids such as "logs/sub/a.gpx" can be put
        // directly.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        Uri uri = DocumentsContract.buildDocumentUri(AUTH, id);
        ShadowContentResolver r = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Each file is reachable by two uris: its plain document uri, and the same id inside the
        // tree of its first path segment. For example "logs/sub/x.kmz" sits in tree "logs", and a
        // top-level id like "track.gpx" becomes its own tree.
        for (Uri u : new Uri[] {uri, DocumentsContract.buildDocumentUriUsingTree(tree(id.split("/")[0]), id)}) {
            // A new stream is opened on every request, so the same file can be read or written
            // more than once; the casts narrow stream's Closeable result.
            r.registerInputStreamSupplier(u, () -> (InputStream) stream(f, true));
            r.registerOutputStreamSupplier(u, () -> (OutputStream) stream(f, false));
        }
        return uri;
    }

    private static Closeable stream(File f, boolean in) {
        try {
            // A failed open is rethrown as an unchecked RuntimeException, so the suppliers in put
            // need no checked exceptions.
            return in ? new FileInputStream(f) : new FileOutputStream(f);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Uri tree(String id) {
        return DocumentsContract.buildTreeDocumentUri(AUTH, id);
    }

    /** Picks the item from the popup that the button opens. */
    static void menu(Activity a, int button, int item) {
        a.findViewById(button).performClick();
        // The newest popup is the one the click opened; its listener is called directly with the
        // item, as a selection would.
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        AppTestSupport.idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a shown dialog whose title or message starts with the text, and gives it. */
    static AlertDialog await(String text) throws Exception {
        // A one-element array lets the lambda hand the match out.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // String.valueOf turns a missing title or message into the text "null" instead of
                // throwing. If several showing dialogs match, the last one in the list is kept.
                if (d.isShowing() && d instanceof AlertDialog && (String.valueOf(shadowOf(d).getTitle()).startsWith(text)
                        || String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(text))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        // This is null if nothing matched in time, because waitFor ends quietly on timeout.
        return found[0];
    }

    static void ok() {
        ok(dialog());
    }

    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /** Answers the picker the app launched with the document and gives the launched intent. */
    static Intent pick(Activity a, Uri uri) {
        // The app must have launched an activity for result first. The result is RESULT_OK with
        // the uri as its data.
        Intent launched = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(launched, Activity.RESULT_OK, new Intent().setData(uri));
        AppTestSupport.idle();
        return launched;
    }

    /** Idles the main looper until the app's worker threads bring the condition about (at most 20 s). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds of 20 ms, about 20 s. There is no failure on timeout, so callers
        // check the condition themselves afterwards.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
        }
    }

    static void register() {
        Robolectric.setupContentProvider(DocsProvider.class, AUTH);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> seg = uri.getPathSegments();
        // Both document and tree uris hold the id in the segment after "document". getPathSegments
        // decodes it, so an id with "/" such as "logs/sub" arrives as one segment.
        String id = seg.get(seg.indexOf("document") + 1);
        File f = new File(root(), id);
        // A last segment of "children" asks for a folder's listing; anything else asks for the
        // document's own row.
        boolean children = "children".equals(seg.get(seg.size() - 1));
        MatrixCursor c = new MatrixCursor(projection);
        for (File r : children ? f.listFiles() : new File[] {f}) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String col = projection[i];
                // Child ids are the parent id plus "/" and the name, so every id stays a path
                // under root. Folders report the directory MIME type and every file reports
                // "text/xml" whatever its extension; any other column is null.
                row[i] = col.equals(Document.COLUMN_DOCUMENT_ID) ? (children ? id + "/" + r.getName() : id)
                        : col.equals(Document.COLUMN_DISPLAY_NAME) ? r.getName()
                        : col.equals(Document.COLUMN_MIME_TYPE) ? (r.isDirectory() ? Document.MIME_TYPE_DIR : "text/xml") : null;
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // The remaining operations do nothing: no type, no inserted uri, and zero rows deleted or
        // updated.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
