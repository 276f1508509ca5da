/*
 * Robolectric tests that drive the account screens through their real views. Each test builds
 * activities, types into fields, clicks buttons and follows the intents each screen starts, then
 * checks toasts, alert dialogs, AppState and stored preferences. Login, registration and password
 * change reply asynchronously, so the helpers wait with TestSupport.waitUntil instead of asserting
 * right after a click. The card and password pairs are fixed by what the test environment accepts,
 * and every message is compared character for character.
 */
package com.ralrira.android.dtyb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.AppState;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The title-bar popup, login, saved accounts, register, password change, logout, user info. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        // The tests expect this to leave no login token and no saved accounts, because they assert
        // the guest menu and exact saved-account counts.
        TestSupport.prepare();
    }

    // ---------------------------------------------------------------- helpers

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns null instead of throwing when Robolectric has recorded no alert dialog yet.
     */
    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Takes the next intent the screen started, asserts that it targets the expected class, then
     * builds and fully sets up that activity from the same intent, so its extras reach onCreate.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Types card and password on the login screen, taps 登录 and waits for the reply. */
    private static void login(LoginActivity screen, String card, String password) throws Exception {
        type(screen, R.id.txtCard, card);
        type(screen, R.id.txtPass, password);
        // Clearing the toast record first lets the wait below tell a new reply from an older
        // toast.
        ShadowToast.reset();
        screen.findViewById(R.id.btnLogin).performClick();
        // Success shows as the screen finishing and failure as a toast, so either one ends the
        // wait.
        TestSupport.waitUntil(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    /** Fills the register form (card, name, ID, passwords, phone, mobile, address) and taps 注册. */
    private static void register(RegisterActivity screen, String... values) throws Exception {
        // The order of these ids matches the varargs values; passing fewer than eight values
        // throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.txt_aaz500, R.id.txt_aac003, R.id.txt_aac002, R.id.txt_passwd, R.id.txt_passwd2,
            R.id.txt_aae005, R.id.txt_mobile, R.id.txt_aae006};
        for (int i = 0; i < ids.length; i++) {
            type(screen, ids[i], values[i]);
        }
        ShadowToast.reset();
        screen.findViewById(R.id.btnRegister).performClick();
        TestSupport.waitUntil(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    /**
     * Reads only the first child of the list, which these tests expect to be one TextView holding
     * every user field, one per line.
     */
    private static String userInfoText(Activity userInfo) {
        LinearLayout list = (LinearLayout) userInfo.findViewById(R.id.list);
        return ((TextView) list.getChildAt(0)).getText().toString();
    }

    /**
     * Opens the popup through the title bar fragment's selectImagea view, then reads
     * MainActivity's private menu field by reflection and asserts that it is showing before
     * returning its title_list.
     */
    private static ListView openTitleMenu(MainActivity main) {
        BarActivity_kz bar = (BarActivity_kz) main.getSupportFragmentManager().findFragmentById(R.id.mybar_fragment);
        bar.getView().findViewById(R.id.selectImagea).performClick();
        TitlePopupWindow menu = ReflectionHelpers.getField(main, "menu");
        assertTrue(menu.isShowing());
        return (ListView) menu.getContentView().findViewById(R.id.title_list);
    }

    /**
     * Each title is read from the adapter's own row view, so a row layout that is not a plain
     * TextView breaks the cast.
     */
    private static String[] titles(ListView list) {
        ListAdapter adapter = list.getAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) adapter.getView(i, null, list)).getText().toString();
        }
        return titles;
    }

    /**
     * Finds the position by title; if the title is missing, the test fails with that title as its
     * message.
     */
    private static void pick(ListView list, String title) {
        int position = Arrays.asList(titles(list)).indexOf(title);
        assertTrue(title, position >= 0);
        // No row view is passed, and the position is used as the item id too.
        list.performItemClick(null, position, position);
    }

    @Test
    public void titleMenuOpensAboutShareLoginAndLogoutClearsTheToken() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openTitleMenu(main);
        // A guest sees 登录 as the fourth item; after a successful login it becomes 退出登录, and
        // logging out changes it back.
        assertEquals(Arrays.asList("关于我们", "检查更新", "分享", "登录"), Arrays.asList(titles(list)));
        pick(list, "关于我们");
        // getNextStartedActivity removes the intent it returns, so each pick is checked against
        // its own new intent.
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pick(openTitleMenu(main), "分享");
        assertEquals(ShareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pick(openTitleMenu(main), "登录");
        LoginActivity loginScreen = follow(main, LoginActivity.class);
        login(loginScreen, "A0000001", "123456");
        assertTrue(AppState.hasToken());

        list = openTitleMenu(main);
        assertEquals(Arrays.asList("关于我们", "检查更新", "分享", "退出登录"), Arrays.asList(titles(list)));
        pick(list, "退出登录");
        assertFalse(AppState.hasToken());
        assertEquals("登录", titles(openTitleMenu(main))[3]);
    }

    @Test
    public void loginForAMenuKeyFillsStateAndMainDispatchesTheKeyToUserInfo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocalActivityManager pages = ReflectionHelpers.getField(main, "localActivityManager");
        GridView grid = (GridView) pages.getActivity("C").findViewById(R.id.gridView1);
        grid.performItemClick(null, 0, 0); // 个人信息: person_info, needs a login
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The login request carries the menu key with request code 1; sending the result back at
        // the end shows that MainActivity then opens the screen for that key.
        assertEquals(1, request.requestCode);
        assertEquals("person_info", request.intent.getStringExtra("key"));

        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        // The card is typed in lowercase and stored in uppercase, as the token assertion below
        // shows.
        login(loginScreen, "a0000001", "123456");
        assertTrue(loginScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
        assertEquals("A0000001", AppState.getToken());
        assertEquals("张晓梅", AppState.getOrgName());
        assertEquals("1001", AppState.getRoleCode());

        // receiveResult gives MainActivity's onActivityResult the original request intent together
        // with LoginActivity's result intent, just as a return from the system would.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(loginScreen).getResultIntent());
        UserInfoActivity info = follow(main, UserInfoActivity.class);
        String shown = userInfoText(info);
        assertTrue(shown, shown.startsWith("社保卡号：A0000001\n"));
        assertTrue(shown, shown.contains("姓名：张晓梅\n身份证号：140202197501011246\n"));
        assertTrue(shown, shown.contains("手机：13800000001\n"));
        // No field may show the literal text null, which would mean an absent value was joined
        // into the text.
        assertFalse(shown, shown.contains("null"));
    }

    @Test
    public void loginFailuresShowTheServersMessageAndNoNetworkShowsItsDialog() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A wrong password and an unknown card each show the server's own message as a toast, and
        // leave the screen open with no token.
        login(screen, "A0000001", "000000");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        login(screen, "Z9999999", "123456");
        assertEquals("社保卡号不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(AppState.hasToken());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The alert is checked right after the click with no wait, so the offline check must run
        // synchronously inside the click.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals("当前网络不可用！", latestDialogMessage());
    }

    @Test
    public void savedAccountsAreListedPickedAndDeleted() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(first, "B0000002", "654321");   // remember-password on: saved with its password
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("B0000002", text(second, R.id.txtCard));
        assertEquals("654321", text(second, R.id.txtPass));
        second.findViewById(R.id.imageViewswitch).performClick(); // off: saved without password
        login(second, "A0000001", "123456");
        // SP_SXSB and RESULT_DATA are the preferences file and key the saved accounts live in; the
        // raw text must contain neither the newest card nor the other account's password, so
        // neither is stored as plain text.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("SP_SXSB", 0).getString("RESULT_DATA", "");
        assertFalse(stored.contains("A0000001") || stored.contains("654321"));

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("A0000001", text(screen, R.id.txtCard));
        assertEquals("", text(screen, R.id.txtPass));
        // dropdown_button opens historyPopup, a private field read by reflection whose content
        // view is the ListView itself.
        screen.findViewById(R.id.dropdown_button).performClick();
        PopupWindow popup = ReflectionHelpers.getField(screen, "historyPopup");
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // The list is newest first, with the last login at row 0 and the earlier account at row 1.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("B0000002", ((TextView) row.findViewById(R.id.textview)).getText().toString());
        // Tapping a saved card's text fills both fields, including the password saved with it.
        row.findViewById(R.id.textview).performClick();
        assertEquals("B0000002", text(screen, R.id.txtCard));
        assertEquals("654321", text(screen, R.id.txtPass));

        login(screen, "B0000002", "000000");   // refused, yet B0000002 moves to the top of the saved accounts
        screen.findViewById(R.id.dropdown_button).performClick();
        // The field is read again after each change so the test always works on the popup the
        // screen holds at that moment; it becomes null once the last saved account is deleted.
        list = (ListView) ((PopupWindow) ReflectionHelpers.getField(screen, "historyPopup")).getContentView();
        assertEquals("B0000002", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textview)).getText().toString());
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick(); // A0000001, not typed
        assertEquals("B0000002", text(screen, R.id.txtCard));
        list = (ListView) ((PopupWindow) ReflectionHelpers.getField(screen, "historyPopup")).getContentView();
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick(); // B0000002, typed
        // Deleting the account currently typed clears both fields, while deleting another account
        // leaves them as they were.
        assertEquals("", text(screen, R.id.txtCard));
        assertEquals("", text(screen, R.id.txtPass));
        assertNull(ReflectionHelpers.getField(screen, "historyPopup"));
    }

    @Test
    public void registerChecksFieldsInOrderThenRegistersAndLogsIn() throws Exception {
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The register button on the login screen starts RegisterActivity for a result, which is
        // captured here so it can be passed back later.
        loginScreen.findViewById(R.id.btnRegister).performClick();
        ShadowActivity.IntentForResult request = shadowOf(loginScreen).getNextStartedActivityForResult();
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, request.intent).setup().get();

        String[] values = {"c0000003", "王五", "140203199203033456", "abc123", "abc123", "0352-7023456", "13700000003",
            "大同市矿区和平街3号"};
        String[] messages = {"请输入社保卡号！", "请输入姓名！", "请输入身份证号！", "请输入密码！", "请确认密码！",
            "请输入联系电话！", "请输入手机号码！", "请输入通讯住址！"};
        int[] ids = {R.id.txt_aaz500, R.id.txt_aac003, R.id.txt_aac002, R.id.txt_passwd, R.id.txt_passwd2,
            R.id.txt_aae005, R.id.txt_mobile, R.id.txt_aae006};
        // Each click while the next field is still empty must show that field's prompt, which
        // proves the checks run in form order; the value is typed only after its prompt has
        // appeared.
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(R.id.btnRegister).performClick();
            assertEquals(messages[i], latestDialogMessage());
            type(screen, ids[i], values[i]);
        }

        // Once every field is filled, mismatched passwords are refused with a toast, and a card
        // that is already registered is refused with a message of its own.
        register(screen, "c0000003", "王五", "140203199203033456", "abc123", "abc124", "1", "1", "1");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        register(screen, "A0000001", "张晓梅", "140202197501011246", "x", "x", "1", "1", "1");
        assertEquals("该社保卡号已注册，请直接登录", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        register(screen, values);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A successful registration logs the user in straight away, and the lowercase card is
        // stored in uppercase.
        assertEquals("C0000003", AppState.getToken());
        assertEquals("王五", AppState.getOrgName());
        // Passing RESULT_OK back to the login screen makes it finish as well, so one registration
        // closes both screens.
        shadowOf(loginScreen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(loginScreen.isFinishing());

        // the new password logs in; an unknown card registers as a new person
        login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "C0000003", "abc123");
        assertEquals("王五", AppState.getOrgName());
        register(Robolectric.buildActivity(RegisterActivity.class).setup().get(), "N4000001", "赵新", "140202199001011234",
            "pw4", "pw4", "1", "13600000000", "大同市");
        assertEquals("N4000001", AppState.getToken());
        assertEquals("赵新", AppState.getOrgName());
    }

    @Test
    public void changePasswordChecksInOrderAndChangesIt() throws Exception {
        register(Robolectric.buildActivity(RegisterActivity.class).setup().get(), "M4000002", "钱七", "140202198802021111",
            "old1", "old1", "1", "13500000000", "大同市");
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The card typed on the login screen reaches the change-password form unchanged, lowercase
        // included.
        type(loginScreen, R.id.txtCard, "m4000002");
        loginScreen.findViewById(R.id.btnxg).performClick();
        ModfipwdActivity screen = follow(loginScreen, ModfipwdActivity.class);
        assertEquals("m4000002", text(screen, R.id.txt_aaz500));

        // A single space still counts as empty, because the first click must still prompt for the
        // card.
        type(screen, R.id.txt_aaz500, " ");
        String[] messages = {"请输入社保卡号！", "请旧密码！", "请输入密码！", "请确认密码！"};
        int[] ids = {R.id.txt_aaz500, R.id.txt_oldpwd, R.id.txt_passwd, R.id.txt_passwd2};
        String[] values = {"m4000002", "wrong", "new2", "new2"};
        for (int i = 0; i < ids.length; i++) {
            screen.findViewById(R.id.btnxg).performClick();
            assertEquals(messages[i], latestDialogMessage());
            type(screen, ids[i], values[i]);
        }
        ShadowToast.reset();
        screen.findViewById(R.id.btnxg).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // With every local check passed, the wrong old password is refused by the reply, which
        // arrives as a toast.
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.txt_oldpwd, "old1");
        screen.findViewById(R.id.btnxg).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Afterwards the old password is refused and the new one logs in, which proves the change
        // reached the stored account.
        login(again, "M4000002", "old1");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        login(again, "M4000002", "new2");
        assertTrue(again.isFinishing());
    }

    @Test
    public void forgottenPasswordShowsItsDialog() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen.findViewById(R.id.btnforget).performClick();
        // Only the start of the message is checked.
        assertTrue(latestDialogMessage().startsWith("移动端暂时无法提供此功能"));
    }

    @Test
    public void userInfoTabSendsAGuestToLoginThenShowsTheUserInfo() throws Exception {
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = host.get();
        LocalActivityManager pages = ReflectionHelpers.getField(main, "localActivityManager");
        // Because the tab page starts inside MainActivity's local activity manager, it is
        // MainActivity that starts login for a result, with request code 2.
        pages.startActivity("U", new Intent(main, UserInfoTabActivity.class));
        UserInfoTabActivity tab = (UserInfoTabActivity) pages.getActivity("U");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, request.requestCode);
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivityForResult());   // asked once, not again on resume

        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        login(loginScreen, "B0000002", "654321");
        assertTrue(loginScreen.isFinishing());
        // Pausing and resuming the host runs the lifecycle that a real return from login would
        // run, and that is when the tab pushes the user info child.
        host.pause().resume();   // back from login
        Activity child = tab.getLocalActivityManager().getActivity("UserInfoActivity");
        assertTrue(child instanceof UserInfoActivity);
        assertTrue(userInfoText(child).contains("姓名：李四\n"));
        // The child's decor view must be the only content child of the tab's window, which means
        // the tab is showing the child screen.
        assertSame(child.getWindow().getDecorView(),
            ((ViewGroup) tab.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0));
        host.pause().resume();
        assertSame(child, tab.getLocalActivityManager().getActivity("UserInfoActivity"));   // not pushed again
    }
}
