/*
 * Holds one history list entry: row id, name, two area labels and two progress values.
 */
package app.tracks;

public class HistoryRow {
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	long rowId;

	public long getRowId() {
		return rowId;
	}

	String name;
	public int progress1;
	public int progress2;
	public String area1;
	public String area2;

}
