/*
 * Displays a map centred on the device's first location fix and asks a SOAP service for nearby
 * organisations of the kind chosen by the launching intent. Markers are coloured by a level worked
 * out from each organisation's amount. onCreate reads the intent and picks organType, wdType,
 * serviceMethod and zoomLevel, then starts the location client. The first fix, or a long press,
 * sets currentLatitude/currentLongitude and starts dataQuery on a worker thread. dataQuery
 * flattens the response into maps and hands them to resultHandler on the UI thread, which adds the
 * markers and zooms to fit them. Tapping a marker fills the info bar, shows phone links and
 * enables navigation.
 */
package com.ralrira.android.dtyb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapDoubleClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapLongClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapTouchListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerDragListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.InfoWindow.OnInfoWindowClickListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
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
import com.ralrira.android.dtyb.util.AppConfig;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.ConfigCache;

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

/**
 * Also serves as the back-click listener for the top bar fragment; its back action goes to the
 * normal back handling.
 */
public class GGFWLocationActivity extends FragmentActivity implements
		MyBarActivity.OnBackClickListener {
	/**
	 * Position of the last POI tap, map tap or long press. startQueryAtLocation reads it as the
	 * centre for a new query and does nothing while it is null.
	 */
	private LatLng clickedPoint;
	private String clickSource;
	private static final Boolean DEBUG = true; // 日志开关

	MapView mapView;// 地图控件
	BaiduMap baiduMap;// 地理地图对象
	LinearLayout layoutIconLegend;
	private MyBarActivity topBar;
	private AppConfig config;

	LocationClient locationClient;
	LinearLayout infoBar;
	LinearLayout phoneBar;// 电话信息
	LinearLayout ydjyBar;
	InfoWindow infoWindow;
	private ProgressDialog progressDialog;

	/**
	 * Positions of the markers now on the map. addMarker appends to it, resultHandler clears it
	 * before adding a new batch, and zoomToFitMarkers builds its bounds from it.
	 */
	List<LatLng> markerPoints = new ArrayList<LatLng>();
	/**
	 * Lets only the first row of the first result load the level thresholds from ConfigCache;
	 * later rows and later queries keep those values.
	 */
	boolean firstLoad=true;

	// 字典信息集合
	private Map<String, PListObject> dictMap;

	// 用户选定机构名称
	TextView orgNameView;
	// 用户选定机构地址
	TextView orgAddressView;
	// 用户选定机构电话
	TextView phone1View;
	// 用户选定机构电话
	TextView phone2View;

	// 用户选定机构预约数
	TextView reservationCountView;
	// 标签
	TextView labelView;

	// 级别控制区域
	ImageView levelIcon1;
	ImageView levelIcon2;
	ImageView levelIcon3;
	ImageView levelIcon4;

	LinearLayout ydjyBar2;
	ImageView ydIcon1;
	ImageView ydIcon2;
	ImageView ydIcon3;
	ImageView ydIcon4;
	private String poiName;

	// 重新定位按钮
	private ImageView backButton;
	// 开启导航启动功能
	private ImageView navigateButton;
	// 标题
	private String title;
	// 所在区域
	private String organArea;
	// 机构类型
	private String organType;
	/**
	 * Navigation destination, in degrees. A marker tap or a POI tap sets it; the navigate button
	 * reads it.
	 */
	double targetLongitude = 0;
	double targetLatitude = 0;
	// 用户选定机构
	private HashMap<String, String> selectedOrgan;
	public MyLocationListener locationListener = new MyLocationListener();
	private LocationMode locationMode;
	// 定位图标
	BitmapDescriptor locationIcon;
	private SdkErrorReceiver sdkReceiver;
	/**
	 * Upper bounds for levels 0, 1 and 2 in getLevel; anything above thresholdHigh is level 3.
	 * They are replaced from config for the "yy"/"yd" types, and each one falls back to this
	 * default when its config value is missing or not a number.
	 */
	private int thresholdLow = 100;
	private int thresholdMid = 300;
	private int thresholdHigh = 900;
	/**
	 * Outlet type from the intent's "wdtype" parameter. When it is not empty it is sent instead of
	 * organType and picks the icons in the default branch of getMarkerIcon.
	 */
	private String wdType = "";
	/**
	 * SOAP method that fetchOrganList calls. onCreate switches it for the "ydfw" and "zzjf"
	 * screens.
	 */
	String serviceMethod = "organ_info";
	BitmapDescriptor sbkIconDefault = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_sbkck0);
	BitmapDescriptor sbkIconYd = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_sbkck0_yd);
	BitmapDescriptor djwzIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.djwz);
	BitmapDescriptor jszkIcon = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_jszk);
	BitmapDescriptor yyLevelIcon0 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yy_00);
	BitmapDescriptor yyLevelIcon1 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yy_01);
	BitmapDescriptor yyLevelIcon2 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yy_02);
	BitmapDescriptor yyLevelIcon3 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yy_03);
	BitmapDescriptor yyYdjyIcon0 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yy_ydjy_00);
	BitmapDescriptor yyYdjyIcon1 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yy_ydjy_01);
	BitmapDescriptor yyYdjyIcon2 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yy_ydjy_02);
	BitmapDescriptor yyYdjyIcon3 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yy_ydjy_03);
	BitmapDescriptor ydLevelIcon0 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yd_00);
	BitmapDescriptor ydLevelIcon1 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yd_01);
	BitmapDescriptor ydLevelIcon2 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yd_02);
	BitmapDescriptor ydLevelIcon3 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yd_03);
	BitmapDescriptor ydYdjyIcon0 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yd_ydjy_00);
	BitmapDescriptor ydYdjyIcon1 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yd_ydjy_01);
	BitmapDescriptor ydYdjyIcon2 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yd_ydjy_02);
	BitmapDescriptor ydYdjyIcon3 = BitmapDescriptorFactory
			.fromResource(R.drawable.maker_yd_ydjy_03);
	/**
	 * Zoom used when centring on the first fix. onCreate lowers it to 15 for several types, and
	 * every double-tap raises it by one.
	 */
	int zoomLevel = 17;
	private String iconType = "yy";
	/**
	 * Zoom level fetchOrganList uses to pick the page size. It starts as zoomLevel and is updated
	 * from the live map status on a long press.
	 */
	float currentZoom = 10f;
	/**
	 * Centre of the next organ query, sent as organ_x/organ_y. dataQuery builds no result message
	 * while the longitude is still 0.
	 */
	double currentLongitude = 0;
	double currentLatitude = 0;
	/**
	 * Device position from the first fix, used as the start point of navigation.
	 */
	double myLongitude = 0;
	double myLatitude = 0;
	boolean waitingForFix =true; // 用于等待第一次定位
	/**
	 * When true, a marker tap also fetches that organ's reservation count. Only the "jszk" screen
	 * sets it.
	 */
	boolean queryOnClick = false;
	String selectedOrganId = "";
	private String reservationCount;
	
	/* =================定义预约刷新==================== */
	final Handler reservationHandler = new Handler() {
		// Runs on the UI thread after reservationQuery stores its result; an empty or null count
		// is shown as zero.
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			reservationCountView.setVisibility(View.VISIBLE);
			// 响应函数，在这里编写收到消息后的处理
			if (reservationCount == null || "".equals(reservationCount)) {
				reservationCountView.setText("预约数:0");
			} else {
				reservationCountView.setText("预约数:" + reservationCount);
			}
		}
	};

	// One query at a time, so after quick marker taps the count of the last selected organ comes last.
	final Runnable reservationQuery = new Runnable() {
		public synchronized void run() {
			reservationCount = queryReservationCount(selectedOrganId);
			reservationHandler.sendMessage(new Message());
		}
	};

	/* =================定义数据处理==================== */
	final Handler resultHandler = new Handler() {
		// Runs on the UI thread with the Bundle built by dataQuery: "result" false means failure,
		// and "retrieveList" holds one key-to-string map per organisation.
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// 处理后关闭提示对话框
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// 响应函数，在这里编写收到消息后的处理
			logInfo("DATA", "===handle========");
			Bundle data = msg.getData();
			Boolean result = data.getBoolean("result");
			@SuppressWarnings("unchecked")
			Map<String, String> structsMap = (Map<String, String>) data
					.getSerializable("structsMap");
			@SuppressWarnings("unchecked")
			List<HashMap<String, String>> retrieveList = (List<HashMap<String, String>>) data
					.getSerializable("retrieveList");

			// A failed query shows the service's message, or a default busy text, and closing the
			// dialog ends the activity.
			if (result == false) {
				String msgText = "网络忙,请稍候重试!";
				if (data.containsKey("message")) {
					msgText = data.getString("message");
				}
				new AlertDialog.Builder(GGFWLocationActivity.this)
						.setTitle("提示").setMessage(msgText)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			}

			// An empty or missing list leaves the map unchanged, without any zoom.
			if (retrieveList == null || retrieveList.size() < 1) {
				logInfo("DATA", "===size < 1========");
			} else {
				// 清除之前定位图标
				markerPoints.clear();

				for (HashMap<String, String> map : retrieveList) {
					
					String organArea = map.get("ORGAN_AREA");
					
					// Thresholds are looked up by the first row's ORGAN_AREA and the screen's
					// organType under keys jb0, jb1 and jb2.
					if(firstLoad){
						
						firstLoad = false;
						if ("yy".equals(iconType)
								|| "yd".equals(iconType)) {
							Map<String,String> thresholds = ConfigCache.getGroupValues(organArea, organType);
							try {
								thresholdLow = Integer.parseInt(thresholds.get("jb0").toString());
							} catch (Exception e) {
								thresholdLow = 100;
							}
							logInfo("DATA", "qj1==========="+thresholdLow);
							try {
								thresholdMid = Integer.parseInt(thresholds.get("jb1").toString());
							} catch (Exception e) {
								thresholdMid = 300;
							}
							logInfo("DATA", "qj1==========="+thresholdMid);
							try {
								thresholdHigh = Integer.parseInt(thresholds.get("jb2").toString());
							} catch (Exception e) {
								thresholdHigh = 900;
							}
							logInfo("DATA", "qj1==========="+thresholdHigh);
						}
					}
					
					// ORGAN_X is the longitude and ORGAN_Y the latitude. A row where either one is
					// missing or not a number gets no marker.
					double x;
					double y;
					try {
						x = Double.valueOf(map.get("ORGAN_X"));
						y = Double.valueOf(map.get("ORGAN_Y"));
					} catch (Exception e) {
						continue;
					}

					/* 读取机构的刷卡量 */
					int skl = 0;
					// A missing or empty ORGAN_AMOUNT counts as 0, and a value that does not parse
					// leaves skl at 0, so that marker gets the level-0 icon.
					try {
						String _skl = "";
						_skl = (map.get("ORGAN_AMOUNT") == null
								|| "".equals(map.get("ORGAN_AMOUNT")) ? "0"
								: map.get("ORGAN_AMOUNT"));
						skl = Integer.valueOf(_skl);
					} catch (Exception e) {
					}
					String ydjy = map.get("ORGAN_YDJY");
					Bundle args = new Bundle();
					args.putSerializable("map", map);
					// The whole row map travels with the marker so that the click listener can
					// later read its name, address, phone and id.
					addMarker(x, y, skl, ydjy,args);
				}
				// 移动屏幕
				zoomToFitMarkers();
			}
		}
	};

	/**
	 * 调整地图尺寸以包围当前所有图标
	 */
	private void zoomToFitMarkers() {
		// An include for each marker widens one bounds box around all of them.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng pos : markerPoints) {
			builder = builder.include(pos);
		}
		LatLngBounds bounds = builder.build();
		MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(bounds
				.getCenter());
		// The map first pans to the centre of the box, then fits the box into the map view's
		// current pixel size.
		baiduMap.animateMapStatus(center);
		MapStatusUpdate fitBounds = MapStatusUpdateFactory.newLatLngBounds(
				bounds, mapView.getWidth(), mapView.getHeight());
		baiduMap.animateMapStatus(fitBounds);
	}

	private void resetState() {
	}

	/**
	 * Turns SDK broadcasts into an alert: a key check error shows its error code, a network error
	 * shows a network message, and a successful check shows nothing.
	 */
	public class SdkErrorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("SDK", "action: " + action);
			String errorMsg = "";
			if (action.equals("permission check error")) {
				int errorCode = intent.getIntExtra("error_code", 0);
				errorMsg = "key 验证出错! 错误码 :" + errorCode;
			} else if (action.equals("permission check ok")) {
			} else if (action.equals("network error")) {
				errorMsg = "网络出错";
			}
			if (errorMsg != null && !"".equals(errorMsg)) {
				new AlertDialog.Builder(GGFWLocationActivity.this)
						.setTitle("提示").setMessage(errorMsg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("确定", null).show();
			}
		}
	}

	/**
	 * Blocking SOAP call to "getwdyys" with the organ id as "jzkwd". It returns the value of the
	 * first result entry whose key is "count", ignoring case. A service error, a missing entry or
	 * any exception gives "", which the handler shows as zero. It is called only from the
	 * reservationQuery worker thread.
	 */
	private String queryReservationCount(String organId) {
		SoapObject soapObject = null;
		String result = "";
		try {

			soapObject = new SoapObject(config.getNamespace(),
					"getwdyys");
			soapObject.addProperty("jzkwd", String.valueOf(organId));

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			envelope.headerOut = AppState.buildRequests();
			envelope.bodyOut = soapObject;

			envelope.dotNet = false;
			envelope.setOutputSoapObject(soapObject);

			HttpTransportSE ht = new HttpTransportSE(config.getQueryUrl());
			ht.debug = true;

			ht.call(null, envelope);
			logInfo("DATA",
					"======================in=============================");
			logInfo("DATA", ht.requestDump);
			logInfo("DATA",
					"=====================out==============================");
			logInfo("DATA", envelope.getResponse().toString());
			soapObject = (SoapObject) envelope.getResponse();

			if (soapObject != null) {
				// A response carrying both "message" and "code" is a service error and yields the
				// empty result.
				if (soapObject.hasProperty("message") && soapObject.hasProperty("code")) {
					String msg = soapObject.getPropertyAsString("message");
				} else {
					SoapObject firstRow = (SoapObject) soapObject.getProperty(0);
					if (!firstRow.hasProperty("results")) {
					} else {
						SoapObject results = (SoapObject) firstRow
								.getProperty("results");

						int rSize = results.getPropertyCount();
						for (int i = 0; i < rSize; i++) {
							SoapObject struct = (SoapObject) results.getProperty(i);
							// Only the first row's results are searched, and an entry without
							// "value" is passed over.
							if (struct.getPropertyAsString("key") != null
									&& "count".equals(struct.getPropertyAsString("key")
											.toLowerCase())) {
								if (struct.hasProperty("value")) {
									return struct.getPropertyAsString("value");
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			logError("SOAP_TEST", "==========e====" + e.toString());
			logError("SOAP_TEST", "=====errmsg===============" + e.getMessage());
		}
		return result;
	}

	/**
	 * Hides the info bar, the navigate button and any open info window. An exception is only
	 * printed, so callers may reach here before every view is bound.
	 */
	private void hideInfoPanels() {

		try {

			infoBar.setVisibility(View.GONE);
			navigateButton.setVisibility(View.GONE);
			baiduMap.hideInfoWindow();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Wires the map gestures: a POI tap shows that place's address, a plain tap closes the panels,
	 * a long press queries around the pressed point, and a double-tap zooms in one level at the
	 * pressed point.
	 */
	private void setupMapListeners() {

		baiduMap.setOnMapTouchListener(new OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent arg0) {
			}
		});

		baiduMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				// A POI tap makes the POI both the clicked point and the navigation target;
				// selectedOrgan is left as it was.
				clickSource = "单击POI点";
				clickedPoint = poi.getPosition();
				targetLatitude = clickedPoint.latitude;
				targetLongitude = clickedPoint.longitude;

				hideInfoPanels();
				poiName = poi.getName();
				final GeoCoder geoCoder = GeoCoder.newInstance();

				ReverseGeoCodeOption options = new ReverseGeoCodeOption();
				options.location(poi.getPosition());
				// The lookup is started before its listener is set; the result is handled
				// asynchronously in the listener below.
				geoCoder.reverseGeoCode(options);

				geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

					@Override
					public void onGetReverseGeoCodeResult(
							ReverseGeoCodeResult arg0) {
						// Each POI tap makes its own geocoder, and this one is released as soon as
						// its result arrives.
						geoCoder.destroy();
						// A failed lookup leaves the panels hidden.
						if (arg0.error != SearchResult.ERRORNO.NO_ERROR) {
							return;
						}

						TextView btn = new TextView(getApplicationContext());
						btn.setPadding(30, 20, 30, 20);
						btn.setText(poiName);

						btn.setTextColor(Color.BLACK);
						btn.setBackgroundResource(R.drawable.textviewshape);
						infoWindow = new InfoWindow(btn,
								arg0.getLocation(), -47);
						// 显示InfoWindow
						baiduMap.showInfoWindow(infoWindow);

						orgNameView.setText(poiName);
						orgAddressView.setText("地址：" + arg0.getAddress());
						phone1View.setText("");
						phone2View.setText("");
						reservationCountView.setText("");
						phoneBar.setVisibility(View.GONE);
						infoBar.setVisibility(View.VISIBLE);
						navigateButton.setVisibility(View.VISIBLE);

						resetState();
					}

					@Override
					public void onGetGeoCodeResult(GeoCodeResult arg0) {

					}
				});

				// Returning false leaves the tap to the map's default handling as well.
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				// A plain tap only records the point and closes the panels; no query starts.
				clickSource = "单击地图";
				clickedPoint = point;
				hideInfoPanels();

			}
		});
		baiduMap.setOnMapLongClickListener(new OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng point) {
				// A long press clears the map and queries organisations around the pressed point.
				clickSource = "长按";

				clickedPoint = point;
				startQueryAtLocation();
			}
		});

		baiduMap.setOnMapDoubleClickListener(new OnMapDoubleClickListener() {

			@Override
			public void onMapDoubleClick(LatLng point) {
				clickSource = "双击";
				hideInfoPanels();
				// zoomLevel is raised on every double-tap and never lowered here, so repeated
				// double-taps keep zooming in from the last value.
				zoomLevel = zoomLevel + 1;
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(point).zoom(zoomLevel);
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));

			}
		});

	}

	/**
	 * Maps an amount to a level string using the thresholds, with upper bounds inclusive. With
	 * 100/300/900: 100 gives "0", 250 gives "1", 900 gives "2" and 901 gives "3". The result is
	 * parsed back to an int by getMarkerIcon.
	 */
	private String getLevel(int skl) {

		String result = "0";
		if (skl <= thresholdLow) {
			result = "0";
		} else {
			if (skl > thresholdLow && skl <= thresholdMid) {
				result = "1";
			} else if (skl > thresholdMid && skl <= thresholdHigh) {
				result = "2";
			} else if (skl > thresholdHigh) {
				result = "3";
			} else {
				result = "0";
			}
		}

		return result;
	}

	/**
	 * Icon choice depends first on organType, then on the ydjy flag and the level. "jszk" and
	 * "zzjf" share one icon, and "sbzh" has two with no levels. Any other type, including the
	 * empty type of the "ydfw" screen, is chosen by wdType: "1" or "3" gives the yy ydjy set, "2"
	 * the yd ydjy set, "4" the marked card-window icon, and anything else the default position
	 * icon.
	 */
	private BitmapDescriptor getMarkerIcon(int skl, Boolean ydjy) {

		int level = Integer.valueOf(getLevel(skl));
		logInfo("DATA", "===icon============================skl =" + skl
				+ "=ydjy=" + ydjy + "==typ=" + organType);
		if ("yy".equals(organType)) {

			if (ydjy) {
				if (level == 0) {
					return yyYdjyIcon0;
				}
				if (level == 1) {
					return yyYdjyIcon1;
				}
				if (level == 2) {
					return yyYdjyIcon2;
				}
				if (level == 3) {
					return yyYdjyIcon3;
				}
			} else {
				if (level == 0) {
					return yyLevelIcon0;
				}
				if (level == 1) {
					return yyLevelIcon1;
				}
				if (level == 2) {
					return yyLevelIcon2;
				}
				if (level == 3) {
					return yyLevelIcon3;
				}
			}
		} else if ("yd".equals(organType)) {
			if (ydjy) {
				if (level == 0) {
					return ydYdjyIcon0;
				}
				if (level == 1) {
					return ydYdjyIcon1;
				}
				if (level == 2) {
					return ydYdjyIcon2;
				}
				if (level == 3) {
					return ydYdjyIcon3;
				}
			} else {
				if (level == 0) {
					return ydLevelIcon0;
				}
				if (level == 1) {
					return ydLevelIcon1;
				}
				if (level == 2) {
					return ydLevelIcon2;
				}
				if (level == 3) {
					return ydLevelIcon3;
				}
			}
		} else if ("jszk".equals(organType)) {
			return jszkIcon;
		} else if ("sbzh".equals(organType)) {
			if (ydjy) {
				return sbkIconYd;
			}
			return sbkIconDefault;
		} else if ("zzjf".equals(organType)) {
			return jszkIcon;
		} else {

			if ("1".equals(wdType) || "3".equals(wdType)) {
				if (level == 0) {
					return yyYdjyIcon0;
				}
				if (level == 1) {
					return yyYdjyIcon1;
				}
				if (level == 2) {
					return yyYdjyIcon2;
				}
				if (level == 3) {
					return yyYdjyIcon3;
				}
			} else if ("2".equals(wdType)) {
				if (level == 0) {
					return ydYdjyIcon0;
				}
				if (level == 1) {
					return ydYdjyIcon1;
				}
				if (level == 2) {
					return ydYdjyIcon2;
				}
				if (level == 3) {
					return ydYdjyIcon3;
				}
			} else if ("4".equals(wdType)) {
				return sbkIconYd;
			} else {
				return djwzIcon;
			}
		}
		// Reached only when a type with levels gets a level outside 0 to 3.
		logInfo("DATA", "===icon============================? =");
		return null;

	}

	/**
	 * x is longitude and y latitude, so the LatLng is built as (y, x). A ydjy value of "1" or "2"
	 * picks the ydjy variant of the icon.
	 */
	public void addMarker(double x, double y, int skl, String ydjy, Bundle args) {
		// 定义Maker坐标点
		LatLng point = new LatLng(y, x);
		// 构建Marker图标
		boolean isYdjy = "1".equals(ydjy) || "2".equals(ydjy);
		BitmapDescriptor bitmap = getMarkerIcon(skl, isYdjy);

		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
		// 在地图上添加Marker，并显示
		Marker marker = (Marker) baiduMap.addOverlay(option);
		// Recorded so that zoomToFitMarkers can include this position.
		markerPoints.add(point);

		// The Bundle holds the row under the key "map", which the marker click listener reads
		// back.
		marker.setExtraInfo(args);

	}

	/**
	 * Order matters here: views are bound before the sid switch styles the legend, config and
	 * dictMap are loaded before any query, and the map listeners are set before the location
	 * client starts, because the first fix starts the organ query.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location);
		firstLoad = true;
		infoBar = (LinearLayout) findViewById(R.id.linearLayoutinfobar1);
		phoneBar = (LinearLayout) findViewById(R.id.linearLayouttelbar);
		queryOnClick = false;
		ydjyBar = (LinearLayout) findViewById(R.id.linearLayoutydjybar);
		layoutIconLegend = (LinearLayout) findViewById(R.id.linearLayout12);
		labelView = (TextView) findViewById(R.id.TextViewbq);
		this.levelIcon1 = (ImageView) findViewById(R.id.imageViewdj1);
		this.levelIcon2 = (ImageView) findViewById(R.id.imageViewdj2);
		this.levelIcon3 = (ImageView) findViewById(R.id.imageViewdj3);
		this.levelIcon4 = (ImageView) findViewById(R.id.imageViewdj4);
		ydIcon1 = (ImageView) findViewById(R.id.imageViewyd1);
		ydIcon2 = (ImageView) findViewById(R.id.imageViewyd2);
		ydIcon3 = (ImageView) findViewById(R.id.imageViewyd3);
		ydIcon4 = (ImageView) findViewById(R.id.imageViewyd4);

		reservationCountView = (TextView) findViewById(R.id.TextViewyy);

		// Starts a ConfigCache refresh; resultHandler later reads level thresholds from that
		// cache.
		ConfigCache.startRefresh(GGFWLocationActivity.this);
		// An empty listener, so taps on this layout do not fall through to the map below.
		findViewById(R.id.linearLayoutx).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 不做任何处理
					}
				});

		// Tapping the icon legend reuses the info bar to show a short explanation of the icons.
		findViewById(R.id.linearLayout12).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						{
							baiduMap.hideInfoWindow();
							orgNameView.setText("图标");
							orgAddressView.setText("说明:按刷卡量等级显示不同图标.");
							phoneBar.setVisibility(View.GONE);
							infoBar.setVisibility(View.VISIBLE);
							navigateButton.setVisibility(View.VISIBLE);

							resetState();

						}
					}
				});
		// The intent must carry a "params" map. "wdtype" sets wdType (null becomes "") and
		// "aab301" becomes the organArea sent with each query.
		Intent intent = getIntent();
		Map<String, String> params = (Map<String, String>) intent
				.getSerializableExtra("params");
		if (params.containsKey("wdtype")) {
			String wdTypeParam = params.get("wdtype");
			wdType = (wdTypeParam == null ? "" : wdTypeParam);
		}
		organArea = params.get("aab301");
		// The receiver stays registered until onDestroy, which unregisters it.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check ok");
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		sdkReceiver = new SdkErrorReceiver();
		registerReceiver(sdkReceiver, iFilter);

		serviceMethod = "organ_info";
		navigateButton = (ImageView) findViewById(R.id.imagetohere);
		orgNameView = (TextView) findViewById(R.id.TextVieworgname);
		orgAddressView = (TextView) findViewById(R.id.TextVieworgaddress);
		phone1View = (TextView) findViewById(R.id.TextViewphone1);
		phone2View = (TextView) findViewById(R.id.TextViewphone2);

		backButton = (ImageView) findViewById(R.id.imageViewback);

		locationMode = LocationMode.NORMAL;

		title = getIntent().getStringExtra("title");
		String sid = getIntent().getStringExtra("sid");

		ydjyBar.setVisibility(View.GONE);
		reservationCountView.setVisibility(View.GONE);
		// The "sid" extra selects the organisation type, the legend icons and the defaults for
		// zoom, service method and click behaviour. An unknown sid leaves organType null and
		// serviceMethod at "organ_info".
		if ("gs_dt_yy_info".equals(sid)) {
			organType = "yy";
			iconType = "yy";
			levelIcon1.setBackgroundResource(R.drawable.maker_yy_00);
			levelIcon2.setBackgroundResource(R.drawable.maker_yy_01);
			levelIcon3.setBackgroundResource(R.drawable.maker_yy_02);
			levelIcon4.setBackgroundResource(R.drawable.maker_yy_03);

			ydIcon1.setBackgroundResource(R.drawable.maker_yy_ydjy_00);
			ydIcon2.setBackgroundResource(R.drawable.maker_yy_ydjy_01);
			ydIcon3.setBackgroundResource(R.drawable.maker_yy_ydjy_02);
			ydIcon4.setBackgroundResource(R.drawable.maker_yy_ydjy_03);
			ydjyBar.setVisibility(View.VISIBLE);
		} else if ("gs_dt_yd_info".equals(sid)) {
			organType = "yd";
			iconType = "yd";
			levelIcon1.setBackgroundResource(R.drawable.maker_yd_00);
			levelIcon2.setBackgroundResource(R.drawable.maker_yd_01);
			levelIcon3.setBackgroundResource(R.drawable.maker_yd_02);
			levelIcon4.setBackgroundResource(R.drawable.maker_yd_03);

			ydIcon1.setBackgroundResource(R.drawable.maker_yd_ydjy_00);
			ydIcon2.setBackgroundResource(R.drawable.maker_yd_ydjy_01);
			ydIcon3.setBackgroundResource(R.drawable.maker_yd_ydjy_02);
			ydIcon4.setBackgroundResource(R.drawable.maker_yd_ydjy_03);
			ydjyBar.setVisibility(View.VISIBLE);
		} else if ("gs_dt_jszk_info".equals(sid)) {
			organType = "jszk";
			queryOnClick = true;
			layoutIconLegend.setVisibility(View.GONE);
			zoomLevel = 15;
		} else if ("gs_dt_sbzh_info".equals(sid)) {
			organType = "sbzh";

			labelView.setText("社保卡窗口:");
			zoomLevel = 15;
			levelIcon1
					.setBackgroundResource(R.drawable.maker_sbkck0);

			ydjyBar.setVisibility(View.VISIBLE);
			levelIcon2.setVisibility(View.GONE);
			levelIcon3.setVisibility(View.GONE);
			levelIcon4.setVisibility(View.GONE);

			ydIcon1.setBackgroundResource(
					R.drawable.maker_sbkck0_yd);

			ydIcon2.setVisibility(View.GONE);
			ydIcon3.setVisibility(View.GONE);
			ydIcon4.setVisibility(View.GONE);

		}  else if ("gs_dt_ydfw_info".equals(sid)) {
			// This screen sends no organType and chooses its icons by wdType; "1"/"3" and "2" also
			// set iconType, so the first result loads thresholds for them.
			organType = "";
			serviceMethod = "organ_info_ydwd_bypos";
			zoomLevel = 15;
			if ("1".equals(wdType) || "3".equals(wdType)) {
				levelIcon1
						.setBackgroundResource(R.drawable.maker_yy_ydjy_00);
				levelIcon2
						.setBackgroundResource(R.drawable.maker_yy_ydjy_01);
				levelIcon3
						.setBackgroundResource(R.drawable.maker_yy_ydjy_02);
				levelIcon4
						.setBackgroundResource(R.drawable.maker_yy_ydjy_03);
				iconType = "yy";
			} else if ("2".equals(wdType)) {
				levelIcon1
						.setBackgroundResource(R.drawable.maker_yd_ydjy_00);
				levelIcon2
						.setBackgroundResource(R.drawable.maker_yd_ydjy_01);
				levelIcon3
						.setBackgroundResource(R.drawable.maker_yd_ydjy_02);
				levelIcon4
						.setBackgroundResource(R.drawable.maker_yd_ydjy_03);
				iconType = "yd";
			} else {
				labelView.setText("社保卡窗口:");
				levelIcon1
						.setBackgroundResource(R.drawable.maker_sbkck0_yd);
				levelIcon2.setVisibility(View.GONE);
				levelIcon3.setVisibility(View.GONE);
				levelIcon4.setVisibility(View.GONE);
			}
			ydjyBar.setVisibility(View.GONE);
		} else if ("gs_dt_zzjf_info".equals(sid)) {
			organType = "zzjf";
			serviceMethod = "organ_info_zzjfwd_bypos";

			layoutIconLegend.setVisibility(View.GONE);
			zoomLevel = 15;
		} 

		// Until the user long-presses, queries use the page size for the screen's default zoom.
		currentZoom = zoomLevel;
		topBar = (MyBarActivity) getSupportFragmentManager()
				.findFragmentById(R.id.mybar_fragment);
		TextView titleText = (TextView) topBar.getView().findViewById(
				R.id.ItemTitle);
		titleText.setText(title);

		TextView backText = (TextView) topBar.getView().findViewById(
				R.id.BackTitle);
		backText.setText("关闭");

		logInfo("DATA", "=====================AAB301===================="
				+ organArea);
		// Supplies the SOAP namespace and query URL for both service calls.
		config = new AppConfig(getBaseContext());

		// Loaded from the app's assets; its "dict" entry becomes dictMap.
		Dict document = loadDictionary("dict.plist");

		Dict dict = (Dict) document.getConfigurationObject("dict");
		dictMap = dict.getConfigMap();

		// 定位初始化
		View.OnClickListener positionOnClick = new OnClickListener() {

			// Resets the location display to normal mode with the custom location icon.
			public void onClick(View v) {

				locationMode = LocationMode.NORMAL;
				baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
						locationMode, true, locationIcon));
			}

		};

		/* 开启导航,直接导航到目地位置,并标识本地位置 */
		navigateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Navigates from the first-fix position to the last selected target. The name is
				// the selected organ's AKB021, or null before any marker has been tapped.
				LatLng target = new LatLng(targetLatitude, targetLongitude);
				LatLng currentPosition = new LatLng(myLatitude, myLongitude);

				startNavigation(currentPosition, target,
						selectedOrgan == null ? null : selectedOrgan.get("AKB021"));
			}
		});

		/* 取消详细信息显示界面 */
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clears the map and re-arms waitingForFix before restarting the client, so the
				// next fix re-centres the map and queries again around it.
				hideInfoPanels();
				baiduMap.clear();
				waitingForFix = true;
				locationClient.start();
			}
		});

		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();

		hideInfoPanels();
		// The location layer has to be on for setMyLocationData in the listener to show the
		// position.
		baiduMap.setMyLocationEnabled(true);
		logInfo("DATA", "=====================定位初始====================");

		setupMapListeners();
		this.locationMode = LocationMode.NORMAL;
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				locationMode, true, locationIcon));

		// 标记拖动事件
		baiduMap.setOnMarkerDragListener(new OnMarkerDragListener() {
			// 拖动图标
			public void onMarkerDrag(Marker marker) {
			}

			// 拖动结束
			public void onMarkerDragEnd(Marker marker) {
			}

			// 图标开始拖动
			public void onMarkerDragStart(Marker marker) {
			}
		});

		// 标记单击事件
		baiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			// Fills the info bar from the tapped marker's row: name, address, up to two dialable
			// phones and a bubble with the name. It also sets the navigation target and the
			// selected organ id.
			@Override
			public boolean onMarkerClick(final Marker marker) {
				reservationCountView.setText("");
				try {
					// A marker without the row Bundle makes the cast fail, and returning false
					// leaves the tap to the map.
					selectedOrgan = (HashMap<String, String>) marker
							.getExtraInfo().get("map");// 获取mark点内容

				} catch (Exception e) {
					return false;
				}

				TextView btn = new TextView(getApplicationContext());
				btn.setPadding(30, 20, 30, 20);
				btn.setText(selectedOrgan.get("AKB021"));

				btn.setTextColor(Color.BLACK);
				targetLongitude = Double.parseDouble(selectedOrgan
						.get("ORGAN_X"));
				targetLatitude = Double.parseDouble(selectedOrgan
						.get("ORGAN_Y"));
				selectedOrganId = selectedOrgan.get("ORGANID");
				btn.setBackgroundResource(R.drawable.textviewshape);
				final LatLng markerPosition = marker.getPosition();
				Point p = baiduMap.getProjection().toScreenLocation(markerPosition);
				p.y -= 47;

				// Only the "jszk" screen fetches the reservation count, on a new thread for each
				// tap.
				if(queryOnClick){
					new Thread(reservationQuery).start();
				}
				
				String organName = String.valueOf(selectedOrgan.get("AKB021"));
				// 地址
				String address = String
						.valueOf(selectedOrgan.get("AAE006") == null ? ""
								: selectedOrgan.get("AAE006"));
				// 电话
				String phone = String.valueOf(selectedOrgan.get("ORGANPHONE") == null ? ""
						: selectedOrgan.get("ORGANPHONE"));

				// String.valueOf on a null-like value can give the text "null", which is shown as
				// an empty address.
				if ("null".equals(address.toLowerCase())) {
					address = "";
				}

				orgNameView.setText(organName);
				orgAddressView.setText("地址：" + address);
				phone1View.setText("");
				phone1View.setTag("");
				phone2View.setText("");

				// With no phone text the phone views stay blank and the phone bar keeps its
				// earlier visibility.
				if (phone == null || "".equals(phone)) {

				} else {
					Map<String, String> phoneMap = parsePhoneNumbers(phone);
					if (phoneMap.get("phone0") == null
							|| "".equals(phoneMap.get("phone0"))) {

					} else {
						phone1View.setText(phoneMap.get("phone0").toString());
						phone1View.setTag(phoneMap.get("phone0").toString());
						phoneBar.setVisibility(View.VISIBLE);
						phone1View.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {

								String tel = ((TextView) view).getText()
										.toString();

								Uri uri = Uri.parse("tel:" + tel);
								Intent it = new Intent(Intent.ACTION_DIAL, uri);
								startActivity(it);
								Uri.parse("tel:"
										+ phoneMap.get("phone0").toString());
							}
						});

						if (phoneMap.get("phone1") == null
								|| "".equals(phoneMap.get("phone1"))) {

						} else {
							phone2View.setText(phoneMap.get("phone1")
									.toString());
							phone2View.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									String tel = ((TextView) view).getText()
											.toString();
									Uri uri = Uri.parse("tel:" + tel);
									Intent it = new Intent(Intent.ACTION_DIAL,
											uri);
									startActivity(it);
									Uri.parse("tel:"
											+ phoneMap.get("phone0").toString());
								}
							});
						}
					}
				}

				OnInfoWindowClickListener listener = null;
				listener = new OnInfoWindowClickListener() {
					public void onInfoWindowClick() {

					}
				};

				infoBar.setVisibility(View.VISIBLE);
				navigateButton.setVisibility(View.VISIBLE);

				// The bubble is drawn 47 pixels above the marker position.
				infoWindow = new InfoWindow(btn, markerPosition, -47);
				// 显示InfoWindow
				baiduMap.showInfoWindow(infoWindow);
				resetState();

				// True consumes the tap so the map does not handle it again.
				return true;
			}
		});

		// Requests GPS fixes in bd09ll coordinates with an address. Fixes arrive in
		// MyLocationListener until the first one stops the client.
		locationClient = new LocationClient(this); // 声明LocationClient类
		locationClient.registerLocationListener(locationListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// One fix every 1000 ms while the client runs.
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		locationClient.start();
		logInfo("DATA", "=====================定位开始====================");

		// Runs once the map has loaded, so the map view's children and sizes exist before the
		// controls are moved.
		BaiduMap.OnMapLoadedCallback callback = new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				DisplayMetrics metrics = new DisplayMetrics();

				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				Point point = new Point();
				point.x = 20;
				point.y = 300;
				logInfo("DATA", "why==============" + point.x + "=="
						+ point.y);
				try {
					// Child 1 of the map view is hidden only when it is an ImageView or
					// ZoomControls. Zoom controls go to (20, 380) and the scale bar to (20, 300).
					View zoom = mapView.getChildAt(1);
					if (zoom != null
							&& (zoom instanceof ImageView || zoom instanceof ZoomControls)) {
						zoom.setVisibility(View.INVISIBLE);
					}

					mapView.setZoomControlsPosition(new Point(20, 380));
					mapView.setScaleControlPosition(point);

				} catch (Exception ex) {
					ex.printStackTrace();
					logInfo("DATA", "err==============" + ex.getMessage());
				}

			}
		};
		baiduMap.setOnMapLoadedCallback(callback);

	}

	// 含"转"时整串作为一个号码，否则取出长度大于5的数字串作为各个号码
	private static Map<String,String> parsePhoneNumbers(String tel) {
		 // Takes out every "STEAF_NEWLINE" marker before scanning.
		 String phoneText = tel.replaceAll("STEAF_NEWLINE", "");
		 
		Map<String, String> phoneMap = new HashMap<String, String>();
		int extensionIndex = phoneText.indexOf("转");
		// A "转" after the first character keeps the whole text as phone0; one at index 0 falls
		// through to the digit scan.
		if(extensionIndex > 0){
			phoneMap.put("phone0", phoneText);	
		}else{
			String str="";
			int count = 0;
			for(int i = 0; i < phoneText.length(); i++){
				char ch = phoneText.charAt(i);
				// Digits and '-' build a number; a number longer than 5 characters is stored at
				// the next separator. For example, "0931-1234567,13912345678" gives phone0
				// "0931-1234567" and phone1 "13912345678".
				if((ch >= '0' && ch <= '9') || '-' == ch) {
					str += ch;
				} else if(str.length() > 5){
					phoneMap.put("phone"+count, str);
					count = count + 1;
					str="";
				}
			}
			// Stores the last number when the text ends without a separator.
			if(str.length() > 5){
				phoneMap.put("phone"+count, str);
				count = count + 1;
			}
		}
		return phoneMap;
	}

	/**
	 * Long-press query: re-centres the query on clickedPoint, clears the markers and starts
	 * dataQuery behind a modal progress dialog. Nothing is queried if no point was recorded or the
	 * network is down.
	 */
	private void startQueryAtLocation() {
		if (clickedPoint == null) {
			return;
		}

		currentLatitude = clickedPoint.latitude;
		currentLongitude = clickedPoint.longitude;

		// Clears every overlay, markers and info window included, before the new batch arrives.
		baiduMap.clear();

		logInfo("DATA", "===updateMapState=========x=" + currentLongitude
				+ "=======y=" + currentLatitude);

		LatLng centerPos = new LatLng(currentLatitude, currentLongitude);
		// The page size follows the zoom the map shows now.
		currentZoom = baiduMap.getMapStatus().zoom;

		if (ensureNetwork()) {
			progressDialog = new ProgressDialog(GGFWLocationActivity.this);
			progressDialog.setMessage("正在查询，请稍候...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			new Thread(dataQuery).start();
		}
	}

	/**
	 * True when any network the connectivity service reports is in the CONNECTED state.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * When offline, shows a dialog whose button ends the activity and returns false so no query
	 * starts.
	 */
	private boolean ensureNetwork() {
		if (!isNetworkAvailable()) {
			new AlertDialog.Builder(GGFWLocationActivity.this)
					.setTitle("提示").setMessage("当前网络不可用！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									GGFWLocationActivity.this.finish();
								}
							}).show();
			return false;
		}
		return true;
	}

	/**
	 * Opens the map SDK's navigation between the two points. If the SDK does not support it, it
	 * falls back to a baidumap walking-navigation URI with "latitude,longitude" pairs.
	 */
	public void startNavigation(LatLng start, LatLng end, String name) {
		NaviParaOption nop = new NaviParaOption();
		nop.startPoint(start);
		nop.startName("从这里开始");
		nop.endPoint(end);
		nop.endName(name);

		try {
			BaiduMapNavigation.openBaiduMapNavi(nop, GGFWLocationActivity.this);

		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.setData(Uri.parse("baidumap://map/walknavi?origin="
					+ start.latitude + "," + start.longitude + "&destination="
					+ end.latitude + "," + end.longitude));
			// Without any app that takes the URI, a dialog says so.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				new AlertDialog.Builder(GGFWLocationActivity.this).setTitle("提示")
						.setMessage("未安装百度地图，无法导航").setPositiveButton("确定", null).show();
			}
		}
	}

	/**
	 * Receives fixes from locationClient. Each fix moves the my-location dot, and only a fix taken
	 * while waitingForFix is set centres the map and starts a query.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mapView == null) {
				logInfo("DATA",
						"=====================mMapView = null====================");
				return;
			}
			// The heading is fixed at 100 degrees; only accuracy and position come from the fix.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			baiduMap.setMyLocationData(locData);

			// The flag is cleared here, so later fixes only move the dot until the back button
			// sets it again.
			if (waitingForFix) {
				// 停止client
				locationClient.stop();
				currentLatitude = location.getLatitude();
				currentLongitude = location.getLongitude();
				myLatitude = location.getLatitude();
				myLongitude = location.getLongitude();
				waitingForFix = false;

				LatLng centerPos = new LatLng(location.getLatitude(),
						location.getLongitude());

				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(centerPos).zoom(zoomLevel);
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));

				progressDialog = new ProgressDialog(GGFWLocationActivity.this);
				progressDialog.setMessage("正在查询，请稍候...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
				new Thread(dataQuery).start();
			}
		}
	}

	/* =================定义数据处理==================== */
	final Runnable dataQuery = new Runnable() {
		// Runs on a worker thread. It calls fetchOrganList, flattens the reply into a Bundle and
		// sends it to resultHandler. View changes go through runOnUiThread or the handler.
		public void run() {
			Message msg = new Message();
			Bundle data = new Bundle();
			// Closing the panels must happen on the UI thread, so it is posted there instead of
			// running on this worker.
			runOnUiThread(new Runnable() {
				public void run() {
					hideInfoPanels();
					resetState();
				}
			});

			SoapObject response = null;

			// An exception leaves response null, and the failure branch below reports it.
			try {
				response = fetchOrganList();
			} catch (Exception e) {
				e.printStackTrace();
				// 在这里关闭提示信息
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}

			}

			// 如果是从定位信息开始的查询,等到定位进行后再开始搜索
			if (currentLongitude != 0) {
				
				logInfo("DATA", "run====ok===============================");
				if (response != null) {
					// Both the service error and the error object built by fetchOrganList carry
					// "code" and "message", and are sent as result false.
					if (response.hasProperty("message") && response.hasProperty("code")) {
						data.putBoolean("result", false);
						data.putString("code", response.getPropertyAsString("code"));
						data.putString("message", response.getPropertyAsString("message"));
						msg.setData(data);
					} else {
						// 存储结构信息
						Map<String, String> structsMap = new LinkedHashMap<String, String>();
						// 获取字段结构描述信息
						SoapObject structList = (SoapObject) response
								.getProperty("structsEntities");
						// structsMap maps each column key to the "label" attribute of its value,
						// in response order.
						int eSize = structList.getPropertyCount();
						// 解析出每个字段信息
						for (int i = 0; i < eSize; i++) {
							SoapObject element = (SoapObject) structList
									.getProperty(i);
							SoapObject struct = (SoapObject) element
									.getProperty("value");

							// 紧存储结构描述信息
							structsMap.put(element.getPropertyAsString("key"), struct
									.getAttributeAsString("label"));
						}
						List<HashMap<String, String>> retrieveList = new ArrayList<HashMap<String, String>>();

						logInfo("DATA",
								"soapObject count: " + response.getPropertyCount());
						// Rows are read from every property but the last. A property without
						// "results" is skipped, and a row that throws is logged and left out.
						for (int i = 0; i < response.getPropertyCount() - 1; i++) {
							try {
								SoapObject element = (SoapObject) response
										.getProperty(i);
								if (element.hasProperty("results")) {
									SoapObject results = (SoapObject) element
											.getProperty("results");
									logInfo("DATA", "结果信息" + results + "====" + i);

									HashMap<String, String> map = new HashMap<String, String>();
									int rSize = results.getPropertyCount();
									for (int j = 0; j < rSize; j++) {
										SoapObject struct = (SoapObject) results
												.getProperty(j);

										logInfo("DATA", "循环" + j);
										// The TOTALNUM entry is not a column, and an entry without
										// "value" is stored as an empty string.
										if (!"TOTALNUM".equals(struct
												.getPropertyAsString("key"))) {
											if (struct.hasProperty("value")) {
												map.put(
														struct
																.getPropertyAsString("key"),
														struct
																.getPropertyAsString("value"));
											} else {
												map.put(struct
														.getPropertyAsString("key"), "");
											}
										}
									}
									retrieveList.add(map);
								}
							} catch (Exception e) {
								e.printStackTrace();
								logInfo("DATA", i + "=====exception: "
										+ e.getMessage());
							}
						}

						data.putBoolean("result", true);
						data.putSerializable("structsMap",
								(Serializable) structsMap);
						data.putSerializable("retrieveList",
								(Serializable) retrieveList);
						logInfo("DATA", "=====传入大小========"
								+ retrieveList.size());
						msg.setData(data);
					}
				} else {

					// 关闭提示信息
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					data.putBoolean("result", false);
					msg.setData(data);
				}

				// Sent only while currentLongitude is non-zero; otherwise no message reaches
				// resultHandler.
				resultHandler.sendMessage(msg);
			}

		}
	};

	
	/**
	 * Builds and sends the organ query for serviceMethod. It returns the service's reply, or a
	 * SoapObject with "code" and "message" built from a fault body, or null when the call fails
	 * before any response text exists or that text cannot be parsed. It runs on the worker thread
	 * and closes the progress dialog itself on failure.
	 */
	private SoapObject fetchOrganList() {

		SoapObject soapObject = null;

		HttpTransportSE ht = null;
		try {

			soapObject = new SoapObject(config.getNamespace(),
					serviceMethod);

			logInfo("DATA",
					"=level=================================================="
							+ currentZoom);

			// "yy" and "yd" use a page size that grows as the map zooms out: 20 at zoom 15 and
			// above, 30 at 12 to under 15, 40 at 8 to under 12, and 20 again below 8. For example,
			// zoom 13 gives 30. Every other type always uses 20.
			int pageSize = 20;

			if (currentZoom < 15 && currentZoom >= 12) {
				pageSize = 30;
			}
			if (currentZoom < 12 && currentZoom >= 8) {
				pageSize = 40;
			}
			
			if ("yy".equals(organType)||"yd".equals(organType)) {
				
			} else {
				pageSize = 20;
			}

			soapObject.addProperty("curPage", 1);
			soapObject.addProperty("pageSize", pageSize);
			// A non-empty wdType is sent instead of organType. "zzjf" with no wdType sends
			// neither.
			if (wdType != null && !"".equals(wdType)) {
				soapObject.addProperty("wdType", wdType);
				
			} else if (!"zzjf".equals(organType)) {
				soapObject.addProperty("organType", organType);
			}
			soapObject.addProperty("organArea", organArea);
			soapObject.addProperty("organ_x", String.valueOf(currentLongitude));
			soapObject.addProperty("organ_y", String.valueOf(currentLatitude));
			logInfo("DATA",
					"==================================================="
							+ currentLongitude + "===" + currentLatitude);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			envelope.headerOut = AppState.buildRequests();
			envelope.bodyOut = soapObject;

			envelope.dotNet = false;
			envelope.setOutputSoapObject(soapObject);

			ht = new HttpTransportSE(config.getQueryUrl());
			ht.debug = true;

			// A SOAP fault or transport error throws, which leads to the error path below.
			ht.call(null, envelope);

			soapObject = (SoapObject) envelope.getResponse();
			logInfo("DATA", soapObject.getAttributeAsString("totalNum"));
			logInfo("DATA",
					"======================in=============================");
			logInfo("DATA", ht.requestDump);
			logInfo("DATA",
					"=====================out==============================");
			logInfo("DATA", envelope.getResponse().toString());
			return soapObject;
		} catch (Exception ex) {

			// Error path: the raw response kept by the debug transport is parsed to recover the
			// service's code and message.
			Log.i("DATA", "msg=========1");

			// 在这里关闭提示信息
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			Log.i("DATA", "msg=========2");
			try {

				logError("SOAP_TEST", "==========e====" + ex.toString());
				logError("SOAP_TEST", "=====errmsg===============" + ex.getMessage());

				// Without a transport or a response dump there is nothing to parse, so null is
				// returned.
				if (ht == null) {
					return null;
				}

				logError("SOAP_TEST", "========= Request start =========");
				logError("SOAP_TEST", ht.requestDump);
				logError("SOAP_TEST", "========== Request end ==========");
				logError("SOAP_TEST", "========= Response start ========");
				logError("SOAP_TEST", ht.responseDump == null ? "" : ht.responseDump);
				logError("SOAP_TEST", "========== Response end =========");

				Log.i("DATA", "msg=========3");
				if (ht.responseDump == null) {
					return null;
				}
				Log.i("DATA", "msg=========4");
				String code;
				String msg;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// 禁止 DOCTYPE 以防外部实体，解析器不支持该特性时照常解析
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception ignored) {
				}
				DocumentBuilder db;

				db = dbf.newDocumentBuilder();
				// The dump is decoded as UTF-8, with DOCTYPE declarations turned off where the
				// parser supports that.
				org.w3c.dom.Document dom = db.parse(new ByteArrayInputStream(
						ht.responseDump.getBytes("UTF-8")));
				org.w3c.dom.Element rootElement = dom.getDocumentElement();
				// First tries the service's own error layout: the first element of the first
				// "detail" under the body holds "message" and "code".
				try {
					org.w3c.dom.Element envelope = (org.w3c.dom.Element) rootElement
							.getChildNodes().item(0);
					org.w3c.dom.Element body = (org.w3c.dom.Element) envelope
							.getChildNodes().item(0);
					org.w3c.dom.Element detail = (org.w3c.dom.Element) body
							.getElementsByTagName("detail").item(0);
					org.w3c.dom.Element element = (org.w3c.dom.Element) detail
							.getChildNodes().item(0);
					msg = element.getElementsByTagName("message").item(0)
							.getTextContent();
					code = element.getElementsByTagName("code").item(0)
							.getTextContent();
				} catch (Exception e) {

					// Otherwise the standard SOAP fault's faultcode and faultstring are read from
					// the first element of the body.
					org.w3c.dom.Element envelope = (org.w3c.dom.Element) rootElement
							.getChildNodes().item(0);
					org.w3c.dom.Element fault = (org.w3c.dom.Element) envelope
							.getChildNodes().item(0);
					code = fault.getElementsByTagName("faultcode").item(0)
							.getTextContent();
					msg = fault.getElementsByTagName("faultstring").item(0)
							.getTextContent();

					// 认证失败，需要重新获取token
					if ("认证失败".equals(msg)) {
						AppState.clearToken();
						msg = msg + ",请重新登录!";
					}
				}
				Log.i("DATA", "msg=========" + msg);
				Log.i("DATA", "ht=========" + ht.responseDump);
				// A bare SoapObject with only these two properties, which dataQuery recognises as
				// an error reply.
				soapObject = new SoapObject();
				soapObject.addProperty("code", code);
				soapObject.addProperty("message", msg);
				return soapObject;
			} catch (Exception x) {
				// 错误响应无法解析时返回 null
			}

			return null;
		}

	}; 

	/**
	 * Parses a plist file from the app's assets. A read or parse error is only printed, and the
	 * root is still taken from the handler afterwards.
	 */
	public Dict loadDictionary(String fileName){
		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(new PListXMLHandler());
		try (InputStream in = getAssets().open(fileName)) {
			parser.parse(in);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		PListXMLHandler handler = (PListXMLHandler)parser.getHandler();
		return (Dict)handler.getPlist().getRootElement();
	}

	/**
	 * The map view is paused before the activity, and resumed before it in onResume.
	 */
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

	/**
	 * The location client is stopped before the map is destroyed. Setting mapView to null makes
	 * the location listener drop any fix that arrives later.
	 */
	@Override
	protected void onDestroy() {
		// MapView的生命周期与Activity同步，当activity销毁时需调用MapView.destroy()
		locationClient.stop();
		baiduMap.setMyLocationEnabled(false);
		mapView.onDestroy();
		mapView = null;
		unregisterReceiver(sdkReceiver);
		super.onDestroy();
	}

	/**
	 * Returning false means this screen shows no options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Logs at error level only while DEBUG is set, turning a null message into "null".
	 */
	private void logError(String tag, String message) {
		if (DEBUG) {
			Log.e(tag, String.valueOf(message));
		}
	}

	/**
	 * Logs at info level only while DisplayUtil.debug is set, and skips null or empty messages.
	 */
	private static void logInfo(String tag, String message) {
		if (DisplayUtil.debug) {
			if (null == message || "".equals(message)) {
				return;
			}
			Log.i(tag, message);
		}
	}

	/**
	 * The top bar's back tap goes through the standard back-press handling.
	 */
	@Override
	public void onBackClick() {
		onBackPressed();
	}
}
