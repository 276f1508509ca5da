/*
 * Robolectric tests for the content screens, each opened by the tap that opens it in the app. The
 * article and message lists page through pull-to-refresh until their mode turns DISABLED, and
 * their rows open WebViewActivity on a page that is then fetched over real HTTP. The update check
 * is steered through the standin.version system property, which each test that changes it restores
 * in finally. The helpers simulate the library's gestures without touch events, and wait with
 * TestSupport.waitUntil for asynchronous replies and alerts.
 */
package com.ralrira.android.dtyb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.util.ActionRouter;
import com.ralrira.android.dtyb.util.AppState;
import com.ralrira.android.dtyb.util.TokenFetcher;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Articles and categories, the update check and the message board. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
    }

    @Test
    public void articlesPageToTheEndAndCategoriesOpenTheirPages() throws Exception {
        Intent intent = tapHome(0);   // articleList1
        assertEquals("1", intent.getStringExtra("CategoryId"));
        ArticleListActivity articles = Robolectric.buildActivity(ArticleListActivity.class, intent).setup().get();
        PullToRefreshListView list = articles.findViewById(R.id.listView1);
        TestSupport.waitUntil(() -> rows(list) == 14);   // pageSize of res/raw/config
        // PULL_FROM_END means another page may follow; the second pull adds only 2 rows, and the
        // screen then turns pulling off.
        assertEquals(Mode.PULL_FROM_END, list.getMode());
        pullUp(list);
        TestSupport.waitUntil(() -> rows(list) == 16);
        assertEquals(Mode.DISABLED, list.getMode());   // the last page is shown
        // Position 0 of the list view is taken by a header view, so position 1 is the first data
        // row.
        Map<?, ?> first = (Map<?, ?>) list.getRefreshableView().getAdapter().getItem(1);
        assertEquals("2024-12-28", first.get("createDate"));
        // The row's title must become the page's bar title and appear in the HTML that is served.
        assertOpensPage(clickRow(articles, list.getRefreshableView(), 1), first.get("title").toString());

        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class, tapHome(2)).setup().get();
        ListView rows = categories.findViewById(R.id.listView1);
        TestSupport.waitUntil(() -> rows.getAdapter() != null);
        // The category list is ready once its adapter is set, and its first row opens that
        // category's guide page.
        assertEquals(4, rows.getAdapter().getCount());
        assertOpensPage(clickRow(categories, rows, 0), "社会保障卡办理指南");
    }

    @Test
    public void otherMinorVersionDownloadsThePackageAndDeletesOneNotOfThisApp() throws Exception {
        // System.setProperty returns the previous value, which is kept so that finally can restore
        // it or clear it.
        String before = System.setProperty("standin.version", "1.1");
        try {
            FourthActivity settings = Robolectric.buildActivity(FourthActivity.class).setup().get();
            ListView items = settings.findViewById(R.id.listView1);
            items.performItemClick(null, 1, 1);   // 检查更新
            downloadsAndDeletesThePackage(waitForAlert("有最新的软件包，快下载吧！"));
            // The downloaded package is rejected, so no install intent is ever started.
            assertNull(shadowOf(settings).getNextStartedActivity());   // nothing installed
        } finally {
            restore(before);
        }
    }

    @Test
    public void otherMajorVersionDisablesTheAppAndBlocksEveryServiceKey() throws Exception {
        String before = System.setProperty("standin.version", "2.0");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();   // silent check
            AlertDialog disabled = waitForAlert("请下载最新版本,该版本已停用!");
            // The disabling alert also sets AppState's show-latest-tip flag.
            assertTrue(AppState.getShowLatestTip());
            TestSupport.waitUntil(() -> "1".equals(TokenFetcher.tokenState));

            LocalActivityManager pages = ReflectionHelpers.getField(main, "localActivityManager");
            GridView grid = pages.getActivity("B").findViewById(R.id.gridView1);
            grid.performItemClick(null, 3, 3);   // gs_dt_yy_info, a guest service
            AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
            // A second alert, not the one shown at start, proves that the tap itself was refused.
            assertNotSame(disabled, blocked);
            assertEquals("请下载最新版本,该版本已停用!", shadowOf(blocked).getMessage().toString());
            // Every key of menus 0 to 4, except article, category and message lists, must be
            // refused by ActionRouter; getKeys may return null for a menu with no keys.
            for (int menu = 0; menu <= 4; menu++) {
                String[] keys = ServiceFactory.getMenuRepository(main).getKeys(menu);
                for (String key : keys == null ? new String[0] : keys) {
                    Bundle bundle = new Bundle();
                    bundle.putString("key", key);
                    if (!key.startsWith("articleList") && !key.startsWith("categoryList") && !key.startsWith("msgList")) {
                        assertFalse(key, ActionRouter.dispatchServiceKey(bundle, main));
                    }
                }
            }
            downloadsAndDeletesThePackage(blocked);   // a blocked key's 下载 fetches what update.txt names
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            restore(before);
        }
    }

    /** Presses 下载 and waits until the package is fetched, checked and deleted as not of this app. */
    private static void downloadsAndDeletesThePackage(AlertDialog dialog) throws Exception {
        File sdcard = new File("/sdcard"), apk = new File("/sdcard/shebao/Update.apk");
        // mkdir returns false when /sdcard already exists, and only a directory created here is
        // removed afterwards.
        boolean madeSdcard = sdcard.mkdir();
        assertTrue("UpdateChecker writes /sdcard/shebao/Update.apk; this JVM cannot create /sdcard", sdcard.canWrite());
        try {
            press(dialog);
            ProgressBar progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progress);
            // The end of the download is detected through the UPDATE log tag, whose message marks
            // the package check that deletes the file.
            TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("UPDATE").stream()
                .anyMatch(l -> l.msg.equals("downloaded package does not match this app")));
            assertTrue(progress.getProgress() >= 99);
            assertFalse(apk.exists());
        } finally {
            // Cleanup runs even when the test fails; the directory deletes succeed only once each
            // directory is empty.
            apk.delete();
            new File("/sdcard/shebao").delete();
            if (madeSdcard) {
                sdcard.delete();
            }
        }
    }

    @Test
    public void sameVersionIsLatestOnlyWhenAskedAndCheckErrorsShow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The DATA log line shows the silent start check has finished, so the next assertion
        // really tests that it showed nothing.
        TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("DATA").stream().anyMatch(l -> l.msg.contains("curVersion=====1.0")));
        assertNull(alertSaying("已经是最新版了，不需升级"));   // silent start check says nothing
        choose(main, "检查更新");
        waitForAlert("已经是最新版了，不需升级");

        // A version value of "2" produces the check-error alert instead of any decision about
        // versions.
        String before = System.setProperty("standin.version", "2");
        try {
            choose(main, "检查更新");
            waitForAlert("版本检测出错!");
        } finally {
            restore(before);
        }
        // Offline, the check shows the network dialog at once and leaves the show-latest-tip flag
        // false.
        disconnect();
        choose(main, "检查更新");
        assertEquals("当前网络不可用！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AppState.getShowLatestTip());
    }

    @Test
    public void messageBoardPagesOpensAMessageAndListsANewOne() throws Exception {
        Intent intent = tapHome(3);   // msgList
        MsgListActivity board = Robolectric.buildActivity(MsgListActivity.class, intent).setup().get();
        PullToRefreshListView list = board.findViewById(R.id.listView1);
        TestSupport.waitUntil(() -> rows(list) == 15);
        TestSupport.stopServer();   // a failed pull ends its refresh; the next one asks for that page again
        pullUp(list);
        // The failed pull ends its refreshing state while the rows stay at 15.
        TestSupport.waitUntil(() -> !list.isRefreshing());
        TestSupport.startServer();
        pullUp(list);
        TestSupport.waitUntil(() -> rows(list) > 15);
        assertEquals(Mode.DISABLED, list.getMode());
        Map<?, ?> first = (Map<?, ?>) list.getRefreshableView().getAdapter().getItem(1);
        assertOpensPage(clickRow(board, list.getRefreshableView(), 1), first.get("title").toString());

        barOf(board).findViewById(R.id.ItemText).performClick();   // 留言
        MsgFormActivity form = Robolectric.buildActivity(MsgFormActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
        Spinner area = form.findViewById(R.id.spinnerArea);
        // The area spinner has five entries, with the city level first.
        assertEquals(5, area.getCount());
        assertEquals("大同市本级", area.getItemAtPosition(0));
        area.setSelection(2);
        // nanoTime makes the title unique, so the reopened list can be checked for this exact
        // message.
        String title = "ContentJobsTest " + System.nanoTime();
        fill(form, "张三", "140202198001011234", "13800000000", title, "请问门诊报销怎么办理？");
        form.findViewById(R.id.btnSubmit).performClick();
        press(waitForAlert("提交成功！"));
        assertTrue(form.isFinishing());

        // A new list screen built from the same intent shows the new message as its first row, so
        // the list is ordered newest first.
        MsgListActivity again = Robolectric.buildActivity(MsgListActivity.class, intent).setup().get();
        PullToRefreshListView newList = again.findViewById(R.id.listView1);
        TestSupport.waitUntil(() -> rows(newList) > 0);
        assertEquals(title, ((Map<?, ?>) newList.getRefreshableView().getAdapter().getItem(1)).get("title"));
    }

    @Test
    public void formChecksFieldsInOrderServerRefusesAndListsNeedANetwork() throws Exception {
        MsgFormActivity form = Robolectric.buildActivity(MsgFormActivity.class).setup().get();
        int[] ids = {R.id.Msgs_author, R.id.Msgs_idCard, R.id.Msgs_tel, R.id.Msgs_title, R.id.Msgs_content};
        String[] prompts = {"请输入姓名！", "请输入身份证号！", "请输入联系电话！", "请输入标题！", "请输入内容！"};
        for (int i = 0; i < ids.length; i++) {
            form.findViewById(R.id.btnSubmit).performClick();
            assertEquals(prompts[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ((EditText) form.findViewById(ids[i])).setText(i == 3 ? "长".repeat(101) : "x");   // a title the server refuses
        }
        form.findViewById(R.id.btnSubmit).performClick();
        // The refusal shows the failure alert and keeps the form open for another try.
        press(waitForAlert("提交失败，请重试！"));
        assertFalse(form.isFinishing());
        TestSupport.stopServer();   // no reply at all
        form.findViewById(R.id.btnSubmit).performClick();
        waitForAlert("提交失败，请重试！");
        TestSupport.startServer();

        // Offline, each list screen shows the network alert as soon as it opens, and finishes when
        // the alert's button is pressed.
        disconnect();
        for (Class<? extends Activity> screen : new Class[] {ArticleListActivity.class, CategoryListActivity.class, MsgListActivity.class}) {
            Activity shown = Robolectric.buildActivity(screen, new Intent().putExtra("CategoryId", "1")).setup().get();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("当前网络不可用！", shadowOf(alert).getMessage().toString());
            press(alert);
            assertTrue(shown.isFinishing());
        }
    }

    /** Taps an item of the home grid (FirstActivity, menu 1) and returns the Intent it starts. */
    private static Intent tapHome(int position) {
        // A new home screen is built for every call, and only the first intent it starts is
        // returned.
        FirstActivity home = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ((GridView) home.findViewById(R.id.gridView1)).performItemClick(null, position, position);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Rows of a pull-to-refresh list, without its header and footer. */
    private static int rows(PullToRefreshListView list) {
        ListView view = list.getRefreshableView();
        // The wrapping adapter counts header and footer views as items, so they are subtracted
        // here.
        return view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
    }

    /** What the library does when a pull from the end is released: REFRESHING, then the screen's listener. */
    @SuppressWarnings("unchecked")
    private static void pullUp(PullToRefreshListView list) {
        // Fails first if the screen has already turned pulling off, since a real pull could not
        // happen then.
        assertTrue(list.isPullToRefreshEnabled());
        // Calls the library's private setState(REFRESHING, true) by reflection, then calls the
        // registered refresh listener directly, because the listener is not exposed.
        ReflectionHelpers.callInstanceMethod(PullToRefreshBase.class, list, "setState",
            ClassParameter.from(PullToRefreshBase.State.class, PullToRefreshBase.State.REFRESHING),
            ClassParameter.from(boolean[].class, new boolean[] {true}));
        ((PullToRefreshBase.OnRefreshListener<ListView>) ReflectionHelpers.getField(list, "mOnRefreshListener")).onRefresh(list);
    }

    private static Intent clickRow(Activity screen, ListView list, int position) {
        // Passing the row's real view lets click listeners that read the clicked view work; the
        // intent that was started is returned for checking.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The intent opens WebViewActivity titled so, loading a page the server serves with that title. */
    private static void assertOpensPage(Intent intent, String title) throws Exception {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(title, ((TextView) barOf(web).findViewById(R.id.ItemTitle)).getText().toString());
        // The loaded URL must equal the url extra, and it is then fetched for real to confirm the
        // served page holds an h3 with the title.
        String url = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals(intent.getStringExtra("url"), url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(url, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>" + title + "</h3>"));
        }
    }

    private static android.view.View barOf(FragmentActivity screen) {
        // Returns the root view of the title bar fragment; this throws NullPointerException if the
        // screen has no mybar_fragment.
        return screen.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment).getView();
    }

    private static void fill(Activity form, String author, String idCard, String tel, String title, String content) {
        ((EditText) form.findViewById(R.id.Msgs_author)).setText(author);
        ((EditText) form.findViewById(R.id.Msgs_idCard)).setText(idCard);
        ((EditText) form.findViewById(R.id.Msgs_tel)).setText(tel);
        ((EditText) form.findViewById(R.id.Msgs_title)).setText(title);
        ((EditText) form.findViewById(R.id.Msgs_content)).setText(content);
    }

    /** Opens the title-bar popup through its image and selects the item so titled. */
    private static void choose(MainActivity main, String item) {
        // The selectImagea view is found through the activity's whole view tree, so this works
        // without going through the fragment.
        main.findViewById(R.id.selectImagea).performClick();
        TitlePopupWindow popup = ReflectionHelpers.getField(main, "menu");
        ListView list = popup.getContentView().findViewById(R.id.title_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are TextIconItem objects matched on their title text; if none matches, the
            // test fails and names the item.
            if (item.equals(((TextIconItem) list.getAdapter().getItem(i)).title.toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no popup item " + item);
    }

    private static AlertDialog alertSaying(String message) {
        // Scans every dialog Robolectric recorded and returns the first alert that is showing with
        // exactly this message; alerts with no message are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
                    && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static AlertDialog waitForAlert(String message) throws Exception {
        TestSupport.waitUntil(() -> alertSaying(message) != null);
        // The wait gives back nothing, so the alert is looked up once more to return it.
        return alertSaying(message);
    }

    /** Taps the dialog's positive button; its listener runs from the main looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button's listener posted, so its effects are
        // visible when press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the networks and nulling the active network info together make every
        // availability check see no connection.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void restore(String version) {
        // A null previous value means the property was unset, so it is cleared here, since
        // System.setProperty rejects a null value.
        if (version == null) {
            System.clearProperty("standin.version");
        } else {
            System.setProperty("standin.version", version);
        }
    }
}
