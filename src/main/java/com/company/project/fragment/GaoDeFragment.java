/*
 * Draws the device locations handed in by callers on an AMap map and keeps a popup for the tapped
 * device. addOverlay is the entry point. It replaces the markers, builds each marker view from the
 * location's state and optional picture, and frames the camera. Calls made before the map exists
 * are held in pendingLocations and replayed by onCreateView. onDestroyView drops the map and
 * views, so later calls only store state that the next view applies. The sea chart is a tile
 * overlay added over the normal map, not a separate map type.
 */
package com.company.project.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.UrlTileProvider;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.DeviceDetailsActivity;
import com.company.project.activity.DownLoadMapActivity;
import com.company.project.activity.MainActivity;
import com.company.project.activity.ResultSearchActivity;
import com.company.project.activity.SwithcAccountActivity;
import com.company.project.activity.TianDiMapActivity;
import com.company.project.activity.WarnNotifyActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.Location;
import com.company.project.utils.CommonUtils;
import com.company.project.view.BatteryView;
import com.company.project.view.SignalView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tab 0 of MainActivity: the account's devices on the AMap map, one marker per last location,
 * styled by online state like TianDiMapActivity's position marker. Tapping a marker opens the
 * bottom device popup (track playback, details); the top bar shows the account in use and opens
 * the device search and the offline maps; the side bar switches between the normal map and the sea
 * chart; the alarm badge blinks while MainActivity's message poll reports alarms or SOS.
 */
public class GaoDeFragment extends Fragment implements View.OnClickListener, AMap.OnMarkerClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /** Map types handed to TianDiMapActivity as the "dituType" extra. */
    public static final String DITU_PUTONG = "普通";
    public static final String DITU_HAITU = "海图";

    /**
     * Sea-chart tiles, "z/x/y" pattern; the setting "haitu.url" points them elsewhere. Tiles are
     * only fetched when the map renders them.
     */
    private static final String HAITU_URL_SETTING = "haitu.url";
    private static final String HAITU_URL_DEFAULT = "http://203.0.113.10:8096/std/%d/%d/%d.png";

    private String mParam1;
    private String mParam2;

    /**
     * The root view, used as the anchor when the popup is shown at the bottom.
     */
    private View mView;
    private MapView mAMapView;
    private AMap mAMap;
    private TextView textAccountName, textPuTong, textHaiTu, textAlarm;
    /**
     * Non-null only while the sea chart is shown. setDituType adds it once and removes it when
     * switching back.
     */
    private TileOverlay haiTuOverlay;
    private String dituType = DITU_PUTONG;

    private PopupWindow popupWindow;
    private TextView textPopDeviceName, textDeviceState, textDeviceDate, textDeviceJingdu, textDeviceWeidu, textDeviceHangxinag;
    private SignalView signalView;
    private BatteryView batteryView;
    /**
     * The device whose popup is open or was last opened; addOverlay swaps in the newer location of
     * the same device id.
     */
    private Location selectedLocation;

    /**
     * The markers now on the map. Those with a device picture join only when the picture load
     * ends, so this list can lag behind the last addOverlay.
     */
    private final List<Marker> markers = new ArrayList<>();
    /** Locations handed in before the map exists; drawn once the view is created. */
    private List<Location> pendingLocations;
    /**
     * The camera flag of the held locations, replayed together with them.
     */
    private boolean pendingMoveCamera;
    /** Bumped on every redraw so that icon loads of an older list don't add stale markers. */
    private int overlayVersion = 0;

    /**
     * The wanted blink state. It is kept even while there is no view, so that onCreateView can
     * restart the blink.
     */
    private boolean flicking = false;
    private AlphaAnimation flickAnimation;

    public GaoDeFragment() {
    }

    public static GaoDeFragment newInstance(String param1, String param2) {
        GaoDeFragment fragment = new GaoDeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gao_de, container, false);
        mView = view;
        textAccountName = (TextView) view.findViewById(R.id.text_account_name);
        textPuTong = (TextView) view.findViewById(R.id.text_ditu_putong);
        textHaiTu = (TextView) view.findViewById(R.id.text_ditu_haitu);
        textAlarm = (TextView) view.findViewById(R.id.text_alarm);
        textAccountName.setOnClickListener(this);
        textPuTong.setOnClickListener(this);
        textHaiTu.setOnClickListener(this);
        textAlarm.setOnClickListener(this);
        view.findViewById(R.id.text_search).setOnClickListener(this);
        view.findViewById(R.id.text_offline_map).setOnClickListener(this);
        view.findViewById(R.id.text_zoom_in).setOnClickListener(this);
        view.findViewById(R.id.text_zoom_out).setOnClickListener(this);

        mAMapView = (MapView) view.findViewById(R.id.gaode_mapview);
        // The MapView must get the fragment's lifecycle calls to work: onCreate here, and
        // onResume, onPause, onSaveInstanceState and onDestroy below.
        mAMapView.onCreate(savedInstanceState);
        mAMap = mAMapView.getMap();
        UiSettings uiSettings = mAMap.getUiSettings();
        if (uiSettings != null) {
            uiSettings.setCompassEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setScaleControlsEnabled(true);
            // Rotation and tilt gestures are off, so the map stays north-up and flat.
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
        }
        mAMap.setTrafficEnabled(false);
        mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        mAMap.setOnMarkerClickListener(this);

        initPopWindow();
        setAccountName();
        // Reapplies a blink that was asked for while the view was gone.
        if (flicking) {
            startFlick();
        }
        // Draws locations that arrived before the map existed. The field is cleared first so they
        // are drawn only once.
        if (pendingLocations != null) {
            List<Location> list = pendingLocations;
            pendingLocations = null;
            addOverlay(list, pendingMoveCamera);
        }
        return view;
    }

    private void initPopWindow() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_bottom_device, null);
        textPopDeviceName = (TextView) view.findViewById(R.id.text_device_name);
        textDeviceState = (TextView) view.findViewById(R.id.text_device_state);
        signalView = (SignalView) view.findViewById(R.id.signal_view);
        batteryView = (BatteryView) view.findViewById(R.id.battery_view);
        textDeviceDate = (TextView) view.findViewById(R.id.text_device_date);
        textDeviceJingdu = (TextView) view.findViewById(R.id.text_device_jingdu);
        textDeviceWeidu = (TextView) view.findViewById(R.id.text_device_weidu);
        textDeviceHangxinag = (TextView) view.findViewById(R.id.text_device_hangxinag);
        Button btnGuiJi = (Button) view.findViewById(R.id.btn_guiji);
        Button btnDeviceDetails = (Button) view.findViewById(R.id.btn_device_details);
        ImageView imgClose = (ImageView) view.findViewById(R.id.img_close);
        btnGuiJi.setOnClickListener(this);
        btnDeviceDetails.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        // Full width at the bottom, as tall as its content.
        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int widthSpec = CommonUtils.makeDropDownMeasureSpec(popupWindow.getWidth());
        int heightSpec = CommonUtils.makeDropDownMeasureSpec(popupWindow.getHeight());
        view.measure(widthSpec, heightSpec);
        popupWindow.setAnimationStyle(R.style.dialogWindowAnim);
    }

    /**
     * The device popup; MainActivity's back key closes it before offering to exit.
     */
    public PopupWindow getPopWindows() {
        return popupWindow;
    }

    /**
     * "普通" or "海图": the map type the list tab hands on to TianDiMapActivity.
     */
    public String getDituType() {
        return dituType;
    }

    /**
     * Shows the account in use (a sub-account picked in SwithcAccountActivity, else the logged-in
     * user), or that nobody is logged in.
     */
    public void setAccountName() {
        // Callers may run this before the view exists. With no view there is nothing to update,
        // and onCreateView calls it again later.
        if (textAccountName == null) {
            return;
        }
        if (JiMiUserManager.getInstance().getCurrentUser() == null) {
            textAccountName.setText("未登录");
        } else {
            textAccountName.setText(JiMiUserManager.getInstance().getCurrentUseUserName());
        }
    }

    /**
     * Draws the devices' last locations and moves the camera so that all of them show.
     */
    public void addOverlay(List<Location> list) {
        addOverlay(list, true);
    }

    /**
     * Replaces the device markers with the given locations; moveCamera false keeps the user's
     * view (the 2-minute refresh). An open popup follows its device's new location.
     */
    public void addOverlay(List<Location> list, boolean moveCamera) {
        // With no map yet, only the latest call is kept: two early calls keep the second list and
        // its camera flag.
        if (mAMap == null) {
            pendingLocations = list;
            pendingMoveCamera = moveCamera;
            return;
        }
        // Icon loads started for the previous list compare their version against this number and
        // drop their marker once it has moved on.
        overlayVersion++;
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        // An empty or null list clears the map and also closes the popup.
        if (list == null || list.size() == 0) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Location location : list) {
            // Locations without a point are skipped, both for markers and for the camera.
            if (location.getPoint() == null) {
                continue;
            }
            bounds.include(getLatLng(location));
            addMarker(location, overlayVersion);
            // Matching is by device id, because each call brings new Location objects. The popup
            // is refilled only if it is showing.
            if (selectedLocation != null && TextUtils.equals(selectedLocation.getDeviceId(), location.getDeviceId())) {
                selectedLocation = location;
                if (popupWindow.isShowing()) {
                    fillPopWindow();
                }
            }
        }
        if (moveCamera) {
            // Only placed locations count. A single one is centred at zoom 12, because the bounds
            // of one point have no size. Two or more are fitted with 100 px of padding, and none
            // leaves the camera where it is.
            List<Location> placed = new ArrayList<>();
            for (Location location : list) {
                if (location.getPoint() != null) {
                    placed.add(location);
                }
            }
            if (placed.size() == 1) {
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getLatLng(placed.get(0)), 12));
            } else if (placed.size() > 1) {
                mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
            }
        }
    }

    private LatLng getLatLng(Location location) {
        // The popup's longitude and latitude read the same pair, so the marker and the popup
        // agree.
        return new LatLng(location.getPoint().getLatGaode(), location.getPoint().getLngGaode());
    }

    /**
     * The marker view as TianDiMapActivity builds it: the device name over a pointer and the
     * state icon, turned to the heading. Online flag "1" is stationary (red), "2" moving (green),
     * "3" cancelled and anything else offline (grey); a ".gif" carrier icon marks an alarm (red
     * label). A device picture, when the location has one, replaces the state icon.
     */
    private void addMarker(final Location location, final int version) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.marker_layout, null);
        final ImageView imgMarker = (ImageView) view.findViewById(R.id.img_marker_location);
        ImageView imgTriangle = (ImageView) view.findViewById(R.id.iv_triangle);
        TextView textView = (TextView) view.findViewById(R.id.text_content);
        // Only the state icon turns to the heading in degrees; the label stays upright.
        imgMarker.setRotation(location.getMovingDir());
        textView.setText(location.getDeviceName());
        if ("1".equals(location.getOnlineFlag())) {
            imgMarker.setImageResource(R.mipmap.sanjiao_jingzhi);
            textView.setBackground(getResources().getDrawable(R.drawable.jingzhi_marker_text_bg));
            textView.setTextColor(getResources().getColor(R.color.marker_jingzhi));
            imgTriangle.setImageDrawable(getResources().getDrawable(R.drawable.jingzhi_marker_bg));
        } else if ("2".equals(location.getOnlineFlag())) {
            imgMarker.setImageResource(R.mipmap.sanjiao_xingshi);
            textView.setBackground(getResources().getDrawable(R.drawable.lv_marker_text_bg));
            textView.setTextColor(getResources().getColor(R.color.marker_run));
            imgTriangle.setImageDrawable(getResources().getDrawable(R.drawable.lv_marker_bg));
        } else if ("3".equals(location.getOnlineFlag())) {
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
        // Checked after the state branches, so the red alarm look overrides the label and pointer
        // colours of any state, while the state icon stays.
        if (!TextUtils.isEmpty(location.getCarrierIconUrl()) && location.getCarrierIconUrl().endsWith(".gif")) {
            textView.setBackground(getResources().getDrawable(R.drawable.hong_marker_text_bg));
            textView.setTextColor(getResources().getColor(R.color.marker_red));
            imgTriangle.setImageDrawable(getResources().getDrawable(R.drawable.hong_marker_bg));
        }
        String url = location.getImgUrl();
        // Without a picture the marker is added at once. With one, it is added only when the load
        // ends, whichever way it ends.
        if (TextUtils.isEmpty(url)) {
            placeMarker(location, view);
            return;
        }
        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View loadedView) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
                // A failed or cancelled load still adds the marker with its state icon, as long as
                // no newer addOverlay has started.
                if (version == overlayVersion) {
                    placeMarker(location, view);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                if (version == overlayVersion) {
                    // Only the icon changes; the label and colours stay as set above.
                    imgMarker.setImageBitmap(loadedImage);
                    placeMarker(location, view);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View loadedView) {
                if (version == overlayVersion) {
                    placeMarker(location, view);
                }
            }
        });
    }

    private void placeMarker(Location location, View view) {
        MarkerOptions markerOptions = new MarkerOptions();
        // fromView turns the view into the marker's bitmap here, so the view must be complete
        // before this call.
        markerOptions.icon(BitmapDescriptorFactory.fromView(view)).position(getLatLng(location))
                .title(location.getDeviceName()).snippet(getStateText(location));
        Marker marker = mAMap.addMarker(markerOptions);
        // The Location rides on the marker so that onMarkerClick can get it back.
        marker.setObject(location);
        markers.add(marker);
    }

    /**
     * The state word of the popup for an online flag: "1" 静止, "2" 行驶中, "3" 注销, else 离线.
     */
    private String getStateText(Location location) {
        if ("1".equals(location.getOnlineFlag())) {
            return "静止";
        } else if ("2".equals(location.getOnlineFlag())) {
            return "行驶中";
        } else if ("3".equals(location.getOnlineFlag())) {
            return "注销";
        }
        return "离线";
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers carrying a Location open the popup. The click is consumed either way, so
        // AMap's default handling of a marker tap doesn't run.
        if (marker.getObject() instanceof Location) {
            selectedLocation = (Location) marker.getObject();
            // Dismissing first lets the popup show again, filled for the new device.
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            fillPopWindow();
            popupWindow.showAtLocation(mView, Gravity.BOTTOM, 0, 0);
        }
        return true;
    }

    private void fillPopWindow() {
        textPopDeviceName.setText(selectedLocation.getDeviceName());
        textDeviceState.setText(getStateText(selectedLocation));
        // Red for stationary, green for moving, and grey for every other flag, 3 included.
        if ("1".equals(selectedLocation.getOnlineFlag())) {
            textDeviceState.setTextColor(getResources().getColor(R.color.red));
        } else if ("2".equals(selectedLocation.getOnlineFlag())) {
            textDeviceState.setTextColor(getResources().getColor(R.color.color_26C96B));
        } else {
            textDeviceState.setTextColor(getResources().getColor(R.color.marker_hui));
        }
        signalView.setSignalIntensity(selectedLocation.getSignalInt());
        // A charge of 100 or more is capped at 0.99. Below that, the number becomes the decimal
        // part, so 45 gives 0.45.
        if (selectedLocation.getElectricQty() >= 100) {
            batteryView.setPower(Float.parseFloat("0.99"));
        } else {
            batteryView.setPower(Float.parseFloat("0." + (selectedLocation.getElectricQty())));
        }
        // GPS shows as 卫星; other locating types show as sent.
        String locatingType = "GPS".equals(selectedLocation.getLocatingType()) ? "卫星" : selectedLocation.getLocatingType();
        textDeviceDate.setText(selectedLocation.getLocatingTime() + " " + locatingType);
        // Locale.US keeps a dot as the decimal sign in any device language. Six places are shown,
        // so 120.1234567 shows as 120.123457.
        textDeviceJingdu.setText("经度：" + String.format(Locale.US, "%.6f", selectedLocation.getPoint().getLngGaode()));
        textDeviceWeidu.setText("纬度：" + String.format(Locale.US, "%.6f", selectedLocation.getPoint().getLatGaode()));
        textDeviceHangxinag.setText("航向：" + selectedLocation.getMovingDir());
    }

    /**
     * Blinks the alarm badge until stopFlick; called on every alarm poll, so a running blink is
     * left as it is.
     */
    public void startFlick() {
        flicking = true;
        if (textAlarm == null) {
            return;
        }
        textAlarm.setVisibility(View.VISIBLE);
        // A badge that is already animating is left alone, so repeated polls don't restart the
        // blink.
        if (textAlarm.getAnimation() == null) {
            flickAnimation = new AlphaAnimation(1.0f, 0.2f);
            // 500 ms each way, fading to 20% and back, without end.
            flickAnimation.setDuration(500);
            flickAnimation.setRepeatCount(Animation.INFINITE);
            flickAnimation.setRepeatMode(Animation.REVERSE);
            textAlarm.startAnimation(flickAnimation);
        }
    }

    public void stopFlick() {
        flicking = false;
        if (textAlarm == null) {
            return;
        }
        // Clearing the animation lets the next startFlick create a fresh one, since it starts one
        // only when none is attached.
        textAlarm.clearAnimation();
        textAlarm.setVisibility(View.GONE);
    }

    private void setDituType(String type) {
        dituType = type;
        if (DITU_HAITU.equals(type)) {
            if (haiTuOverlay == null) {
                // Tiles are 256 pixels. For each tile AMap asks for, the pattern is filled as
                // zoom, x, y, so zoom 10, x 843, y 388 gives the path 10/843/388.png.
                UrlTileProvider urlTileProvider = new UrlTileProvider(256, 256) {
                    public URL getTileUrl(int x, int y, int zoom) {
                        try {
                            // The setting is read for every tile, so a change applies to tiles
                            // fetched afterwards. A malformed URL gives null for that tile.
                            return new URL(String.format(Locale.US, System.getProperty(HAITU_URL_SETTING, HAITU_URL_DEFAULT), zoom, x, y));
                        } catch (MalformedURLException e) {
                            return null;
                        }
                    }
                };
                // Tiles are cached in memory and on disk under the amap folder of the app cache.
                haiTuOverlay = mAMap.addTileOverlay(new TileOverlayOptions().tileProvider(urlTileProvider)
                        .diskCacheEnabled(true).diskCacheDir(getActivity().getCacheDir().getAbsolutePath() + "/amap")
                        .diskCacheSize(100000).memoryCacheEnabled(true).memCacheSize(100000));
            }
            textHaiTu.setTextColor(getResources().getColor(R.color.text_selected_color));
            textPuTong.setTextColor(getResources().getColor(R.color.text_home_normal));
        } else {
            // Switching back removes the overlay; the next switch to the sea chart builds a new
            // one.
            if (haiTuOverlay != null) {
                haiTuOverlay.remove();
                haiTuOverlay = null;
            }
            textPuTong.setTextColor(getResources().getColor(R.color.text_selected_color));
            textHaiTu.setTextColor(getResources().getColor(R.color.text_home_normal));
        }
    }

    /**
     * Screens that work on the account's data need a login; without one the main login dialog
     * shows instead.
     */
    private boolean needLogin() {
        // Assumes the host is MainActivity, for its login dialog.
        if (JiMiUserManager.getInstance().getCurrentUser() == null) {
            ((MainActivity) getActivity()).getLoginDialog().show();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_account_name:
                if (needLogin()) {
                    return;
                }
                // Through the activity, so that MainActivity's RESULT_SWITCH_ACCOUNT reloads devices,
                // the list and this name.
                getActivity().startActivityForResult(new Intent(getActivity(), SwithcAccountActivity.class), CommConstants.REQUEST_SWITCH_ACCOUNT);
                break;
            case R.id.text_search:
                if (needLogin()) {
                    return;
                }
                startActivity(new Intent(getActivity(), ResultSearchActivity.class));
                break;
            case R.id.text_offline_map:
                // Offline maps need no login.
                startActivity(new Intent(getActivity(), DownLoadMapActivity.class));
                break;
            case R.id.text_ditu_putong:
                setDituType(DITU_PUTONG);
                break;
            case R.id.text_ditu_haitu:
                setDituType(DITU_HAITU);
                break;
            case R.id.text_zoom_in:
                mAMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.text_zoom_out:
                mAMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            case R.id.text_alarm:
                if (needLogin()) {
                    return;
                }
                Intent warnIntent = new Intent(getActivity(), WarnNotifyActivity.class);
                warnIntent.putExtra("title", "告警列表");
                startActivity(warnIntent);
                break;
            case R.id.img_close:
                popupWindow.dismiss();
                break;
            case R.id.btn_guiji:
                // Playback takes the device from the popup and also gets the current map type.
                Intent guijiIntent = new Intent(getActivity(), TianDiMapActivity.class);
                guijiIntent.putExtra("deviceId", selectedLocation.getDeviceId());
                guijiIntent.putExtra("title", "轨迹回放");
                guijiIntent.putExtra("deviceType", selectedLocation.getDeviceType());
                guijiIntent.putExtra("deviceName", selectedLocation.getDeviceName());
                guijiIntent.putExtra("type", 1);
                guijiIntent.putExtra("dituType", dituType);
                // The popup closes before leaving, so it isn't showing on return.
                popupWindow.dismiss();
                startActivity(guijiIntent);
                break;
            case R.id.btn_device_details:
                Intent detailIntent = new Intent(getActivity(), DeviceDetailsActivity.class);
                detailIntent.putExtra("deviceId", selectedLocation.getDeviceId());
                detailIntent.putExtra("title", "设备详情");
                popupWindow.dismiss();
                startActivity(detailIntent);
                break;
        }
    }

    /**
     * The live list, which changes on every addOverlay.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAMapView != null) {
            mAMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAMapView != null) {
            mAMapView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAMapView != null) {
            mAMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is closed along with the view that anchors it.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (mAMapView != null) {
            // The map is destroyed and every reference to it and to the views is dropped. Later
            // calls then take their null paths: addOverlay stores its list, and startFlick and
            // setAccountName return early.
            mAMapView.onDestroy();
            mAMapView = null;
        }
        mAMap = null;
        textAlarm = null;
        textAccountName = null;
        // These markers belonged to the destroyed map; the next addOverlay starts from an empty
        // list.
        markers.clear();
    }
}
