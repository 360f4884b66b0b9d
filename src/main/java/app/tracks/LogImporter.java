/*
 * Imports a GPX file, or the doc.kml inside a KMZ archive, into the cell visit index and
 * per-date-key area totals. importStream copies the track data to a private temp file, and
 * parseTracks reads it with an XmlPullParser, handing every coordinate to addPoint. addPoint snaps
 * points to a 1/5000-degree grid, fills gaps between cells, records visits in CellIndex batches
 * and accumulates Bucket totals, which are written to AreaDatabase after parsing. The static
 * listener must be set first.
 */
package app.tracks;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Xml;

import app.data.AreaDatabase;
import app.data.CellIndex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogImporter{
	/**
	 * Receives the log name with a running count of recorded points, and onDone once importStream
	 * has parsed an extracted file.
	 */
	public interface ImportListener {
		void onProgress(String logName, int progress);
		void onDone();
	}
	/**
	 * Running completed and total cell counts and area sums for one date key, seeded from
	 * AreaDatabase.loadAreas for the given time: index 0 of each array is completed, index 1
	 * total.
	 */
	class Bucket{
		double completedSum = 0;
		double totalSum = 0;
		long completedCount = 0;
		long totalCount = 0;
		long time;
		public Bucket(long time) {
			super();
			this.time = time;
			long[] part = new long[2];
			double[] summ = new double[2];
			new AreaDatabase(context).loadAreas(time, part,summ);
			completedCount = part[0];
			totalCount = part[1];
			completedSum = summ[0];
			totalSum = summ[1];
		}
	}
	androidx.fragment.app.FragmentActivity context;
	/**
	 * Static, so one listener serves every LogImporter; addPoint and cancelNotification call it
	 * directly, so it must be assigned before an import starts.
	 */
	static ImportListener listener;
	CellIndex recorder;
	private final String tempFileName = "logimport_temp";
	/**
	 * The CellIndex batch is ended and restarted when the count passes this, i.e. after every 1001
	 * points.
	 */
	private int batchSize = 1000;
	/**
	 * Last snapped position and its time, starting at 0,0 and -1; only the constructor and
	 * addPoint set them, so they carry over between imports on one instance.
	 */
	private double lastLat, lastLon;
	private long lastTime;
	private int pointCount;
	public LogImporter(androidx.fragment.app.FragmentActivity context) {
		super();
		pointCount = 0;
		lastLat = lastLon = 0;
		lastTime = -1;
		this.context = context;
		recorder =  new CellIndex(context);
	}
	/**
	 * Builds a fallback timestamp from the log name in the default time zone, or 0 when nothing
	 * fits. A name of 20 or more chars starting with WG is tried as WG plus yyyyMMddHHmmss;
	 * failing that, the last six chars are cut off.
	 */
	private long parseTimestamp(String logName){
		Date date = null;
		long dateNumeric = 0;
		if (logName.length() >= 20 && logName.substring(0, 2).equals("WG")){
			SimpleDateFormat sdf = new SimpleDateFormat("'WG'yyyyMMddHHmmss");
			TimeZone zone = TimeZone.getDefault();
			sdf.setTimeZone(zone);
			try {
				date = sdf.parse(logName);
				return date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Under 13 chars, at most 6 remain after the cut; e.g. 14 chars leave 8 (yyyyMMdd) and 16
		// leave 10 (yyyy-MM-dd).
		if (logName.length() < 13)
			return 0;
		String tempDate = logName.substring(0,logName.length()-6);
		SimpleDateFormat sdf = null;
		if (tempDate.length() == 8)
			sdf = new SimpleDateFormat("yyyyMMdd");
		else if (tempDate.length() == 10)
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		else
			return dateNumeric;
		TimeZone zone = TimeZone.getDefault();
		sdf.setTimeZone(zone);
		try {
			date = sdf.parse(tempDate);
			dateNumeric = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateNumeric;
	}
	/**
	 * Advances past the current event, skips nameless events and the narrow element, then returns
	 * the text right after a tag event. With wide false only that first named event is checked, so
	 * a trkpt time must follow the start tag or ele; otherwise, and on parser errors, null.
	 */
	private String findTagText(XmlPullParser xpp, String tag, boolean wide, String narrow) {
		try {
			xpp.next();
			// skip nameless events and the narrow tag
			while ((xpp.getName() == null || narrow.equals(xpp.getName()))
					&& xpp.next() != XmlPullParser.END_DOCUMENT) {
			}
			do {
				if (tag.equals(xpp.getName())) {
					xpp.next();
					return xpp.getText();
				}
			} while (wide && xpp.next() != XmlPullParser.END_DOCUMENT);
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Cancels notification 110, then reports completion; reached only from importStream after
	 * parsing.
	 */
	private void cancelNotification() {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(110);
		listener.onDone();
	}
	/**
	 * Copies the whole input in 2048-byte chunks and returns false on an IOException; only the
	 * input side is closed here, so the caller closes outputStream.
	 */
	private boolean copyGpxStream(InputStream inputStream, OutputStream outputStream){
        BufferedInputStream fin = null;
        try {
            fin = new BufferedInputStream(inputStream);
            byte data[] = new byte[2048];
            int count;
            while ((count = fin.read(data)) != -1) {
            	outputStream.write(data, 0, count);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally{
        	if (fin != null){
        		try {
    				fin.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}            	
        }		
        return true;
	}
	/**
	 * Walks the zip entries and copies only the first one named doc.kml, returning true after it;
	 * an archive without it or a read error gives false. Closing zin in finally also closes
	 * inputStream.
	 */
	private boolean extractKml(InputStream inputStream, OutputStream outputStream) {
        ZipInputStream zin = null;
        try {
        	zin = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                if ("doc.kml".equals(ze.getName())) {
                	BufferedInputStream fin = new BufferedInputStream(zin);
                    byte data[] = new byte[2048];
                    int count;
                    while ((count = fin.read(data)) != -1) {
                    	outputStream.write(data, 0, count);
                    }
                    zin.closeEntry();
                    return true;
                } else {
                    zin.closeEntry();
                }
            }
        } catch (FileNotFoundException e) {
            System.out.println(e);
            return false;
        } catch (IOException e) {
            System.out.println(e);
            return false;
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            return false;
        } finally {
        	if (zin != null){
        		try {
    				zin.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        }
        return false;
	}
	private void addPoint(String logName, double lat, double lon,
			long currentTime, Map buckets) {
		double cLat,cLon;
		// snap the point to the 1/5000 degree grid
		cLat = (long)(lat*5000)/5000.0;
		cLon = (long)(lon*5000)/5000.0;
		// Casting to long truncates toward zero, so 10.00019 and 10.00001 both become 10.0
		// (0.0002-degree cells); a point in the same cell as the previous one is ignored and not
		// counted for progress.
		if (lastLat == cLat && lastLon==cLon) return;
		
		CellIndex cellRec = recorder;
		Bucket stats = null;

		int steps = 1;
		double LatDiff = cLat - lastLat;
		double LonDiff = cLon - lastLon;
		// steps is the larger lat or lon gap measured in cells, rounded up; e.g. gaps of 4.2 and
		// 1.5 cells give 5.
		if (Math.abs(LatDiff * 5000) > Math.abs(LonDiff * 5000))
			steps = (int) Math.ceil(Math.abs(LatDiff * 5000));
		else
			steps = (int) Math.ceil(Math.abs(LonDiff * 5000));

		long visitCount = 0;
		
		// The first point for a date key creates its Bucket, loading stored totals; later points
		// with that key reuse it.
		long chunkStart = AreaDatabase.toDateKey(currentTime);
		if (buckets.get(chunkStart) == null){
			stats = new Bucket(currentTime);
			buckets.put(chunkStart,stats);
		}else{
			stats = (Bucket)buckets.get(chunkStart);
		}

		double completedAreaMeters = stats.completedSum;
		double totalAreaMeters =stats.totalSum;
		long completedToday = stats.completedCount;
		long totalToday = stats.totalCount;

		// A gap of one cell or less, or more than 20, records only the new point with its raw
		// coordinates; the first point after construction starts from 0,0 and usually lands here.
		if (steps > 20 || steps <= 1) {
			visitCount = cellRec.addVisit(lat, lon, 1, currentTime, true,lastTime);
			// A count of 0 or less adds nothing. A count of 1 (a new cell) adds to completed and
			// total, and any other positive count adds to total only.
			if (visitCount > 0){
				double c = cellRec.getScale(lat);
				
				if (visitCount == 1) {
					completedToday++;
					totalToday++;
					completedAreaMeters += c;
					totalAreaMeters += c;
				} else {
					totalToday++;
					totalAreaMeters += c;
				}
			}
		} else {
			double currentLon = lastLon;
			double currentLat = lastLat;

			// the previous point itself is not included
			for (int i = 1; i <= steps; i++) {
				// With steps 5 the fractions are 0.2, 0.4 … 1.0, so the last position is the
				// snapped new point.
				currentLat = lastLat + LatDiff * i / steps;
				currentLon = LonDiff * i / steps + lastLon;
				visitCount = cellRec.addVisit(currentLat, currentLon, 1, currentTime, true,lastTime);
				if (visitCount > 0){
					double c = cellRec.getScale(lat);
					if (visitCount == 1) {
						completedToday++;
						totalToday++;
						completedAreaMeters += c;
						totalAreaMeters += c;
					} else {
						totalToday++;
						totalAreaMeters += c;
					}
				}

			}
		}

		lastLat = cLat;
		lastLon = cLon;
		lastTime = currentTime;
		
		stats.completedCount = completedToday;
		stats.totalCount = totalToday;
		stats.completedSum = completedAreaMeters;
		stats.totalSum = totalAreaMeters;
		
		pointCount++;
		listener.onProgress(logName, pointCount);
	}
	/**
	 * Returns -1 when the temp file cannot be opened, the name ends in neither .kmz nor .gpx, or
	 * extraction fails; otherwise 0, or -2 when parseTracks skipped a trkpt with timestamp 0.
	 */
	public int importStream(String logName, InputStream inputStream) {
		int result = -1;
        Context ctx = context;
        ctx.deleteFile(tempFileName);
        OutputStream outputStream = null;
        try {
        	outputStream = new BufferedOutputStream(ctx.openFileOutput(tempFileName, 0));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return result;
        }
       
        String fileLowercase = logName.toLowerCase();
        boolean extracted = false;
        
        // The name is lowercased, so .KMZ matches; a last index equal to length minus 4 puts the
        // extension at the end, e.g. a.kmz gives 1 == 5 - 4.
        if (fileLowercase.lastIndexOf(".kmz") == fileLowercase.length() - 4) {
        	extracted = extractKml(inputStream, outputStream);
        } else if (fileLowercase.lastIndexOf(".gpx") == fileLowercase.length() - 4) {
        	extracted = copyGpxStream(inputStream, outputStream);
        }
        // Closed on every path; an unknown extension leaves extracted false.
        try {
			outputStream.flush();
			outputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        if (!extracted){
        	return result;
        }
        
        
        InputStream fin = null;
        try {
            fin = new BufferedInputStream(ctx.openFileInput(tempFileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return result;
        }        
        result = 0;
        if (parseTracks(logName, fin) == -2){
        	result = -2;        	
        }
        
        try {
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        cancelNotification();
        ctx.deleteFile(tempFileName);		
		return result;
	}
	/**
	 * Handles Track elements with when and coord children, coordinates text lists, and GPX trkpt
	 * elements, sending each point to addPoint. A parser error ends the loop, but the batch is
	 * still closed and every bucket saved. Returns -2 if a trkpt was skipped, else 0.
	 */
	public int parseTracks(String logName, InputStream logStream) {
		long dateNumericFromName = parseTimestamp(logName);
		long todayTimestamp = System.currentTimeMillis();
		
		int result = 0;
			
		XmlPullParser xpp = Xml.newPullParser();
		Map buckets = new HashMap();
		try {
			xpp.setInput(logStream, "UTF-8");
			
			int eventType = xpp.getEventType();
			int tempCount = 0;
			long currentTime = -1;
			SimpleDateFormat format4 = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'");
			SimpleDateFormat format2 = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'");

			TimeZone zone = TimeZone.getTimeZone("GMT");
			format4.setTimeZone(zone);
			format2.setTimeZone(zone);

			recorder.startBatch();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_TAG:
					// Each when sets the time for the coords after it; one failing both formats
					// resets it to 0, and a coord then uses the moment this Track start was read.
					if ("Track".equals(xpp.getName())){
						Date date = new Date();
						long trackStart = date.getTime();
						currentTime = 0;
						// read until the closing Track tag
						while (true) {		
							eventType = xpp.next();
							String name = xpp.getName();
							if (eventType == XmlPullParser.START_TAG && "when".equals(name)) {
								xpp.next();
								String existingTrackpoint = xpp.getText();
								if (existingTrackpoint != null
										&& existingTrackpoint.length() > 4) {
									try {

										date = format4
												.parse(existingTrackpoint);
										currentTime = date.getTime();
									} catch (ParseException e1) {
										try {
											date = format2
													.parse(existingTrackpoint);
											currentTime = date.getTime();
										} catch (ParseException e2) {
											currentTime = 0;

										}
									}
								}

							} else if (eventType == XmlPullParser.START_TAG && "coord".equals(name)) {
								xpp.next();
								String coord = xpp.getText();
								if (coord != null && coord.length() > 4) {
									if (currentTime == 0) {
										currentTime = trackStart;
									}
									double lon, lat;
									String coords[] = coord.split(" ");
									if (coords.length >= 2) {
										lon = Double.parseDouble(coords[0]);
										lat = Double.parseDouble(coords[1]);
										addPoint(logName, lat, lon, currentTime, buckets);
										tempCount++;
										if (tempCount > batchSize) {
											recorder.endBatch();
											recorder.startBatch();
											tempCount = 0;
										}
									}
								}
							}
							if (eventType == XmlPullParser.END_TAG && "Track".equals(name)) {
								break;
							}
						}
					} else if ("coordinates".equals(xpp.getName())) {
						String existingTrackpoint;
						long trackpointDate;
						xpp.next();
						// coordinates lists carry no times, so every point takes the date from the
						// log name, or the current time when that is 0.
						trackpointDate = dateNumericFromName;
						if (0 ==trackpointDate ){
							trackpointDate = System.currentTimeMillis();
						}
						existingTrackpoint = xpp.getText();
						if (existingTrackpoint != null) {
							double lon, lat;
							// Newlines become spaces and tabs are dropped so tuples split on
							// spaces; empty pieces fail the length check, and lists of two or
							// fewer tuples are skipped.
							String coords[] = existingTrackpoint
									.replace("\n", " ").replace("\t", "")
									.split(" ");
							if (coords.length > 2) {
								for (int i = 0; i < coords.length; i++) {
									String latlon[] = coords[i].split(",");
									if (latlon.length >= 2) {
										lon = Double.parseDouble(latlon[0]);
										lat = Double.parseDouble(latlon[1]);
										addPoint(logName, lat, lon, trackpointDate, buckets);
										tempCount++;
										if (tempCount > batchSize) {
											recorder.endBatch();
											recorder.startBatch();
											tempCount = 0;
											listener.onProgress(logName,0);
										}
									}
								}
							}
						}
					} else if ("trkpt".equals(xpp.getName())) {
						// lat and lon come from attributes; with no time found the name date is
						// used, and a time failing both formats takes the moment parsing started.
						double lon, lat;
						String lats = null;
						String lons = null;
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String attrName = xpp.getAttributeName(i);
							if ("lat".equals(attrName)) {
								lats = xpp.getAttributeValue(i);
							} else if ("lon".equals(attrName)) {
								lons = xpp.getAttributeValue(i);
							}
						}

						if (lats != null && lons != null) {
							String nearestTime = findTagText(xpp, "time",
									false, "ele");
							if (nearestTime == null) {
								currentTime = dateNumericFromName;
							} else {
								try {
									currentTime = format4.parse(nearestTime)
											.getTime();
								} catch (ParseException e1) {
									try {
										currentTime = format2
												.parse(nearestTime).getTime();
									} catch (ParseException e2) {
										currentTime = todayTimestamp;

									}
								}
							}
							// Zero only when no time was found and the name gave no date; the
							// point is then skipped and the result becomes -2.
							if (0 != currentTime) {
								lat = Double.parseDouble(lats);
								lon = Double.parseDouble(lons);
								addPoint(logName, lat, lon, currentTime, buckets);
								tempCount++;
								if (tempCount > batchSize) {
									recorder.endBatch();
									recorder.startBatch();
									tempCount = 0;
								}
							}else{
								result = -2;
							}
						}
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The final batch is closed, then each bucket is written with its first point's time and
		// accumulated totals.
		recorder.endBatch();
		AreaDatabase database = new AreaDatabase(context);
		Iterator iterator = buckets.keySet().iterator();
		while (iterator.hasNext()) {
			Long key = (Long) iterator.next();
			Bucket chunk = (Bucket)buckets.get(key);
			database.insertArea(chunk.time, chunk.completedCount, chunk.totalCount, chunk.completedSum, chunk.totalSum);
		}		
		
		
		return result;
	}
}
