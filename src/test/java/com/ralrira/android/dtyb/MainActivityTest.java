/*
 * Starts MainActivity through its full lifecycle and checks its layout and wiring: the title in
 * the bar fragment, three tabs and three pager pages, and the grid on the embedded page "A". The
 * embedded pages live in a private LocalActivityManager field, which the tests read by reflection.
 * The tests also check that the host's pause and resume reach the shown page, that destroying the
 * host stops the pages' timers, and that tab and pager selections stay in step and drive the
 * title.
 */
package com.ralrira.android.dtyb;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.TokenFetcher;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithTitleTabsFirstMenuAndGuestToken() throws Exception {
        String[] tabNames = main.getResources().getStringArray(R.array.menu_title);
        BarActivity_kz bar = (BarActivity_kz) main.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        // The title is a fixed prefix joined to the menu_title entry of the selected tab, starting
        // at index 0.
        assertEquals("大同医保－" + tabNames[0], ((TextView) bar.getView().findViewById(R.id.ItemTitle)).getText().toString());
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals(3, tabHost.getTabWidget().getTabCount());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());

        // localActivityManager is private, so ReflectionHelpers reads it; the pages are registered
        // under the ids "A", "B" and "C".
        LocalActivityManager pages = ReflectionHelpers.getField(main, "localActivityManager");
        GridView grid = (GridView) pages.getActivity("A").findViewById(R.id.gridView1);
        String[] items = ServiceFactory.getMenuRepository(main).getItems(1);
        assertEquals(items.length, grid.getAdapter().getCount());
        // Grid adapter items are maps; "ItemText" holds the display text of menu 1's items, in
        // order.
        assertEquals(items[0], ((Map<?, ?>) grid.getAdapter().getItem(0)).get("ItemText"));

        TestSupport.waitUntil(() -> !"2".equals(TokenFetcher.tokenState));
        assertEquals("1", TokenFetcher.tokenState);
    }

    @Test
    public void embeddedTabsFollowTheHostAndTheirTimersStopWithIt() {
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        LocalActivityManager pages = ReflectionHelpers.getField(host.get(), "localActivityManager");
        Activity shown = pages.getCurrentActivity();
        // isResumed is called reflectively; pausing the host must pause the shown page, and
        // resuming must resume it.
        assertTrue(ReflectionHelpers.callInstanceMethod(shown, "isResumed"));
        host.pause();
        assertFalse(ReflectionHelpers.callInstanceMethod(shown, "isResumed"));
        host.resume();
        assertTrue(ReflectionHelpers.callInstanceMethod(shown, "isResumed"));

        Activity[] tabs = {pages.getActivity("A"), pages.getActivity("B"), pages.getActivity("C")};
        // Snapshots the counters that the timers advance: bannerIndex on page A and tickCount on
        // pages B and C.
        int[] ticks = {ReflectionHelpers.getField(tabs[0], "bannerIndex"), ReflectionHelpers.getField(tabs[1], "tickCount"),
            ReflectionHelpers.getField(tabs[2], "tickCount")};
        host.pause().stop().destroy();
        // Five seconds cover a full 4 s period, so any timer still scheduled after destroy would
        // change its counter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // one tick of each 4 s timer
        assertTrue(tabs[0].isDestroyed());
        assertEquals(ticks[0], (int) ReflectionHelpers.getField(tabs[0], "bannerIndex"));
        assertEquals(ticks[1], (int) ReflectionHelpers.getField(tabs[1], "tickCount"));
        assertEquals(ticks[2], (int) ReflectionHelpers.getField(tabs[2], "tickCount"));
    }

    @Test
    public void tabsAndPagerFollowEachOther() {
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        String[] tabNames = main.getResources().getStringArray(R.array.menu_title);

        // Selecting a tab moves the pager to the same index, and swiping the pager moves the tab
        // back. The bar title follows the pager page.
        tabHost.setCurrentTab(2);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        assertEquals(1, tabHost.getCurrentTab());
        BarActivity_kz bar = (BarActivity_kz) main.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        assertEquals("大同医保－" + tabNames[1], ((TextView) bar.getView().findViewById(R.id.ItemTitle)).getText().toString());
    }
}
