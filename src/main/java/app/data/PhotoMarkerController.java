/*
 * Manages the single info marker shown over recorded track cells on the map. A tap searches for
 * the nearest visited cell and fills an info window with its visit dates, titles, visit count and
 * any stored photo. A click on that marker opens an action menu for editing titles, filtering the
 * date range, attaching a camera or gallery photo, or deleting the cell after confirmation. The
 * fields latitude, longitude, firstTime and lastTime are shared state: onMapTap, showInfoWindow
 * and showActionDialog set them, and later dialog callbacks and handlePhotoResult read them, so a
 * tap and a click come before those actions. Photos are shrunk, turned by their EXIF orientation,
 * saved as JPEG under a path built from the photo time, and that time is recorded on the cell.
 */
package app.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.talravo.mat2.MyService;
import org.talravo.mat2.R;

import app.tracks.BackupManager;
import app.tracks.MapFragment;
import app.tracks.ShareHelper;
import app.tracks.TrackPoint;

// 掲載写真の管理クラス
public class PhotoMarkerController {
    /**
     * Request codes passed to startActivityForResult; handlePhotoResult tells camera results from
     * gallery results by comparing against these, so the two values must stay distinct.
     */
    final private int REQUEST_CAMERA = 101;
    final private int REQUEST_GALLERY = 102;
    private MapFragment mapFragment;
    /**
     * The one marker this controller owns, or null when none is shown; showActionDialog only
     * reacts to clicks on this marker.
     */
    Marker marker = null;
    /**
     * Times in milliseconds offered as the first and last entries of the action menu; onMapTap
     * sets firstTime from the cell timestamp and lastTime from firstVisitTime when that is
     * non-zero, otherwise equal to firstTime.
     */
    private long firstTime = 0;
    private long lastTime = 0;
    /**
     * Position that delete, photo saving and title refreshes act on; set by showInfoWindow,
     * showActionDialog and setPosition.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * onMapTap sets this to true only when the tapped cell has a non-zero photo time and the zoom
     * level is 15 or more.
     */
    private boolean hasPhoto = false;   // 写真は既に存在するか

    /**
     * Keeps the fragment, which supplies the activity, the track store, the handler and the map
     * refresh calls used throughout.
     */
    public PhotoMarkerController(MapFragment mapFragment){
        this.mapFragment = mapFragment;
    }

    /**
     * Resolves a string resource through the fragment's activity, so the fragment must be attached
     * when this runs.
     */
    private String getResString(int id){
        return mapFragment.getActivity().getString(id);
    }

    // 指定したセルを削除
    private void removeCellAt(FragmentActivity activity, CellIndex db, double latitude, double longitude){
        // Returns early when either the database or the fragment is missing, so no data or stored
        // totals are changed.
        if(db == null || mapFragment == null){
            return;
        }
        // Stops the recording service before editing the cell data; it is started again at the
        // end, after rec1skip is set.
        activity.stopService(new Intent(activity.getBaseContext(), MyService.class));
        // １セルのデータを削除する処理
        TrackPoint last_tp = db.getCell(latitude, longitude, 16.0f, true);
        // Adding minus the current visit count through addVisitNow brings the cell's count back to
        // zero; a count of 5 is undone with -5.
        int removeSeconds = - (int) last_tp.visitCount;
        db.addVisitNow(latitude, longitude, removeSeconds, true, -1);
        // scoreの補正
        double area1 = PrefsStore.getDouble("area1", 0);
        double area2 = PrefsStore.getDouble("area2", 0);
        long cell1 = PrefsStore.getLong("cell1", 0);
        long cell2 = PrefsStore.getLong("cell2", 0);
        double deltaArea = db.getScale(latitude);
        PrefsStore.putDouble("area1", area1 - deltaArea);
        PrefsStore.putDouble("area2", area2 - deltaArea * last_tp.visitCount);
        PrefsStore.putLong("cell1", --cell1);
        PrefsStore.putLong("cell2", cell2 - last_tp.visitCount);
        // マーカーの削除
        if(marker != null){
            marker.remove();
            marker = null;
        }
        // Redraws the track once the data change and the marker removal are done.
        mapFragment.refreshTrack(0);
        PrefsStore.putBoolean("rec1skip", true);
        AppUtils.startRecordingService(activity);
    }
    // データベースのインスタンスを取得
    private CellIndex getDatabase(){
        // The cell database is the fragment's track store; each call fetches it again instead of
        // keeping a reference.
        return mapFragment.getTrackStore();
    }
    // 写真ファイルのパス作成
    public static String photoPath(FragmentActivity activity, long duration){
        // Groups photos into subfolders by integer division of the time by a fixed constant, so
        // times with the same quotient share a folder, and mkdirs creates it on first use. The
        // same time always gives the same path, which lets a photo saved under a time be found
        // again from that time alone.
        String imgPath = duration / -1702967296L + "";        // 期間ごとにフォルダを分割
        String path = BackupManager.getAppDataPath(activity) + "/imgs/" + imgPath;
        new File(path).mkdirs();
        // 写真ファイル名は時刻(ミリ秒).jpg
        return path + "/" + duration + ".jpg";
    }
    // ハンドラ取得
    private Handler getHandler(){
        // Handler owned by the fragment, used here to post a delayed map click after a title is
        // saved.
        return mapFragment.handler;
    }
    // イメージ取り込み用テンポラリーファイルパス
    public static String importPath(FragmentActivity activity){
        // One fixed temporary file: each gallery import overwrites it, and handlePhotoResult
        // deletes it after reading its EXIF data.
        String path = BackupManager.getAppDataPath(activity) + "/tmp";
        new File(path).mkdirs();
        return path + "/imp.jpg";
    }
    // ファイル書き込み
    private boolean writeFile(String path, byte[] buff){
        // Returns true only when the whole buffer was written; on any exception the stack trace is
        // printed and false is returned. The finally block closes the stream on every path,
        // including after the early return of true, and a failing close does not change that
        // result.
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(path));
            os.write(buff, 0, buff.length);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(os != null){
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    // カスタムマーカーの表示
    public void showInfoWindow(final FragmentActivity activity, final GoogleMap googleMap, double latitude, double longitude,
                               final String date_first, final String title_first,
                               final String date_last, final String title_last,
                               final String date_times, final String msg_photo, final Bitmap imgPhoto, final String date_photo){
        // Only one marker exists at a time: any previous one is moved away and removed before the
        // new one is added.
        if(marker != null){
            // マーカーを非表示＆削除 (現在のマーカーを非表示)
            marker.setPosition(new LatLng(0, 0));
            marker.remove();
            marker = null;
        }
        // Stores the cell position so later actions and handlePhotoResult apply to this cell.
        this.latitude = latitude;
        this.longitude = longitude;
        // マーカー作成
        MarkerOptions options = new MarkerOptions().position(new LatLng(latitude, longitude));
        // The marker is given a drawable icon from resources and kept from being dragged; it
        // serves as the anchor for the info window.
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.empty));
        marker = googleMap.addMarker(options);
        marker.setDraggable(false);    // 直ぐには表示しない
        // マーカーの内容変更
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            private final View infoView;
            {
                // The layout is inflated once when the adapter is created and the same view is
                // filled on every getInfoContents call.
                infoView = activity.getLayoutInflater().inflate(R.layout.infowindow, null);
            }
            @Override
            public View getInfoContents(Marker marker) {
                // 描画内容のオーバーライド
                TextView date_firstview = (TextView) infoView.findViewById(R.id.date_first);
                TextView title_firstview = (TextView) infoView.findViewById(R.id.title_first);
                TextView date_lastview = (TextView) infoView.findViewById(R.id.date_last);
                TextView title_lastview = (TextView) infoView.findViewById(R.id.title_last);
                TextView date_timesview = (TextView) infoView.findViewById(R.id.date_times);
                TextView date_photoview = (TextView) infoView.findViewById(R.id.date_photo);
                ImageView img_photoview = (ImageView) infoView.findViewById(R.id.img_photo);
                ImageView img_addview = (ImageView) infoView.findViewById(R.id.img_add);
                TextView date_photo_dateview = (TextView) infoView.findViewById(R.id.date_photo_date);
                if(imgPhoto != null){
                    img_photoview.setImageBitmap(imgPhoto);
                }
                img_photoview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                //アイテムを内容に応じて設定します。
                date_firstview.setText(date_first);
                title_firstview.setText(title_first);
                date_lastview.setText(date_last);
                title_lastview.setText(title_last);
                date_timesview.setText(date_times);
                // A non-null msg_photo shows the message and hides both image views, otherwise the
                // message view is hidden. Next, a bitmap hides the add icon and no bitmap hides
                // the photo view. For example a cell with a photo at zoom 15 has msg_photo null
                // and a bitmap, so only the photo is shown.
                if(msg_photo != null){
                    date_photoview.setText(msg_photo);
                    img_photoview.setVisibility(View.GONE);
                    img_addview.setVisibility(View.GONE);
                }else{
                    date_photoview.setVisibility(View.GONE);
                }
                if(imgPhoto != null){
                    img_addview.setVisibility(View.GONE);
                }else{
                    img_photoview.setVisibility(View.GONE);
                }
                if(date_photo != null){
                    date_photo_dateview.setText(date_photo);
                }
                //カスタマイズ済みのビューを返します。
                return infoView;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
        // マーカー表示
        marker.showInfoWindow();
    }

    // マーカー付近の削除確認ダイアログ
    public void confirmDelete(final FragmentActivity activity, double _latitude, double _longitude){
        // Copies the parameters into final locals so the OK listener can capture them.
        final double latitude = _latitude;
        final double longitude = _longitude;
        //カスタムタイトルを設定する
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getResString(R.string.menu_delete))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cell is removed only when OK is pressed; Cancel closes the dialog
                        // without changes.
                        removeCellAt(activity, getDatabase(), latitude, longitude);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    // 近くのマーカーを探す (ズームレベルに応じて、現在の位置からの移動)
    public TrackPoint findNearbyCell(final GoogleMap googleMap, final LatLng tapPoint, final LatLng[] outPoint){
        // Returns null without a map; otherwise the first visited cell found is returned and its
        // probe point is written to outPoint[0], so callers pass an array of at least one element.
        double latitude = tapPoint.latitude;
        double longitude = tapPoint.longitude;
        if(googleMap == null){
            return null;
        }
        // The probe step is the tile size at the current heat map zoom level, so the search
        // reaches further as the map zooms out.
        float zoomLevel = HeatmapStore.zoomLevel(googleMap.getCameraPosition().zoom, false);
        double scale = HeatmapStore.tileSize(zoomLevel, false);
        // Offsets as latitude, longitude pairs: the tap itself, its eight neighbours, the twelve
        // edge cells two steps out, then the four far corners, 25 probes in all, so nearer cells
        // win. With a scale of 0.01, a visited cell only one step north-east is found at the sixth
        // probe, at latitude + 0.01 and longitude + 0.01.
        double[] moveVariation = {
                    0,          0,
                    0,          scale,
                    0,          -scale,
                    scale,      0,
                    -scale,     0,
                    scale,      scale,
                    -scale,     scale,
                    -scale,     -scale,
                    scale,      -scale,
                    -scale * 2, -scale,
                    -scale * 2, 0,
                    -scale * 2, scale,
                    scale * 2,  -scale,
                    scale * 2,  0,
                    scale * 2,  scale,
                    -scale,     scale * 2,
                    0,          scale * 2,
                    scale,      scale * 2,
                    -scale,     -scale * 2,
                    0,          -scale * 2,
                    scale,      -scale * 2,
                    -scale * 2, -scale * 2,
                    -scale * 2, scale * 2,
                    scale * 2,  -scale * 2,
                    scale * 2,  scale * 2,
        };
        // Probes the database in array order and stops at the first cell with a positive visit
        // count; a cell with a zero count is skipped like a missing one.
        for(int index = 0; index < (moveVariation.length / 2); ++index){
            final double latitude2 = latitude + moveVariation[index * 2];
            final double longitude2 = longitude + moveVariation[index * 2 + 1];
            final TrackPoint trackPoint = getDatabase().getCell(latitude2, longitude2, zoomLevel, false);
            if(trackPoint != null && trackPoint.visitCount > 0){
                outPoint[0] = new LatLng(latitude2, longitude2);
                return trackPoint;
            }
        }
        return null;
    }

    public double getLatitude(){
        return latitude;
    }
    public double getLongitude(){
        return longitude;
    }
    // マーカーが既に存在するか?
    public boolean hasMarker(){
        return marker != null;
    }
    // 写真選択
    public void handlePhotoResult(int requestCode, int resultCode, Intent data){
        // 撮影日時と向きは一時コピーしたファイルから取得する
        if(resultCode != Activity.RESULT_OK){
            // A cancelled or failed result changes nothing.
            return;
        }
        Bitmap bitmap = null;
        // Fallback when no EXIF date can be read; this time also names the photo file and is
        // stored on the cell.
        long exifTime = System.currentTimeMillis();   // なければ現在の日時
        int degree = 0;
        String importPath = null;
        // The camera intent carries no output file, so the camera returns only the small bitmap in
        // the data extra, no EXIF data is read and the degree stays 0.
        if(REQUEST_CAMERA == requestCode){
            // カメラ撮影時のみイメージが返される
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        //选择相册之后的处理
        else if(REQUEST_GALLERY == requestCode){
            // ギャラリーから選択した場合
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            // The content stream is opened twice: once to decode the bitmap and once to copy the
            // raw file to the temporary path, because ExifInterface is built here from a file
            // path.
            try {
                in = new BufferedInputStream(
                        mapFragment.getActivity().getContentResolver().openInputStream(data.getData()));
                //イメージを読み込む
                bitmap = BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }finally {
                if(in != null){
                    try {
                        in.close();
                        in = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // とりあえず、臨時フォルダにコピーして、パスを取得する
            try {
                in = new BufferedInputStream(
                        mapFragment.getActivity().getContentResolver().openInputStream(data.getData()));
                String tmpPath = importPath(mapFragment.getActivity());
                out = new BufferedOutputStream(new FileOutputStream(tmpPath));
                BackupManager.copyStream(in, out);
                // importPath is set only after the whole copy succeeds, so a failed copy skips the
                // EXIF step and the delete.
                importPath = tmpPath;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(in != null){
                    try {
                        in.close();
                        in = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(out != null){
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reads the date and orientation from the copy, then deletes the temporary file whether or
        // not reading succeeded.
        if(importPath != null){
            // コピーしたファイルから、日付、方向情報を取得
            try {
                ExifInterface exif = new ExifInterface(importPath);
                // 撮影日時取得
                String val = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if(val != null){
                    // A date string that AppUtils.parseDate cannot turn into a Date keeps the
                    // current-time fallback.
                    Date date = AppUtils.parseDate(val);
                    if(date != null){
                        exifTime = date.getTime();
                    }
                }
                // 向きを取得
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                    degree = 90;
                }
                else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                    degree = 180;
                }
                else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                    degree = 270;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 一時ファイルを削除
            File file = new File(importPath);
            file.delete();
        }
        // Scales to the 200 pixel level first and then rotates; a gallery photo tagged ROTATE_90
        // is scaled and then turned by 90 degrees.
        if(bitmap != null){
            // 200pixレベルにリサイズ後、角度をつけて、保存
            bitmap = ShareHelper.scaleBitmap(bitmap, 200);
            bitmap = ShareHelper.rotateBitmap(bitmap, degree);
        }
        if(bitmap != null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is compressed in memory at JPEG quality 30 before it is written, which
            // keeps the photo files small.
            bitmap.compress(Bitmap.CompressFormat.JPEG,(int) 30,baos);
            byte[] buff = baos.toByteArray();
            // The file is named from exifTime, and the same exifTime is passed to setPhotoTime for
            // the cell.
            String imgPath = photoPath(mapFragment.getActivity(), exifTime);
            // Copies the position set by the last tap, click or setPosition into locals before
            // writing.
            final double latitude = this.latitude;
            final double longitude = this.longitude;
            // The database is updated only after the file is written; on failure a toast is shown
            // and the cell is left as it was. In both cases the map is refreshed at the position.
            if (writeFile(imgPath, buff)) {
                // データベースのファイル付きに更新
                getDatabase().setPhotoTime(latitude, longitude, exifTime);
                EventLogger.logEvent("Func", "Exec", "savePhoto", 1L);
            }else{
                mapFragment.showToast("failed...");
            }
            // 再描画
            LatLng point = new LatLng(latitude, longitude);
            mapFragment.refreshOnTap(point);
        }
    }
    // マーカーがクリックされた場合の共通処理
    public void showActionDialog(final FragmentActivity activity, final GoogleMap googleMap, Marker clickedMarker){
        // Clicks on markers other than the one this controller created are ignored.
        if(googleMap == null){
            return;
        }
        if(!clickedMarker.getId().equals(marker.getId())){
            return;
        }
        boolean enabled = true;
        // 編集可能か
        float zoomLevel = HeatmapStore.zoomLevel(googleMap.getCameraPosition().zoom, false);
        if(zoomLevel < 16.0){
            enabled = false;
        }
        final boolean editable = enabled;
        //If this marker was clicked, do something
        Format formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        final String first = formatter.format(firstTime);
        final String last = formatter.format(lastTime);
        final String filter_first = String.format(getResString(R.string.menu_date_filter), first);
        final String filter_last;
        final String title_first = String.format(getResString(R.string.menu_date_title), first);
        final String title_last;
        final String title_delete;
        final String title_camera;
        final String title_album;
        // When firstTime and lastTime fall on one day, the last-title item reads --- and the
        // last-filter item reads --.
        if(first.equals(last)){
            filter_last = "--";
            title_last = "---";
        }else{
            filter_last = String.format(getResString(R.string.menu_date_filter), last);
            title_last = String.format(getResString(R.string.menu_date_title), last);
        }
        if(enabled){
            title_camera = getResString(R.string.menu_camera);
            title_album = getResString(R.string.menu_album);
            title_delete = getResString(R.string.menu_delete);
        }else{
            title_camera = "---";
            title_album = "---";
            title_delete = "---";
        }
        String title_cancel = getResString(R.string.msg_cancel);
        // The item order fixes the indexes used by the switch below; reordering the items needs
        // the cases changed to match.
        final String[] items = {
                title_first, title_last,
                title_camera, title_album,
                filter_first, filter_last,
                title_delete, title_cancel};
        // The clicked marker's position becomes the shared position used by delete and by a later
        // photo result.
        final double lat = clickedMarker.getPosition().latitude;
        final double lng = clickedMarker.getPosition().longitude;
        this.latitude = lat;
        this.longitude = lng;
        new AlertDialog.Builder(activity)
                .setTitle("Select action")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0: // タイトル編集
                                showTitleDialog(activity, title_first, firstTime);
                                break;
                            case 1: // 最終
                                // A --- title means both dates fall on one day, so there is no
                                // separate last title to edit.
                                if(title_last.equals("---")){
                                    return;     // 同日の場合は何もしない
                                }
                                showTitleDialog(activity, title_last, lastTime);
                                break;
                            case 2: // カメラ
                                if(!editable){
                                    break;
                                }
                                Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The result arrives at the fragment with this request code;
                                // handlePhotoResult recognises REQUEST_CAMERA and REQUEST_GALLERY.
                                PhotoMarkerController.this.mapFragment.startActivityForResult(intent1, REQUEST_CAMERA);
                                break;
                            case 3: // アルバム
                                if(!editable){
                                    break;
                                }
                                Intent intent2 = new Intent();
                                intent2.setType("image/*");
                                intent2.setAction(Intent.ACTION_GET_CONTENT);
                                PhotoMarkerController.this.mapFragment.startActivityForResult(
                                        intent2, REQUEST_GALLERY);
                                break;
                            case 4: // filter first
                                mapFragment.setDateRange(firstTime);
                                break;
                            case 5: // filter last
                                mapFragment.setDateRange(lastTime);
                                break;
                            case 6: // 削除
                                if(!editable){
                                    break;
                                }
                                // Uses the position fields set just before this dialog was shown.
                                confirmDelete(activity, latitude, longitude);
                                break;
                            case 7: // キャンセルは何もしない
                                break;
                        }
                    }
                })
                .show();
    }

    // タイトル確認ダイアログ
    public void showTitleDialog(final FragmentActivity activity, String title, long time){
        final long start_time = time;
        // Titles are keyed by the time passed in, firstTime or lastTime, and the filter limits the
        // input to 16 characters.
        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(16)};      // タイトルは最大長
        final EditText input = new EditText(activity);
        input.setFilters(filters);
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String str = input.getText().toString();
                        // Saves the entered text, which may be empty, then after 200 ms calls the
                        // fragment's onMapClick at the stored position.
                        new TitleDbHelper(activity).saveTitle(str, start_time, false);
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the position fields when the delayed task runs, not when
                                // OK was pressed.
                                double latitude = PhotoMarkerController.this.latitude;
                                double longitude = PhotoMarkerController.this.longitude;
                                final LatLng point = new LatLng(latitude, longitude);
                                mapFragment.onMapClick(point);
                            }
                        }, 200);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    // 地図上のタップの場合の共通処理
    public void onMapTap(final GoogleMap googleMap, final LatLng tapPoint) {
        if(googleMap == null){
            return;
        }
        // The zoom level decides below whether a stored photo or a photo message is shown.
        float zoomLevel = HeatmapStore.zoomLevel(googleMap.getCameraPosition().zoom, false);
        LatLng[] outPoint = {null};
        TrackPoint curr_tp = findNearbyCell(googleMap, tapPoint, outPoint);
        // curr_tpがヌルの場合はマーカーを非表示
        if(curr_tp == null || curr_tp.visitCount <= 0){
            // A tap with no visited cell nearby removes the marker and shows nothing.
            removeMarker();
            return;
        }
        // The probe point that found the cell, not the raw tap, becomes the marker position.
        double latitude = outPoint[0].latitude;
        double longitude = outPoint[0].longitude;
        // The cell timestamp is shown as the last-visit date and keys the current title, and it is
        // also stored as firstTime, the time behind the first menu item.
        long duration = curr_tp.timestamp;
        final FragmentActivity activity = mapFragment.getActivity();
        TitleDbHelper helper = new TitleDbHelper(activity);
        String title_cur = helper.getTitle(duration);
        Date date = new Date();
        date.setTime(duration);
        firstTime = duration;
        String date_last = getResString(R.string.msg_marker_last) + date.toLocaleString();
        String date_times = getResString(R.string.msg_marker_times) + curr_tp.visitCount;
        // エントリーが前回から継続している場合は、前回時刻を取得して表示
        String title_prev = null;
        String date_fl = null;
        // A non-zero firstVisitTime supplies the earlier date and title and becomes lastTime.
        // Otherwise both times equal the timestamp.
        if(curr_tp.firstVisitTime != 0){
            Date prev_date = new Date();
            prev_date.setTime(curr_tp.firstVisitTime);
            date_fl = getResString(R.string.msg_marker_first) + prev_date.toLocaleString();
            title_prev = helper.getTitle(curr_tp.firstVisitTime);
            lastTime = curr_tp.firstVisitTime;
        }else{
            date_fl = getResString(R.string.msg_marker_first) + date.toLocaleString();
            lastTime = firstTime;
            title_prev = title_cur;
        }
        // 何も無い場合は、"no title"と表示
        if(title_prev == null || title_prev.length() == 0){
            title_prev = getResString(R.string.info_notitle);
        }
        if(title_cur == null || title_cur.length() == 0){
            title_cur = getResString(R.string.info_notitle);
        }
        // 写真ファイル名(時間を文字列化)
        String msg_photo = null;
        Bitmap imgPhoto = null;
        String date_photo = null;
        // A stored photo is shown only at zoom 15 or more, and its time gives both the file path
        // and the date line; decodeFile yields null when the file cannot be read, and then the add
        // icon shows instead. Otherwise the message is set only below zoom 16, so at zoom 16 or
        // more a cell without a photo has no message and shows the add icon.
        if(curr_tp.duration != 0 && zoomLevel >= 15.0){
            // 実存する写真データを見つけた場合
            String imgPath = PhotoMarkerController.photoPath(mapFragment.getActivity(), curr_tp.duration);
            imgPhoto = BitmapFactory.decodeFile(imgPath);
            Date photo_date = new Date();
            photo_date.setTime(curr_tp.duration);
            date_photo = photo_date.toLocaleString();
            hasPhoto = true;
        }else{
            hasPhoto = false;
            msg_photo = (zoomLevel < 16.0) ? getResString(R.string.msg_marker_photo) + curr_tp.duration : null;
        }
        // マーカー表示
        showInfoWindow(activity, googleMap, latitude, longitude,
                date_fl, title_prev,
                date_last, title_cur,
                date_times, msg_photo, imgPhoto, date_photo);
    }

    // マーカー削除
    public void removeMarker(){
        // Does nothing when no marker exists; otherwise removes it from the map and clears the
        // reference so hasMarker reports false.
        if(marker == null){
            return;
        }
        marker.remove();
        marker = null;
    }

    // マーカー位置設定
    public void setPosition(double latitude, double longitude){
        // Only changes the stored position used by later photo results and title refreshes; the
        // marker on the map does not move.
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
