/*
 * Drives the app's menu flows end to end under Robolectric. Tab grids open screens at once, with
 * the guest token, or only after login, and the page-A banner rotates. MenuActivity pages its
 * grids with a matching title and dots. The used-menu grid feeds a setting screen whose checked
 * rows are saved. The file also covers the settings list, About and Share screens, pushed
 * messages, and the tab-group containers. Small helpers find embedded pages, turn a menu key into
 * a grid position, and read the next started intent. State carries across calls through
 * MenuRepository, AppState's token and TokenFetcher.tokenState, which setUp resets with
 * TestSupport.prepare().
 */
package com.ralrira.android.dtyb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ralrira.android.dtyb.account.MenuRepository;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.TokenFetcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
    private Application app;
    private MenuRepository menus;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        app = RuntimeEnvironment.getApplication();
        menus = ServiceFactory.getMenuRepository(app);
    }

    /**
     * Returns a MainActivity whose guest token is already in place and whose queue of started
     * intents is empty.
     */
    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> "1".equals(TokenFetcher.tokenState));
        // getNextStartedActivity removes each intent it returns, so the loop drains everything
        // started during setup. Later checks then only see what a tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // nothing started before the first tap
        }
        return main;
    }

    private static Activity page(MainActivity main, String id) {
        LocalActivityManager pages = ReflectionHelpers.getField(main, "localActivityManager");
        return pages.getActivity(id);
    }

    private static void tap(AdapterView<?> list, int position) {
        // Clicks with no item view, passing the position as the row id too.
        list.performItemClick(null, position, position);
    }

    private void tapKey(GridView grid, int menu, String key) {
        // The tap position is the key's index in menus.getKeys(menu), so the grid's order must
        // match the repository's key order.
        tap(grid, Arrays.asList(menus.getKeys(menu)).indexOf(key));
    }

    private static String opened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getShortClassName is relative to the package, which is why the expected names below
        // start with a dot.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /**
     * Collects the "ItemText" value of every adapter item, in adapter order.
     */
    private static List<Object> texts(AdapterView<?> grid) {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            result.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText"));
        }
        return result;
    }

    private static TextView bar(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /** Tab grids route local keys at once, guest keys with the guest token, login keys after login. */
    @Test
    public void tabGridsRouteKeysAndTheBannerRotates() throws Exception {
        MainActivity main = startMain();
        ShadowActivity shadowMain = shadowOf(main);
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);

        GridView first = (GridView) page(main, "A").findViewById(R.id.gridView1);
        // A local key opens ArticleListActivity at once and passes its category as the string "1".
        tapKey(first, 1, "articleList1");
        Intent article = shadowMain.getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1", article.getStringExtra("CategoryId"));

        tabHost.setCurrentTab(1);
        // startMain waited for the guest token, so this guest key opens its screen directly.
        tapKey((GridView) page(main, "B").findViewById(R.id.gridView1), 3, "gs_dt_ypcx");
        assertEquals(".QueryypActivity", opened(main));

        tabHost.setCurrentTab(2);
        tapKey((GridView) page(main, "C").findViewById(R.id.gridView1), 4, "yl_treat_list");
        // A login key starts LoginActivity for result with request code 1 instead of opening its
        // screen.
        ShadowActivity.IntentForResult login = shadowMain.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
        // Builds the login screen from the exact intent that was requested, so any extras it
        // carries reach the screen.
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) loginScreen.findViewById(R.id.txtCard)).setText("A0000001");
        ((EditText) loginScreen.findViewById(R.id.txtPass)).setText("123456");
        loginScreen.findViewById(R.id.btnLogin).performClick();
        // The login finishes asynchronously, so the test waits for the screen to finish before
        // reading its result.
        TestSupport.waitUntil(loginScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
        // Passing the login result back to main opens ResultActivity with sid set to the key
        // tapped before login.
        shadowMain.receiveResult(login.intent, Activity.RESULT_OK, shadowOf(loginScreen).getResultIntent());
        Intent result = shadowMain.getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("yl_treat_list", result.getStringExtra("sid"));

        ImageSwitcher banner = (ImageSwitcher) page(main, "A").findViewById(R.id.switcher);
        int shown = banner.getDisplayedChild();
        // At this point the timer has already ticked once, so banner2 shows instead of the first
        // image.
        assertEquals(R.drawable.banner2, shownBanner(banner));   // the timer's first tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Each 4 s tick moves the ImageSwitcher to its other child and swaps the image. Two ticks
        // bring back the first child, showing banner2 again.
        assertNotEquals(shown, banner.getDisplayedChild());
        assertEquals(R.drawable.banner1, shownBanner(banner));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(shown, banner.getDisplayedChild());
        assertEquals(R.drawable.banner2, shownBanner(banner));
    }

    /**
     * Returns the resource id the current child's drawable was made from, failing with a message
     * if the child shows nothing.
     */
    private static int shownBanner(ImageSwitcher banner) {
        Drawable shown = ((ImageView) banner.getCurrentView()).getDrawable();
        assertNotNull("the shown banner is empty", shown);
        return shadowOf(shown).getCreatedFromResId();
    }

    /** One grid page per menu; title and dots follow the page; items route their keys. */
    @Test
    public void menuPagesMoveTitleAndDotsAndRouteKeys() throws Exception {
        String[] titles = {"综合服务", "医疗服务", "个人中心"};
        // MainMenuId 1 opens the pager on page 1. MainMenuCount 3 sets the page and dot counts,
        // and Titles gives each page its bar title.
        Intent intent = new Intent(app, MenuActivity.class).putExtra("MainMenuId", 1)
            .putExtra("MainMenuCount", 3).putExtra("Titles", titles);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) menu.findViewById(R.id.viewpager);
        View barView = menu.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment).getView();
        LinearLayout dots = (LinearLayout) menu.findViewById(R.id.dot_layout);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("医疗服务", bar(barView, R.id.ItemTitle).getText().toString());
        assertDots(dots, 1);

        pager.setCurrentItem(0);
        // Idling the main looper lets the page-change callbacks run before the title and dots are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("综合服务", bar(barView, R.id.ItemTitle).getText().toString());
        assertDots(dots, 0);
        // The pager keeps neighbouring pages as children, so the grid is found by its contents
        // rather than by position.
        GridView grid = grid(pager, menus.getItems(0));
        assertEquals(Arrays.asList((Object[]) menus.getItems(0)), texts(grid));

        // The same grid covers three tiers: a key that opens with no token, one that needs the
        // guest token, and one that opens only once AppState holds a user token.
        tapKey(grid, 0, "common_card_schedule");
        assertEquals(".CardStatusActivity", opened(menu));
        TokenFetcher.fetchToken(menu, true, true);
        TestSupport.waitUntil(() -> "1".equals(TokenFetcher.tokenState));
        tapKey(grid, 0, "gs_dt_ypcx");
        assertEquals(".QueryypActivity", opened(menu));
        AppState.setToken("A0000001");
        tapKey(grid, 0, "common_card_reg1");
        assertEquals(".QueryCommonCardReg1Activity", opened(menu));
    }

    /**
     * The dot for the current page must use dot_black, and every other dot must use dot_dark.
     */
    private static void assertDots(LinearLayout dots, int current) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals(i == current ? R.drawable.dot_black : R.drawable.dot_dark, res);
        }
    }

    /**
     * Searches the view tree depth first for a GridView whose first text and item count match
     * items. It returns the first match, or null when none matches.
     */
    private static GridView grid(ViewGroup parent, String[] items) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof GridView && ((GridView) child).getAdapter().getCount() > 0
                && items[0].equals(texts((GridView) child).get(0)) && texts((GridView) child).size() == items.length) {
                return (GridView) child;
            }
            if (child instanceof ViewGroup) {
                GridView found = grid((ViewGroup) child, items);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Used menus with the add tile; the setting lists every section and saves the checked keys. */
    @Test
    public void usedMenusAreChosenSavedAndShown() throws Exception {
        // gs_dt_gone is skipped, so the grid shows the two known keys in saved order, followed by
        // the add tile.
        menus.saveUsedMenus(Arrays.asList("articleList2", "gs_dt_gone", "gs_dt_ypcx"));   // one key no menu lists
        MainActivity main = startMain();
        GridView grid = usedGrid(main);
        String add = app.getString(R.string.list_add_button);
        assertEquals(Arrays.asList("新闻动态", "药品查询", add), texts(grid));

        tap(grid, 0);
        assertEquals(".ArticleListActivity", opened(main));
        // The last tile, the add tile, starts UsedSettingActivity for result with request code 0.
        tap(grid, 2);
        ShadowActivity.IntentForResult setting = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, setting.requestCode);
        UsedSettingActivity screen = Robolectric.buildActivity(UsedSettingActivity.class, setting.intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView1);
        String[] sections = app.getResources().getStringArray(R.array.list_title);
        // Each section is one header row followed by its items. For example, with 5 items in menu
        // 0 and 4 in menu 1, section 2's header sits at 5 + 4 + 2 = 11.
        int headerOfSection2 = menus.getItems(0).length + menus.getItems(1).length + 2;
        assertEquals(headerOfSection2 + 1 + menus.getItems(2).length, list.getAdapter().getCount());
        assertEquals(sections[0], list.getAdapter().getItem(0));
        assertEquals(sections[2], list.getAdapter().getItem(headerOfSection2));
        // Header rows are disabled so that they cannot be checked.
        assertFalse(list.getAdapter().isEnabled(headerOfSection2));
        // A row index is the section's start plus 1 for its header plus the key's index. Section 1
        // starts at the length of menu 0 plus 1.
        int ypcx = 1 + Arrays.asList(menus.getKeys(0)).indexOf("gs_dt_ypcx");
        int news = menus.getItems(0).length + 2 + Arrays.asList(menus.getKeys(1)).indexOf("articleList2");
        // Only the two saved keys that appear in the list come back checked; the unknown key has
        // no row.
        assertEquals(2, list.getCheckedItemCount());
        assertTrue(list.isItemChecked(ypcx) && list.isItemChecked(news));

        // Tapping toggles a row: ypcx becomes unchecked, and the second item of section 2 becomes
        // checked.
        tap(list, ypcx);
        tap(list, headerOfSection2 + 2);
        View barView = screen.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment).getView();
        TextView save = bar(barView, R.id.ItemText);
        assertEquals("保存", save.getText().toString());
        save.performClick();
        assertTrue(screen.isFinishing());
        // Checked keys are saved in list order, so section 1's key comes before section 2's key.
        assertEquals(Arrays.asList("articleList2", menus.getKeys(2)[1]), menus.loadUsedMenus());

        // Delivering the setting screen's result to main rebuilds the used grid from the new saved
        // list.
        shadowOf(main).receiveResult(setting.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Arrays.asList("新闻动态", menus.getItems(2)[1], add), texts(grid));
    }

    /** ThirdActivity as a page of MainActivity, whose request 0 result it handles. */
    private static GridView usedGrid(MainActivity main) {
        LocalActivityManager pages = ReflectionHelpers.getField(main, "localActivityManager");
        pages.startActivity("used", new Intent(main, ThirdActivity.class));
        return (GridView) pages.getActivity("used").findViewById(R.id.gridView1);
    }

    /** Branches: a not-enabled key opens nothing; a used item sends a guest straight to login. */
    @Test
    public void notEnabledKeyOpensNothingAndUsedItemsNeedLogin() throws Exception {
        // The first key counts as not enabled; the second key is enabled, but on the used grid a
        // guest must log in before it opens.
        menus.saveUsedMenus(Arrays.asList("gs_dt_ybdt", "gs_dt_ypcx"));
        MainActivity main = startMain();
        GridView grid = usedGrid(main);
        tap(grid, 0);
        assertEquals("暂未启用！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(grid, 1);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
        // The login intent carries the tapped key as "key" so that the screen can be opened after
        // login.
        assertEquals("gs_dt_ypcx", login.intent.getStringExtra("key"));
    }

    /** The settings list opens About, the update check and Share; logout only while logged in. */
    @Test
    public void settingsListOpensItsScreensAndLogsOut() throws Exception {
        ActivityController<FourthActivity> controller = Robolectric.buildActivity(FourthActivity.class).setup();
        FourthActivity settings = controller.get();
        ListView list = (ListView) settings.findViewById(R.id.listView1);
        // With no user token the list has three rows, with logout absent.
        assertEquals(3, list.getAdapter().getCount());
        tap(list, 0);
        assertEquals(".AboutActivity", opened(settings));
        tap(list, 2);
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("分享", share.getStringExtra("Title"));
        // The update check shows a ProgressDialog and dismisses it when it completes; the test
        // waits for the dismissal.
        tap(list, 1);
        ProgressDialog checking = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        TestSupport.waitUntil(() -> !checking.isShowing());

        AppState.setToken("A0000001");
        // The list is rebuilt on resume, so the fourth row appears only after a pause and resume
        // with a token set. The view is looked up again afterwards.
        controller.pause().resume();
        list = (ListView) settings.findViewById(R.id.listView1);
        assertEquals("退出登录", list.getAdapter().getItem(3));
        tap(list, 3);
        // Logout clears the token and removes its own row at once.
        assertFalse(AppState.hasToken());
        assertEquals(3, ((ListView) settings.findViewById(R.id.listView1)).getAdapter().getCount());
    }

    /** About shows the app name and versionName; its back returns. */
    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version line is the app name, a space, then the package's versionName.
        assertEquals(app.getString(R.string.app_name) + " " + version,
            ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        View barView = about.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment).getView();
        assertEquals("关于我们", bar(barView, R.id.ItemTitle).getText().toString());
        barView.findViewById(R.id.BackTitle).performClick();
        assertTrue(about.isFinishing());
    }

    /** A long press on the share image opens the chooser around a plain-text send. */
    @Test
    public void longPressOnShareImageOpensTheChooser() {
        Intent intent = new Intent(app, ShareActivity.class).putExtra("Title", "分享");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        View barView = share.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment).getView();
        assertEquals("分享", bar(barView, R.id.ItemTitle).getText().toString());
        // performLongClick returns true only if the long press was handled.
        assertTrue(share.findViewById(R.id.imageViewshare).performLongClick());
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, which must be plain text
        // starting with a fixed prefix.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("大同医保"));
    }

    /** A pushed custom message is shown while MainActivity is resumed, and not otherwise. */
    @Test
    public void pushedMessageIsShownOnlyWhileMainIsResumed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> "1".equals(TokenFetcher.tokenState));
        app.sendBroadcast(push("本月医保缴费已到账"));
        // The broadcast is delivered on the main looper, so idling is needed before the toast can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast shows the message and the raw extras JSON on separate labelled lines.
        assertEquals("message : 本月医保缴费已到账\nextras : {\"type\":\"1\"}\n", ShadowToast.getTextOfLatestToast());

        controller.pause();
        int shown = ShadowToast.shownToastCount();
        app.sendBroadcast(push("不应显示"));
        shadowOf(Looper.getMainLooper()).idle();
        // While main is paused, the broadcast produces no new toast, so the toast count stays the
        // same.
        assertEquals(shown, ShadowToast.shownToastCount());
        // Resumes main so the controller ends in a resumed state.
        controller.resume();
    }

    private static Intent push(String message) {
        // setPackage limits the broadcast to this app's receivers.
        return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage("com.ralrira.android.dtyb")
            .putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"1\"}");
    }

    /** Search shows its layout; the tab groups show their child screens; a guest goes to login. */
    @Test
    public void searchAndTabGroupsShowTheirScreens() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertTrue(((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);

        FirstGroupTab group = Robolectric.buildActivity(FirstGroupTab.class).setup().get();
        // The group hosts FirstActivity under the id "FirstActivity" and uses that child's decor
        // view as its own content.
        Activity child = group.getLocalActivityManager().getActivity("FirstActivity");
        assertTrue(child instanceof FirstActivity);
        assertSame(child.getWindow().getDecorView(),
            ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(child.findViewById(R.id.gridView1));

        MainActivity main = startMain();
        LocalActivityManager pages = ReflectionHelpers.getField(main, "localActivityManager");
        // Without a user token, starting the user tab sends the host to login with request code 2
        // and the TabGroup flag set.
        pages.startActivity("user", new Intent(main, UserInfoTabActivity.class));
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(2, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("TabGroup", false));

        // With a user token set, the tab embeds UserInfoActivity and shows its window in its
        // content view.
        AppState.setToken("A0000001");
        UserInfoTabActivity tab = Robolectric.buildActivity(UserInfoTabActivity.class).setup().get();
        Activity info = tab.getLocalActivityManager().getActivity("UserInfoActivity");
        assertTrue(info instanceof UserInfoActivity);
        assertSame(info.getWindow().getDecorView(), ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0));
    }
}
