/*
 * Shows two tabs in one list view: a ranking that slots the user's stored area among the
 * RegionTable regions, and a history of AreaDatabase records labelled with titles from
 * TitleDbHelper. onStart reads both stored areas and wires the back, share and tab buttons. It
 * then reopens the tab saved under summary_history_flg through switchTab, which stores the choice,
 * recolors the two titles and rebuilds the list. Tapping a history row opens a dialog that saves a
 * title for that record's date and rebuilds the history at the same row. The share buttons capture
 * the fragment's view as a bitmap for ShareHelper.
 */
package app.tracks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.talravo.mat2.R;

import app.data.AreaDatabase;
import app.data.EventLogger;
import app.data.PrefsStore;
import app.data.RegionTable;
import app.data.TitleDbHelper;

/**
 * Shows the summary ranking and the history list.
 */
public class SummaryFragment extends Fragment {
    /**
     * Both are read from preferences in onStart before switchTab, since the summary list is built from
     * them.
     */
    private double areaOne;
    private double areaTwo;
    /**
     * 0 while the summary tab is shown and 1 for history.
     */
    private int historyMode = 0;
    /**
     * Records from the last history load, in row order, so a clicked position indexes straight
     * into this list.
     */
    private List cells;
    /**
     * Titles keyed by the record's yyyyMMdd date value, reloaded with each history load.
     */
    private Map regionNames;

    private String getStringResource(int resourceId) {
        return getActivity().getString(resourceId);
    }

    private void shareSummary(String service) {

        final boolean screenshot = true;
        final View drawView = getView();
        // Turning the drawing cache off and on again drops any stale cache, so getDrawingCache
        // renders the view as it looks now.
        drawView.setDrawingCacheEnabled(false);
        drawView.setDrawingCacheEnabled(true);

        Bitmap bitmap = Bitmap.createBitmap(drawView.getDrawingCache());
        ShareHelper.saveAndShareScreenshot(getActivity(), service, screenshot, bitmap);
    }

    private void loadHistoryList(int selectPos) {

        final ListView listView = (ListView) getView().findViewById(R.id.country_list);
        cells = new AreaDatabase(getActivity()).queryRecent(0, 20000);

        TitleDbHelper masterTable = new TitleDbHelper(getActivity());
        regionNames = masterTable.getAllTitles();
        ArrayList pset = new ArrayList();
        for (int ix = 0; ix < cells.size(); ix++) {
            AreaDatabase.AreaRecord r = (AreaDatabase.AreaRecord) cells.get(ix);
            HistoryRow p = new HistoryRow();
            p.setRowId(ix);
            Date cur = new Date(r.date);
            cur.setTime(r.date);

            // The date is stored as yyyyMMdd
            int lRange1 = 10000;
            int lRange2 = 100;
            // The cast applies to r.date before dividing. Year is date/10000, month is (date -
            // year*10000)/100, and day is what remains.
            int year = (int) r.date / lRange1;
            int month = (int) (r.date - (lRange1 * year)) / lRange2;
            int day = (int) (r.date - (lRange1 * year) - (lRange2 * month));
            // A date with no saved title shows an empty name instead of "null".
            String regionName = (String) regionNames.get(r.date);
            if ((regionName == null)) {
                regionName = "";
            }
            p.name = String.format("%d/ %d/ %d  %s", year, month, day, regionName);
            p.area1 = String.format("%d cells", r.cell1) +
                    " , " + String.format("%1$,3d m\u00b2", (int) r.area1);
            p.area2 = String.format("%d cells", r.cell2) +
                    " , " + String.format("%1$,3d m\u00b2", (int) r.area2);


            p.progress1 = (int) r.cell1;
            p.progress2 = (int) r.cell2;
            pset.add((HistoryRow) p);
        }

        HistoryAdapter adapter = new HistoryAdapter(getActivity());
        adapter.setItems(pset);
        listView.setAdapter(adapter);
        // -1 leaves the list at the top; any other value scrolls back to the row that was just
        // edited.
        if (selectPos != -1) {
            listView.setSelection(selectPos);
        }
    }

    private void switchTab(long flg) {
        TextView summaryTitle = (TextView) getView().findViewById(R.id.summary_title);
        TextView historyTitle = (TextView) getView().findViewById(R.id.history_title);
        // Any value other than 0 opens history, so an unexpected stored flag still shows a tab.
        if (flg == 0) {    // Summary
            // Stored so onStart reopens the same tab next time.
            PrefsStore.putLong("summary_history_flg", 0);
            this.historyMode = 0;
            summaryTitle.setTextColor(Color.WHITE);
            summaryTitle.setBackgroundColor(Color.DKGRAY);
            historyTitle.setTextColor(0xff777777);
            historyTitle.setBackgroundColor(Color.BLACK);
            loadSummaryList();
        } else {            // History
            PrefsStore.putLong("summary_history_flg", 1);
            this.historyMode = 1;
            loadHistoryList(-1);
            summaryTitle.setTextColor(0xff777777);
            summaryTitle.setBackgroundColor(Color.BLACK);
            historyTitle.setTextColor(Color.WHITE);
            historyTitle.setBackgroundColor(Color.DKGRAY);
        }
    }

    /**
     * Walks the regions by pos and inserts the user's row before the first region whose area is
     * strictly below the user's, so a tie ranks the region first. Each region row shows the user's
     * first and second areas as percentages of that region's area. Ranks count from 1 over every
     * row, the user's included.
     */
    private void loadSummaryList() {
        final ListView listView = (ListView) getView().findViewById(R.id.country_list);
        ArrayList pset = new ArrayList();
        double rt = areaOne;
        double yt = areaTwo;
        // Only the exact locale string ja_JP picks Japanese names; a bare "ja" locale uses the
        // English ones.
        boolean isJapanese = "ja_JP".equals(Locale.getDefault().toString());

        boolean youAdded = false;
        int pos = 0;
        int ct = 1;
        int cy = RegionTable.icons.length;
        // RegionTable.areas and both name arrays must be at least as long as icons.
        for (int ix = 0; ix < RegionTable.icons.length; ix++) {
            double reg = RegionTable.areas[pos];

            if ((!youAdded) && (reg < rt)) {
                // Insert the user's own row before the first smaller region
                TrackState p = new TrackState();
                p.iconRes = R.drawable.ic_launcher;
                p.setRegionIndex(pos);
                p.setName(getStringResource(R.string.summary_you));
                double pc = 100.0;
                p.percentText = String.format("%.8f %%", pc);
                p.area1Percent = pc;
                p.areaText = String.format("%1$,3d m\u00b2", (long) rt);
                p.rankText = String.format("%03d", ct);
                p.isUser = true;
                ct++;
                pset.add((TrackState) p);
                // The user's row sits at index pos, so selecting pos - 5 leaves it five rows below
                // the top of the list; the value is clamped to 0 before use.
                cy = pos - 5;
                // Stepping pos and ix back here, with pos++ below, makes the next pass handle the
                // same region again, so the loop runs once more than there are regions.
                pos--;
                ix--;
                youAdded = true;
            } else {
                double pc = (double) (reg / 100.0);
                // rt / (reg / 100) is the user's area as a percent of the region: 500 against 1000
                // gives 50. A region area of 0 gives Infinity or NaN rather than an exception.
                double dyt = rt / pc;
                double dct = yt / pc;
                TrackState p = new TrackState();
                p.iconRes = RegionTable.icons[pos];
                p.setRegionIndex(pos);
                p.setName(isJapanese ? RegionTable.namesJa[pos] : RegionTable.namesEn[pos]);
                p.percentText = String.format("%.8f %%", dyt);
                p.area1Percent = dyt;
                p.area2Percent = dct;
                p.areaText = String.format("%1$,3d m\u00b2", (long) reg);
                p.rankText = String.format("%03d", ct);
                ct++;
                pset.add((TrackState) p);
            }
            pos++;
        }

        // Reached when no region area is below the user's, so the user's row goes last, with a
        // region index equal to the region count.
        if (!youAdded) {
            {
                TrackState p = new TrackState();
                p.iconRes = R.drawable.ic_launcher;
                p.setRegionIndex(pos);
                p.setName(getStringResource(R.string.summary_you));
                double pc = 100.0;
                p.percentText = String.format("%.8f %%", pc);
                p.area1Percent = pc;
                p.areaText = String.format("%1$,3d m\u00b2", (long) rt);
                p.rankText = String.format("%03d", ct);
                p.isUser = true;
                pset.add((TrackState) p);
                cy = pos - 5;
            }
        }
        CountryAdapter adapter = new CountryAdapter(getActivity());
        adapter.setItems(pset);
        listView.setAdapter(adapter);
        if (cy < 0) {
            cy = 0;
        }
        listView.setSelection(cy);
    }

    private void onHistoryItemSelected(int selectPos) {
        // The list's click listener serves both tabs, so taps on summary rows stop here.
        if (historyMode != 1) {
            return;
        }

        // selectPos indexes cells, which holds because loadHistoryList builds exactly one row per
        // record, in the same order.
        final AreaDatabase.AreaRecord cur = (AreaDatabase.AreaRecord) cells.get(selectPos);
        final FragmentActivity activity = getActivity();

        String name = (String) regionNames.get(cur.date);
        if ((name == null)) {
            name = "";
        }
        showEditDateDialog(activity, name, cur.date, selectPos);
    }

    /**
     * Runs after onCreateView, so getView() holds the inflated layout; every listener is attached
     * again on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventLogger.setScreen("SumView");

        areaOne = PrefsStore.getDouble("area1", 0);
        areaTwo = PrefsStore.getDouble("area2", 0);

        android.widget.Button back_btn = (android.widget.Button) getView().findViewById(R.id.summary_back);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getParentFragmentManager().popBackStack();
            }
        });

        android.widget.Button twitterBtn = (android.widget.Button) getView().findViewById(R.id.summary_ss_twitter);
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSummary("twitter");
            }
        });

        android.widget.Button otherBtn = (android.widget.Button) getView().findViewById(R.id.summary_ss_other);
        otherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSummary("other");
            }
        });


        TextView historyTitle = (TextView) getView().findViewById(R.id.history_title);
        historyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });
        TextView summaryTitle = (TextView) getView().findViewById(R.id.summary_title);
        summaryTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
            }
        });
        // Zero by default
        Long summary_history_flg = PrefsStore.getLong("summary_history_flg", 0);
        // The stored Long unboxes to long here, and whichever tab it names is built right away.
        switchTab(summary_history_flg);

        ListView listView = (ListView) getView().findViewById(R.id.country_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                onHistoryItemSelected(position);
            }
        });
    }


    /**
     * Opens a dialog titled with the record's date, whose text field edits that date's title. OK
     * saves the title and rebuilds the history at selectPos; Cancel does nothing.
     */
    public void showEditDateDialog(final FragmentActivity activity, String title, final long date, final int selectPos) {

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(16);
        final EditText input = new EditText(activity);
        input.setFilters(filterArray);
        if (title != null) {
            input.setText(title);
        }

        // Starts from today's date and then overwrites its year, month and day with the decoded
        // value.
        Date dat = new Date();
        // The date is stored as yyyyMMdd
        int lRange1 = 10000;
        int lRange2 = 100;
        int year = (int) date / lRange1;
        int month = (int) (date - (lRange1 * year)) / lRange2;
        int day = (int) (date - (lRange1 * year) - (lRange2 * month));
        // Date setters take years counted from 1900 and months counted from 0. Day 1 comes first,
        // so today's day (e.g. the 31st) cannot carry a shorter month into the next one.
        dat.setDate(1);
        dat.setYear(year - 1900);
        dat.setMonth(month - 1);
        dat.setDate(day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String strDate = sdf.format(dat);
        // The menu_date_title string needs a placeholder for the yyyy/MM/dd text.
        String ttl = String.format(getStringResource(R.string.menu_date_title), strDate);

        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(ttl)
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = input.getText().toString();
                        // Saving comes before the reload so that the new title appears in the
                        // rebuilt list.
                        new TitleDbHelper(activity).saveTitle(title, date, true);
                        loadHistoryList(selectPos);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; onStart looks up all of its widgets in this layout.
        return inflater.inflate(R.layout.fragment_summary, container, false);
    }

}
