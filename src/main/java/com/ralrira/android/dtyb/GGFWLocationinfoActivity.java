/*
 * Shows one organization's location on a map, loaded by id from a SOAP service. onCreate reads the
 * intent: "sid" picks the marker style and "params" supplies the organization id. It then sets up
 * the map and its listeners and, if a network is connected, shows a blocking progress dialog and
 * starts queryTask on a worker thread. queryTask calls queryOrganInfo, flattens the reply into a
 * Bundle and posts it to resultHandler. On the main thread, resultHandler closes the dialog, then
 * either reports failure or calls addMarker for each record; addMarker picks an icon through
 * getMarkerIcon and fills the name bubble and info bar through showMarkerInfo. Taps on the map
 * clear that info, while a tap on a map POI reverse-geocodes the point and shows its address
 * instead.
 */
package com.ralrira.android.dtyb;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 在地图上显示机构位置及其名称、地址、电话信息
 */

public class GGFWLocationinfoActivity extends FragmentActivity implements
		MyBarActivity.OnBackClickListener {

	private com.ralrira.android.dtyb.util.AppConfig config;
	private ProgressDialog progressDialog;
	/**
	 * Fixed at false, so logDebug never writes anything and every logDebug call below only builds
	 * its string.
	 */
	private static final Boolean DEBUG = false;

	private MyBarActivity titleBar ;
	private String title;
	/**
	 * Root dictionary of the bundled dict.plist asset, filled in onCreate.
	 */
	private Map<String, PListObject> dictionary;

	BitmapDescriptor locationIcon; // 定位图标

	float defaultZoom = 10;
	double currentLatitude = 0;
	double currentLongitude = 0;

	// 地图相关
	MapView mapView;  
	BaiduMap baiduMap;

	/**
	 * Last tapped map position and a label for how it was tapped, written by the map click
	 * listeners.
	 */
	private LatLng clickedPosition;
	private String clickSource;

	/**
	 * Name of the last tapped POI, read later by the asynchronous reverse-geocode callback.
	 */
	String poiName;

	// 对Marker的管理
	Marker selectedMarker;

	InfoWindow infoWindow;

	LinearLayout infoBar;
	LinearLayout telBar;
	TextView orgNameView;
	TextView orgAddressView;
	TextView phone1View;
	TextView phone2View;

	private MyLocationConfiguration.LocationMode locationMode;

	/**
	 * Logs only when DEBUG is on and the message is non-null and non-empty.
	 */
	private static void logDebug(String tag, String msg) {
		if (DEBUG && msg != null && !"".equals(msg)) {
			Log.i(tag, msg);
		}
	}

	private String organId;
	/**
	 * One of "yy", "yd", "jszk" or "sbzh" as chosen from the intent's "sid" in onCreate, or null
	 * when the sid matches none of them; getMarkerIcon selects the icon set from it.
	 */
	private String markerType;


	/**
	 * Icons are built once per activity from drawables: one each for the "sbzh" and "jszk" types,
	 * and four count levels (00 to 03) for "yy", "yy" with ydjy, and "yd".
	 */
	BitmapDescriptor iconSbzh = BitmapDescriptorFactory.fromResource(R.drawable.maker_sbkck0);
	BitmapDescriptor iconJszk =  BitmapDescriptorFactory.fromResource(R.drawable.maker_jszk);
	BitmapDescriptor iconYy00 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_00);
	BitmapDescriptor iconYy01 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_01);
	BitmapDescriptor iconYy02 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_02);
	BitmapDescriptor iconYy03 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_03);
	BitmapDescriptor iconYydjy00 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_ydjy_00);
	BitmapDescriptor iconYydjy01 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_ydjy_01);
	BitmapDescriptor iconYydjy02 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_ydjy_02);
	BitmapDescriptor iconYydjy03 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_ydjy_03);
	BitmapDescriptor iconYd00 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_00);
	BitmapDescriptor iconYd01 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_01);
	BitmapDescriptor iconYd02 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_02);
	BitmapDescriptor iconYd03 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_03);
	
	
	
	BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			// Returning true marks the click as handled by this listener.
			return showMarkerInfo(marker);
		}

	};

	/**
	 * Fills both the floating bubble and the bottom info bar from the record HashMap that
	 * resultHandler stored under "map" in the marker's extra info. The bubble shows only the
	 * "AKB021" value; the bar shows name, address and up to two dialable numbers.
	 */
	public boolean showMarkerInfo(Marker marker) {
		HashMap map = (HashMap) marker.getExtraInfo().get("map");
		TextView tv = new TextView(getApplicationContext());
		tv.setPadding(30, 20, 30, 20);
		tv.setText((CharSequence) map.get("AKB021"));
		tv.setTextColor(Color.BLACK);

		LatLng ll = marker.getPosition();
		Point p = baiduMap.getProjection().toScreenLocation(ll);
		p.y -= 47;
		
		infoBar.setVisibility(View.VISIBLE);
		String organName = String.valueOf(map.get("AKB021"));
		// A missing "AAE006" becomes "", and the next step also blanks the literal text "null" in
		// any letter case, so the bar never reads "地址：null".
		String organAddress = String
				.valueOf(map.get("AAE006") == null ? "" : (String) map
						.get("AAE006"));
		organAddress = "null".equals(organAddress.toLowerCase()) ? ""
				: organAddress;
		String phone = String
				.valueOf(map.get("ORGANPHONE") == null ? "" : (String) map
						.get("ORGANPHONE"));
		orgNameView.setText(organName);
		orgAddressView.setText("地址："+organAddress);
		// Clears the previous marker's numbers before parsing this one's, so a record with fewer
		// numbers does not keep old ones.
		phone1View.setText("");
		phone1View.setTag("");
		phone2View.setText("");

		// Only the first two numbers found by parsePhoneNumbers are shown; the tel bar is made
		// visible only when a first number exists.
		if (phone != null && !"".equals(phone)) {
			final Map<String, String> phones = parsePhoneNumbers(phone);
			if (phones.get("phone0") != null && !"".equals(phones.get("phone0"))) {
				phone1View.setText(phones.get("phone0").toString());
				phone1View.setTag(phones.get("phone0").toString());
				telBar.setVisibility(View.VISIBLE);

				phone1View.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_DIAL opens the dialer with the number filled in and leaves
						// placing the call to the user.
						Uri uri = Uri.parse("tel:"
								+ ((TextView) v).getText().toString());
						Intent it = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(it);

						Uri phone = Uri.parse("tel:"
								+ phones.get("phone0").toString());
					}
				});

				// The second number is checked only inside the first-number branch, so it is shown
				// only when phone0 is also present.
				if (phones.get("phone1") != null
						&& !"".equals(phones.get("phone1"))) {
					phone2View.setText(phones.get("phone1").toString());
					phone2View.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse("tel:"
									+ ((TextView) v).getText().toString());
							Intent it = new Intent(Intent.ACTION_DIAL, uri);
							startActivity(it);

							Uri phone = Uri.parse("tel:"
									+ phones.get("phone0").toString());
						}
					});
				}
				
			}
		}

		InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
			public void onInfoWindowClick() {
			}
		};

		tv.setBackgroundResource(R.drawable.textviewshape);
		// The -47 y offset lifts the bubble above the marker icon instead of covering it.
		infoWindow = new InfoWindow(tv, ll, -47);
		baiduMap.showInfoWindow(infoWindow);
		refreshInfoWindow();
		return true;
	}

	private void refreshInfoWindow() {
	}

	/**
	 * Hides both the bottom bar and the map bubble; every map tap, double tap and marker drag end
	 * calls this.
	 */
	private void hideMarkerInfo() {
		infoBar.setVisibility(View.GONE);
		baiduMap.hideInfoWindow();
		refreshInfoWindow();
	}

	private void setupMapListeners() {
		baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent event) {
			}
		});
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				clickSource = "单击地图";
				clickedPosition = arg0;
				hideMarkerInfo();
			}

			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				clickSource = "单击POI点";
				// POI taps record the POI position and name, clear the current info, then start a
				// reverse-geocode lookup whose result arrives later in the callback below.
				clickedPosition = mapPoi.getPosition();
				hideMarkerInfo();
				poiName = mapPoi.getName();

				// 实例化一个地理编码查询对象
				final GeoCoder geoCoder = GeoCoder.newInstance();
				ReverseGeoCodeOption mReverseGeoCodeOption = new ReverseGeoCodeOption();
				mReverseGeoCodeOption.location(mapPoi.getPosition());
				geoCoder.reverseGeoCode(mReverseGeoCodeOption);

				// 地理编码查询结果回调函数
				geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
					// 反地理编码查询结果回调函数
					@Override
					public void onGetReverseGeoCodeResult(
							ReverseGeoCodeResult result) {
						// The coder is destroyed first, so it is released on both the error path
						// and the success path.
						geoCoder.destroy();
						// A failed lookup leaves the info bar hidden.
						if (result.error != SearchResult.ERRORNO.NO_ERROR) {
							return;
						}
						// On success the bubble is placed at the geocoded location with the POI
						// name, and the bar shows the returned address with the tel bar hidden,
						// since POIs carry no phone data here.
						TextView tv = new TextView(
								GGFWLocationinfoActivity.this.getApplicationContext());
						tv.setPadding(30, 20, 30, 20);
						tv.setText(poiName);
						tv.setTextColor(Color.BLACK);

						tv.setBackgroundResource(R.drawable.textviewshape);
						infoWindow = new InfoWindow(tv, result.getLocation(),
								-47);
						baiduMap.showInfoWindow(infoWindow);

						orgNameView.setText(poiName);
						orgAddressView.setText("地址："+result.getAddress());
						phone1View.setText("");
						phone2View.setText("");
						telBar.setVisibility(View.GONE);
						infoBar.setVisibility(View.VISIBLE);
					}

					// 地理编码查询结果回调函数
					@Override
					public void onGetGeoCodeResult(GeoCodeResult arg0) {

					}
				});

				// Returning false lets the map continue its own handling of the POI tap.
				return false;
			}
		});
		baiduMap.setOnMapDoubleClickListener(new BaiduMap.OnMapDoubleClickListener() {
			@Override
			public void onMapDoubleClick(LatLng arg0) {
				clickSource = "双击";
				clickedPosition = arg0;
				hideMarkerInfo();
			}
		});

		baiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDrag(Marker arg0) {
			}

			@Override
			public void onMarkerDragEnd(Marker arg0) {
				hideMarkerInfo();
			}

			@Override
			public void onMarkerDragStart(Marker arg0) {
			}
		});
	}

	/**
	 * Maps an organization count to a level string: 100 or less gives "0", 101 to 300 gives "1",
	 * 301 to 900 gives "2", above 900 gives "3". For example 250 fails the first test and falls in
	 * the 101 to 300 range, so it returns "1".
	 */
	private String getIconLevel(int skl) {
		String lvl="0";
		if(skl<=100){
			lvl="0";
		}else if (skl > 100 && skl < 301) {
			lvl = "1";
		} else if (skl > 300 && skl < 901) {
			lvl = "2";
		} else if (skl > 900) {
			lvl = "3";
		} else {
			lvl="0";
		}
		return lvl;
	}


	/**
	 * For "yy" the level picks one of four icons, and ydjy switches to the parallel "ydjy" set.
	 * "yd" uses its own four levels. "jszk" and "sbzh" have a single icon each whatever the count.
	 * Any other markerType, including null, returns null.
	 */
	private BitmapDescriptor getMarkerIcon(int skl,Boolean ydjy) {
		BitmapDescriptor result = null;
		int lvl=Integer.valueOf(getIconLevel(skl));
		logDebug("DATA", "===icon============================skl =" + skl+"=ydjy="+ydjy+"==typ="+markerType);
		if("yy".equals(markerType)){
			if(ydjy){
				if (lvl==0) {
					result=iconYydjy00;
				}else if(lvl==1){
					result=iconYydjy01;
				}else if(lvl==2){
					result=iconYydjy02;
				}else if(lvl==3){
					result=iconYydjy03;
				}
			}else{
				if (lvl==0) {
					result=iconYy00;
				}else if(lvl==1){
					result=iconYy01;
				}else if(lvl==2){
					result=iconYy02;
				}else if(lvl==3){
					result=iconYy03;
				}
			}
		}else if("yd".equals(markerType)){
			if (lvl==0) {
				result=iconYd00;
			}else if(lvl==1){
				result=iconYd01;
			}else if(lvl==2){
				result=iconYd02;
			}else if(lvl==3){
				result=iconYd03;
			}
		}else if("jszk".equals(markerType)){
			result=iconJszk;
		}else if("sbzh".equals(markerType)){
			result=iconSbzh;
		}
		if (result == null) {
			logDebug("DATA", "===icon============================? =");
		}
		return result;
	}


	/**
	 * x is the longitude and y the latitude, read from ORGAN_X and ORGAN_Y by resultHandler. ydjy
	 * counts as true only when it is exactly "1".
	 */
	@SuppressWarnings("deprecation")
	public void addMarker(double x, double y, int skl, String ydjy, Bundle ext) {
		// 定义Maker坐标点
		logDebug("DATA", "===add====================1=========jd" + x + "=wd="
				+ y);
		// LatLng takes latitude first, hence (y, x).
		LatLng point = new LatLng(y, x);
		boolean isYdjy = "1".equals(ydjy);

		// 构建Marker图标
		BitmapDescriptor bitmap = getMarkerIcon(skl,isYdjy);

		// 构建MarkerOption，用于在地图上添加Marker
		MarkerOptions option = new MarkerOptions().position(point).icon(bitmap)
				.zIndex(9);

		// 使地图移动到指定位置
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
		// Recenters on each new point while keeping the current zoom, so after several records the
		// map ends on the last one.
		baiduMap.setMapStatus(u);
		// 在地图上添加Marker，并显示
		selectedMarker = (Marker)baiduMap.addOverlay(option);
		logDebug("DATA", "===位置====================4=========");
		selectedMarker.setExtraInfo(ext);
		logDebug("DATA", "===位置====================5=========");
		showMarkerInfo(selectedMarker);
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infolocation);

		infoBar = (LinearLayout) findViewById(R.id.linearLayoutinfobar);
		telBar = (LinearLayout) findViewById(R.id.linearLayouttelbar);

		orgNameView = (TextView) findViewById(R.id.TextVieworgname);
		orgAddressView = (TextView) findViewById(R.id.TextVieworgaddress);
		phone1View = (TextView) findViewById(R.id.TextViewphone1);
		phone2View = (TextView) findViewById(R.id.TextViewphone2);
		locationMode = MyLocationConfiguration.LocationMode.NORMAL;

		// The sid values map one-to-one onto marker types; an unrecognized sid leaves markerType
		// null and getMarkerIcon then finds no icon.
		title = getIntent().getStringExtra("title");
		String sid = getIntent().getStringExtra("sid");
		if("gs_dt_yy_info".equals(sid)){
			markerType="yy";
		}else if("gs_dt_yd_info".equals(sid)){
			markerType="yd";
		}else if("gs_dt_jszk_info".equals(sid)){
			markerType = "jszk";
		}else if("gs_dt_sbzh_info".equals(sid)){
			markerType = "sbzh";
		}

		titleBar = (MyBarActivity) getSupportFragmentManager()
				.findFragmentById(R.id.mybar_fragment0);
		((TextView) titleBar.getView().findViewById(R.id.ItemTitle))
				.setText(title);
		((TextView) titleBar.getView().findViewById(R.id.BackTitle))
				.setText("关闭");

		// "params" must carry "organid"; it is the only request argument sent by queryOrganInfo.
		Map<String, Serializable> params = (Map<String, Serializable>) getIntent()
				.getSerializableExtra("params");
		organId = (String) params.get("organid");
		logDebug("DATA", "=====================organid===================="
				+ organId);

		config = new com.ralrira.android.dtyb.util.AppConfig(
				getBaseContext());

		// Reads dict.plist from assets and keeps its "dict" entry's map as the dictionary field.
		Dict document = this
				.loadAssetPlist("dict.plist");
		Dict xmlRootDict = (Dict) document.getConfigurationObject("dict");
		
		dictionary = xmlRootDict.getConfigMap();


		// 单击定位的图标事件
		View.OnClickListener btnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationMode = MyLocationConfiguration.LocationMode.NORMAL;
				baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
						locationMode, true, locationIcon));
			}
		};

		// 获取控件
		mapView = (MapView) findViewById(R.id.bmapView);

		baiduMap = mapView.getMap();

		BaiduMap.OnMapLoadedCallback callBack = new BaiduMap.OnMapLoadedCallback() {
			// Runs once the map has loaded its views: hides child view 1 if it is an ImageView or
			// ZoomControls, then moves the zoom controls to (20, 380) and the scale bar to (20,
			// 300). The try keeps a layout that does not match this from crashing the activity.
			public void onMapLoaded() {
				Point pt = new Point();
				pt.x = 20;
				pt.y = 300;

				logDebug("DATA", "why==============" + pt.x + "==" + pt.y);

				try {
					View child = mapView.getChildAt(1);
					if (child != null
							&& (child instanceof ImageView || child instanceof ZoomControls)) {//是否不显示缩放控件
						child.setVisibility(View.INVISIBLE);
					}
					Point p = new Point(20, 380);
					mapView.setZoomControlsPosition(p);
					mapView.setScaleControlPosition(pt);
				} catch (Exception e) {
					e.printStackTrace();
					logDebug("DATA", "err==============" + e.getMessage());
				}
			}
		};
		baiduMap.setOnMapLoadedCallback(callBack);

		// Listeners are set before any marker exists; the marker click listener is added later by
		// resultHandler.
		setupMapListeners();

		// LocationMode 模式：NORMAL 普通，FOLLOWING 跟随，COMPASS 罗盘
		locationMode = MyLocationConfiguration.LocationMode.NORMAL;
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(locationMode, true,
				locationIcon)); // 是否允许显示方向信息

		// 设置初始地图缩放比例
		float zoomLevel = 15;
		// Starts at zoom 15; addMarker later moves the center but not this zoom.
		MapStatus ms = new MapStatus.Builder().zoom(zoomLevel).build();
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(ms));

		// If no network is connected, checkNetwork shows a dialog that closes the activity, and no
		// query is started.
		if (checkNetwork()) { // 检查网络状态
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setMessage("正在查询，请稍候...");
			this.progressDialog.setIndeterminate(true);
			// Not cancelable, so the user waits until resultHandler closes it.
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			new Thread(queryTask).start();
		} 
	}


	/**
	 * Returns true as soon as any network reports CONNECTED, and false when there are none or the
	 * manager or list is null.
	 */
	public boolean isNetworkAvailable() {
		boolean isNetworkAvailable = false;

		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			} else {
				isNetworkAvailable = false;
			}
		} else {
			isNetworkAvailable = false;
		}

		return isNetworkAvailable;
	}

	/**
	 * Returns false after showing a dialog whose OK button finishes the activity; onCreate starts
	 * the query only on true.
	 */
	private boolean checkNetwork() {
		// 检查网络状态是否正常
		if (!this.isNetworkAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示").setMessage("当前网络不可用！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Digits and '-' build a run. At any other character, a run longer than 5 characters is stored
	 * as phone0, phone1 and so on, and then cleared. A run of 5 or fewer is not cleared, so it
	 * joins the next run: "12 345678" yields phone0 = "12345678". For "111-2222222;33333333", ';'
	 * stores phone0 = "111-2222222", and the check after the loop stores phone1 = "33333333".
	 */
	private static Map<String, String> parsePhoneNumbers(String phoneText) {
		Map<String, String> result = new HashMap<String, String>();
		int k = 0;
		String end = "";
		for (int i = 0; i < phoneText.length(); i++) {
			char c = phoneText.charAt(i);
			if ((c >= 48) && (c <= 57) || ('-' == c)) {
				end = end + c;
			} else {
				if (end.length() > 5) {
					result.put("phone" + k, end);
					logDebug("DATA", "getphone======" + k + "=========" + end);
					end = "";
					k++;
				}
			}
		}

		if (end.length() > 5) {
			result.put("phone" + k, end);
			logDebug("DATA", "getphone======" + k + "=========" + end);
			end = "";
			k++;
		}

		return result;
	}

	@SuppressLint("HandlerLeak")
	final Handler resultHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			logDebug("DATA", "===handle========");
			Bundle b = msg.getData();
			Boolean result = b.getBoolean("result");
			Map<String, String> structsMap = (Map<String, String>) b
					.getSerializable("structsMap");
			List<HashMap<String, String>> retrieveList = (List<HashMap<String, String>>) b
					.getSerializable("retrieveList");

			// The dialog is closed first, so it also goes away on the failure path.
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}

			// On failure the service message is shown if one was sent; otherwise a default busy
			// message is shown. OK finishes the activity. retrieveList is absent in that case, so
			// no markers are added.
			if (!result) {
				String info = b.containsKey("message") ? b.getString("message")
						: "网络忙,请稍候重试!";
				// 显示没有数据的消息，确定后退出此面板
				new AlertDialog.Builder(GGFWLocationinfoActivity.this)
						.setTitle("提示").setMessage(info)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						}).show();
			}
			
			if(retrieveList!=null && retrieveList.size()>=1){
				for(HashMap<String, String> map:retrieveList){
					logDebug("DATA", "===size pppp=======");
					double x; 
					double y;
					
					// Records whose coordinates are missing or not numeric are skipped without a
					// marker.
					try{
						x = Double.valueOf(map.get("ORGAN_X"));
						y = Double.valueOf(map.get("ORGAN_Y"));	
					}catch(Exception e){
						continue;
					}
					
					
					String _skl =  map.get("ORGAN_AMOUNT");
					// A missing or empty ORGAN_AMOUNT counts as 0, which gives icon level "0".
					_skl = _skl == null || "".equals(_skl) ? "0" : _skl;
					int skl = Integer.valueOf(_skl);
					String ydjy = map.get("ORGAN_YDJY");
					Bundle ext = new Bundle();
					ext.putSerializable("map", map);
					logDebug("DATA", "===ADDmarker================================x="+x+"==y="+y);
					addMarker(x, y,skl,ydjy, ext);
				}
				// Marker taps are enabled only after at least one record has been processed.
				baiduMap.setOnMarkerClickListener(markerClickListener);
			}else{
				logDebug("DATA", "===size < 1========");
			}
		}
	};


	/**
	 * Runs on the worker thread started in onCreate and sends its result to resultHandler as one
	 * Message.
	 */
	final Runnable queryTask = new Runnable() {
		public void run() {

			Message msg = new Message();
			Bundle b = new Bundle();
			
			// infoBar is a view, so hiding it is posted to the UI thread instead of being done
			// here.
			runOnUiThread(new Runnable() {
				public void run() {
					infoBar.setVisibility(View.GONE);
				}
			});

			SoapObject soap = queryOrganInfo();
			logDebug("DATA", "querybyid====ok===============================");

			// A null reply from queryOrganInfo means the network call failed with no readable
			// response; it is reported as failure with the busy message.
			if (soap != null) { // 如果SOAP内容为空则返回失败信息
				String message = null;
				String code = null;
				// A response carrying both "message" and "code" is the error object built by
				// queryOrganInfo.
				if (soap.hasProperty("message") && soap.hasProperty("code")) {
					b.putBoolean("result", false);
					code = soap.getPropertyAsString("code");
					message = soap.getPropertyAsString("message");
					
					b.putString("code", code);
					b.putString("message", message);
					msg.setData(b);
				} else {
					// 处理结构体部分
					Map<String,String> structsMap = new LinkedHashMap<String,String>();
					SoapObject structs = (SoapObject) soap
							.getProperty("structsEntities");
					for (int i = 0, l = structs.getPropertyCount(); i < l; i++) {
						SoapObject struct = (SoapObject) structs
								.getProperty(i);
						String structRef = struct.getPropertyAsString("key");
						SoapObject structInfo = (SoapObject) struct
								.getProperty("value");
						String structLabel = structInfo.getAttributeAsString("label");
						structsMap.put(structRef, structLabel);
					}

					// 填充数据部分
					List<HashMap<String, String>> retrieveList = new ArrayList<HashMap<String, String>>();
					logDebug("DATA", "soapObject count: "
							+ soap.getPropertyCount());
					// Every top-level property that has a "results" child is one record. Its
					// children are key/value pairs copied into a HashMap, skipping the TOTALNUM
					// key, and a pair without a value is stored as "". Other properties are
					// skipped.
					for (int i = 0, l = soap.getPropertyCount(); i < l; i++) {
						try {
							SoapObject results = (SoapObject) soap
									.getProperty(i);
							if (results.hasProperty("results")) {
								results = (SoapObject) results
										.getProperty("results");

								logDebug("DATA", "结果信息"
										+ results + "====" + i);
							} else {
								continue;
							}
							HashMap<String, String> data = new HashMap<String, String>();
							for (int j = 0, k = results.getPropertyCount(); j < k; j++) {
								SoapObject result = (SoapObject) results
										.getProperty(j);
								logDebug("DATA", "循环" + j);
								if (!"TOTALNUM".equals(result.getPropertyAsString("key"))) {
									if (result.hasProperty("value")) {
										data.put(result.getPropertyAsString("key"),
												result.getPropertyAsString("value"));
									} else {
										data.put(result.getPropertyAsString("key"), "");
									}

								}
							}
							retrieveList.add(data);
						} catch (Exception err) {
							 err.printStackTrace();
							 logDebug("DATA", i+"=====exception: "
							 + err.getMessage());
						}
					}
					b.putBoolean("result", true);
					b.putSerializable("structsMap", (Serializable) structsMap);
					b.putSerializable("retrieveList", (Serializable) retrieveList);
					logDebug("DATA", "=====传入大小========"
							+ retrieveList.size());
					msg.setData(b);
				}

			} else {
				// 结果为空，显示异常信息（网络异常信息）
				b.putBoolean("result", false);
				b.putString("message", "网络忙,请稍候重试!");
			}

			resultHandler.sendMessage(msg);
		}
	};


	/**
	 * Calls organ_info_byid with the organization id. It returns the service's reply object on
	 * success. On a SOAP fault it returns a new object holding only "code" and "message", which
	 * queryTask recognizes as an error. If there is no response or the fault text cannot be read,
	 * it returns null.
	 */
	private SoapObject queryOrganInfo() {
		HttpTransportSE ht = null;
		// 准备调用webservice
		SoapObject response = null;
		SoapObject request = null;

		try {
			request = new SoapObject(config.getNamespace(),
					"organ_info_byid");

			
			logDebug("DATA", "===================================================" + "organ_info_byid");
			request.addProperty("organid", this.organId);

			logDebug("DATA", "===================================================" + currentLatitude + "===" + currentLongitude);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			// The outgoing header comes from AppState.buildRequests and goes with every call.
			envelope.headerOut = com.ralrira.android.dtyb.util.AppState
					.buildRequests();
			envelope.bodyOut = request;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(request);
			ht = new HttpTransportSE(config.getQueryUrl());
			// debug makes the transport keep requestDump and responseDump, which the fault
			// handling below parses.
			ht.debug = true;
			ht.call(null, envelope);

			response = (SoapObject) envelope.getResponse();
			logDebug("DATA", response.getAttributeAsString("totalNum"));

			logDebug("DATA", "======================in=============================");
			logDebug("DATA", ht.requestDump);
			logDebug("DATA", "=====================out==============================");
			logDebug("DATA", envelope.getResponse().toString());

		} catch (Exception err) {
             Log.e("SOAP_TEST", "==========e====" +err.toString());
			 Log.e("SOAP_TEST", "=====errmsg===============" + err.getMessage());

			 Log.e("SOAP_TEST", "========= Request start =========");
			 Log.e("SOAP_TEST", ht.requestDump);
			 Log.e("SOAP_TEST", "========== Request end ==========");

			 Log.e("SOAP_TEST", "========= Response start ========");
			 Log.e("SOAP_TEST", ht.responseDump == null ? "" : ht.responseDump);
			 Log.e("SOAP_TEST", "========== Response end =========");
			 
			 // No response text means the request never got a reply, so null is returned.
			 if (ht.responseDump == null) {
					response = null;
				}else{
				// 从返回的SOAP Fault中取出错误代码和信息
				 DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					try {
						// 禁止DOCTYPE，防止外部实体注入
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (Exception ignored) {
					}
					try {
						DocumentBuilder builder = factory.newDocumentBuilder();
						InputStream is = new ByteArrayInputStream(ht.responseDump.getBytes("UTF-8"));
						Document document = builder.parse(is);
						Element root = document.getDocumentElement(); 
						try {
							// Takes the first child of the root's first child, which is the Fault
							// element when the Body is the envelope's only child and carries no
							// whitespace. It then reads message and code from the first element
							// inside detail.
							Element fault = (Element) (
								(Element) root.getChildNodes().item(0).getChildNodes().item(0)
								).getElementsByTagName("detail")
								.item(0).getChildNodes().item(0);
							String message = fault.getElementsByTagName("message").item(0).getTextContent();
							String code = fault.getElementsByTagName("code").item(0).getTextContent();
							
							response = new SoapObject();
							response.addProperty("code", code);
							response.addProperty("message", message);
						} catch (Exception error) {
							// This path is used when the detail block is absent. faultcode goes
							// into "code" and faultstring into "message".
							Element fault = (Element)root.getChildNodes().item(0).getChildNodes().item(0);
							String faultCode = fault.getElementsByTagName("faultcode").item(0).getTextContent();
							String faultString = fault.getElementsByTagName("faultstring").item(0).getTextContent();
							// An authentication failure also clears the stored token and adds a
							// prompt to log in again to the message.
							if ("认证失败".equals(faultString)) {
								com.ralrira.android.dtyb.util.AppState.clearToken();
								faultString = faultString+",请重新登录!";
							}
							response = new SoapObject();
							response.addProperty("code", faultCode);
							response.addProperty("message", faultString);
						}
					} catch (Exception er2) {
						// If the fault text cannot be parsed, the result is null, which queryTask
						// reports with the busy message.
						response = null;
					}
				}
		}
		return response;
	}


	/**
	 * 从assets中读取plist文件并返回其根字典
	 */
	public Dict loadAssetPlist(String name) {
		// Parse errors are only printed, and the method still returns whatever root element the
		// handler holds.
		PListXMLParser parser = new PListXMLParser();
		PListXMLHandler handler = new PListXMLHandler();
		parser.setHandler(handler);
		try (InputStream in = this.getAssets().open(name)) {
			parser.parse(in);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (Dict) ((PListXMLHandler) parser
				.getHandler()).getPlist().getRootElement();
	}


	@Override
	protected void onPause() {
		// MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// MapView的生命周期与Activity同步，当activity销毁时需调用MapView.onDestroy()
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void onBackClick() {
		// The title bar's close button acts like the system back key.
		onBackPressed();
	}

}
