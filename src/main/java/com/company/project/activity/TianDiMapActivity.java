/*
 * Shows one map screen whose content depends on the integer "type" extra: 0 plots a YouLinData
 * list, 1 lets the user pick a time range and plays back a device track, 2 draws a numbered
 * LuShuItem route, 3 shows one device's last position with a detail popup, and 4 marks a single
 * Alarm. Network calls go through request(): doInBackground builds the query and onSuccess draws
 * the result. For type 1, the last-position reply also supplies the icon that playback later
 * reuses for its moving marker. Playback is a Handler loop in which play() posts MESSAGE_REFRESH
 * and refreshUI() advances the SeekBar one step and reposts every 200 ms, until pause() or the end
 * of the track removes the pending message. Fences are fetched on a worker thread, cached in
 * showFences, and drawn or cleared according to the checkbox.
 */
package com.company.project.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultListJson;
import com.company.project.model.DeviceParam;
import com.company.project.model.LuShuItem;
import com.company.project.model.YouLinData;
import com.company.project.model.jimimodel.Alarm;
import com.company.project.model.jimimodel.Device;
import com.company.project.model.jimimodel.Fence;
import com.company.project.model.jimimodel.Location;
import com.company.project.model.jimimodel.Point;
import com.company.project.server.DataServer;
import com.company.project.utils.AppDateUtils;
import com.company.project.utils.AppUtils;
import com.company.project.utils.CommonUtils;
import com.company.project.utils.DateGetUtils;
import com.company.project.utils.JsonUtils;
import com.company.project.view.BatteryView;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.SignalView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the click, SeekBar, map-loaded and marker-click listeners itself. onClick therefore
 * dispatches every registered button by view id, and the SeekBar and the map call back into this
 * same instance.
 */
public class TianDiMapActivity extends BaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener {

    private LinearLayout playContainer;

    private ImageView imgSwitchAccount, imgPosition, imgJia, imgJian, imgPlay, imgTuCeng, imgClose;

    private TextView textDeviceName, textDeviceNameInfo, textStartInfo, textJuTiInfo, textEnd, textDiXing, textHaiTu, textWeiXing, textGoogle, textLastWeek, textCurrentWeek, textLastDay, textToday;

    /**
     * unit is the speed suffix that initBackUI picks from deviceType. It starts empty, so status
     * text built before a track arrives has no suffix.
     */
    private String deviceId, deviceType, unit = "", deviceName, title;

    private TextView textDeviceState, textDeviceDate, textDeviceJingdu, textDeviceWeidu, textDeviceHangxinag, textPopDeviceName;

    /**
     * The Location shown in the bottom popup. Only initPosMarker sets it, and showPopWindow does
     * nothing while it is null.
     */
    private Location selectedLocation;

    /**
     * The time range sent with the track request. The quick-range labels and both pickers set it,
     * and the playback header shows it at minute precision.
     */
    private Date selectedStartDate, selectedEndDate;

    private BatteryView batteryView;

    private SignalView signalView;

    private PopupWindow popupWindow;

    /**
     * Bounds passed to both date pickers. They are only assigned for type 1, which is the only
     * mode that shows the pickers.
     */
    private Calendar startDate, endDate;

    /**
     * Message id used only for the playback tick. refreshUI reposts it, and pause, reset,
     * onDestroy and the empty-track case remove it.
     */
    public final int MESSAGE_REFRESH = 359;

    /**
     * The playback line, created empty in initBackUI. It is replaced by a prefix of geoPoints on
     * each tick or drag, so it always ends where the moving marker is.
     */
    private Polyline polyline;
    private List<LuShuItem> luShuItems;

    private List<YouLinData> youLinDatas;
    private MapView mAMapView;

    private AMap mAMap;

    private UiSettings mUiSettings;

    private LinearLayout panelContainer;

    /**
     * tileOverlay holds the layer added by init(), so a layer switch can remove it. haiTuOverlay
     * holds the layer added in onCreate for the "海图" map type, and nothing here removes it.
     */
    private TileOverlay tileOverlay, haiTuOverlay;

    private LinearLayout tuCengContainer, tuCengContenContainer;

    private LinearLayout selectedTimeContainer, selectStartContainer, selectEndContainer;

    private LinearLayout deviceContainer;

    private TextView textStartDate, textEndDate;

    private LinearLayout huifangContainer;

    private TextView textSureTime, textSureDeviceInfo;

    private SeekBar playProgress;

    private Button btnReset, btnSave, btnCancel, btnGuiJi, btnDeviceDetails;

    private Device mDevice;

    private Alarm alarmItem;

    private CheckBox cb_show_fence;

    private List<Fence> showFences;

    /**
     * Mode read from the intent, defaulting to 0. initUI only handles 0 to 4; any other value
     * leaves the containers as the layout sets them and draws nothing.
     */
    private int type;

    /**
     * True while the tick loop runs. The img_play tap toggles between play() and pause() based on
     * it.
     */
    private boolean isPlay = false;

    private int total;

    private String deviceLng, deviceLat, dituType;

    private Drawable markerDrawable;

    /**
     * startMarkerOverlay is the marker that moves during playback, and endMarkerOverlay stays on
     * the last fix. Both exist only after initBackUI has run with a non-empty track.
     */
    private Marker startMarkerOverlay, endMarkerOverlay;
    /**
     * Holds the Gaode coordinates of locations in the same order, so index i in geoPoints and
     * index i in locations always refer to the same fix.
     */
    ArrayList<LatLng> geoPoints;


    /**
     * Reads the intent extras first, because initUI branches on type and uses deviceName and
     * deviceId. initMapView must run before initUI, since every overlay method draws on mAMap and
     * initMap assigns it there. When dituType is absent it falls back to a default label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tian_di_map);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        deviceId = intent.getStringExtra("deviceId");
        deviceType = intent.getStringExtra("deviceType");
        deviceName = intent.getStringExtra("deviceName");
        deviceLng = intent.getStringExtra("lng");
        deviceLat = intent.getStringExtra("lat");
        dituType = intent.getStringExtra("dituType");
        if(TextUtils.isEmpty(dituType)){
            dituType = "普通";
        }
        type = intent.getIntExtra("type", 0);
        setTitle(title);
        initView();
        initMapView(savedInstanceState);
        initPopWindow();
        initUI();
        markerDrawable = getResources().getDrawable(R.mipmap.icon_ship_home);
        // Only the "海图" value adds its own tile layer. That layer remains for the life of the
        // activity, alongside any layer added later from the layer menu.
        if (dituType != null && dituType.equals("海图")) {
            initHaiTu();
        }
    }

    /**
     * Adds a layer of 256-pixel tiles. Their URLs come from the system property haitu.url, or from
     * a built-in template when the property is unset. The template receives zoom, x and y in that
     * order, so a custom property must place its three %d fields the same way. A malformed URL
     * yields null for that tile. Tiles are cached on disk under a fixed directory and also in
     * memory.
     */
    private void initHaiTu() {
        UrlTileProvider urlTileProvider = new UrlTileProvider(256, 256) {
            public URL getTileUrl(int x, int y, int zoom) {
                try {
                    return new URL(String.format(System.getProperty("haitu.url", "http://203.0.113.10:8096/std/%d/%d/%d.png"), zoom, x, y));
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        };
        haiTuOverlay = mAMap.addTileOverlay(new TileOverlayOptions().tileProvider(urlTileProvider).diskCacheEnabled(true)
                .diskCacheDir("/storage/emulated/0/amap/cache").diskCacheSize(100000)
                .memoryCacheEnabled(true).memCacheSize(100000));

    }

    /**
     * Resets all four quick-range labels to the normal colour. setSelectedTextColor calls it
     * first, so exactly one label stays highlighted afterwards.
     */
    private void setNormalTextColor() {
        int color = getResources().getColor(R.color.text_home_normal);
        textLastWeek.setTextColor(color);
        textCurrentWeek.setTextColor(color);
        textLastDay.setTextColor(color);
        textToday.setTextColor(color);
    }

    private void setSelectedTextColor(TextView tv) {
        setNormalTextColor();
        tv.setTextColor(getResources().getColor(R.color.text_selected_color));
    }

    /**
     * Chooses the layout for each type. Types 0 and 2 parse the "datas" extra as JSON; a parse
     * failure is only printed and leaves the map empty. Type 1 shows the range selector,
     * preselects today and requests the last position so the playback marker can use the device
     * icon. Type 3 hides every panel and requests the last position only when "deviceDatas" parses
     * into a Device. Type 4 draws the alarm at once.
     */
    private void initUI() {
        if (type == 0) {
            selectedTimeContainer.setVisibility(View.GONE);
            tuCengContainer.setVisibility(View.VISIBLE);
            huifangContainer.setVisibility(View.GONE);
            try {
                youLinDatas = JsonUtils.jsonToList(getIntent().getStringExtra("datas"), YouLinData.class);
                addOverlay();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type == 1) {
            textDeviceName.setText(deviceName);
            startDate = Calendar.getInstance();
            // Earliest pickable moment is day 5 of January in the current year. Because only the
            // date fields are set, the time of day stays the current one from
            // Calendar.getInstance.
            startDate.set(AppDateUtils.getNowYear(), Calendar.JANUARY, 5);
            endDate = Calendar.getInstance();
            endDate.setTime(new Date());
            selectedTimeContainer.setVisibility(View.VISIBLE);
            huifangContainer.setVisibility(View.GONE);
            // These placeholder labels and dates are overwritten by the simulated today tap two
            // steps below.
            textStartDate.setText(AppDateUtils.format(new Date(), "yyyy-MM-dd HH:mm"));
            textEndDate.setText(AppDateUtils.format(new Date(), "yyyy-MM-dd HH:mm"));
            selectedStartDate = new Date();
            selectedEndDate = new Date();
            // Simulates a tap on the today label. onClick then stores the begin and end of the
            // current day as the range and highlights that label.
            textToday.callOnClick();
            LoadDialog.show(this);

            request(CommConstants.NET_GET_FINAL_LOCATIONS);
        } else if (type == 2) {
            selectedTimeContainer.setVisibility(View.GONE);
            tuCengContainer.setVisibility(View.VISIBLE);
            huifangContainer.setVisibility(View.GONE);
            // The account switch icon is hidden only in the route mode; the other modes keep it as
            // the layout defines it.
            imgSwitchAccount.setVisibility(View.GONE);
            try {
                luShuItems = JsonUtils.jsonToList(getIntent().getStringExtra("datas"), LuShuItem.class);
                addLushuOverlay();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type == 3) {
            selectedTimeContainer.setVisibility(View.GONE);
            tuCengContainer.setVisibility(View.GONE);
            huifangContainer.setVisibility(View.GONE);
            String deviceStr = getIntent().getStringExtra("deviceDatas");
            stateText = getIntent().getStringExtra("stateText");
            mDevice = JsonUtils.jsonToBean(deviceStr, Device.class);
            if (mDevice != null) {
                LoadDialog.show(this);
                request(CommConstants.NET_GET_FINAL_LOCATIONS);
            }
        } else if (type == 4) {
            alarmItem = JsonUtils.jsonToBean(getIntent().getStringExtra("alarmItem"), Alarm.class);
            selectedTimeContainer.setVisibility(View.GONE);
            tuCengContainer.setVisibility(View.VISIBLE);
            huifangContainer.setVisibility(View.GONE);
            addAlarmOverlay();
        }
    }

    @Override
    public void onHeadLeftButtonClick(View v) {
        finish();
    }

    /**
     * Track fixes from the last trace reply. This is null until a reply succeeds and is replaced
     * by each new reply.
     */
    List<Location> locations = null;

    /**
     * Switches from the range selector to the playback panel once a track arrives. It clears the
     * whole map and converts every fix into geoPoints while summing distance and duration. It then
     * draws an empty line, a start marker on the first point and an end marker on the last. The
     * SeekBar maximum equals the fix count, which refreshUI uses as its stop condition. A null or
     * empty track only shows a toast and stops any pending tick.
     */
    private void initBackUI() {
        if (locations != null && locations.size() > 0) {
            if (!TextUtils.isEmpty(deviceType)) {
                // "X31" devices get one speed unit and every other non-empty type gets the other.
                // An empty deviceType keeps the previous value of unit, which starts empty.
                unit = deviceType.equals("X31") ? "节" : "千米/小时";
            }

            // Clearing removes everything drawn before, including the last-position marker and any
            // fence shapes shown so far.
            mAMap.clear();
            selectedTimeContainer.setVisibility(View.GONE);
            huifangContainer.setVisibility(View.VISIBLE);
            playProgress.setMax(locations.size());
            textSureTime.setText(AppDateUtils.format(selectedStartDate, "yyyy-MM-dd HH:mm") + "   -   " + AppDateUtils.format(selectedEndDate, "yyyy-MM-dd HH:mm"));
            imgPlay.setImageResource(R.mipmap.icon_play);
            textSureDeviceInfo.setText(deviceName);
            geoPoints = new ArrayList<>();
            double distance = 0;
            double duration = 0;
            for (int i = 0; i < locations.size(); i++) {
                Location location = locations.get(i);
                distance += location.getDistance();
                duration += location.getDuration();
                // Points use each fix's Gaode pair directly, so no CoordinateConverter is needed
                // here, unlike in the YouLinData and LuShuItem overlays.
                LatLng latLng = new LatLng(location.getPoint().getLatGaode(), location.getPoint().getLngGaode());
                geoPoints.add(latLng);
            }


            // Average speed is distance divided by (duration * 24), with distance scaled by 1852 (metres to
            // nautical miles) for "X31" and by 1000 otherwise. For example, 20000 distance over duration 0.5 on a
            // non-X31 device gives 20.00 km and 20 / 12 = 1.67. A zero duration would divide by
            // zero, so that case prints zeros instead.
            if (duration != 0) {
                textSureDeviceInfo.setText(String.format(Locale.getDefault(), "总里程：%.2f%s 平均时速：%.2f %s", (float) ("X31".equals(deviceType) ? distance / 1852 : distance / 1000), "X31".equals(deviceType) ? "海里" : "千米",
                        (float) ((distance / ("X31".equals(deviceType) ? 1852 : 1000)) / (duration * 24)), !"X31".equals(deviceType) ? "千米/小时" : "节"));
            } else {
                textSureDeviceInfo.setText("总里程：0" + " 平均时速：" + 0);
            }
            textDeviceNameInfo.setText(deviceName);
            // The header starts on the first fix because progress begins at 0.
            textJuTiInfo.setText("当前时间：" + locations.get(0).getLocatingTime() + " ，当前速度：" + locations.get(0).getMovingSpeed() + " " + unit);
            // Starts with no points; refreshUI and onProgressChanged fill it with the points
            // passed so far.
            polyline = mAMapView.getMap().addPolyline(new PolylineOptions().
                    addAll(new ArrayList<LatLng>()).width(5).color(getResources().getColor(R.color.color_0068B7)));
            MarkerOptions startMarker = new MarkerOptions();
            // bitmapDescriptor holds the icon stored by initStartMarkerOptions from the
            // last-position reply. If that reply has not arrived yet, the default ship icon is
            // used instead.
            if (bitmapDescriptor != null) {
                startMarker.icon(bitmapDescriptor).position(geoPoints.get(0));
            } else {
                startMarker.icon(BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_ship_home))).position(geoPoints.get(0));
            }
            startMarkerOverlay = mAMapView.getMap().addMarker(startMarker);
            MarkerOptions endMarker = new MarkerOptions();
            endMarker.icon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_positioning3))).position(geoPoints.get(geoPoints.size() - 1));
            endMarkerOverlay = mAMapView.getMap().addMarker(endMarker);
            // Centres on the first point without changing the zoom set in initMapView.
            mAMap.animateCamera(CameraUpdateFactory.newLatLng(geoPoints.get(0)));
        } else {
            NToast.shortToast(this, "没有线路数据");
            handler.removeMessages(MESSAGE_REFRESH);
        }
    }

    /**
     * Returns point i, clamped to the last point, because refreshUI and onProgressChanged can ask
     * for index size, which is one past the end. With 3 points, i = 3 yields geoPoints[2]. It
     * needs a non-empty geoPoints, which holds whenever startMarkerOverlay exists.
     */
    private LatLng getPlayPoint(int i) {
        LatLng latLng;
        if (i < geoPoints.size()) {
            latLng = geoPoints.get(i);
        } else {
            latLng = geoPoints.get(geoPoints.size() - 1);
        }
        return latLng;
    }

    /**
     * Marker rotation for fix i, clamped like getPlayPoint. The moving direction is negated, so a
     * direction of 90 becomes -90 and 0 stays 0.
     */
    private float getAngle(int i) {
        Location location;
        if (i < locations.size()) {
            location = locations.get(i);
        } else {
            location = locations.get(locations.size() - 1);
        }
        return 0 - location.getMovingDir();
    }

    /**
     * Builds the status line with the time and speed of fix i, suffixed with unit, and clamps i to
     * the last fix the same way as getPlayPoint.
     */
    private String getJuInfo(int i) {
        String currentInfo;
        if (i < locations.size()) {
            currentInfo = "当前时间：" + locations.get(i).getLocatingTime() + " ，当前速度：" + locations.get(i).getMovingSpeed() + " " + unit;
        } else {
            currentInfo = "当前时间：" + locations.get(locations.size() - 1).getLocatingTime() + " ，当前速度：" + locations.get(locations.size() - 1).getMovingSpeed() + " " + unit;
        }
        return currentInfo;
    }

    /**
     * Returns the first i points, bounded by the fix count, so the drawn line ends at the point
     * the marker has reached. For i = 0 the list is empty; for 2 on a 5-fix track it holds
     * geoPoints[0] and [1]; for any i at or beyond the size it is the whole track.
     */
    private List<LatLng> getCurrentLines(int i) {
        List<LatLng> res = new ArrayList<>();
        for (int j = 0; j < i && j < locations.size(); j++) {
            res.add(geoPoints.get(j));
        }
        return res;
    }

    /**
     * One playback tick. It advances progress by one, moves and rotates the marker, updates the
     * text and the line, pans if the new point is off screen, and schedules the next tick. With 3
     * fixes, progress goes 1, 2, 3 over three ticks, and the clamp keeps the marker on the last
     * point at 3. On the fourth tick 3 is not below 3, so pause() ends the loop.
     */
    private void refreshUI() {
        if (locations != null && playProgress.getProgress() < locations.size()) {
            playProgress.setProgress(playProgress.getProgress() + 1);
            startMarkerOverlay.setPosition(getPlayPoint(playProgress.getProgress()));
            startMarkerOverlay.setRotateAngle(getAngle(playProgress.getProgress()));

            textJuTiInfo.setText(getJuInfo(playProgress.getProgress()));
            polyline.setPoints(getCurrentLines(playProgress.getProgress()));
            // Pans only when the point has left the visible region, so the user's zoom and framing
            // are kept while the marker stays on screen.
            if (!mAMap.getProjection().getVisibleRegion().latLngBounds.contains(getPlayPoint(playProgress.getProgress()))) {
                mAMap.moveCamera(CameraUpdateFactory.changeLatLng(getPlayPoint(playProgress.getProgress())));
            }
            // Each step waits 200 ms, so a 50-fix track plays through in about 10 seconds.
            handler.sendEmptyMessageDelayed(MESSAGE_REFRESH, 200);
        } else {
            pause();
        }
    }

    /**
     * MapView.onCreate must receive the saved state before the map is used. The loading dialog
     * shown here is dismissed by onMapLoaded.
     */
    private void initMapView(Bundle savedInstanceState) {
        mAMapView = (MapView) findViewById(R.id.main_mapview);
        mAMapView.onCreate(savedInstanceState);
        mAMapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(14));
        LoadDialog.show(this);
        initMap();
    }

    /**
     * Hides the compass, my-location and zoom buttons, because the screen has its own zoom icons
     * img_jia and img_jian. It keeps the scale bar and disables rotate and tilt gestures, so the
     * map stays north-up and flat.
     */
    private void initUiSettings() {
        mUiSettings = mAMap.getUiSettings();
        if (mUiSettings != null) {
            //不显示指南针
            mUiSettings.setCompassEnabled(false);
            mUiSettings.setMyLocationButtonEnabled(false);
            //不显示放大缩小按钮
            mUiSettings.setZoomControlsEnabled(false);
            //控制比例尺控件是否显示
            mUiSettings.setScaleControlsEnabled(true);

            mUiSettings.setRotateGesturesEnabled(false);
            mUiSettings.setTiltGesturesEnabled(false);
        }
    }

    /**
     * Assigns mAMap, which every drawing method relies on, and registers this activity for the
     * map-loaded callback.
     */
    private void initMap() {
        mAMap = mAMapView.getMap();
        initUiSettings();
        mAMap.setTrafficEnabled(false);
        mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        mAMap.setOnMapLoadedListener(this);
    }

    /**
     * Draws the YouLinData list. Every entry after the first becomes a marker labelled with its
     * card number, and the first entry gets a distinct icon. Coordinates are treated as GPS and
     * run through one CoordinateConverter, which is reused by setting its input with coord()
     * before each convert(). A null or empty list draws nothing and leaves the map as it was.
     */
    public void addOverlay() {
        if (this.youLinDatas != null && this.youLinDatas.size() > 0) {
            CoordinateConverter converter = new CoordinateConverter(this);
            converter.from(CoordinateConverter.CoordType.GPS);
            mAMapView.getMap().clear();
            for (int i = 0; i < this.youLinDatas.size(); i++) {
                // Index 0 is skipped inside the loop and drawn after it with its own icon.
                if (i != 0) {
                    converter.coord(new LatLng(this.youLinDatas.get(i).getLatitude(), this.youLinDatas.get(i).getLongitude()));
                    final LatLng latLng = converter.convert();
                    View view = getLayoutInflater().inflate(R.layout.marker_layout, null);
                    ImageView imgMarker = (ImageView) view.findViewById(R.id.img_marker_location);
                    final TextView textView = (TextView) view.findViewById(R.id.text_content);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(this.youLinDatas.get(i).getCardNum());
                    imgMarker.setImageResource(R.mipmap.icon_positioning3);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.icon(BitmapDescriptorFactory.fromView(view)).position(latLng);
                    mAMap.addMarker(markerOptions);
                }
            }
            LatLng firstLatLng = new LatLng(this.youLinDatas.get(0).getLatitude(), this.youLinDatas.get(0).getLongitude());
            converter.coord(firstLatLng);
            MarkerOptions firstMarker = new MarkerOptions();
            firstMarker.icon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_positioning4))).position(converter.convert());
            mAMap.addMarker(firstMarker);
            mAMap.animateCamera(CameraUpdateFactory.newLatLng(firstLatLng));
        }
    }

    /**
     * Draws each LuShuItem as a marker numbered from 1 in list order, joins the converted points
     * with one line, and centres on the first point. Three items give labels 1, 2, 3 and a line
     * with three vertices. A null or empty list leaves the map untouched.
     */
    private void addLushuOverlay() {
        if (this.luShuItems != null && this.luShuItems.size() > 0) {
            mAMapView.getMap().clear();
            CoordinateConverter converter = new CoordinateConverter(this);
            converter.from(CoordinateConverter.CoordType.GPS);

            List<LatLng> latLngList = new ArrayList<>();
            for (int i = 0; i < luShuItems.size(); i++) {
                converter.coord(new LatLng(luShuItems.get(i).getLatitude(), luShuItems.get(i).getLongitude()));
                LatLng latLng = converter.convert();
                latLngList.add(latLng);
                View view = getLayoutInflater().inflate(R.layout.lushu_item_layout, null);
                ImageView imgMarker = (ImageView) view.findViewById(R.id.img_marker_location);
                final TextView textView = (TextView) view.findViewById(R.id.text_content);
                textView.setText((i + 1) + "");
                imgMarker.setImageResource(R.mipmap.icon_positioning3);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromView(view)).position(latLng);
                mAMap.addMarker(markerOptions);
            }
            mAMapView.getMap().addPolyline(new PolylineOptions().
                    addAll(latLngList).width(5).color(getResources().getColor(R.color.color_0068B7)));
            mAMapView.getMap().animateCamera(CameraUpdateFactory.newLatLng(latLngList.get(0)));
        }
    }

    /**
     * Places one marker at the alarm's Gaode point, with the device name as title and the alarm
     * time and alarm name on separate snippet lines. It then opens the marker's info window, so
     * the text shows without a tap. A missing alarm draws nothing.
     */
    private void addAlarmOverlay() {
        if (alarmItem != null) {
            mAMapView.getMap().clear();
            LatLng latLng = new LatLng(alarmItem.getPoint().getLatGaode(), alarmItem.getPoint().getLngGaode());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon_ship_home))).title(alarmItem.getDeviceName()).snippet(alarmItem.getAlarmTime() + "\n" + alarmItem.getAlarmName()).position(latLng);
            Marker mk = mAMap.addMarker(markerOptions);
            mAMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            mk.showInfoWindow();
        }
    }

    /**
     * Binds the layout views and registers this activity as the click and SeekBar listener; initUI
     * needs these views bound first. The method ends by starting a fence load. Its result is
     * posted to the main looper, so it only runs after onCreate has finished and mAMap is set.
     */
    private void initView() {
        textDeviceNameInfo = (TextView) findViewById(R.id.text_device_name_info);
        playContainer = (LinearLayout) findViewById(R.id.play_container);
        textStartInfo = (TextView) findViewById(R.id.text_start_info);
        textJuTiInfo = (TextView) findViewById(R.id.text_juti_info);
        textEnd = (TextView) findViewById(R.id.text_end);
        mAMapView = (MapView) findViewById(R.id.main_mapview);
        imgSwitchAccount = (ImageView) findViewById(R.id.img_switch_account);
        imgPosition = (ImageView) findViewById(R.id.img_position);
        panelContainer = (LinearLayout) findViewById(R.id.panel_container);
        tuCengContainer = (LinearLayout) findViewById(R.id.tuceng_container);
        tuCengContenContainer = (LinearLayout) findViewById(R.id.tuceng_content_container);
        imgTuCeng = (ImageView) findViewById(R.id.img_tuceng);
        textDiXing = (TextView) findViewById(R.id.text_tuceng_dixing);
        textGoogle = (TextView) findViewById(R.id.text_tuceng_google);
        textHaiTu = (TextView) findViewById(R.id.text_tuceng_haitu);
        textWeiXing = (TextView) findViewById(R.id.text_tuceng_weixing);

        imgJia = (ImageView) findViewById(R.id.img_jia);
        imgJian = (ImageView) findViewById(R.id.img_jian);
        selectedTimeContainer = (LinearLayout) findViewById(R.id.selected_time_container);
        selectStartContainer = (LinearLayout) findViewById(R.id.select_start_container);
        textStartDate = (TextView) findViewById(R.id.text_start_date);
        selectEndContainer = (LinearLayout) findViewById(R.id.select_end_container);
        textEndDate = (TextView) findViewById(R.id.text_end_date);
        deviceContainer = (LinearLayout) findViewById(R.id.device_container);
        textDeviceName = (TextView) findViewById(R.id.text_device_name);

        huifangContainer = (LinearLayout) findViewById(R.id.huifang_container);
        textSureTime = (TextView) findViewById(R.id.text_sure_time);
        textSureDeviceInfo = (TextView) findViewById(R.id.text_sure_device_info);
        imgPlay = (ImageView) findViewById(R.id.img_play);
        playProgress = (SeekBar) findViewById(R.id.play_progress);

        btnReset = (Button) findViewById(R.id.btn_reset);
        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        btnSave.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        playProgress.setOnSeekBarChangeListener(this);

        selectEndContainer.setOnClickListener(this);
        selectStartContainer.setOnClickListener(this);
        imgPosition.setOnClickListener(this);
        imgJia.setOnClickListener(this);
        imgJian.setOnClickListener(this);
        imgPlay.setOnClickListener(this);
        textDiXing.setOnClickListener(this);
        textGoogle.setOnClickListener(this);
        textHaiTu.setOnClickListener(this);
        textWeiXing.setOnClickListener(this);
        imgTuCeng.setOnClickListener(this);

        textLastWeek = (TextView) findViewById(R.id.text_last_week);
        textCurrentWeek = (TextView) findViewById(R.id.text_current_week);
        textLastDay = (TextView) findViewById(R.id.text_last_day);
        textToday = (TextView) findViewById(R.id.text_today);
        textLastWeek.setOnClickListener(this);
        textCurrentWeek.setOnClickListener(this);
        textLastDay.setOnClickListener(this);
        textToday.setOnClickListener(this);

        cb_show_fence = (CheckBox) findViewById(R.id.cb_show_fence);

        // Any toggle goes through showFencesToMap when fences are cached, which draws or clears
        // them according to the new state. Otherwise the fences are fetched first.
        cb_show_fence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (showFences != null && showFences.size() > 0) {
                    showFencesToMap();
                } else {
                    loadFences();
                }
            }
        });
        loadFences();
    }

    /**
     * Fills the bottom popup from selectedLocation and shows it anchored to the bottom of the root
     * view. Online flags 1, 2 and 0 each set their own state text and colour; any other flag
     * leaves the previous text. Both the popup and a selected location must exist, so calls before
     * initPosMarker do nothing.
     */
    private void showPopWindow() {
        if (popupWindow != null && selectedLocation != null) {
            textPopDeviceName.setText(selectedLocation.getDeviceName());
            if ("1".equals(selectedLocation.getOnlineFlag())) {
                textDeviceState.setText("静止");
                textDeviceState.setTextColor(getResources().getColor(R.color.red));
            } else if ("2".equals(selectedLocation.getOnlineFlag())) {
                textDeviceState.setText("行驶中");
                textDeviceState.setTextColor(getResources().getColor(R.color.color_26C96B));
            } else if ("0".equals(selectedLocation.getOnlineFlag())) {
                textDeviceState.setText("离线");
                textDeviceState.setTextColor(getResources().getColor(R.color.marker_hui));
            }
            signalView.setSignalIntensity(selectedLocation.getSignalInt());
            // Power is the charge as a fraction of 100. At 100 or more it is capped at 0.99;
            // otherwise 85 gives 0.85 and 5 gives 0.05.
            if (selectedLocation.getElectricQty() >= 100) {
                batteryView.setPower(Float.parseFloat("0.99"));
            } else {
                batteryView.setPower(selectedLocation.getElectricQty() / 100f);
            }
            // "GPS" is shown with a local label; any other locating type is shown as received.
            String locatingType = "GPS".equals(selectedLocation.getLocatingType()) ? "卫星" : selectedLocation.getLocatingType();
            textDeviceDate.setText(selectedLocation.getLocatingTime() + " " + locatingType);
            // The displayed coordinates are the Gaode pair, formatted by AppUtils.handleLngLat.
            textDeviceJingdu.setText("经度：" + AppUtils.handleLngLat(selectedLocation.getPoint().getLngGaode()));
            textDeviceWeidu.setText("纬度：" + AppUtils.handleLngLat(selectedLocation.getPoint().getLatGaode()));
            textDeviceHangxinag.setText("航向：" + selectedLocation.getMovingDir());
            popupWindow.showAtLocation((View) findViewById(R.id.root_tian_di), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Inflates the popup content once and wires its three buttons to onClick; showPopWindow only
     * refills and shows it. Because both sides use WRAP_CONTENT, the popup sizes itself to the
     * content measured below.
     */
    private void initPopWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.popup_bottom_device, null);
        textPopDeviceName = (TextView) view.findViewById(R.id.text_device_name);
        textDeviceState = (TextView) view.findViewById(R.id.text_device_state);
        signalView = (SignalView) view.findViewById(R.id.signal_view);
        batteryView = (BatteryView) view.findViewById(R.id.battery_view);
        imgClose = (ImageView) view.findViewById(R.id.img_close);
        textDeviceDate = (TextView) view.findViewById(R.id.text_device_date);
        textDeviceJingdu = (TextView) view.findViewById(R.id.text_device_jingdu);
        textDeviceWeidu = (TextView) view.findViewById(R.id.text_device_weidu);
        textDeviceHangxinag = (TextView) view.findViewById(R.id.text_device_hangxinag);
        btnGuiJi = (Button) view.findViewById(R.id.btn_guiji);
        btnDeviceDetails = (Button) view.findViewById(R.id.btn_device_details);
        btnGuiJi.setOnClickListener(this);
        btnDeviceDetails.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        //设置好参数之后再show
        int widthSpec = CommonUtils.makeDropDownMeasureSpec(popupWindow.getWidth());
        int heightSpec = CommonUtils.makeDropDownMeasureSpec(popupWindow.getHeight());
        view.measure(widthSpec, heightSpec);
        popupWindow.setAnimationStyle(R.style.dialogWindowAnim);
    }

    @Override
    public void onSuccess(int requestId, Object result) {
        super.onSuccess(requestId, result);
        // NET_GET_TRACE returns the track for the chosen time range. NET_GET_FINAL_LOCATIONS
        // returns the device's final location.
        if (requestId == CommConstants.NET_GET_TRACE) {
            ResultListJson json = (ResultListJson) result;
            if (json.getCode() == 0) {
                locations = (List<Location>) json.getData();
                initBackUI();
            } else {
                NToast.shortToast(this, json.getMessage());
            }
        } else if (requestId == CommConstants.NET_GET_FINAL_LOCATIONS) {
            final ResultListJson json = (ResultListJson) result;
            // Type 1 uses the last position only for an icon and one marker, and the icon is kept
            // for playback. A non-empty image URL is loaded asynchronously and its bitmap is used;
            // on failure, the icon chosen from the online flag is used instead. A cancelled load
            // draws nothing.
            if (type == 1) {
                if (json.getCode() == 0) {
                    final List<Location> list = (List<Location>) json.getData();
                    if (list != null && list.size() > 0) {
                        final Location location = list.get(0);
                        final String url = location.getImgUrl();
                        int resId;
                        // Flags 1, 2 and 3 pick their own icons; anything else, including a null
                        // flag, uses the fallback icon.
                        if ("1".equals(location.getOnlineFlag())) {
                            resId = R.mipmap.sanjiao_jingzhi;
                        } else if ("2".equals(location.getOnlineFlag())) {
                            resId = R.mipmap.sanjiao_xingshi;
                        } else if ("3".equals(location.getOnlineFlag())) {
                            resId = R.mipmap.sanjiao_zhuxaio;
                        } else {
                            resId = R.mipmap.sanjiao_lixian;
                        }
                        final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                                .fromBitmap(BitmapFactory.decodeResource(this.getResources(), resId));
                        if (!TextUtils.isEmpty(url)) {
                            ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                            initStartMarkerOptions(location, bitmapDescriptor);
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            initStartMarkerOptions(location, BitmapDescriptorFactory.fromBitmap(loadedImage));
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {

                                        }
                                    }
                            );
                        } else {
                            initStartMarkerOptions(location, bitmapDescriptor);
                        }
                    }
                } else {
                    NToast.shortToast(this, json.getMessage());
                }
            } else {
                // This branch serves type 3, the only other mode that requests the last position.
                // It builds a marker view rotated to the heading, labelled with the Device name
                // or, when that is empty, the location's own name, and styled by online flag.
                if (json.getCode() == 0) {
                    final List<Location> list = (List<Location>) json.getData();
                    // An empty result (no fix for the device yet) draws nothing, as in track playback.
                    if (list == null || list.size() == 0) {
                        // Returning here skips the marker, the click listener and the popup, so
                        // the screen shows only the map.
                        return;
                    }
                    final Location location = list.get(0);
                    final View view = getLayoutInflater().inflate(R.layout.marker_layout, null);
                    final ImageView imgMarker = (ImageView) view.findViewById(R.id.img_marker_location);
                    final ImageView imgTriangle = (ImageView) view.findViewById(R.id.iv_triangle);
                    final TextView textView = (TextView) view.findViewById(R.id.text_content);
                    imgMarker.setRotation(list.get(0).getMovingDir());
                    textView.setText(
                            TextUtils.isEmpty(mDevice.getDeviceName()) ? location.getDeviceName() : mDevice.getDeviceName());
                    final String url = list.get(0).getImgUrl();
                    if ("1".equals(list.get(0).getOnlineFlag())) {
                        imgMarker.setImageResource(R.mipmap.sanjiao_jingzhi);
                        textView.setBackground(getResources().getDrawable(R.drawable.jingzhi_marker_text_bg));
                        textView.setTextColor(getResources().getColor(R.color.marker_jingzhi));
                        imgTriangle.setImageDrawable(getResources().getDrawable(R.drawable.jingzhi_marker_bg));
                    } else if ("2".equals(list.get(0).getOnlineFlag())) {
                        imgMarker.setImageResource(R.mipmap.sanjiao_xingshi);
                        textView.setBackground(getResources().getDrawable(R.drawable.lv_marker_text_bg));
                        textView.setTextColor(getResources().getColor(R.color.marker_run));
                        imgTriangle.setImageDrawable(getResources().getDrawable(R.drawable.lv_marker_bg));
                    } else if ("3".equals(list.get(0).getOnlineFlag())) {
                        imgMarker.setImageResource(R.mipmap.sanjiao_zhuxaio);
                        textView.setBackground(getResources().getDrawable(R.drawable.hui_marker_text_bg));
                        textView.setTextColor(getResources().getColor(R.color.marker_hui));
                        imgTriangle.setImageDrawable(getResources().getDrawable(R.drawable.hui_marker_bg));
                    } else {
                        imgMarker.setImageResource(R.mipmap.sanjiao_lixian);
                        textView.setBackground(getResources().getDrawable(R.drawable.hui_marker_text_bg));
                        textView.setTextColor(getResources().getColor(R.color.marker_hui));
                        imgTriangle.setImageDrawable(getResources().getDrawable(R.drawable.hui_marker_bg));
                    }

                    // A carrier icon ending in ".gif" overrides the flag styling of the label and
                    // pointer, but not the marker image chosen above.
                    if (!TextUtils.isEmpty(location.getCarrierIconUrl()) && location.getCarrierIconUrl().endsWith(".gif")) {
                        textView.setBackground(getResources().getDrawable(R.drawable.hong_marker_text_bg));
                        textView.setTextColor(getResources().getColor(R.color.marker_red));
                        imgTriangle.setImageDrawable(getResources().getDrawable(R.drawable.hong_marker_bg));
                    }
                    // A loaded bitmap replaces the marker image before the view is turned into an
                    // icon. BitmapDescriptorFactory.fromView captures the view as it is at that
                    // moment, so all styling must already be applied.
                    if (!TextUtils.isEmpty(url)) {
                        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View loadedView) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
                                        initPosMarker(location, view);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                                        imgMarker.setImageBitmap(loadedImage);
                                        initPosMarker(location, view);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View loadedView) {

                                    }
                                }
                        );
                    } else {
                        initPosMarker(location, view);
                    }
                } else {
                    NToast.shortToast(this, json.getMessage());
                }
            }
        }
    }

    /**
     * Adds the last-position marker, attaches the Location to it, stores it as selectedLocation,
     * enables marker clicks, centres the camera and opens the popup. The failed load, the
     * completed load and the no-URL case all end here, so the popup appears only after the icon is
     * settled.
     */
    private void initPosMarker(Location location, View view) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromView(view)).position(new LatLng(location.getPoint().getLatGaode(), location.getPoint().getLngGaode()));
        Marker selectedMarker = mAMap.addMarker(markerOptions);
        selectedMarker.setObject(location);
        this.selectedLocation = location;
        mAMap.setOnMarkerClickListener(this);
        mAMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getPoint().getLatGaode(), location.getPoint().getLngGaode())));
        showPopWindow();
    }

    /**
     * Icon from the type 1 last-position reply. It stays null until that reply is drawn, and
     * initBackUI falls back to the ship icon while it is null.
     */
    private BitmapDescriptor bitmapDescriptor = null;

    /**
     * Stores the chosen icon in the field so initBackUI can reuse it for the moving marker. It
     * then centres on the last position and adds a static marker there. initBackUI clears the map,
     * so this static marker disappears once a track is shown.
     */
    private void initStartMarkerOptions(Location location, BitmapDescriptor bitmapDescriptor) {
        this.bitmapDescriptor = bitmapDescriptor;
        mAMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getPoint().getLatGaode(), location.getPoint().getLngGaode())));
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(bitmapDescriptor)
                .position(new LatLng(location.getPoint().getLatGaode(), location.getPoint().getLngGaode()));
        mAMapView.getMap().addMarker(markerOptions);
    }

    /**
     * Builds the blocking request for each id. The track is a GET with the device id and the
     * selected range formatted to the second. The last position is a POST of a DeviceParam as
     * JSON. Type 1 takes the device id from the intent and other types take it from mDevice, which
     * is non-null because type 3 only requests after parsing it. Any other id returns null.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_GET_TRACE) {
            return mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetTrace&deviceId=" + deviceId + "&startTime=" + AppDateUtils.format(selectedStartDate, "yyyy-MM-dd HH:mm:ss") + "&endTime=" + AppDateUtils.format(selectedEndDate, "yyyy-MM-dd HH:mm:ss"), Location.class);
        } else if (requestCode == CommConstants.NET_GET_FINAL_LOCATIONS) {
            if (type == 1) {
                DeviceParam param = new DeviceParam();
                param.setDeviceIds(deviceId);
                return mRequestManager.postResultListSync("LocationService/api.Servlet?method=GetFinalLocations&screenSize=xxhdpi",
                        JsonUtils.beanToJson(param), Location.class);
            } else {
                DeviceParam param = new DeviceParam();
                param.setDeviceIds(mDevice.getDeviceId());
                return mRequestManager.postResultListSync("LocationService/api.Servlet?method=GetFinalLocations&screenSize=xxhdpi",
                        JsonUtils.beanToJson(param), Location.class);
            }
        }
        return null;
    }

    /**
     * Returns playback to the start: progress 0, the play icon, the marker on the first point and
     * no pending tick. The line is left as it is until the next tick or drag redraws it.
     */
    private void reset() {
        playProgress.setProgress(0);
        imgPlay.setImageResource(R.mipmap.icon_play);
        if (startMarkerOverlay != null) {
            startMarkerOverlay.setPosition(getPlayPoint(0));
        }
        isPlay = false;
        handler.removeMessages(MESSAGE_REFRESH);
    }

    /**
     * Restarts from 0 when the previous run reached the end, shows the pause icon, and posts the
     * first tick immediately; refreshUI schedules the later ticks.
     */
    private void play() {
        if (playProgress.getMax() == playProgress.getProgress()) {
            playProgress.setProgress(0);
        }
        imgPlay.setImageResource(R.mipmap.icon_timeout);
        isPlay = true;
        handler.sendEmptyMessage(MESSAGE_REFRESH);
    }

    /**
     * Stops the loop by removing the pending tick. Progress and the marker stay where they are, so
     * play() resumes from that point.
     */
    private void pause() {
        imgPlay.setImageResource(R.mipmap.icon_play);
        isPlay = false;
        handler.removeMessages(MESSAGE_REFRESH);
    }

    /**
     * Posts the fence reply and any fence error from the worker thread back onto the main looper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Dispatches the playback tick to refreshUI; play, pause, reset and onDestroy post to or clear
     * this handler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_REFRESH) {
                refreshUI();
            }
        }
    };

    /**
     * Adds a tile layer from a fixed remote URL template that receives x, y and z in that order,
     * cached on disk and in memory in the same way as the haiTuOverlay layer. A malformed URL
     * yields null for that tile.
     */
    private void init() {
        UrlTileProvider urlTileProvider = new UrlTileProvider(256, 256) {

            @Override
            public URL getTileUrl(int x, int y, int z) {
                try {
                    return new URL(String.format("http://mt0.google.cn/vt/lyrs=p&hl=zh-CN&gl=cn&src=app&x=%d&y=%d&z=%d&s=", x, y, z));
                } catch (MalformedURLException e) {
                    return null;
                }
            }
        };
        tileOverlay = mAMap.addTileOverlay(new TileOverlayOptions().tileProvider(urlTileProvider).diskCacheEnabled(true)
                .diskCacheDir("/storage/emulated/0/amap/cache").diskCacheSize(100000)
                .memoryCacheEnabled(true).memCacheSize(100000));

    }

    /**
     * Single dispatcher, keyed by view id, for every view that registered this activity, including
     * the popup's buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Cancels the outstanding request before closing the screen.
                cancelRequest();
                finish();
                break;
            case R.id.btn_guiji:
                // Opens a new instance of this screen in playback mode (type 1) for the popup's
                // device, carrying the map type along, and then closes the current one.
                Intent guijiIntent = new Intent(this, TianDiMapActivity.class);
                guijiIntent.putExtra("deviceId", mDevice.getDeviceId());
                guijiIntent.putExtra("title", "轨迹回放");
                guijiIntent.putExtra("deviceName", mDevice.getDeviceName());
                guijiIntent.putExtra("deviceType", mDevice.getDeviceType());
                guijiIntent.putExtra("type", 1);
                guijiIntent.putExtra("dituType",dituType);
                startActivity(guijiIntent);
                finish();
                break;
            case R.id.btn_device_details:
                Intent intent = new Intent(this, DeviceDetailsActivity.class);
                intent.putExtra("deviceId", mDevice.getDeviceId());
                startActivity(intent);
                break;
            case R.id.btn_reset:
                // reset leaves isPlay false, so the simulated img_play tap calls play() and
                // restarts from the beginning.
                reset();
                onClick(imgPlay);
                break;
            case R.id.img_close:
                popupWindow.dismiss();
                break;
            case R.id.btn_save:
                LoadDialog.show(this);
                textEnd.setText("");
                // Fetches the track for the current range; onSuccess then hands the fixes to
                // initBackUI.
                request(CommConstants.NET_GET_TRACE);
                break;
            case R.id.img_play:
                if (isPlay) {
                    pause();
                } else {
                    play();
                }
                break;
            case R.id.img_jia:
                mAMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.img_jian:
                mAMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            case R.id.img_tuceng:
                switchUIForTuCeng();
                break;
            case R.id.select_end_container:
                Calendar selectedEnd = Calendar.getInstance();
                if (selectedEndDate != null) {
                    selectedEnd.setTime(selectedEndDate);
                }
                // The picker opens on the current end, or on now if none is set, and is limited to
                // the startDate to endDate window.
                getDatePickerOtherDialog(selectedEnd, startDate, endDate, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        int year = AppDateUtils.getNowYear();
                        try {
                            // The current year is written into the format pattern in place of
                            // yyyy, so the reparsed date keeps the picked month, day and time but
                            // always takes the current year. A parse failure leaves the previous
                            // end unchanged.
                            Date d = AppDateUtils.parse(AppDateUtils.format(date, year + "-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
                            selectedEndDate = d;
                            textEndDate.setText(AppDateUtils.format(d, "yyyy-MM-dd HH:mm"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
                break;
            case R.id.select_start_container:
                Calendar selectedDate = Calendar.getInstance();
                if (selectedStartDate != null) {
                    selectedDate.setTime(selectedStartDate);
                }
                getDatePickerOtherDialog(selectedDate, startDate, endDate, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        int year = AppDateUtils.getNowYear();
                        try {
                            // Uses the same year replacement as the end picker. A parse failure
                            // leaves the previous start and its label unchanged.
                            Date d = AppDateUtils.parse(AppDateUtils.format(date, year + "-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
                            selectedStartDate = d;
                            textStartDate.setText(AppDateUtils.format(d, "yyyy-MM-dd HH:mm"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
                break;
            case R.id.text_today:
                setSelectedTextColor(textToday);
                setQuickDate(DateGetUtils.getDayBegin(), DateGetUtils.getDayEnd());
                break;
            case R.id.text_last_day:
                setSelectedTextColor(textLastDay);
                setQuickDate(DateGetUtils.getBeginDayOfYesterday(), DateGetUtils.getEndDayOfYesterDay());
                break;
            case R.id.text_current_week:
                setSelectedTextColor(textCurrentWeek);
                Date startWeek = DateGetUtils.getBeginDayOfWeek();
                Date now = new Date();
                Date endWeek = DateGetUtils.getEndDayOfWeek();
                // The week's range ends at the earlier of now and the week's end, so the end never
                // lies in the future.
                setQuickDate(startWeek, now.getTime() >= endWeek.getTime() ? endWeek : now);

                break;
            case R.id.text_last_week:
                setSelectedTextColor(textLastWeek);
                Date lastWeekStart = DateGetUtils.getBeginDayOfLastWeek();
                Date lastWeekEnd = DateGetUtils.getEndDayOfLastWeek();
                setQuickDate(lastWeekStart, lastWeekEnd);
                break;
            case R.id.text_tuceng_dixing:
                // Removing the previous layer before calling init() keeps at most one such tile
                // layer on the map across repeated taps.
                if (tileOverlay != null) {
                    tileOverlay.remove();
                }
                init();
                break;
            case R.id.text_tuceng_google:
                if (tileOverlay != null) {
                    tileOverlay.remove();
                }
                // Switching layers removes only tileOverlay; the haiTuOverlay layer from onCreate
                // stays beneath the new base map.
                mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
                break;
            case R.id.text_tuceng_haitu:
                NToast.shortToast(this, "暂无海图");
                break;
            case R.id.text_tuceng_weixing:
                if (tileOverlay != null) {
                    tileOverlay.remove();
                }
                mAMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    /**
     * Stores a quick-range choice and shows it in the two labels at minute precision. The stored
     * dates keep their seconds, which the track request sends.
     */
    private void setQuickDate(Date start, Date end) {
        selectedStartDate = start;
        textStartDate.setText(AppDateUtils.format(start, "yyyy-MM-dd HH:mm"));
        selectedEndDate = end;
        textEndDate.setText(AppDateUtils.format(end, "yyyy-MM-dd HH:mm"));
    }

    /**
     * Toggles the layer menu and switches the container background to match its open or closed
     * state.
     */
    private void switchUIForTuCeng() {
        if (tuCengContenContainer.getVisibility() == View.GONE) {
            tuCengContainer.setBackgroundResource(R.mipmap.tucheng_bj);
            tuCengContenContainer.setVisibility(View.VISIBLE);
        } else {
            tuCengContainer.setBackgroundResource(R.mipmap.icon_bj);
            tuCengContenContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes any pending tick before the map is destroyed, so refreshUI does not run against a
     * released MapView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(MESSAGE_REFRESH);
        handler = null;
        mAMapView.onDestroy();
    }

    /**
     * MapView needs the activity's resume, pause and save-state callbacks forwarded to it, as done
     * here and in the next two methods.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mAMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAMapView.onSaveInstanceState(outState);
    }

    private String stateText = "";

    /**
     * Handles only user drags; the programmatic steps from refreshUI are skipped because refreshUI
     * already updates the map. The startMarkerOverlay check ensures initBackUI has built the
     * marker, the line and the track before they are used.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (startMarkerOverlay != null) {
                startMarkerOverlay.setPosition(getPlayPoint(progress));
                polyline.setPoints(getCurrentLines(progress));
                if (locations != null && locations.size() > 0) {
                    textJuTiInfo.setText(getJuInfo(playProgress.getProgress()));
                }

            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Releasing the thumb ends auto-play and leaves the marker at the chosen point; a later play()
     * resumes from there.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        pause();
    }

    /**
     * Closes the loading dialog that initMapView opened.
     */
    @Override
    public void onMapLoaded() {
        LoadDialog.dismiss(this);
    }

    void moveToDeivce() {
    }

    /**
     * Any marker tap re-shows the popup for selectedLocation, whichever marker was tapped.
     * Returning true consumes the event, so the map's default marker handling is skipped.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            // The popup is dismissed first so showAtLocation is called on a closed popup with
            // freshly filled text.
            showPopWindow();
        }
        return true;
    }

    /**
     * Draws from the cache when fences were fetched before. Otherwise it fetches the current
     * user's fences with a blocking call on a new thread and posts both the result and any failure
     * back through mHandler, because map objects and toasts are touched on the main thread.
     */
    private void loadFences() {
        if (showFences != null && showFences.size() > 0) {
            showFencesToMap();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ResultListJson resultJson = DataServer.getInstance(TianDiMapActivity.this).getResultListSync("/LocationService/api.Servlet?method=GetFences" + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId(), Fence.class);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The cache is filled even when the checkbox is off, so a
                                    // later check draws without another fetch.
                                    showFences = (List<Fence>) resultJson.getData();
                                    showFencesToMap();
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                NToast.shortToast(TianDiMapActivity.this, "获取围栏失败");
                            }
                        });
                    }
                }
            }).start();
        }
    }


    /**
     * Map objects drawn for fences, tracked so that clearFences removes exactly these and nothing
     * else on the map.
     */
    List<Circle> circleList;
    List<Polygon> polygons;
    List<Marker> fenceMarkers;

    {
        // The lists start empty, so clearFences always has lists to walk even before any fence is
        // drawn.
        circleList = new ArrayList<>();
        polygons = new ArrayList<>();
        fenceMarkers = new ArrayList<>();
    }

    /**
     * Draws every fence while the checkbox is checked and clears them otherwise. A circle flag of
     * "1" gives a circle of fixed radius 1000 around the first point; any other flag gives a
     * polygon through all points. A fence without points gets neither a shape nor a label. Z-index
     * 999 places fence shapes above overlays left at lower values.
     */
    private void showFencesToMap() {
        if (cb_show_fence.isChecked()) {
            if (this.showFences != null && this.showFences.size() > 0) {
                circleList = new ArrayList<>();
                polygons = new ArrayList<>();
                fenceMarkers = new ArrayList<>();
                for (Fence f : this.showFences) {
                    LatLng centerLatLng = null;
                    if (f.getPoints() != null && f.getPoints().size() > 0) {
                        //绘制围栏
                        if (TextUtils.equals(f.getCircleFlag(), "1")) {
                            //圆形区域
                            centerLatLng = new LatLng(f.getPoints().get(0).getLatGaode(), f.getPoints().get(0).getLngGaode());
                            Circle circle = mAMap.addCircle(new CircleOptions()
                                    .center(centerLatLng)
                                    .radius(1000)
                                    .strokeColor(Color.parseColor("#E53A49"))
                                    .fillColor(Color.parseColor("#D1667F"))
                                    .strokeWidth(8));
                            circle.setZIndex(999);
                            circleList.add(circle);
                        } else {
                            //多边形
                            centerLatLng = AppUtils.getTheAreaCenter(f.getPoints());
                            PolygonOptions options = new PolygonOptions();
                            for (Point p : f.getPoints()) {
                                options.add(new LatLng(p.getLatGaode(), p.getLngGaode()));
                            }
                            options.strokeWidth(8)
                                    .strokeColor(Color.parseColor("#E53A49"))
                                    .fillColor(Color.parseColor("#D1667F"));
                            Polygon polygon = mAMap.addPolygon(options);
                            polygon.setZIndex(999);
                            polygons.add(polygon);
                        }
                    }
                    // centerLatLng is set only when a shape was drawn, so each label sits on its
                    // own circle or polygon.
                    if (centerLatLng != null) {
                        //绘制标签
                        View markerFenceView = getLayoutInflater().inflate(R.layout.marker_fence, null);
                        TextView textContent = (TextView) markerFenceView.findViewById(R.id.text_content);
                        textContent.setText(f.getFenceName());
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.icon(BitmapDescriptorFactory.fromView(markerFenceView)).position(centerLatLng);
                        Marker mk = mAMap.addMarker(markerOptions);
                        fenceMarkers.add(mk);
                    }
                }
            } else {
                clearFences();
            }
        } else {
            clearFences();
        }
    }

    /**
     * 移除所有地图上的围栏相关图
     */
    private void clearFences() {
        // Removes every tracked circle, polygon and label, then starts fresh lists so a second
        // call finds nothing left to remove.
        if (circleList != null && circleList.size() > 0) {
            for (Circle circle : circleList) {
                circle.remove();
            }
        }
        if (polygons != null && polygons.size() > 0) {
            for (Polygon polygon : polygons) {
                polygon.remove();
            }
        }
        if (fenceMarkers != null && fenceMarkers.size() > 0) {
            for (Marker marker : fenceMarkers) {
                marker.remove();
            }
        }

        circleList = new ArrayList<>();
        polygons = new ArrayList<>();
        fenceMarkers = new ArrayList<>();
    }
}
