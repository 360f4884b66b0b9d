/*
 * Feeds the summary ranking list from the TrackState rows passed to setItems. Each row inflates a
 * country_row with icon, name, area, percent and rank text, plus two progress bars scaled by the
 * row's percentages. The user's own row is tinted dark green and hides the first bar, the comp
 * view and the percent text. Other rows show the comp view once the first percentage reaches 100,
 * and the first bar below that.
 */
package app.tracks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.talravo.mat2.R;

public class CountryAdapter extends BaseAdapter {
    Context context;
    ArrayList items;
    LayoutInflater inflater = null;


    public CountryAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Must run before the list asks for rows, since getCount reads items without a null check;
     * every element must be a TrackState.
     */
    public void setItems(ArrayList p) {
        items = p;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The summary list gives each row its region index, which is the row id.
        return ((TrackState) items.get(position)).getRegionIndex();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Inflates a fresh row each time and does not reuse the recycled view passed in.
        view = inflater.inflate(R.layout.country_row, parent, false);

        ImageView image = (ImageView) view.findViewById(R.id.ct_icon);
        TrackState p = (TrackState) items.get(position);
        int id = p.iconRes;
        image.setImageResource(id);
        TextView textCountry = (TextView) view.findViewById(R.id.name);
        textCountry.setText(p.getName());
        TextView textArea = (TextView) view.findViewById(R.id.ct_area);
        textArea.setText(p.areaText);
        TextView textPc = (TextView) view.findViewById(R.id.ct_pc);
        textPc.setText(p.percentText);
        TextView textCt = (TextView) view.findViewById(R.id.ct_num);
        textCt.setText(p.rankText);
        ProgressBar progress2 = (ProgressBar) view.findViewById(R.id.ct_progress_2);
        // A maximum of 100,000 gives 1000 steps per percent, so 12.3456 percent becomes progress
        // 12345.
        progress2.setMax(1000 * 100);
        progress2.setProgress((int) (p.area2Percent * 1000));

        ProgressBar progress = (ProgressBar) view.findViewById(R.id.ct_progress);
        progress.setMax(1000 * 100);
        progress.setProgress((int) (p.area1Percent * 1000));
        View compView = view.findViewById(R.id.ct_comp);
        // Because a fresh view is inflated for every row, a view hidden with GONE for one row
        // never carries over to another.
        if (p.isUser) {
            View bv = view.findViewById(R.id.ct_base);
            bv.setBackgroundColor(0xff004400);
            progress.setVisibility(View.GONE);
            compView.setVisibility(View.GONE);
            textPc.setVisibility(View.GONE);

        } else if (p.area1Percent >= 100) {
            progress.setVisibility(View.GONE);
        } else {
            compView.setVisibility(View.GONE);
        }


        return view;
    }

}
