/*
 * Robolectric tests walk the outlet screens the way a user does: the query form, the result list,
 * the nearby map and the single-outlet maps. Each step routes a menu key through ActionRouter from
 * a bare host Activity, takes the intent that screen started from its shadow, and builds the next
 * screen from it. The "sid" and "params" extras therefore carry the query from screen to screen
 * exactly as in the app. Background loads are awaited with TestSupport.waitUntil, and location
 * fixes are injected through the shadow LocationManager. Markers are read back from the BaiduMap
 * overlays. ConfigCache.cache and AppState are shared static state, so a test that needs level
 * thresholds must log in before it opens a map.
 */
package com.ralrira.android.dtyb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.ActionRouter;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.ConfigCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OutletJobsTest {
    /**
     * A plain Activity used only as the caller of ActionRouter; every screen it starts is read
     * back with shadowOf(host).getNextStartedActivity().
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        // The map screens ask LocationManager for fixes, so both location permissions are granted
        // before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void queryFormHandsTypeAreaAndNameToListAndNearbyMap() {
        // The gs_dt_zzjf_info form hides the type row; only gs_dt_ydfw_info shows the spinner,
        // which has four entries.
        assertEquals(View.GONE, form("gs_dt_zzjf_info").findViewById(R.id.layoutwdtyp).getVisibility());

        Activity form = form("gs_dt_ydfw_info");
        Spinner types = (Spinner) form.findViewById(R.id.spinnerwdtyp);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutwdtyp).getVisibility());
        assertEquals(4, types.getCount());
        // Spinner position 1 arrives as wdtype "2" in both intents below.
        types.setSelection(1);
        ((EditText) form.findViewById(R.id.editOrganname)).setText("药店");

        form.findViewById(R.id.btnQuery).performClick();
        Intent list = shadowOf(form).getNextStartedActivity();
        assertEquals(ResultGGFWActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("gs_dt_ydfw_info", list.getStringExtra("sid"));
        Map<?, ?> params = (Map<?, ?>) list.getSerializableExtra("params");
        assertEquals("2", params.get("wdtype"));
        assertEquals("药店", params.get("organName"));
        // The area code 140200 was never typed, so the form adds it on its own.
        assertEquals("140200", params.get("aab301"));

        // Buttonfjwd sends the same params to the nearby map instead of the list.
        form.findViewById(R.id.Buttonfjwd).performClick();
        Intent map = shadowOf(form).getNextStartedActivity();
        assertEquals(GGFWLocationActivity.class.getName(), map.getComponent().getClassName());
        params = (Map<?, ?>) map.getSerializableExtra("params");
        assertEquals("2", params.get("wdtype"));
        assertEquals("140200", params.get("aab301"));
    }

    @Test
    public void listPagesWithMoreFiltersByNameAndOpensOutletMap() throws Exception {
        Activity form = form("gs_dt_zzjf_info");
        form.findViewById(R.id.btnQuery).performClick();
        // The list is built from the intent the form started, so it receives the form's params
        // unchanged.
        Activity list = Robolectric.buildActivity(ResultGGFWActivity.class,
            shadowOf(form).getNextStartedActivity()).setup().get();
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.list);
        // The first page holds 14 rows, and a visible listMore means more pages remain.
        TestSupport.waitUntil(() -> rows.getChildCount() == 14);
        assertEquals(View.VISIBLE, list.findViewById(R.id.listMore).getVisibility());

        list.findViewById(R.id.btnMore).performClick();
        // The second page adds the last 2 rows, 16 in all, and listMore is hidden because nothing
        // is left to load.
        TestSupport.waitUntil(() -> rows.getChildCount() == 16);
        assertEquals(View.GONE, list.findViewById(R.id.listMore).getVisibility());

        ((EditText) list.findViewById(R.id.editOrganname)).setText("银行");
        // On the list screen Buttonfjwd filters the loaded rows by the typed name instead of
        // opening a map, which cuts the 16 rows to 6.
        list.findViewById(R.id.Buttonfjwd).performClick();
        TestSupport.waitUntil(() -> rows.getChildCount() == 6);
        for (int i = 0; i < 6; i++) {
            // Each row is a Button whose first text line holds the outlet name, so only that line
            // is checked.
            assertTrue(((Button) rows.getChildAt(i)).getText().toString().split("\n")[0].contains("银行"));
        }

        // A row tap hands the row's own map as "par" and keeps the area code, so the outlet map
        // can look up neighbours in the same area.
        rows.getChildAt(0).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(GGFWLocationinfosActivity.class.getName(), next.getComponent().getClassName());
        Map<?, ?> params = (Map<?, ?>) next.getSerializableExtra("params");
        assertEquals("4002", ((Map<?, ?>) params.get("par")).get("ORGANID"));
        assertEquals("140200", params.get("aab301"));

        Activity map = Robolectric.buildActivity(GGFWLocationinfosActivity.class, next).setup().get();
        // More than one marker means the neighbours have loaded. The chosen outlet is drawn first
        // with the maker_jszk icon.
        TestSupport.waitUntil(() -> markers(map).size() > 1);
        assertEquals("大西街银行网点自助终端", text(map, R.id.TextVieworgname));
        assertEquals(R.drawable.maker_jszk, markers(map).get(0).getIcon().getResourceId());
    }

    @Test
    public void firstFixMarksNearbyOutletsByLevelAndTapShowsDialAndNavigate() throws Exception {
        // Level thresholds are loaded only for a logged-in user, so login comes before the map
        // opens.
        login();
        Activity map = nearbyMap(0);
        // Waits for the cached thresholds entry before the fix, so the markers are levelled with
        // 140202's values and not the defaults.
        TestSupport.waitUntil(() -> ConfigCache.cache.containsKey("140202FJYY0"));
        // The first fix starts the query around 40.09, 113.30.
        fix(map, 40.09, 113.30);
        TestSupport.waitUntil(() -> markers(map).size() == 2);

        // thresholds of area 140202 are 300/800/1500: 1850 is level 3, 980 level 2
        Marker first = marker(map, "6001");
        // Levels come from the outlet's distance: for example 1850 exceeds 1500, which gives icon
        // 03, and 980 lies between 800 and 1500, which gives icon 02.
        assertEquals(R.drawable.maker_yy_ydjy_03, first.getIcon().getResourceId());
        assertEquals(R.drawable.maker_yy_ydjy_02, marker(map, "6002").getIcon().getResourceId());

        // The marker click fills the detail rows and opens an info window that shows the name.
        assertTrue(baiduMap(map).performMarkerClick(first));
        assertEquals("大同市第一人民医院（跨省异地就医）", text(map, R.id.TextVieworgname));
        assertEquals("地址：大同市城区迎宾街1号", text(map, R.id.TextVieworgaddress));
        assertEquals("大同市第一人民医院（跨省异地就医）",
            ((TextView) baiduMap(map).getInfoWindow().getView()).getText().toString());

        // Tapping the phone row starts a dial intent; it does not place the call.
        map.findViewById(R.id.TextViewphone1).performClick();
        Intent dial = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0352-5101234", dial.getDataString());

        map.findViewById(R.id.imagetohere).performClick();
        // Walking navigation runs from the fix to the tapped marker. The double 113.30 is printed
        // as 113.3.
        assertEquals("baidumap://map/walknavi?origin=40.09,113.3&destination=40.0921,113.3012",
            shadowOf(map).getNextStartedActivity().getDataString());

        // Tapping a POI closes the info window.
        tapPoi(map);
        assertNull(baiduMap(map).getInfoWindow());
        // no app at all takes the navi URI
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        map.findViewById(R.id.imagetohere).performClick();
        assertEquals("未安装百度地图，无法导航", message());
    }

    @Test
    public void longPressQueriesAroundThePointWithinTheCallersAreaAndRelocateQueriesAroundTheFix() throws Exception {
        login();
        Activity map = nearbyMap(0);
        fix(map, 40.09, 113.30);
        TestSupport.waitUntil(() -> markers(map).size() == 2);
        // After the fix, 6001 is the first marker.
        assertEquals("6001", organId(markers(map).get(0)));

        // 6008 lies right there but in area 140624, outside the 140200 the form handed over
        baiduMap(map).performMapLongClick(new LatLng(39.8286, 113.1002));
        // A long press clears the markers at once, then refills them from a query around the
        // pressed point.
        assertTrue(markers(map).isEmpty());
        TestSupport.waitUntil(() -> markers(map).size() == 2);
        // The query stays within the area the form handed over, so 6002 comes first and not the
        // nearer 6008.
        assertEquals("6002", organId(markers(map).get(0)));

        // imageViewback clears the markers and queries again around the last fix, so 6001 is first
        // again.
        map.findViewById(R.id.imageViewback).performClick();
        assertTrue(markers(map).isEmpty());
        TestSupport.waitUntil(() -> markers(map).size() == 2);
        assertEquals("6001", organId(markers(map).get(0)));
    }

    @Test
    public void chosenOutletShownWithNeighboursAndDialAndNavigate() throws Exception {
        login();
        // Starts the thresholds refresh directly and waits until area 140200's entry is cached,
        // before the hospital map is opened.
        ConfigCache.startRefresh(host);
        TestSupport.waitUntil(() -> ConfigCache.cache.containsKey("140200FJYY0"));
        Activity map = firstHospitalMap();
        assertEquals("大同市第一人民医院", text(map, R.id.TextVieworgname));
        assertEquals("0352-5101234", text(map, R.id.TextViewphone1));
        // area 140200 thresholds 200/600/1200; ydjy 1 and 2 take the ydjy icons
        assertEquals(R.drawable.maker_yy_ydjy_03, marker(map, "1001").getIcon().getResourceId());
        assertEquals(R.drawable.maker_yy_ydjy_02, marker(map, "1003").getIcon().getResourceId());
        assertEquals(R.drawable.maker_yy_01, marker(map, "1004").getIcon().getResourceId());
        assertEquals(R.drawable.maker_yy_00, marker(map, "1007").getIcon().getResourceId());

        // The second phone row dials its own number.
        map.findViewById(R.id.TextViewphone2).performClick();
        assertEquals("tel:0352-5101235", shadowOf(map).getNextStartedActivity().getDataString());

        assertTrue(baiduMap(map).performMarkerClick(marker(map, "1004")));
        assertEquals("大同市第五人民医院", text(map, R.id.TextVieworgname));
        // imagetoherex waits for a fix. The navigation intent to the selected outlet's coordinates
        // starts only after fix() delivers one, so the test polls with peek.
        map.findViewById(R.id.imagetoherex).performClick();
        fix(map, 40.09, 113.30);
        TestSupport.waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        assertEquals("baidumap://map/navi?location=40.0702,113.2526",
            shadowOf(map).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        map.findViewById(R.id.imagetoherex).performClick();
        // The alert may show later than the click, so the test waits for it before reading.
        TestSupport.waitUntil(() -> alert() != null);
        assertEquals("未安装百度地图，无法导航", message());
    }

    @Test
    public void anOutletWithNoNeighbourIsSelectedAndOneWithoutCoordinatesNavigatesToATappedPoi() throws Exception {
        // 新荣区 (140212) has no card window, so the query around this one answers none
        Activity lone = cardWindowMap("140212", "113.332100", "40.089900");
        TestSupport.waitUntil(() -> markers(lone).size() == 1);
        assertEquals("大同市社保卡服务中心", text(lone, R.id.TextVieworgname));
        // Tapping a POI on this map clears the info window as well.
        tapPoi(lone);
        assertNull(baiduMap(lone).getInfoWindow());

        // With empty coordinates the outlet cannot be placed, so the tapped POI at 40.1106,
        // 113.2953 becomes the navigation destination after the fix.
        Activity unplaced = cardWindowMap("140200", "", "");
        tapPoi(unplaced);
        unplaced.findViewById(R.id.imagetoherex).performClick();
        fix(unplaced, 40.09, 113.30);
        TestSupport.waitUntil(() -> shadowOf(unplaced).peekNextStartedActivity() != null);
        assertEquals("baidumap://map/navi?location=40.1106,113.2953",
            shadowOf(unplaced).getNextStartedActivity().getDataString());
    }

    @Test
    public void aGuestsMapsWithoutLevelThresholdsUseTheDefaultLevels() throws Exception {
        // getSklqj needs a login, so a guest's maps keep the thresholds 100/300/900
        ConfigCache.cache.clear();
        Activity nearby = nearbyMap(1);
        fix(nearby, 40.09, 113.30);
        TestSupport.waitUntil(() -> markers(nearby).size() == 2);
        // Under the defaults, 6003 is a ydjy pharmacy at level 2.
        assertEquals(R.drawable.maker_yd_ydjy_02, marker(nearby, "6003").getIcon().getResourceId());

        Activity map = firstHospitalMap();
        // The same hospital 1004 that was level 1 under 200/600/1200 becomes level 2 under
        // 100/300/900.
        assertEquals(R.drawable.maker_yy_02, marker(map, "1004").getIcon().getResourceId());
    }

    /** Opens the hospital list (key gs_dt_yy_info) and its first row's map with its neighbours. */
    private Activity firstHospitalMap() throws Exception {
        // Routes the hospital key straight to the list, waits for its 8 rows, then opens the first
        // row's map and waits for all nine markers.
        ActionRouter.dispatchServiceKey(key("gs_dt_yy_info"), host);
        Activity list = Robolectric.buildActivity(ResultGGFWActivity.class,
            shadowOf(host).getNextStartedActivity()).setup().get();
        ViewGroup rows = (ViewGroup) list.findViewById(R.id.list);
        TestSupport.waitUntil(() -> rows.getChildCount() == 8);
        rows.getChildAt(0).performClick();
        Activity map = Robolectric.buildActivity(GGFWLocationinfosActivity.class,
            shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil(() -> markers(map).size() == 9);
        return map;
    }

    @Test
    public void outletByIdIsShownAndAMissingIdGetsTheServersAnswer() throws Exception {
        // Opening by organid alone shows one marker with the card-window icon and the outlet's
        // details.
        Activity map = infoMap("3001");
        TestSupport.waitUntil(() -> markers(map).size() == 1);
        assertEquals(R.drawable.maker_sbkck0, markers(map).get(0).getIcon().getResourceId());
        assertEquals("大同市社保卡服务中心", text(map, R.id.TextVieworgname));
        assertEquals("0352-12333", text(map, R.id.TextViewphone1));
        tapPoi(map);
        assertNull(baiduMap(map).getInfoWindow());

        // Without an organid the server's message is shown in an alert, and confirming it closes
        // the screen.
        Activity none = infoMap(null);
        TestSupport.waitUntil(() -> alert() != null);
        assertEquals("请输入网点编号", message());
        confirmCloses(none);
    }

    @Test
    public void withoutNetworkEachOutletScreenSaysSoAndCloses() throws Exception {
        login();
        Activity nearby = nearbyMap(0);
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes down only after the nearby map is open, so the next query, started by
        // the long press, meets it.
        shadowOf(cm).setDefaultNetworkActive(false);

        baiduMap(nearby).performMapLongClick(new LatLng(40.09, 113.30));
        assertOfflineDialogCloses(nearby);

        // The list and the info map are built while offline and each shows the same dialog;
        // confirming it finishes the screen.
        ActionRouter.dispatchServiceKey(key("gs_dt_sbzh_info"), host);
        assertOfflineDialogCloses(Robolectric.buildActivity(ResultGGFWActivity.class,
            shadowOf(host).getNextStartedActivity()).setup().get());
        assertOfflineDialogCloses(infoMap("3001"));
    }

    // ---- helpers

    private static Bundle key(String key) {
        // Menu bundle as the grids build it; every outlet test uses the same title.
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        bundle.putString("title", "网点查询");
        return bundle;
    }

    private Activity form(String key) {
        // Builds the query form from the intent ActionRouter started for the key.
        ActionRouter.dispatchServiceKey(key(key), host);
        return Robolectric.buildActivity(QueryGGFWActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The map of 附近网点 for the outlet type at that position (0: cross-region hospitals). */
    private Activity nearbyMap(int type) {
        // Opens the ydfw form, picks the spinner position and presses Buttonfjwd, so the map gets
        // the form's params and area.
        Activity form = form("gs_dt_ydfw_info");
        ((Spinner) form.findViewById(R.id.spinnerwdtyp)).setSelection(type);
        form.findViewById(R.id.Buttonfjwd).performClick();
        return Robolectric.buildActivity(GGFWLocationActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
    }

    private static Activity infoMap(String organId) {
        // Only organid is put, so passing null leaves the params empty for the missing-id case.
        Map<String, String> params = new java.util.HashMap<String, String>();
        if (organId != null) {
            params.put("organid", organId);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GGFWLocationinfoActivity.class)
            .putExtra("title", "网点").putExtra("sid", "gs_dt_sbzh_info").putExtra("params", (java.io.Serializable) params);
        return Robolectric.buildActivity(GGFWLocationinfoActivity.class, intent).setup().get();
    }

    /** The map of card window 3001 as its list row opens it, queried within area. */
    private static Activity cardWindowMap(String area, String x, String y) {
        // The row mirrors a list row's columns. x and y go into ORGAN_X and ORGAN_Y, and empty
        // strings leave the outlet without coordinates.
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("ORGANID", "3001");
        row.put("AKB021", "大同市社保卡服务中心");
        row.put("ORGAN_X", x);
        row.put("ORGAN_Y", y);
        row.put("ORGAN_AMOUNT", "0");
        row.put("ORGAN_YDJY", "1");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("par", row);
        params.put("aab301", area);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GGFWLocationinfosActivity.class)
            .putExtra("title", "网点").putExtra("sid", "gs_dt_sbzh_info").putExtra("params", (java.io.Serializable) params);
        return Robolectric.buildActivity(GGFWLocationinfosActivity.class, intent).setup().get();
    }

    /** Taps a POI and waits for its reverse geocode, which fails: the host's geocoder knows no address. */
    private static void tapPoi(Activity screen) throws InterruptedException {
        // Reverse geocoding runs on a thread named GeoCoder. Joining it and then idling the main
        // looper runs its failure callback before the test checks the info window.
        baiduMap(screen).performMapPoiClick(new MapPoi("大同站", new LatLng(40.1106, 113.2953)));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("GeoCoder".equals(thread.getName())) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void login() throws Exception {
        // Logs in through the session store without the login screen, then copies token, role code
        // and user id from the reply into AppState.
        JSONObject reply = new JSONObject(ServiceFactory.getSessionStore(host).login("A0000001", "123456"));
        AppState.setToken(reply.getJSONObject("user").getString("aaz500"));
        AppState.setRoleCode(reply.getJSONObject("user").getString("bcc001"));
        AppState.setUserId(reply.getString("auth"));
    }

    private static void fix(Activity screen, double latitude, double longitude) {
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled first, so the simulated location reaches listeners
        // registered for GPS.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * All map access goes through the MapView's BaiduMap.
     */
    private static BaiduMap baiduMap(Activity screen) {
        return ((MapView) screen.findViewById(R.id.bmapView)).getMap();
    }

    private static List<Marker> markers(Activity screen) {
        List<Marker> markers = new ArrayList<Marker>();
        // Every overlay is cast to Marker, so these screens are expected to draw only markers.
        for (Overlay overlay : baiduMap(screen).getOverlays()) {
            markers.add((Marker) overlay);
        }
        return markers;
    }

    private static String organId(Marker marker) {
        // Reads ORGANID from the row map each marker carries under "map".
        return (String) ((Map<?, ?>) marker.getExtraInfo().getSerializable("map")).get("ORGANID");
    }

    private static Marker marker(Activity screen, String organId) {
        for (Marker marker : markers(screen)) {
            if (organId.equals(organId(marker))) {
                return marker;
            }
        }
        // Failing here names the missing outlet instead of giving a null pointer later.
        throw new AssertionError("no marker " + organId);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The latest dialog that is no progress dialog, or null. */
    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so a loading spinner would otherwise be taken for
        // the message dialog.
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    private static String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    private static void assertOfflineDialogCloses(Activity screen) {
        assertEquals("当前网络不可用！", message());
        confirmCloses(screen);
    }

    private static void confirmCloses(Activity screen) {
        // The click is handed on through the main looper, so idling it runs the handler that
        // finishes the screen.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
