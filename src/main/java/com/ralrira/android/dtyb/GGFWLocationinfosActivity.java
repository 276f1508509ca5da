/*
 * Shows service organs on a Baidu map around a starting organ passed in the intent, lets the user
 * pick markers or POIs, and starts navigation to the picked place. onCreate reads the screen kind
 * from the "sid" extra, which sets mapType, the legend, the zoom and the SOAP operation, then
 * centres on the "par" organ and runs queryTask on a worker thread. queryTask calls fetchOrganData
 * and posts the parsed rows to resultHandler, which draws one marker per row and fits the view to
 * all points. Selecting a marker fills the info panel and, on the "jszk" screen, starts countTask
 * for a reservation count. The here button starts the location client, whose first fix opens
 * navigation to selectedLat and selectedLng, and a long press repeats the query around the pressed
 * point.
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
import com.baidu.mapapi.map.MyLocationData;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements OnBackClickListener so the bar fragment's back button reaches onBackClick.
 */
public class GGFWLocationinfosActivity extends FragmentActivity  implements MyBarActivity.OnBackClickListener{	
	
	/**
	 * Key of the site-type entry in the params extra; its value becomes wdType.
	 */
	public static String wdTypeKey ="wdtype";
	
	private String mapType;
	private String iconType;
	/**
	 * Site type from params; when non-empty it replaces organType in the query and steers pickIcon
	 * on screens with an empty mapType.
	 */
	private String wdType;
	/**
	 * Area code from the params entry "aab301", sent as organArea and used to look up level
	 * thresholds; empty when absent or null.
	 */
	private String organArea;
	
	private static final Boolean logEnabled = true;
	
	/**
	 * Logs at error level while logEnabled is set; the empty-string prefix turns a null msg into
	 * the text null.
	 */
	private void logError(String tag,String msg){
		if (logEnabled){
			Log.e(tag,""+msg);
		}
	}
	
	/**
	 * Frames every point in points, which holds the markers of the last reply plus the caller's
	 * organ; called from resultHandler after those markers are added.
	 */
	private void fitBounds(){
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for(LatLng p : points ){
			builder = builder.include(p);
		}
		LatLngBounds bl =  builder.build();
		//	地图状态将发生变化
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bl.getCenter());
		// Centres on the bounds first, then zooms so the bounds fit the map view's current width
		// and height.
		baiduMap.animateMapStatus(u);
		u = MapStatusUpdateFactory.newLatLngBounds(bl ,mapView.getWidth(),mapView.getHeight());
		baiduMap.animateMapStatus(u);
	}
	/**
	 * Logs only when DisplayUtil.debug is on and msg is neither null nor empty, so absent SOAP
	 * dumps are dropped.
	 */
	private static void logInfo(String tag,String msg){
		if (DisplayUtil.debug) {
			if (msg!=null && !"".equals(msg))
				Log.i(tag,""+msg); 
		}
	}
	private void refreshPanels() {
	}
	/**
	 * Exceptions are swallowed so this can be called before the views exist.
	 */
	private void hidePanels() {
		try {
			infoBar.setVisibility(View.GONE);
			hereButton.setVisibility(View.GONE);
			baiduMap.hideInfoWindow();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * True as soon as any network reported by the connectivity service is CONNECTED; with no
	 * service or no network list it returns false.
	 */
	public boolean isNetworkConnected() {
		boolean result = false;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != mConnectivityManager) {
			NetworkInfo[] anInfo = mConnectivityManager.getAllNetworkInfo();
			if (anInfo != null) {
				for (int i = 0; i < anInfo.length; i++) {
					if (anInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	/**
	 * When offline it shows a dialog whose OK button finishes the activity, and returns false at
	 * once without waiting for the user, so callers skip the query.
	 */
	private boolean checkNetworkAvailable() {
		boolean result = true;
		if (!isNetworkConnected()) {
			result = false;
			AlertDialog.Builder errorInfo = new AlertDialog.Builder(GGFWLocationinfosActivity.this);
			errorInfo.setTitle("提示").setMessage("当前网络不可用！")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									GGFWLocationinfosActivity.this.finish();
								}
							}).show();
		}
		return result;
	}
	/**
	 * The click, POI and long-press handlers set selectedPoint; once it is non-null, resultHandler
	 * no longer adds the caller's organ to a reply.
	 */
	private void setupMapListeners() {
		 baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent e) {
			}
		});
		// A plain click only hides the panels; it moves selectedPoint but leaves selectedLat and
		// selectedLng, so navigation still targets the last marker or POI.
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				clickSource = "单击地图";
				selectedPoint = point;
				hidePanels();
			}
			// Returns false so the map still handles the POI click. The panel is filled later by
			// the reverse geocode reply, using the POI name and the address; a failed reply leaves
			// the panels hidden.
			public boolean onMapPoiClick(MapPoi poi) {
				clickSource = "单击POI点";
				selectedPoint = poi.getPosition();
				selectedLat = selectedPoint.latitude;
				selectedLng = selectedPoint.longitude;
				hidePanels();
				selectedName  = poi.getName();
				// A fresh GeoCoder per POI click; it is destroyed as soon as its reply arrives.
				final GeoCoder geoCoder = GeoCoder.newInstance();
				ReverseGeoCodeOption option = new ReverseGeoCodeOption();
				option.location(poi.getPosition());
				geoCoder.reverseGeoCode(option);
				geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener(){

					@Override
					public void onGetGeoCodeResult(GeoCodeResult arg0) {
						
					}
					@Override
					public void onGetReverseGeoCodeResult(ReverseGeoCodeResult res) {
						//获取反向地理编码结果
						geoCoder.destroy();
						if (res.error != SearchResult.ERRORNO.NO_ERROR) {
							return;
						}
						TextView locationView = new TextView(getApplicationContext());
						locationView.setPadding(30, 20, 30, 20);
						locationView.setText(selectedName);
						locationView.setTextColor(Color.BLACK);
						locationView.setBackgroundResource( R.drawable.textviewshape);
						int itemHigh = 0;
						// A yOffset of -47 places the window 47 pixels above the POI position,
						// since itemHigh is 0.
						infoWindow = new InfoWindow(locationView,res.getLocation(), -47 + itemHigh);
						baiduMap.showInfoWindow(infoWindow);

						// A POI carries no phone data, so both phone fields and the reservation
						// line are cleared and the tel bar hidden.
						orgNameView.setText(selectedName);
						orgAddressView.setText("地址："+res.getAddress());
						phone1View.setText("");
						phone2View.setText("");
						reservationView.setText("");
						telBar.setVisibility(View.GONE);
						infoBar.setVisibility(View.VISIBLE);
						hereButton.setVisibility(View.VISIBLE);
						refreshPanels();
					
					}
						
				});
				
				
				return false;
			}
				
		});
		// A long press makes the pressed point the new query centre; see queryAtSelected.
		baiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				clickSource = "长按";
				selectedPoint = point;
				queryAtSelected();
			}
		});
		baiduMap.setOnMapDoubleClickListener(new BaiduMap.OnMapDoubleClickListener(){		
			@Override
			public void onMapDoubleClick(LatLng point) {
				clickSource = "双击";
				hidePanels();
				// The step starts from the stored zoomLevel, not the map's current zoom, so
				// zoomLevel 15 gives 16 whatever zoom the map showed after a pinch.
				zoomLevel = zoomLevel + 1;
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(point).zoom(zoomLevel);
				baiduMap.animateMapStatus(MapStatusUpdateFactory
						.newMapStatus(builder.build()));
				
			}
		});
	}
	
	/**
	 * Maps a count to a level string "0" to "3"; each limit is the top of its range, inclusive.
	 * With the defaults 100/300/900: 100 gives "0", 101 gives "1", 900 gives "2", 901 gives "3".
	 * The limits are expected to be ascending.
	 */
	private String levelOf(int qj) {
		String level = "0";
		if (qj<=level1Limit) {
			level = "0";
		} else if (qj>level1Limit && qj<=level2Limit) {
			level = "1";
		} else if (qj>level2Limit && qj<=level3Limit) {
			level = "2";
		} else if (qj>level3Limit ) {
			level = "3";
		}
		return level;
	}
	
	/**
	 * Chooses a marker bitmap from mapType, the ydjy flag and the count level. "yy" and "yd" have
	 * four plain and four ydjy icons indexed by level; "sbzh" uses only the ydjy flag; "jszk" and
	 * "zzjf" share one icon; any other mapType picks by wdType and ignores ydjy. E.g. mapType
	 * "yd", qj 250 with default limits and ydjy true gives level 1 and icoYdYdjy1.
	 */
	private BitmapDescriptor pickIcon(int qj,Boolean ydjy) {
		String level = levelOf(qj);
		int levelIndex = Integer.valueOf(level);
		BitmapDescriptor ico = null;
		logInfo("DATA","===icon============================" + "skl ="+ qj +"=ydjy="+ydjy+"==typ="+mapType);
		 
		if ("yy".equals(mapType)) {
			if (ydjy) {
				if (levelIndex==0)
					ico = icoYyYdjy0; 
				else if (levelIndex==1) 
					ico = icoYyYdjy1;
				else if (levelIndex==2) 
					ico = icoYyYdjy2;
				else if (levelIndex==3) 
					ico = icoYyYdjy3;
					
			} else {
				if (levelIndex==0) 
					ico = icoYy0; 
				else if (levelIndex==1) 
					ico = icoYy1;
				else if (levelIndex==2) 
					ico = icoYy2;
				else if (levelIndex==3) 
					ico = icoYy3;
				
			}
		} else if ("yd".equals(mapType)) {
			if (ydjy) {
				if (levelIndex==0) 
					ico = icoYdYdjy0; 
				else if (levelIndex==1) 
					ico = icoYdYdjy1;
				else if (levelIndex==2) 
					ico = icoYdYdjy2;
				else if (levelIndex==3) 
					ico = icoYdYdjy3;
					
			} else {
				if (levelIndex==0) 
					ico = icoYd0; 
				else if (levelIndex==1) 
					ico = icoYd1;
				else if (levelIndex==2) 
					ico = icoYd2;
				else if (levelIndex==3) 
					ico = icoYd3;
				
			}
		} else if ("jszk".equals(mapType)) {
			ico = icoJszk;
		} else if ("sbzh".equals(mapType)) {
			if (ydjy) {
				ico = icoSbkckYd;
			} else {
				ico = icoSbkck;
			}
		} else if ("zzjf".equals(mapType)) {
			ico = icoJszk;
		} else {
			// Reached on the "ydfw" screen, where mapType is empty: wdType "1" or "3" uses the yy
			// ydjy set, "2" the yd ydjy set, "4" the card-window icon and anything else icoDjwz.
			if ("1".equals(wdType) || "3".equals(wdType)) {
				if (levelIndex==0) 
					ico = icoYyYdjy0; 
				else if (levelIndex==1) 
					ico = icoYyYdjy1;
				else if (levelIndex==2) 
					ico = icoYyYdjy2;
				else if (levelIndex==3) 
					ico = icoYyYdjy3;

			} else if ("2".equals(wdType)) {
				if (levelIndex==0) 
					ico = icoYdYdjy0; 
				else if (levelIndex==1) 
					ico = icoYdYdjy1;
				else if (levelIndex==2) 
					ico = icoYdYdjy2;
				else if (levelIndex==3) 
					ico = icoYdYdjy3;
			} else if ("4".equals(wdType)) {
				ico = icoSbkckYd;
			} else {
				ico = icoDjwz;
			}

		}
		if (ico == null) {
			logInfo("DATA","===icon============================? =" );
		}
		return ico;
	}
	/**
	 * Adds one organ marker without selecting it. Its point is kept in points for fitBounds, and
	 * the bundle's "map" entry is what onMarkerSelected reads back. ydjy "1" or "2" counts as
	 * true; any other value, null included, as false.
	 */
	public Marker addMarker(double x, double y,int qj,String ydjy,Bundle bundle) {

		// x is longitude and y latitude, hence LatLng(y, x).
		LatLng curPoint = new LatLng(y, x);
		points.add(curPoint);
		MarkerOptions option = new MarkerOptions().position(curPoint).icon(
				pickIcon(qj,Boolean.valueOf("1".equals(ydjy) || "2".equals(ydjy)))
		);
		Marker marker = (Marker) baiduMap.addOverlay(option);
		marker.setExtraInfo(bundle);
		return marker;		
	}
	/**
	 * Adds a marker and selects it at once, as if tapped.
	 */
	public void showMarker(double x, double y,int qj,String ydjy,Bundle bundle) {
		final Marker mark = addMarker(x, y, qj, ydjy,bundle);
		onMarkerSelected(mark);
	}
	/**
	 * Fills the info panel and info window from the marker's "map" bundle and records its
	 * coordinates and id for navigation and the reservation count. Returns false when the marker
	 * has no such bundle, no position, or cannot be projected to the screen; true once the panel
	 * is shown.
	 */
	public boolean onMarkerSelected(Marker m) {
		boolean result = false;
		reservationView.setText("");
		try {
			// A marker without extra info or without a "map" entry throws here and the selection
			// ends with false.
			markerInfo = (HashMap<String, String>) m.getExtraInfo().get("map");
		} catch (Exception ex) {
			return result;
		}
		// ORGAN_X and ORGAN_Y must be numeric text; these values become the navigation
		// destination.
		selectedLng = Double.parseDouble(markerInfo.get("ORGAN_X"));
		selectedLat = Double.parseDouble(markerInfo.get("ORGAN_Y"));
		// organId is read by countTask on its worker thread.
		organId = markerInfo.get("ORGANID");
		
		TextView locationView = new TextView(getApplicationContext());
		locationView.setPadding(30, 20, 30, 20);
		locationView.setText(markerInfo.get("AKB021"));
		
		locationView.setTextColor(Color.BLACK);
		locationView.setBackgroundResource( R.drawable.textviewshape);		

		LatLng ll = m.getPosition();
		if (ll == null) {
			result = false;
		} else {
			// Only the "jszk" map sets showsReservations, so only there is the reservation count
			// fetched for the selected organ.
			if (showsReservations) {
				new Thread(countTask).start();
			}
			Point location;
			try {
				// Projection can throw before the map is laid out; the selection then ends with
				// false before any panel text is set apart from the cleared reservation line.
				location = baiduMap.getProjection().toScreenLocation(ll);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i("DATA","errmsg ==== " + ex.getMessage());
				return false;
			}
			
			int itemHigh = 0;
			location.y -= 47 + itemHigh;

			String strMc = ""+markerInfo.get("AKB021");
			String strDz = ""
					+ (markerInfo.get("AAE006")==null?"":markerInfo.get("AAE006"));
			String strDh = ""
					+ (markerInfo.get("ORGANPHONE")==null?"":markerInfo.get("ORGANPHONE"));
			
			// An address equal to "null" in any letter case is shown as empty.
			if ("null".equals(strDz.toLowerCase())) {
				strDz = "";
			}
			orgNameView.setText(strMc);
			orgAddressView.setText("地址："+strDz);
			phone1View.setText("");
			phone1View.setTag("");
			phone2View.setText("");
			
			InfoWindow.OnInfoWindowClickListener clicker = new InfoWindow.OnInfoWindowClickListener() {
				public void onInfoWindowClick() {
				}
			};
			Map<String,String> phones ;
			// Up to two numbers from parsePhones are shown; the tel bar and dial handlers are set
			// only when a first number exists.
			if ( strDh!=null&& !"".equals(strDh)) {
				phones = parsePhones(strDh);
				if (phones.get("phone0")!=null && !"".equals(phones.get("phone0"))) {
					phone1View.setText(phones.get("phone0").toString());
					phone1View.setTag(phones.get("phone0").toString());
					telBar.setVisibility(View.VISIBLE);
					hereButton.setVisibility(View.VISIBLE);
					
					View.OnClickListener telClick = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dials whatever number the tapped view shows; ACTION_DIAL opens the
							// dialer with the number without placing the call.
							Uri uri = Uri
									.parse("tel:"+ ((TextView) v).getText().toString());
							Intent it = new Intent(Intent.ACTION_DIAL, uri);
							startActivity(it);
							uri = Uri
									.parse("tel:"+phones.get("phone0").toString());
						}
					};
					phone1View.setOnClickListener(telClick);
					// A second number is shown only when a first one exists.
					if (phones.get("phone1")!=null && !"".equals(phones.get("phone1"))) {
						phone2View.setText(phones.get("phone1").toString());
						telClick = new View.OnClickListener() {
							public void onClick(View v) {
								Uri uri = Uri.parse("tel:"+ ((TextView) v).getText().toString());
								Intent it = new Intent(Intent.ACTION_DIAL, uri);
								startActivity(it);
								uri = Uri.parse("tel:"+phones.get("phone0").toString());
							}
						};
						phone2View.setOnClickListener(telClick);
					}
					
				}
			}
			infoBar.setVisibility(View.VISIBLE);
			hereButton.setVisibility(View.VISIBLE);
			
			
			// The window is anchored at the marker position with the same -47 offset as POI
			// windows.
			infoWindow = new InfoWindow(locationView,ll, -47 + itemHigh);
			baiduMap.showInfoWindow(infoWindow);
				refreshPanels();	
			result = true;
		}
		return result;
	}
	private Map<String, PListObject> dictMap;
	private String title;
	MapView mapView;
	BaiduMap baiduMap;
	Map<String, Object> params;
	LinearLayout legendLayout;
	LinearLayout infoBar,telBar;
	LinearLayout ydjyBar;
	InfoWindow infoWindow;
	TextView orgNameView,orgAddressView,phone1View,phone2View,reservationView,tagView;
	ImageView levelIcon1,levelIcon2,levelIcon3,levelIcon4;
	ImageView ydIcon1,ydIcon2,ydIcon3,ydIcon4;
	private AppConfig config;
	private MyBarActivity barFragment;
	/**
	 * Inclusive top counts of levels 0, 1 and 2 for levelOf; onCreate may replace them from
	 * ConfigCache.
	 */
	private int level1Limit = 100;
	private int level2Limit = 300;
	private int level3Limit = 900;
	/**
	 * Row of the last selected marker; also supplies the destination name when navigation starts.
	 */
	private HashMap<String, String> markerInfo;

	/**
	 * Builds the screen in a fixed order: views, then the screen kind from the "sid" extra, then
	 * thresholds, then the map, the location client and the first query. The thresholds need
	 * mapType and organArea, and the first query needs baiduMap, targetLng and currentZoom, so
	 * these steps cannot be reordered.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infoslocation);
		
		infoBar = (LinearLayout) findViewById(R.id.linearLayoutinfobar1);
		telBar = (LinearLayout) findViewById(R.id.linearLayouttelbar);
		ydjyBar = (LinearLayout) findViewById(R.id.linearLayoutydjybar);
		legendLayout = (LinearLayout) findViewById(R.id.linearLayout12);
		tagView = (TextView) findViewById(R.id.TextViewbq);
		levelIcon1 = (ImageView) findViewById(R.id.imageViewdj1);
		levelIcon2 = (ImageView) findViewById(R.id.imageViewdj2);
		levelIcon3 = (ImageView) findViewById(R.id.imageViewdj3);
		levelIcon4 = (ImageView) findViewById(R.id.imageViewdj4);
		ydIcon1 = (ImageView) findViewById(R.id.imageViewyd1);
		ydIcon2 = (ImageView) findViewById(R.id.imageViewyd2);
		ydIcon3 = (ImageView) findViewById(R.id.imageViewyd3);
		ydIcon4 = (ImageView) findViewById(R.id.imageViewyd4);
		// Default SOAP operation; the "ydfw" and "zzjf" screens replace it below.
		serviceOperation = "organ_info";
		
		hereButton = (ImageView) findViewById(R.id.imagetoherex);
		hereButton.setBackgroundColor(Color.parseColor("#00ffffff"));
		// Navigation is started from the location callback, not here: firstFix makes the next fix
		// stop the client and navigate to the selected place.
		hereButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				firstFix = true;
				locationClient.start();
			}
		});
		// Tapping the legend shows its explanation in the info panel instead of an organ.
		findViewById (R.id.linearLayout12).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				baiduMap.hideInfoWindow();
				orgNameView.setText("图标");
				orgAddressView.setText("说明:按刷卡量等级显示不同图标.");
				telBar.setVisibility(View.GONE);
				infoBar.setVisibility(View.VISIBLE);
				hereButton.setVisibility(View.VISIBLE);
				refreshPanels();
				
			}});
		showsReservations = false;
		ConfigCache.startRefresh(this);

		// Status broadcasts are handled by SdkStatusReceiver, which is unregistered in onDestroy.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check ok");
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		receiver = new SdkStatusReceiver();
		registerReceiver(receiver, iFilter);

		orgNameView = (TextView) findViewById(R.id.TextVieworgname);
		orgAddressView = (TextView) findViewById(R.id.TextVieworgaddress);
		phone1View = (TextView) findViewById(R.id.TextViewphone1);
		 phone2View = (TextView) findViewById(R.id.TextViewphone2);
		 reservationView = (TextView) findViewById(R.id.TextViewyy);
		
		locationMode = MyLocationConfiguration.LocationMode.NORMAL; // 普通
		
		Intent intent = getIntent();
		title = getIntent().getStringExtra("title");		
		String itemnode = getIntent().getStringExtra("sid");
		// params must be present and must hold a "par" map with ORGAN_X and ORGAN_Y for the first
		// query to run.
		params = (Map<String, Object>) intent.getSerializableExtra("params");
		config = new AppConfig(getBaseContext());

		if (params.containsKey(wdTypeKey)) {
			// A null wdType entry becomes an empty string, which fetchOrganData treats as no site
			// type.
			wdType = params.get(wdTypeKey) == null ? "" : params.get(wdTypeKey).toString();
		}

		organArea = params.get("aab301") == null ? "" : params.get("aab301").toString();
		ydjyBar.setVisibility(View.GONE);
		reservationView.setVisibility(View.GONE);
		
		// Each sid value sets mapType, which steers pickIcon, fetchOrganData and the thresholds,
		// plus the legend icons and the zoom. An unknown sid leaves mapType null and the defaults,
		// zoom 17 and "organ_info", in place.
		if ("gs_dt_yy_info".equals(itemnode)) {
			mapType = "yy";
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
		} else if ("gs_dt_yd_info".equals(itemnode)) {
			mapType = "yd";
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
		} else if ("gs_dt_jszk_info".equals(itemnode)) {
			mapType = "jszk";
			legendLayout.setVisibility(View.GONE);
			showsReservations = true;
			zoomLevel = 15;
		} else if ("gs_dt_sbzh_info".equals(itemnode)) {
			mapType = "sbzh";
			tagView.setText("社保卡窗口:");
			zoomLevel = 15;
			levelIcon1.setBackgroundResource(R.drawable.maker_sbkck0);
			ydjyBar.setVisibility(View.VISIBLE);
			levelIcon2.setVisibility(View.GONE);
			levelIcon3.setVisibility(View.GONE);
			levelIcon4.setVisibility(View.GONE);
			ydIcon1.setBackgroundResource(R.drawable.maker_sbkck0_yd);
			ydIcon2.setVisibility(View.GONE);
			ydIcon3.setVisibility(View.GONE);
			ydIcon4.setVisibility(View.GONE);
		} else if ("gs_dt_ydfw_info".equals(itemnode)) {
			// An empty mapType sends pickIcon to its wdType branch and keeps organType out of the
			// request.
			mapType = "";
			serviceOperation = "organ_info_ydwd_bypos";
			zoomLevel = 15;
			if ("1".equals(wdType) || "3".equals(wdType)) {
				iconType = "yy";
				levelIcon1.setBackgroundResource(R.drawable.maker_yy_ydjy_00);
				levelIcon2.setBackgroundResource(R.drawable.maker_yy_ydjy_01);
				levelIcon3.setBackgroundResource(R.drawable.maker_yy_ydjy_02);
				levelIcon4.setBackgroundResource(R.drawable.maker_yy_ydjy_03);
			} else if("2".equals(wdType)) {
				iconType = "yd";
				levelIcon1.setBackgroundResource(R.drawable.maker_yd_ydjy_00);
				levelIcon2.setBackgroundResource(R.drawable.maker_yd_ydjy_01);
				levelIcon3.setBackgroundResource(R.drawable.maker_yd_ydjy_02);
				levelIcon4.setBackgroundResource(R.drawable.maker_yd_ydjy_03);
			} else {
				// 社保卡窗口
				tagView.setText("社保卡窗口:");
				levelIcon1.setBackgroundResource(R.drawable.maker_sbkck0_yd);
				levelIcon2.setVisibility(View.GONE);
				levelIcon3.setVisibility(View.GONE);
				levelIcon4.setVisibility(View.GONE);
			}
			ydjyBar.setVisibility(View.GONE);
		} else if ("gs_dt_zzjf_info".equals(itemnode)) {
			mapType = "zzjf";
			serviceOperation = "organ_info_zzjfwd_bypos";
			legendLayout.setVisibility(View.GONE);
			zoomLevel = 15;
		}
		
		// Count thresholds are read only for screens with levelled icons. Each missing or
		// non-numeric value falls back to its default, 100, 300 or 900.
		if ("yy".equals(iconType) || "yd".equals(iconType)) {
			// Thresholds come from the cached group for this area and map type, under the keys
			// jb0, jb1 and jb2.
			Map<String, String>records = ConfigCache.getGroupValues(organArea, mapType);
			try {
				level1Limit = Integer.parseInt(records.get("jb0").toString());
			} catch (Exception e) {
				level1Limit = 100;
			}
			logInfo("DATA","qj1===========" + level1Limit);
			try {
				level2Limit = Integer.parseInt(records.get("jb1").toString());
			} catch (Exception e) {
				level2Limit = 300;
			}
			logInfo("DATA","qj1===========" + level2Limit);
			try {
				level3Limit = Integer.parseInt(records.get("jb2").toString());
			} catch (Exception e) {
				level3Limit = 900;
			}
			logInfo("DATA","qj1===========" + level3Limit);
		}
		// The first query's page size follows the screen's starting zoom; later long presses use
		// the map's actual zoom instead.
		currentZoom = (float)zoomLevel;
		
		barFragment = (MyBarActivity) getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
		((TextView) barFragment.getView().findViewById(R.id.ItemTitle)).setText(title);
		((TextView) barFragment.getView().findViewById(R.id.BackTitle)).setText("关闭");
		
		// Loads the "dict" entry of the dict.plist asset into dictMap.
		Dict rootx = (Dict) loadDict("dict.plist")
				.getConfigurationObject("dict");
		dictMap = rootx.getConfigMap();
		
		View.OnClickListener clicker = new View.OnClickListener() {
			public void onClick(View v) {
				locationMode = MyLocationConfiguration.LocationMode.NORMAL;
				baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
						locationMode, true, locationIcon));
			}
		};
		

		
		// Listeners are attached only after the map view is found, since each goes through
		// baiduMap.
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();	
		hidePanels();
		
		setupMapListeners();		
		
		locationMode = MyLocationConfiguration.LocationMode.NORMAL; // 普通
		

		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				locationMode, true, locationIcon));
		

		
		baiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener(){

			@Override
			public void onMarkerDrag(Marker arg0) {
				
			}

			@Override
			public void onMarkerDragEnd(Marker arg0) {
			}

			@Override
			public void onMarkerDragStart(Marker arg0) {
				
			}
			
		});
		// Marker taps go through markerClickListener to onMarkerSelected.
		baiduMap.setOnMarkerClickListener(markerClickListener);

		// Fixes come every 1000 ms in bd09ll with an address, the same coordinate type the map and
		// navigation use; the client is only started by the here button.
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		
		// After the map loads, hides its child at index 1 when that is an ImageView or
		// ZoomControls, then moves the zoom controls to (20, 380) and the scale bar to (20, 300);
		// any failure is only logged.
		BaiduMap.OnMapLoadedCallback callback = new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				DisplayMetrics outMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
				Point p = new Point();
				p.x=20;
				p.y=300;
				logInfo("DATA","why=============="+p.x+"=="+p.y);
				try {
					View child = mapView.getChildAt(1);
					if (child != null
							&& (child instanceof ImageView || child instanceof ZoomControls)) {
						child.setVisibility(View.INVISIBLE);
					}
					mapView.setZoomControlsPosition(new Point(20, 380));
					mapView.setScaleControlPosition(p);
				} catch (Exception ex) {
					ex.printStackTrace();
					logInfo("DATA", "err=============="+ex.getMessage());
				}
			}
		};
		baiduMap.setOnMapLoadedCallback(callback);
		// The caller's organ centres the map; if ORGAN_X cannot be parsed, targetLng stays 0 and
		// the check below skips the query.
		Map<String, String> organItem = (Map<String, String>) params.get("par");
		try{
			targetLng = Double.parseDouble(organItem.get("ORGAN_X").toString());
			targetLat = Double.parseDouble(organItem.get("ORGAN_Y").toString());

			LatLng cenpt = new LatLng(targetLat, targetLng);
			// 定义地图状态
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(cenpt);
			baiduMap.setMapStatus(u);
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(cenpt).zoom(zoomLevel);
			baiduMap.animateMapStatus(MapStatusUpdateFactory
					.newMapStatus(builder.build()));
		}catch(Exception ex){
			ex.printStackTrace();
            System.out.println("错误信息:"+ex.getMessage());
		}
		if (targetLng!= 0) {
			if (checkNetworkAvailable()) {
				// The dialog cannot be cancelled by the user; queryTask or resultHandler closes
				// it.
				progressDialog = new ProgressDialog(GGFWLocationinfosActivity.this);
				progressDialog.setMessage("正在查询，请稍候...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
				Thread thread =new Thread(queryTask);
				thread.start();
			}
		}
		 
	}
	/**
	 * Both points are in bd09ll, the coordinate type the location client is set to. If the map app
	 * cannot navigate, it falls back to a navi URI holding only the destination; if no app takes
	 * that URI either, a dialog says so.
	 */
	public void startNavigation(LatLng start,LatLng end , String endName){
		/**
		 * 使用传入百度经纬度坐标（bd09ll）导航
		 */
		NaviParaOption para = new NaviParaOption().startPoint(start).endPoint(end)
				.startName("从这里开始").endName(endName);

		try {
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			Log.i("DATA","=============导航失败 启动====");
			e.printStackTrace();
			Intent i =new Intent();
			
			i.setData(Uri.parse("baidumap://map/navi?location=" + end.latitude + "," + end.longitude));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException ex) {
				new AlertDialog.Builder(this).setTitle("提示").setMessage("未安装百度地图，无法导航")
						.setPositiveButton("确定", null).show();
			}
		}
	}
	
	
	/**
	 * Draws and selects the caller's organ, also resetting targetLng and targetLat to it.
	 * ORGAN_AMOUNT that is empty, absent or "null" counts as 0, giving level 0; ORGAN_X, ORGAN_Y
	 * and ORGAN_YDJY must be present.
	 */
	private void addOrganFromParams(Map<String, String> organ) {
		Log.i("DATA","===============" + organ.get("ORGAN_X"));
		targetLng = Double.parseDouble(organ.get("ORGAN_X").toString());
		targetLat = Double.parseDouble(organ.get("ORGAN_Y").toString());

		int skl = Integer.valueOf(( ("".equals(organ.get("ORGAN_AMOUNT")) || organ.get("ORGAN_AMOUNT")==null || "null".equals(organ.get("ORGAN_AMOUNT")) )?"0":organ.get("ORGAN_AMOUNT")));
		String ydjy = organ.get("ORGAN_YDJY").toString();
		Bundle extras = new Bundle();
		extras.putSerializable("map", (Serializable) organ);
		showMarker(targetLng, targetLat, skl ,ydjy,extras);
	}
	
	/**
	 * Splits a phone text into "phone0", "phone1" and so on, after removing every STEAF_NEWLINE. A
	 * "转" after the first character keeps the whole text as phone0. Otherwise runs of digits and
	 * dashes longer than five characters become numbers in order, e.g. "0123-4567890,98765432"
	 * gives phone0 "0123-4567890" and phone1 "98765432".
	 */
	private static Map<String,String> parsePhones(String phones) {
		String s = phones.replaceAll("STEAF_NEWLINE", "");
		Map<String,String> resultMap = new HashMap<String,String>();
		if (s.indexOf("转") >0) {
			resultMap.put("phone0", s);
			return resultMap;
		}
		
		String vTemp = "";
		int phoneIndex = -1;
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			if ((c >='0' && c <= '9') || '-'== c) {
				vTemp += c;
			} else {
				if (vTemp.length()>5) {
					phoneIndex = phoneIndex +1;
					resultMap.put("phone" + phoneIndex,vTemp);
					vTemp = "";
				}
			}
		}
		// The last run has no separator after it, so it is checked once more after the loop.
		if (vTemp.length()>5) {
			phoneIndex = phoneIndex +1;
			resultMap.put("phone" + phoneIndex,vTemp);
		}
		return resultMap;
		
	}
	private ProgressDialog progressDialog;
	private String clickSource;
	private LatLng selectedPoint;
	private String selectedName;
	/**
	 * Restarts the search around selectedPoint: clears every overlay, takes the map's current zoom
	 * for the page size and runs queryTask behind a modal progress dialog. Nothing happens before
	 * any point has been chosen.
	 */
	private void queryAtSelected() {
		if (selectedPoint!= null) {
			targetLat = selectedPoint.latitude;
			targetLng = selectedPoint.longitude;
			baiduMap.clear();
			logInfo("DATA","===updateMapState=========x="+targetLng+"=======y=" + targetLat);
			LatLng cenpt = new LatLng(targetLat,targetLng);
			
			
			currentZoom = baiduMap.getMapStatus().zoom;
			progressDialog = new ProgressDialog(GGFWLocationinfosActivity.this);
			progressDialog.setMessage("正在查询，请稍候...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			Thread thread =new Thread(queryTask);
			thread.start();
		}
	}
	/**
	 * SOAP operation name sent by fetchOrganData; set per screen in onCreate.
	 */
	String serviceOperation = "organ_info";
	/**
	 * Runs on the queryTask thread and blocks on the SOAP call. Returns the service's reply, or on
	 * failure either null or a SoapObject holding only code and message taken from the fault in
	 * the raw response; queryTask tells these apart by those two properties.
	 */
	private  SoapObject fetchOrganData() {
		SoapObject response = null;
		HttpTransportSE ht = null;
		SoapObject request = null;
		try {
			request = new SoapObject(config.getNamespace(), serviceOperation);
			
			
					
			logInfo("DATA","=level==================================================" + currentZoom);
			// Page size grows as the map zooms out, for "yy" and "yd" only: zoom 15 or more gives
			// 20, 12 to under 15 gives 30, 10 to under 12 gives 40, 8 to under 10 gives 50, below
			// 8 back to 20. E.g. a long press at zoom 11.5 asks for 40 organs.
			int pageSize = 20;
			if (currentZoom < 15 && currentZoom >= 12) {
				pageSize = 30;
			}
			if (currentZoom < 12 && currentZoom >= 10) {
				pageSize = 40;
			}
			
			if (currentZoom < 10 && currentZoom >= 8) {
				pageSize = 50;
			}
			
			if ("yy".equals(mapType) || "yd".equals(mapType)) {
			} else {
				pageSize = 20;
			}
			request.addProperty("curPage", Integer.valueOf(1));
			request.addProperty("pageSize", Integer.valueOf(pageSize));
			Log.i("DATA","==wdtype==========" + wdType);
			// A non-empty wdType filters by site type; otherwise mapType is sent as organType,
			// except when it is empty or "zzjf".
			if (wdType!=null && !"".equals(wdType)) {
				request.addProperty("wdType", wdType);
			} else if ((!"".equals(mapType)) && !"zzjf".equals(mapType))
				request.addProperty("organType", mapType);
			request.addProperty("organArea", organArea);
			
			// The centre point travels as text, longitude as organ_x and latitude as organ_y.
			request.addProperty("organ_x",
					String.valueOf(targetLng));
			request.addProperty("organ_y",
					String.valueOf(targetLat));
			logInfo("DATA","===================================================" + targetLng + "===" + targetLat);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			// Headers come from AppState.buildRequests; an authentication fault clears the stored
			// token below.
			envelope.headerOut = AppState.buildRequests();
			envelope.bodyOut = request;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(request);

			ht = new HttpTransportSE(config.getQueryUrl());
			ht.debug = true;
			ht.call(null, envelope);
			response = (SoapObject) envelope.getResponse();
			logInfo("DATA",response.getAttributeAsString("totalNum"));
			
			logInfo("DATA",
					"======================in=============================");
			logInfo("DATA",ht.requestDump);
			logInfo("DATA",
					"=====================out==============================");
			logInfo("DATA",envelope.getResponse().toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			logError("SOAP_TEST","==========e====" + ex.toString());
			logError("SOAP_TEST","=====errmsg===============" + ex.getMessage());
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			if (ht == null) {
				response = null;
			}  else {
				logError("SOAP_TEST","========= Request start =========");
				logError("SOAP_TEST",ht.requestDump);
				logError("SOAP_TEST","========== Request end ==========");
				logError("SOAP_TEST","========= Response start ========");
				logError("SOAP_TEST",ht.responseDump==null?"":ht.responseDump);
				logError("SOAP_TEST","========== Response end =========");
				if (ht.responseDump == null) {
					response = null;
				} else {
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();

						DocumentBuilder db = dbf.newDocumentBuilder();
						InputStream inputStream = new ByteArrayInputStream(
								ht.responseDump.getBytes("UTF-8"));
						Document dc = db.parse(inputStream);
						Element rootElement = dc.getDocumentElement();

						String message = "";
						String code = "";
						try {
							// First shape tried: the first child of the root's first child is
							// taken as the fault, with code and message inside the first child of
							// its detail element.
							Element faultEl = (Element) rootElement
									.getChildNodes().item(0).getChildNodes()
									.item(0);
							
							Element detailEl = (Element) faultEl.getElementsByTagName("detail").item(0).getChildNodes().item(0);
							
							message = detailEl.getElementsByTagName("message")
									.item(0).getTextContent();
							code = detailEl.getElementsByTagName("code")
									.item(0).getTextContent();
						
						} catch (Exception ex1) {
							// When that shape is missing, falls back to the standard faultcode and
							// faultstring of the same element.
							Element faultEl = (Element) rootElement
									.getChildNodes().item(0).getChildNodes()
									.item(0);
							
							code = faultEl.getElementsByTagName("faultcode").item(0).getTextContent();
							message = faultEl.getElementsByTagName("faultstring").item(0).getTextContent();

							
							// An authentication-failure message clears the saved token and asks
							// the user to log in again.
							if ("认证失败".equals(message)) {
								AppState.clearToken();
								message += ",请重新登录!";
							}
						}
						
						// The synthetic reply carries only code and message, which queryTask
						// reports as an error.
						response = new SoapObject();
						
						response.addProperty("code", code);
						response.addProperty("message", message);
						
						
					} catch (Exception ex1) {
						response = null;
					}
				}
				
			}

		}
		return response;
	}
	/**
	 * Marker bitmaps are built once per activity instance, as its fields initialise; pickIcon
	 * chooses among them.
	 */
	BitmapDescriptor icoSbkck = BitmapDescriptorFactory.fromResource(R.drawable.maker_sbkck0);
	BitmapDescriptor icoSbkckYd = BitmapDescriptorFactory.fromResource(R.drawable.maker_sbkck0_yd);
	BitmapDescriptor icoJszk = BitmapDescriptorFactory.fromResource(R.drawable.maker_jszk);
	BitmapDescriptor icoDjwz = BitmapDescriptorFactory.fromResource(R.drawable.djwz);
	BitmapDescriptor icoYy0 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_00);		
	BitmapDescriptor icoYy1 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_01);
	BitmapDescriptor icoYy2 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_02);
	BitmapDescriptor icoYy3 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_03);
	BitmapDescriptor icoYyYdjy0 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_ydjy_00);
	BitmapDescriptor icoYyYdjy1 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_ydjy_01);
	BitmapDescriptor icoYyYdjy2 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_ydjy_02);
	BitmapDescriptor icoYyYdjy3 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yy_ydjy_03);
	BitmapDescriptor icoYd0 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_00);		
	BitmapDescriptor icoYd1 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_01);
	BitmapDescriptor icoYd2 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_02);
	BitmapDescriptor icoYd3 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_03);
	BitmapDescriptor icoYdYdjy0 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_ydjy_00);
	BitmapDescriptor icoYdYdjy1 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_ydjy_01);
	BitmapDescriptor icoYdYdjy2 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_ydjy_02);
	BitmapDescriptor icoYdYdjy3 = BitmapDescriptorFactory.fromResource(R.drawable.maker_yd_ydjy_03);
	/**
	 * Read by onMarkerSelected on each selection; onCreate sets it for the "jszk" screen.
	 */
	Boolean showsReservations = false;
	/**
	 * Zoom for centring and double clicks: 17 by default, 15 on the jszk, sbzh, ydfw and zzjf
	 * screens.
	 */
	int zoomLevel = 17;
	/**
	 * Points of the markers drawn for the last reply, used by fitBounds; resultHandler clears it
	 * before drawing a new reply.
	 */
	List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Zoom that sets fetchOrganData's page size; taken from zoomLevel in onCreate and from the map
	 * on each long press.
	 */
	float currentZoom = 10f;
	private double  myLatitude;						/**< 定位位置的纬度*/
	private double  myLongitude;

	
	/**
	 * Handles queryTask's reply on the thread that created the activity. It closes the progress
	 * dialog, shows an error dialog that finishes the activity on failure, and otherwise draws the
	 * organs.
	 */
	final Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			logInfo("DATA","===handle========");
			Bundle b = msg.getData();
			Boolean result = b.getBoolean("result");
			
			Map<String, String> structsMap = (Map<String, String>) b
					.getSerializable("structsMap");
			 List<HashMap<String,String>>  retrieveList = (List<HashMap<String,String>>) b
			 .getSerializable("retrieveList");
			
			if (progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			
			// The message from a SOAP fault replaces the default busy text; after OK the activity
			// closes.
			if (!result) {
				
				String errMsg = "网络忙,请稍候重试!";
				if (b.containsKey("message")) {
					errMsg = b.getString("message");
				}
				
				AlertDialog.Builder errorInfo = new AlertDialog.Builder(GGFWLocationinfosActivity.this);
				errorInfo.setTitle("提示").setMessage(errMsg)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
										GGFWLocationinfosActivity.this.finish();
										
									}
								}).show();			
			}
			// An empty first result still goes on, so the caller's organ is drawn and selected.
			if (retrieveList == null || (retrieveList.size() < 1 && selectedPoint != null)) {
				logInfo("DATA","===size < 1========");
			} else {
				// points is rebuilt from this reply, so fitBounds frames only the new markers plus
				// the caller's organ.
				points.clear();
				for (HashMap<String,String> organ : retrieveList) {
					int skl = 0;
					double x = 0;
					double y = 0;
					
					// A row whose coordinates are missing or not numeric is skipped; a bad
					// ORGAN_AMOUNT only falls back to 0.
					try {
						 x = Double.valueOf(organ.get("ORGAN_X") );
						 y = Double.valueOf(organ.get("ORGAN_Y"));
						try {
							skl = Integer.valueOf( organ.get("ORGAN_AMOUNT")==null || "".equals(organ.get("ORGAN_AMOUNT"))?"0":organ.get("ORGAN_AMOUNT"));
						} catch (Exception e) {
						}
					} catch (Exception e) {
						continue;
					}
					
					String ydjy = organ.get("ORGAN_YDJY");
					Bundle extras = new Bundle();
					extras.putSerializable("map", (Serializable) organ);
					addMarker( x, y, skl ,ydjy,extras);
				}
				
				// The caller's organ is added last and selected, so the panel shows it rather than
				// any row of the reply.
				if (selectedPoint == null) {				
					Map<String, String> organ = (Map<String, String>) params
							.get("par");
					addOrganFromParams(organ);
				}
				fitBounds();
			
			}

			
			
		}
	};
	
	
 /**
  * Worker-thread body for every organ query. It turns the SOAP reply into a Bundle with result and
  * either code and message, or a structsMap of labels and a retrieveList of rows, then posts it to
  * resultHandler.
  */
 final Runnable queryTask = new Runnable() {
		public void run() {
			Message resultMsg = new Message();
			Bundle parameterValues = new Bundle();

			SoapObject response = null;
			List<Map<String, String>> retrieveList = null;
			Map<String, String> structsMap;
			// Panels are hidden on the UI thread because views must not be touched from this
			// worker.
			runOnUiThread(new Runnable() {
				public void run() {
					hidePanels();
					refreshPanels();
				}
			});
			// With no centre longitude the query is dropped; resultHandler gets no message, so
			// only the dialog is closed.
			if (targetLng== 0) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				return;
			}
			try {
				response = fetchOrganData();
			} catch (Exception ex) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				ex.printStackTrace();
			}
			
			logInfo("DATA","run====ok===============================");
			if (response!= null) {
				// A reply holding both message and code is the error form built by fetchOrganData.
				if (response.hasProperty("message") && response.hasProperty("code")) {
					parameterValues.putBoolean("result", false);
					parameterValues
							.putString("code", response.getPropertyAsString("code"));
					parameterValues.putString("message",
							response.getPropertyAsString("message"));
					resultMsg.setData(parameterValues);
				} else {
					// Maps each structEntity key to its value's label attribute, kept in server
					// order.
					structsMap = new LinkedHashMap<String, String>();
					
					SoapObject structsEntities = (SoapObject) response.getProperty("structsEntities");
					int lastIndex = structsEntities.getPropertyCount() - 1;
					for (int index = 0; index < lastIndex; index++) {
						SoapObject structEntity = (SoapObject)  structsEntities.getProperty(index);
						// 标签值
						SoapObject value = (SoapObject)  structEntity.getProperty("value");
						structsMap.put(structEntity.getPropertyAsString("key"), value.getAttributeAsString("label"));
					}

					retrieveList = new ArrayList<Map<String, String>>();
					SoapObject soapObject;
					
					logInfo("DATA","soapObject count: " + response.getPropertyCount());
					int count = response.getPropertyCount();
					// Each top-level property holding a results node becomes one row, key to
					// value, with an empty string where value is absent; a property that fails to
					// parse is logged and skipped.
					for (int index = 0; index < count; index++) {
						try {
							soapObject = (SoapObject) response
									.getProperty(index);
							if (soapObject.hasProperty("results")) {
								SoapObject resultsNode = (SoapObject) soapObject
										.getProperty("results");
								logInfo("DATA","结果信息" + resultsNode + "====" + index);
								Map<String, String> retrieveItem = new HashMap<String, String>();
								int c = resultsNode.getPropertyCount();
								SoapObject entry;
								for (int i = 0; i < c; i++) {
									entry = (SoapObject) resultsNode
											.getProperty(i);
									
									logInfo("DATA",  "循环" + i);
									if ("TOTALNUM"
											.equals(entry.getPropertyAsString("key"))) {
										continue;
									}
									
									if (entry.hasProperty("value")) {
										retrieveItem.put(entry.getPropertyAsString("key"),
												entry.getPropertyAsString("value"));
									} else {
										retrieveItem.put(entry.getPropertyAsString("key"),
												"");
									}
									
									
									
								}
								retrieveList.add(retrieveItem);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							logInfo("DATA",
									index + "=====exception: " + ex.getMessage());
						}
					}
					parameterValues.putBoolean("result", true);
					parameterValues.putSerializable("structsMap",
							(Serializable) structsMap);
					parameterValues.putSerializable("retrieveList",
							(Serializable) retrieveList);
					logInfo("DATA","=====传入大小========" + retrieveList.size());
					resultMsg.setData(parameterValues);
				}
			} else {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				// result false with no message makes resultHandler show its default busy text.
				parameterValues.putBoolean("result", false);		
			}
		
			// Sent once parsing is done, on success and on failure alike.
			resultHandler.sendMessage(resultMsg);

		}
	};
	
	/**
	 * Written by countTask's thread and read by countHandler after its message arrives.
	 */
	private String reservationCount;
	// 刷新预约
	final Handler countHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Shows the count, or 0 when the query returned empty text, which also covers its
			// failures.
			reservationView.setVisibility(View.VISIBLE);
			if (reservationCount != null && !"".equals(reservationCount)) {
				reservationView.setText("预约数:" + reservationCount);
			} else {
				reservationView.setText("预约数:0");
			}
		}
	};
	

	/**
	 * Runs on a worker thread and passes the count back through countHandler. Runs one at a time,
	 * so after quick taps the count of the last selected organ comes last.
	 */
	final Runnable countTask = new Runnable() {
		public synchronized void run() {

			reservationCount = queryCount(organId);
			Log.i("DATA","=======wdbh===========" + organId);
			Log.i("DATA","=======pub_yys===========" + reservationCount);

			Message resultMsg = new Message();
			countHandler.sendMessage(resultMsg);

		}
	};
	private ImageView hereButton;
	/**
	 * Asks the getwdyys operation for the reservation count of one site, sending wdbh as jzkwd.
	 * Looks in the results of the reply's first property for the first entry whose key is "count"
	 * in any letter case and returns its value. An error reply, no such entry or any exception
	 * gives an empty string.
	 */
	private String queryCount(String wdbh) {
		try {
			SoapObject request = new SoapObject(config.getNamespace(),
					"getwdyys");
			request.addProperty("jzkwd", String.valueOf(wdbh));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
			envelope.headerOut = AppState.buildRequests();
			envelope.bodyOut = request;
			envelope.dotNet = false;
			envelope.setOutputSoapObject(request);

			HttpTransportSE ht = new HttpTransportSE(config.getQueryUrl());
			ht.debug = true;
			ht.call(null, envelope);
			logInfo("DATA",
					"======================in=============================");
			logInfo("DATA",ht.requestDump);
			logInfo("DATA",
					"=====================out==============================");
			logInfo("DATA",envelope.getResponse().toString());

			SoapObject response = (SoapObject) envelope.getResponse();
			if (response!= null) {
				if (response.hasProperty("message") && response.hasProperty("code")) {
					response.getPropertyAsString("message");
				} else {
					SoapObject soapObject = (SoapObject) response.getProperty(0);
					
					if (soapObject.hasProperty("results")) {
						SoapObject resultsNode = (SoapObject)soapObject.getProperty("results");
						int c = resultsNode.getPropertyCount();
						for (int i = 0; i <c; i++) {
							SoapObject entry = (SoapObject) resultsNode
									.getProperty(i);
							if (entry.getPropertyAsString("key") == null) {
								continue;
							}
							if ("count".equals(entry.getPropertyAsString("key").toLowerCase()) && entry.hasProperty("value")) {
								return entry.getPropertyAsString("value");
							}
						}
					} else {
						return "";
					}
				}
			}
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			logError("SOAP_TEST","==========e====" + e.toString());
			logError("SOAP_TEST","=====errmsg===============" + e.getMessage());
			return "";
		}
	}

	/**
	 * Routes marker taps to onMarkerSelected; its return value tells the map whether the tap was
	 * handled.
	 */
	BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker arg0) {
			return onMarkerSelected(arg0);
		}
	};
	
	/**
	 * Destination for navigation; set by marker selection and POI clicks, 0 until then.
	 */
	double selectedLng = 0;
	double selectedLat = 0;

	
    /**
     * Parses a plist from the app's assets and returns its root dictionary. Parse and read errors
     * are only printed, after which the root is still read from the handler.
     */
    public Dict loadDict(String fileName){
		
		PListXMLParser parser = new PListXMLParser();
        PListXMLHandler handler = new PListXMLHandler();
        
        parser.setHandler(handler);
        // try-with-resources closes the asset stream whether or not parsing succeeds.
        try (InputStream in = this.getAssets().open(fileName)) {
			parser.parse(in);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        Dict root = (Dict) ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();

		return root;
	}
    

	
	/**
	 * Created in onCreate; started by the here button, stopped on the first fix after it and again
	 * in onDestroy.
	 */
	LocationClient locationClient;
	public LocationReceiver locationListener = new LocationReceiver();
	BitmapDescriptor	locationIcon;
	private MyLocationConfiguration.LocationMode locationMode;
	/**
	 * Receives location fixes from the client. Every fix moves the my-location dot; only the first
	 * fix after a here-button press also starts navigation.
	 */
	public class LocationReceiver implements BDLocationListener {

		/**
		 * 收到位置信息
		 * 
		 * @param location
		 *            位置
		 */
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mapView == null) {
				logInfo("DATA","=====================mMapView = null====================");
				return;
			}
			// direction is fixed at 100, so the dot's heading does not follow the device.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);
			// Stopping the client and clearing firstFix here keeps later fixes from opening
			// navigation again.
			if (firstFix) {
				
				locationClient.stop();
				myLatitude = location.getLatitude();
				myLongitude = location.getLongitude();
				firstFix = false;
				LatLng destination = new LatLng(selectedLat,
						selectedLng);
				LatLng currentPosition = new LatLng(myLatitude,
						myLongitude);
				
				// The end name is null when no marker has been selected yet.
				startNavigation(currentPosition, destination, markerInfo == null ? null : markerInfo.get("AKB021"));
			}
		}
	}
	
	/**
	 * Centre of the next query as longitude and latitude; targetLng 0 means no centre, which skips
	 * the first query and makes queryTask return early.
	 */
	double targetLng = 0;
	double targetLat = 0;
	/**
	 * True means the next location fix should start navigation.
	 */
	boolean firstFix = true;
	/**
	 * Site id of the selected marker, sent by countTask.
	 */
	String organId = "";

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
		// Stops the location client before tearing the map down; mapView is nulled so a late fix
		// in LocationReceiver returns early.
		locationClient.stop();
		baiduMap.setMyLocationEnabled(false);
		// 当不需要定位图层时关闭定位图层
		// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mapView.onDestroy();
		mapView = null;
		// Matches the registerReceiver call in onCreate.
		this.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private SdkStatusReceiver receiver;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	/**
	 * Shows a dialog for the "permission check error" and "network error" broadcasts registered in
	 * onCreate; "permission check ok" shows nothing.
	 */
	public class SdkStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.d("SDK", "action: " + action);
			String text = "";
			if (action
					.equals("permission check error")) {
				// error_code is 0 when the broadcast carries none.
				int errorCode = intent.getIntExtra("error_code", 0);
				text = "key 验证出错! 错误码 :" + errorCode;
			} else if (action
					.equals("permission check ok")) {
			} else if (action
					.equals("network error")) {
				text = "网络出错";
			}
			if (text != null && !"".equals(text)) {
				new AlertDialog.Builder(GGFWLocationinfosActivity.this).setTitle("提示")
						.setMessage(text).setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("确定", null).show();
			}
		}
	}
	/**
	 * Called by the title bar fragment; behaves like the system back key.
	 */
	@Override
	public void onBackClick() {
		this.onBackPressed();
	}

}
