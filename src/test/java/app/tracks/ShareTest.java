/*
 * Opens the map screen, fires entries of its menus through DocsProvider.menu and inspects the
 * intent the activity started. Each test checks the outcome in that started intent: plain text
 * sharing, screenshot sharing through a content URI with a watermark drawn on the image, and the
 * store, search and privacy pages. Native graphics mode makes the saved screenshot hold real
 * pixels, so its colours can be compared.
 */
package app.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.talravo.mat2.AppTestSupport;
import org.talravo.mat2.MainActivity;
import org.talravo.mat2.R;

import java.io.File;
import java.nio.file.Files;

/** Job 15: sharing the app and the map, and the pages the menu opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * A fresh map-screen activity for each test, created in setUp.
     */
    MainActivity a;

    @Before
    public void setUp() {
        a = AppTestSupport.startMapScreen().get();
    }

    /**
     * Returns the activity intent that the chosen menu item started, or null if it started none.
     */
    Intent sent(int button, int item) {
        DocsProvider.menu(a, button, item);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void shareTheAppText() {
        Intent send = sent(R.id.btn_share_ss, R.id.menu_share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(a.getString(R.string.share_msg), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Reads the whole file and decodes it; BitmapFactory gives null when the bytes are not an
     * image.
     */
    static Bitmap decode(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Test
    public void shareTheMapWithItsWatermark() throws Exception {
        // The started intent is a wrapper; the share itself sits in its EXTRA_INTENT.
        Intent send = sent(R.id.btn_share_ss, R.id.menu_share_ss).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://org.talravo.mat2.fileprovider/files/share/ss0.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(AppConstants.storeShareText));
        // Each screenshot share writes the next numbered file in the share folder: ss0 here, and
        // ss1 for the second share below.
        Bitmap shot = decode(new File(a.getFilesDir(), "share/ss0.jpg"));
        // The watermark's box darkens the map behind it; the map beside it keeps its colour.
        int box = shot.getPixel(120, 5);
        int map = shot.getPixel(120, 60);
        // The box pixel's red must be more than 60 below the map pixel's, so a box that only tints
        // the map slightly fails.
        assertTrue(Color.red(box) + 60 < Color.red(map));

        send = sent(R.id.btn_share_ss, R.id.menu_share_ss_other).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://org.talravo.mat2.fileprovider/files/share/ss1.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The other share attaches only the image, with no store text.
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openTheStoreTheWebSearchAndThePrivacyPage() {
        assertEquals(Uri.parse("market://details?id=org.talravo.mat2"), sent(R.id.btn_conf, R.id.menu_store).getData());
        assertEquals(Uri.parse(AppConstants.twitterSearchUrl), sent(R.id.btn_conf, R.id.menu_open_twitter).getData());
        Intent pp = sent(R.id.btn_conf, R.id.menu_pp);
        assertEquals(Intent.ACTION_VIEW, pp.getAction());
        assertEquals(Uri.parse("https://www.app.example/pp.html"), pp.getData());
    }
}
