/*
 * Adapter that shows a list of HistoryRow objects: setItems supplies the list, getItemId returns
 * each row's rowId, and getView fills a history_row layout with the name, two area strings and two
 * progress bars.
 */
package app.tracks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.talravo.mat2.R;

public class HistoryAdapter extends BaseAdapter {
	ArrayList items;
	android.view.LayoutInflater inflater = null;
	Context context;
    public HistoryAdapter(Context context) {
    	this.context =context;
    	inflater = (android.view.LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Must be called before the list is queried, since getCount, getItem and getItemId read items
     * directly; the list reference is kept, not copied.
     */
    public void setItems(ArrayList items){
    	this.items = items;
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
		return ((HistoryRow)items.get(position)).getRowId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated for every position, replacing the convertView passed in.
		convertView = inflater.inflate(R.layout.history_row, parent,false);
		
		HistoryRow item = (HistoryRow)getItem(position);
        TextView tt = (TextView) convertView.findViewById(R.id.name);
        tt.setText(item.name);
        
        tt = (TextView) convertView.findViewById(R.id.ct_area1);
        tt.setText(item.area1);
        tt = (TextView) convertView.findViewById(R.id.ct_area2);
        tt.setText(item.area2);
        
        ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.ct_progress1); 
        // Both bars share a 5000 maximum, so a progress value of 2500 shows half full.
        pb.setMax(5000);
        pb.setProgress(item.progress1);
        
        pb = (ProgressBar) convertView.findViewById(R.id.ct_progress2); 
        pb.setMax(5000);
        pb.setProgress(item.progress2);
        
		return convertView;
	}
}
