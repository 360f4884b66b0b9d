/*
 * Fills the stored totals and the area and title databases, then starts the map screen and checks
 * the summary pages built from them. The helpers click a control and drain the main looper. They
 * read rows by asking the list's adapter for a fresh view at a position, so rows outside the
 * visible part of the list can still be inspected. The ranking places the user among the regions
 * by area, the history lists daily records with editable titles, and the tab last shown is
 * reopened.
 */
package app.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import org.talravo.mat2.AppTestSupport;
import org.talravo.mat2.MainActivity;
import org.talravo.mat2.R;

import app.data.AreaDatabase;
import app.data.PrefsStore;
import app.data.TitleDbHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryTest {
    /**
     * Noon on day d of a fixed month in the default time zone; only the day of the month varies
     * between records.
     */
    private static long day(int d) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, d, 12, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * Stored totals of three cells and area1 square metres, with area2 twice area1, written before
     * the activity is built.
     */
    private static MainActivity start(double area1) {
        AppTestSupport.pref("cell1", 3);
        AppTestSupport.pref("area1", area1);
        AppTestSupport.pref("area2", 2 * area1);
        return AppTestSupport.startMapScreen().get();
    }

    /**
     * The fragment now in the main container; its type tells which page is shown.
     */
    private static Object shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void open(MainActivity a, int control) {
        a.findViewById(control).performClick();
        AppTestSupport.idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Binds a new row view for the position through the adapter, so the row need not be on screen.
     */
    private static View row(MainActivity a, int pos) {
        ListView lv = a.findViewById(R.id.country_list);
        return lv.getAdapter().getView(pos, null, lv);
    }

    /**
     * Clicks as the list would, with the row's position also passed as its id.
     */
    private static void clickRow(MainActivity a, int pos) {
        ListView lv = a.findViewById(R.id.country_list);
        lv.performItemClick(row(a, pos), pos, pos);
        AppTestSupport.idle();
    }

    /** Job 6: labels from the totals; the badge names the largest country the area reaches (Nauru, 21 km²). */
    @Test
    public void labelsAndRankBadge() {
        MainActivity a = start(21e6);
        // The area label groups thousands with commas and carries padding that trim removes.
        assertEquals("21,000,000 m\u00B2", text(a.getWindow().getDecorView(), R.id.tv_area1).trim());
        assertEquals("3 cells", text(a.getWindow().getDecorView(), R.id.tv_cell1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ac).getVisibility());
        assertEquals("Nauru", text(a.getWindow().getDecorView(), R.id.ac_name));
        // The rank stored for the badge; with 21,000,000 m² the user stands at 30.
        assertEquals(30, PrefsStore.getLong("rank", 0));
    }

    /** Under ja_JP the badge takes the Japanese name of the same region. */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void japaneseBadgeName() {
        MainActivity a = start(21e6);
        // The expected name is written with Unicode escapes so the source stays ASCII.
        assertEquals("\u30ca\u30a6\u30eb", text(a.getWindow().getDecorView(), R.id.ac_name));
    }

    /** Job 9: ranking with "You" between San Marino and Nauru, history with titles and the editor, share, back. */
    @Test
    public void summaryRankingHistoryShareAndBack() {
        AreaDatabase areas = new AreaDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        // Two daily records: the fifth day with 3 cells and 1,234.5 m², the sixth with 1 cell and
        // 400 m²; only the sixth gets a title.
        areas.insertArea(day(5), 3, 4, 1234.5, 2000);
        areas.insertArea(day(6), 1, 1, 400, 400);
        new TitleDbHelper(org.robolectric.RuntimeEnvironment.getApplication()).saveTitle("Trip", day(6), false);
        MainActivity a = start(50e6);
        open(a, R.id.area);
        assertTrue(shown(a) instanceof SummaryFragment);
        // Row positions are zero-based while the shown number is one-based, so position 30 is
        // numbered 031.
        View sm = row(a, 29), you = row(a, 30), nauru = row(a, 31);
        assertEquals("San Marino", text(sm, R.id.name));
        assertEquals("030", text(sm, R.id.ct_num));
        // The percentage is the user's area over the region's: 50 km² against San Marino's 61 km²
        // gives 81.967..., printed to eight decimals.
        assertEquals("81.96721311 %", text(sm, R.id.ct_pc));
        assertEquals("You", text(you, R.id.name));
        assertEquals("031", text(you, R.id.ct_num));
        assertEquals("50,000,000 m\u00B2", text(you, R.id.ct_area));
        assertEquals("Nauru", text(nauru, R.id.name));
        // Nauru's 21 km² gives 50 / 21 = 238.09523810 %, so the same ratio holds for regions below
        // the user.
        assertEquals("238.09523810 %", text(nauru, R.id.ct_pc));

        open(a, R.id.history_title);
        assertEquals(2, ((ListView) a.findViewById(R.id.country_list)).getAdapter().getCount());
        // Newest first: row 0 is the sixth day with its title, and row 1 is the fifth.
        assertEquals("2024/ 3/ 6  Trip", text(row(a, 0), R.id.name));
        // 1,234.5 m² is shown as 1,234, so the fraction is dropped rather than rounded.
        assertEquals("3 cells , 1,234 m\u00B2", text(row(a, 1), R.id.ct_area1));
        // In the history tab, a row click opens the title editor for that day.
        clickRow(a, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title of 2024/03/05", shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText("Walk");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("2024/ 3/ 5  Walk", text(row(a, 1), R.id.name));
        // The edited title is stored in the title database, not only shown in the list.
        assertEquals("Walk", new TitleDbHelper(a).getTitle(day(5)));

        open(a, R.id.summary_ss_other);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shot = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot named by the stream's last path segment must exist in the share folder
        // and hold more than 1000 bytes.
        assertTrue(new java.io.File(new BackupManager(a).getSharePath(), shot.getLastPathSegment()).length() > 1000);

        open(a, R.id.summary_back);
        assertTrue(shown(a) instanceof MapFragment);
    }

    /** The user's row goes first above every region and last below all; summary clicks open no editor; the tab is kept. */
    @Test
    public void rankingEdgesAndRememberedTab() {
        MainActivity a = start(2e13);
        open(a, R.id.ac);
        // 20,000,000 km² exceeds every region, so the user takes position 0 and the first region
        // is numbered 002.
        assertEquals("You", text(row(a, 0), R.id.name));
        assertEquals("002", text(row(a, 1), R.id.ct_num));
        clickRow(a, 1);
        // No dialog at all: in the ranking, a row click opens no title editor.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        open(a, R.id.history_title);
        // History is the tab open when the page closes.
        open(a, R.id.summary_back);

        PrefsStore.putDouble("area1", 0);
        open(a, R.id.area);
        // The page reopens on the remembered history tab, and this test inserted no daily records,
        // so the list is empty.
        assertEquals(0, ((ListView) a.findViewById(R.id.country_list)).getAdapter().getCount());
        open(a, R.id.summary_title);
        assertEquals("You", text(row(a, 33), R.id.name));
        // With zero area the user falls below all 33 regions, at position 33, numbered 034.
        assertEquals("034", text(row(a, 33), R.id.ct_num));
    }
}
