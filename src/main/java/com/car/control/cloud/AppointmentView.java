/*
 * Lets the user pick a destination on a map and send it as an appointment message to the default
 * cloud device. A location client centres the map on the first fix that has an address and drops a
 * marker there. Long presses and picked search suggestions move that same marker, and each move
 * starts a reverse geocode whose result fills the name and address labels. Typed text starts
 * suggestion searches whose results reach the list through a Handler, and picked suggestions go
 * into a most-recent-first history kept in default shared preferences. The send button hands the
 * label name and marker position to the point-select listener, which by default builds a JSON
 * message and sends it over the web socket helper.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.car.cloud.CloudStorage;
import com.car.cloud.Type;
import com.car.cloud.WebSocketUtil;
import com.car.control.carlife.EditTextWithDel;
import com.car.control.dvr.MapSearchListAdapter;
import com.car.control.dvr.MySuggestionInfo;
import com.mibevel.rearviewmirror.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map-based point picker. It registers itself for map long clicks, which place the marker, and for
 * reverse geocode results, which fill the labels. Its map status callbacks and forward geocode
 * callback have empty bodies.
 */
public class AppointmentView extends BaseCloudView implements
        BaiduMap.OnMapLongClickListener, BaiduMap.OnMapStatusChangeListener,OnGetGeoCoderResultListener {
    private final static String TAG = "CarSvc_AppointmentView";

    /**
     * Message codes the suggestion listener posts to LocalHandler: DATA refreshes and shows the
     * list, DATA_NONE hides the list and shows the no-data text.
     */
    private static final int MESSAGE_SUGGESTION_DATA_NONE    = 0;
    private static final int MESSAGE_SUGGESTION_DATA         = 1;
    public static final int ACTIVITY_REQUEST_CODE_MAPSEARCHACTIVITY = 0;
    public static final int ACTIVITY_RESULT_CODE_ADDRESS_NONE   = 1;
    public static final int ACTIVITY_RESULT_CODE_ADDRESS        = 2;
    public static final String ACTIVITY_RESULT_CODE_ADDRESS_DATA = "ACTIVITY_RESULT_CODE_ADDRESS_DATA";

    /**
     * Message type and JSON keys for the default point-select listener, which sends content such
     * as {"lat":31.2,"lng":121.5,"addr":"name"}.
     */
    public static final String KEY_APPOINTMENT_TYPE = "appointment";
    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE= "lng";
    public static final String KEY_NAME = "addr";

    /**
     * Upper bound on how many history slots loadHistoryList reads, and the size at which
     * putToHistoryList starts trimming.
     */
    private final int MAX_HISTORY_NUM = 20;
    /**
     * Prefix of the per-slot preference keys, for example key_history_suggestion_city_0 and
     * key_history_suggestion_latitude_0.
     */
    private final String KEY_HISTORY_SUGGESTION = "key_history_suggestion";
    private TextureMapView mMapView;
    private ListView mListViewSearchAddress;
    private EditTextWithDel mEditTextSearchAddress;
    private TextView mTextViewNoData;

    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    private MyLocationListenner mMyLocationListenner = new MyLocationListenner();
    /**
     * Only the first fix that has an address recentres the map, starts a reverse geocode and
     * places the marker. Later fixes only update the my-location overlay.
     */
    private boolean isFirstLocation = true;
    private GeoCoder mSearch;
    private SuggestionSearch mSuggestionSearch = null;
    private SuggestionSearchOption mSuggestionSearchOption = null;
    private TextView mPointAddress;
    private TextView mPointName;

    private MapSearchListAdapter mMapSearchListAdapter;
    /**
     * Backing list shared with the adapter and changed in place, so notifyDataSetChanged shows the
     * new contents. It holds either filtered search suggestions, or the history followed by one
     * extra MySuggestionInfo row that clears the history.
     */
    private List<SuggestionInfo> mMapSearchListAdapterData = new ArrayList<SuggestionInfo>();
    private LocalHandler mLocalHandler = new LocalHandler();
    /**
     * Set when a suggestion is picked, so the next reverse geocode result shows the suggestion key
     * as the name instead of the first POI name. onGetReverseGeoCodeResult clears it after one
     * use, and onActivate resets it.
     */
    private boolean mPOIFromSuggestion = false;
    private String mPOIFromSuggestionKeyString = "";
    /**
     * Single reused marker. It stays null until a first fix, long press or suggestion pick, and
     * the default send path refuses to send while it is null.
     */
    private Marker mLocationMarker = null;
    private BitmapDescriptor mLocationBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_focuse_mark);
    /**
     * Search history, most recent first. It is filled by loadHistoryList and persisted by
     * saveHistoryList.
     */
    private List<SuggestionInfo> mHistorySuggestionInfo = new ArrayList<SuggestionInfo>();

    public AppointmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public AppointmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AppointmentView(Context context) {
        super(context);
        initView();
    }

    /**
     * Inflates the layout and wires every control. The list view and no-data text are looked up
     * only after the search box listeners are attached, which works because those listeners run
     * later, on user input.
     */
    private void initView() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        factory.inflate(R.layout.appoint_fragment, this);

        mMapView = (TextureMapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView. getMap();
        mBaiduMap.setOnMapLongClickListener(this);
        mBaiduMap.setOnMapStatusChangeListener(this);
        mMapView.showZoomControls(false);

        // Recentres on the last known location. It does nothing when the client has no fix yet.
        findViewById(R.id.follow_button).setOnClickListener(new  OnClickListener(){

            @Override
            public void onClick(View v) {
                BDLocation location = mLocClient.getLastKnownLocation();
                if (location == null) {
                    return;
                }

                LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
            }});
        findViewById(R.id.zoom_in).setOnClickListener(new  OnClickListener(){

            @Override
            public void onClick(View v) {
                MapStatusUpdate u = MapStatusUpdateFactory.zoomIn();
                mBaiduMap.animateMapStatus(u);
            }});

        findViewById(R.id.zoom_out).setOnClickListener(new  OnClickListener(){

            @Override
            public void onClick(View v) {
                MapStatusUpdate u = MapStatusUpdateFactory.zoomOut();
                mBaiduMap.animateMapStatus(u);
            }});
        // Sends the current marker position, or (0,0) when there is no marker. The default
        // listener then rejects the send with a no-location toast.
        findViewById(R.id.appointment_send).setOnClickListener(new  OnClickListener(){

            @Override
            public void onClick(View v) {
                LatLng ll;
                if(mLocationMarker != null){
                    ll = mLocationMarker.getPosition();
                }else{
                    ll = new LatLng(0,0);
                }

                mPointSelectListener.onPointSelect(mPointName.getText().toString(),ll.latitude,ll.longitude);
            }});

        mPointAddress = (TextView)findViewById(R.id.point_address);
        mPointName = (TextView)findViewById(R.id.point_name);

        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);

        mLocClient = new LocationClient(getContext().getApplicationContext());
        mLocClient.registerLocationListener(mMyLocationListenner);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setIsNeedAddress(true); // fixes without an address are ignored below
        // Requests a new location fix every 1000 ms while the client runs.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);

        // Reverse geocodes the map's starting centre so the labels fill in before any fix arrives.
        // The address label shows the query placeholder until the result comes back.
        LatLng ll = mBaiduMap.getMapStatus().target;
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
        mPointAddress.setText(R.string.query_message);
        mPointName.setText("");

        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(new LocalOnGetSuggestionResultListener());

        mEditTextSearchAddress = (EditTextWithDel) findViewById(R.id.mapsearch_edittext_address);
        mEditTextSearchAddress.addTextChangedListener(new LocalTextWatcher());
        // Tapping an empty search box shows the history with the extra clear-history row at the
        // end. When there is no history, both the list and the no-data text are hidden.
        mEditTextSearchAddress.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mEditTextSearchAddress.getEditableText().toString().isEmpty()) {
                    mMapSearchListAdapterData.clear();
                    if(mHistorySuggestionInfo.size() !=0) {
                        mMapSearchListAdapterData.addAll(mHistorySuggestionInfo);
                        mMapSearchListAdapterData.add(new MySuggestionInfo());
                        mTextViewNoData.setVisibility(View.GONE);
                        mListViewSearchAddress.setVisibility(View.VISIBLE);
                        mMapSearchListAdapter.notifyDataSetChanged();
                    }else{
                        mTextViewNoData.setVisibility(View.GONE);
                        mListViewSearchAddress.setVisibility(View.GONE);
                    }
                }

            }
        });
        // 设置让搜索文本框获得焦点
        mEditTextSearchAddress.requestFocus();

        mTextViewNoData = (TextView) findViewById(R.id.mapsearch_txtview_no_data);
        mListViewSearchAddress = (ListView) findViewById(R.id.mapsearch_listview_list);
        mMapSearchListAdapter = new MapSearchListAdapter(getContext().getApplicationContext(), mMapSearchListAdapterData);
        mListViewSearchAddress.setAdapter(mMapSearchListAdapter);
        mListViewSearchAddress.setOnItemClickListener(new SugListOnItemClickListener());
        // loadHistoryList works on a background thread, so the history can still be filling when
        // the first tap on the box reads it.
        loadHistoryList();
    }

    /**
     * Deduplicates by city plus key. For history [A,B,C], picking an entry equal to B removes B
     * and inserts the new object first, giving [B',A,C]. A new entry is always inserted at index
     * 0.
     */
    private void putToHistoryList(SuggestionInfo si){
        for(int i=0;i<mHistorySuggestionInfo.size();i++) {
            SuggestionInfo info = mHistorySuggestionInfo.get(i);
            if (info.city.equals(si.city)&&(info.key.equals(si.key))) {
                mHistorySuggestionInfo.remove(i);
                mHistorySuggestionInfo.add(0, si);
                return;
            }
        }

        if(mHistorySuggestionInfo.size()>=MAX_HISTORY_NUM){
            // keep at most MAX_HISTORY_NUM entries, dropping the oldest
            for(int i=MAX_HISTORY_NUM-1;i<mHistorySuggestionInfo.size();i++) {
                mHistorySuggestionInfo.remove(i);
            }
        }

        mHistorySuggestionInfo.add(0, si);
    }

    /**
     * Writes each entry into four string keys indexed by its position, with coordinates stored as
     * decimal text. The commit runs on a new thread. Slots past the current size are left as they
     * are.
     */
    private void saveHistoryList(){
        new Thread() {
            public void run() {
                // 保存 history 的数据
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor ed = sp.edit();
                SuggestionInfo info;
                for(int i=0;i<mHistorySuggestionInfo.size();i++) {
                    info	= mHistorySuggestionInfo.get(i);

                    ed.putString(KEY_HISTORY_SUGGESTION + "_city_" + i, info.city);
                    ed.putString(KEY_HISTORY_SUGGESTION + "_key_" + i,	info.key);
                    ed.putString(KEY_HISTORY_SUGGESTION + "_latitude_" + i, "" + info.pt.latitude);
                    ed.putString(KEY_HISTORY_SUGGESTION + "_longitude_" + i, "" + info.pt.longitude);
                }
                ed.commit();
            };
        }.start();
    }

    // get data from preference here
    private void loadHistoryList(){
        new Thread() {
            public void run() {
                // read history list from SharedPreferences
                mHistorySuggestionInfo.clear();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                for(int i=0;i<MAX_HISTORY_NUM;i++) {
                    String city 		= sp.getString(KEY_HISTORY_SUGGESTION + "_city_" + i, "");
                    String key			= sp.getString(KEY_HISTORY_SUGGESTION + "_key_" + i,	"");
                    String latitude 	= sp.getString(KEY_HISTORY_SUGGESTION + "_latitude_" + i, "");
                    String longitude 	= sp.getString(KEY_HISTORY_SUGGESTION + "_longitude_" + i, "");

                    // if there is no more history suggestion
                    if (city.isEmpty() && key.isEmpty() && latitude.isEmpty() && longitude.isEmpty()){
                        break;
                    }else{
                        SuggestionInfo info = new MySuggestionInfo();
                        info.city = city;
                        info.key = key;
                        info.pt = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                        mHistorySuggestionInfo.add(info);
                    }

                }
            };
        }.start();
    }

    private void cleanHistoryList(){
        new Thread() {
            public void run() {
                // The size is read before clearing, so exactly the slots that were in use get
                // blanked. Because slot 0 is then empty, the next loadHistoryList stops at once
                // and returns an empty history.
                int count = mHistorySuggestionInfo.size();

                // clean data
                mHistorySuggestionInfo.clear();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor ed = sp.edit();
                for(int i=0;i<count;i++) {
                    ed.putString(KEY_HISTORY_SUGGESTION + "_city_" + i, "");
                    ed.putString(KEY_HISTORY_SUGGESTION + "_key_" + i,	"");
                    ed.putString(KEY_HISTORY_SUGGESTION + "_latitude_" + i, "");
                    ed.putString(KEY_HISTORY_SUGGESTION + "_longitude_" + i, "");
                }
                ed.commit();
            };
        }.start();
    }

    // Update Baidu Map Status
    private void updateBaiduMapStatus(LatLng latlng) {
        if (latlng == null) {
            mBaiduMap.setMapStatus(MapStatusUpdateFactory
                    .newMapStatus(new MapStatus.Builder()
                            .zoom(16).build()));
        } else {
            mBaiduMap.setMapStatus(MapStatusUpdateFactory
                    .newMapStatus(new MapStatus.Builder()
                            .target(latlng)
                            .zoom(mBaiduMap.getMapStatus().zoom)
                            .build()));
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds the view. Suggestion results posted here are therefore applied to the list on
     * that thread.
     */
    private class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SUGGESTION_DATA:
                    Log.i(TAG, "suggestion data " + mMapSearchListAdapter.getCount());
                    // 显示地址信息
                    mTextViewNoData.setVisibility(View.GONE);
                    mListViewSearchAddress.setVisibility(View.VISIBLE);

                    mMapSearchListAdapter.notifyDataSetChanged();
                    break;
                case MESSAGE_SUGGESTION_DATA_NONE:
                    Log.i(TAG, "none suggestion data");
                    mListViewSearchAddress.setVisibility(View.GONE);
                    mTextViewNoData.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    private class LocalOnGetSuggestionResultListener implements OnGetSuggestionResultListener {

        @Override
        public void onGetSuggestionResult(SuggestionResult res) {
            // Clearing first drops stale results. Entries without a city, a key or a point are
            // filtered out, and DATA is still posted when every entry was filtered, so an empty
            // list is shown instead of the no-data text.
            mMapSearchListAdapterData.clear();
            if (res != null) {
                List<SuggestionInfo> sl = res.getAllSuggestions();
                if(sl != null && sl.size() > 0) {

                    for(SuggestionInfo si: sl) {
                        Log.i(TAG, "key: " + si.key);

                        // 过滤无经纬度的搜索数据
                        if(!isEmpty(si.city) && !isEmpty(si.key) && si.pt != null) {
                            mMapSearchListAdapterData.add(si);
                        }
                    }

                    mLocalHandler.sendEmptyMessage(MESSAGE_SUGGESTION_DATA);
                } else {
                    mLocalHandler.sendEmptyMessage(MESSAGE_SUGGESTION_DATA_NONE);
                }
            } else {
                mLocalHandler.sendEmptyMessage(MESSAGE_SUGGESTION_DATA_NONE);
            }
        }
    }

    /**
     * The option object is built once, with its city taken from a string resource. After that only
     * the keyword changes, and every call issues a new request.
     */
    private void asyncRequestLocation(String address) {
        Log.i(TAG, "asyncRequestLocation " + address);

        if(mSuggestionSearchOption == null) {
            mSuggestionSearchOption = new SuggestionSearchOption();
            mSuggestionSearchOption.city(getContext().getString(R.string.msg_mapsearch_location_country));
        }
        mSuggestionSearchOption.keyword(address);

        mSuggestionSearch.requestSuggestion(mSuggestionSearchOption);
    }

    /**
     * Returns true for null, empty and whitespace-only strings. For example, "  " counts as empty.
     */
    private boolean isEmpty(String str) {
        if(str == null || str.length() == 0 || str.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    private class LocalTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() <= 0) {
                mTextViewNoData.setVisibility(View.GONE);
                mListViewSearchAddress.setVisibility(View.GONE);
            } else {
                mTextViewNoData.setVisibility(View.GONE);
                asyncRequestLocation(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // do nothing
        }
    }

    private class SugListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The position indexes the shared adapter data, so it matches what the list is showing
            // at the moment of the click.
            SuggestionInfo si = mMapSearchListAdapterData.get(position);

            // 收起输入法，并避免在此过程中做listview的刷新操作,然后隐藏掉列表
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTextSearchAddress.getWindowToken(), 0);
            // 隐藏地址列表
            mListViewSearchAddress.setVisibility(View.GONE);

            // 清理记录
            if(position == mMapSearchListAdapterData.size() - 1 && (si instanceof MySuggestionInfo)) {
                cleanHistoryList();
            }else {
                //save data to History list
                putToHistoryList(si);
                // The entry is first moved to the front in memory, then the whole list is
                // persisted.
                saveHistoryList();

                // show data on Map
                mEditTextSearchAddress.setText("");

                Log.d(TAG, "click info.key:" + si.key);
                Log.d(TAG, "click info.pt.longitude:" + si.pt.longitude);
                Log.d(TAG, "click info.pt.latitude:" + si.pt.latitude);

                // draw on map
                LatLng ll =new LatLng(si.pt.latitude,si.pt.longitude);
                // The flag and key are set before the reverse geocode starts, so its result keeps
                // the suggestion key as the name rather than a POI name.
                mPOIFromSuggestion = true;
                mPOIFromSuggestionKeyString = si.key;
                mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
                mPointAddress.setText(R.string.query_message);
                mPointName.setText(mPOIFromSuggestionKeyString);

                drawLocationMarker(ll, true);
            }
        }
    }

    @Override
    public void onActivate(){
        super.onActivate();
        mMapView.onResume();
        if(getVisibility() == VISIBLE){
            mBaiduMap.setMyLocationEnabled(true);
            mLocClient.start();
        }

        mListViewSearchAddress.setVisibility(View.GONE);
        mEditTextSearchAddress.setText("");
        mPOIFromSuggestion = false;
    }

    @Override
    public void onActivityDestroy(){
        mLocClient.unRegisterLocationListener(mMyLocationListenner);
        mLocClient.stop();
        mBaiduMap .setOnMapLongClickListener(null);
        mBaiduMap .setOnMapStatusChangeListener(null);
        // 清空地图
        mBaiduMap .clear();
        mMapView.onDestroy();
        mMapView = null;
        mSearch.destroy();
        mSuggestionSearch.destroy();

        mContext = null;
    }

    @Override
    public void setVisibility(int visibility) {
        if(getVisibility() == visibility){
            return;
        }
        super.setVisibility(visibility);
        if(visibility == VISIBLE){
            loadHistoryList();
            mBaiduMap.setMyLocationEnabled(true);
            mLocClient.start();
        }else{
            mBaiduMap.setMyLocationEnabled(false);
            mLocClient.stop();
        }

    }

    /**
     * The marker is created once, draggable and drawn at z-index 9, and afterwards only moved.
     * When center is true the map animates to the point.
     */
    private void drawLocationMarker(LatLng ll,boolean center){
        if(mLocationMarker == null){
            OverlayOptions oo = new MarkerOptions().position(ll).icon(mLocationBitmapDescriptor).zIndex(9).draggable(true);
            if(mBaiduMap != null)
                mLocationMarker = (Marker)(mBaiduMap.addOverlay(oo));
        }

        mLocationMarker.setPosition(ll);

        if(center){
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
            mBaiduMap.animateMapStatus(u);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater mi,Menu menu){
        mi.inflate(R.menu.track_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The device item opens the cloud device selection list.
        if(item.getItemId() == R.id.track_device){
            // show devices list
            CloudUtil.showDeviceSelectList(getContext(),0,null);
            return true;
        }else if(item.getItemId() == android.R.id.home){
            if (mListViewSearchAddress.getVisibility() == View.VISIBLE) {
                // 当搜索列表显示时，隐藏掉列表
                // 收起输入法
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextSearchAddress.getWindowToken(), 0);
                mListViewSearchAddress.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;
            if(!location.hasAddr()) {
                return;
            }
            // Feeds the fix's accuracy radius, heading and coordinates to the my-location overlay
            // on every accepted fix.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(location.getDirection()).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // The flag is cleared before the first-fix work runs, so the recentring, reverse
            // geocode and marker placement happen only once per view instance.
            if (isFirstLocation) {
                isFirstLocation = false;
                LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
                mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
                mPointAddress.setText(R.string.query_message);
                mPointName.setText("");

                drawLocationMarker(ll, true);
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult arg0) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On a null or failed result a toast is shown and the labels keep the query placeholder.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(getContext(), R.string.address_error, Toast.LENGTH_SHORT).show();
            return;
        }

        String title;
        // The name is the first POI's name when the result has POIs, and the formatted address
        // otherwise.
        if(result.getPoiList() == null || (result.getPoiList().isEmpty())){
            title = result.getAddress();
        }else {
            title = result.getPoiList().get(0).name;
        }
        String address = result.getAddress();

        mPointAddress.setText(address);
        // A pending suggestion pick wins over the POI name, and the flag is consumed by this one
        // result.
        if(mPOIFromSuggestion){
            mPointName.setText(mPOIFromSuggestionKeyString);
            mPOIFromSuggestion = false;
        }else{
            mPointName.setText(title);
        }
    }

    @Override
    public void onMapStatusChange(MapStatus arg0) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus arg0) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus arg0) {
    }
    @Override
    public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
    }

    @Override
    public void onMapLongClick(LatLng ll) {
        // Every long press moves the marker and starts a reverse geocode. The name is blanked
        // unless a suggestion pick is still waiting for its result.
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
        mPointAddress.setText(R.string.query_message);
        if(!mPOIFromSuggestion) {
            mPointName.setText("");
        }
        drawLocationMarker(ll,true);
    }

    @Override
    public boolean onBackPressed(){
            InputMethodManager imm = (InputMethodManager)getContext(). getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTextSearchAddress.getApplicationWindowToken(), 0);

            // 隐藏地址列表
            if(mListViewSearchAddress.getVisibility() == View.VISIBLE) {
                mListViewSearchAddress.setVisibility(View.GONE);
                return true;
            }

        return false;
    }

    /**
     * Default listener, used until setPointSelectListener replaces it. It ignores the arguments it
     * receives and reads the marker position and name label again itself.
     */
    private PointSelectListener mPointSelectListener = new PointSelectListener() {
        public void onPointSelect(String name, double latitude, double longitude){
            String serial = "";

            CloudStorage cs = CloudConfig.getCloudStorage();
            if(cs != null) {
                Type.DeviceInfo device = cs.getDefaultDevice();
                if (device != null) {
                    serial = device.serial;
                }
                // When bit value 2 is set in the default device's flag, a not-supported toast is
                // shown and nothing is sent.
                if (device != null && (device.flag & 2) != 0) {
                    Toast.makeText(getContext(), R.string.notsupported, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The serial stays empty when there is no cloud storage or no default device, and in
            // that case a no-device toast is shown.
            if (serial.equals("")){
                Toast.makeText(getContext(), R.string.tip_pickup_nodevice_found, Toast.LENGTH_SHORT).show();
                return;
            }

            if (mLocationMarker == null){
                Toast.makeText(getContext(), R.string.no_location_tip, Toast.LENGTH_SHORT).show();
                return;

            }
            Type.MsgInfo mi = new Type.MsgInfo();

            LatLng ll = mLocationMarker.getPosition();
            // A JSONException while putting values is only printed, and whatever fields were added
            // are still sent.
            JSONObject jso = new JSONObject();
            try{
                jso.put(KEY_LATITUDE, ll.latitude);
                jso.put(KEY_LONGITUDE,ll.longitude);
                jso.put(KEY_NAME,mPointName.getText().toString());
            }catch(JSONException e){
                e.printStackTrace();
            }

            mi.to = serial;
            // The message index is -1 and the send time is in whole seconds, for example
            // 1700000000123 ms becomes 1700000000.
            mi.msgIndex = -1;
            mi.content = jso.toString();
            mi.msgType = KEY_APPOINTMENT_TYPE;
            mi.sendTime = System.currentTimeMillis()/1000;

            Log.d(TAG, "MsgInfo:  " + mi.toString());

            // The returned id is stored on the message. The reply reads "ret", defaulting to -1
            // when the reply or field is missing, and only 0 shows the success toast.
            mi.responseId = WebSocketUtil.getInstance().sendAppointmnetMsg(mi,new WebSocketUtil.ReplyHandler(){
                public void cloudReply(int progress, JSONObject jso, byte[] binary){
                    int ret = -1;
                    if(jso != null){
                        ret = jso.optInt("ret",-1);
                    }
                    Log.d(TAG, "SendMsg ret :" + ret);
                    if(ret ==0){
                        Toast.makeText(getContext(), getContext().getString(R.string.tip_appointment_ok), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getContext(), getContext().getString(R.string.tip_appointment_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Replaces the default sender. The given listener then receives the name label text and the
     * marker position, or (0,0) when there is no marker.
     */
    public void setPointSelectListener(PointSelectListener l){
        mPointSelectListener = l;
    }

    /**
     * Callback for the send button, receiving the selected point's name and coordinates.
     */
    public interface PointSelectListener{
        public void onPointSelect(String name, double latitude, double longitude);
    }
}
