/*
 * Robolectric tests for the insurance queries, card services and drug search, each started from
 * its menu key through ActionRouter. A screen is built from the intent the router or a form
 * started, then the test waits until the screen's progressDialog field exists and is no longer
 * showing. Only then are the rows read from R.id.list as text. login and register drive the real
 * login and register screens, so AppState holds a live token for later routes. alert() reads the
 * newest shown dialog that is not a progress dialog, and ok() clicks its positive button and
 * drains the main looper so the click handler runs.
 */
package com.ralrira.android.dtyb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrira.android.dtyb.util.ActionRouter;
import com.ralrira.android.dtyb.util.AppState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Insurance queries, card services and the drug query, from their menu keys. */
@RunWith(RobolectricTestRunner.class)
public class QueryJobsTest {
    /**
     * Plain Activity used as the router's caller; started intents are read back from its shadow.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void directKeysShowThePersonsRowsWithCaptionsAndDictTexts() throws Exception {
        // The direct keys show only the signed-in person's data, so login comes first.
        login("A0000001", "123456");
        String[] keys = {"common_ins_info", "yb_accout_state", "yl_treat_list", "yl_treat_adjust", "syu_accept_info",
                "sye_treat_list", "gs_person_info", "common_route_query1"};
        // Expected row counts, matched to keys by index: for example yl_treat_list shows only its
        // first page of 14.
        int[] rows = {5, 3, 14, 2, 2, 14, 1, 2};
        List<List<String>> got = new ArrayList<List<String>>();
        for (int i = 0; i < keys.length; i++) {
            // Titles T0, T1, ... are arbitrary; only the key decides the screen.
            Intent intent = route(keys[i], "T" + i, true);
            assertEquals(keys[i], ResultActivity.class.getName(), intent.getComponent().getClassName());
            got.add(rows(result(intent)));
            assertEquals(keys[i], rows[i], got.get(i).size());
        }
        // Each row joins "caption：value" lines, and dictionary codes are shown as their text.
        assertEquals("险种类型：企业职工基本养老保险\n单位名称：大同市示例机械有限公司\n参保日期：1998-07-01\n"
                + "参保状态：参保缴费\n缴费状态：参保缴费\n人员类别：在职", got.get(0).get(0));
        assertTrue(got.get(6).get(0).contains("伤残等级：九级伤残"));
        assertEquals("日期：2024-01-01\n调整前金额：\n调整后金额：2470.50\n调整金额：\n调整原因：办理退休待遇核定",
                got.get(3).get(1));   // empty columns show empty
    }

    @Test
    public void formScreensCheckAndSendTheirFields() throws Exception {
        login("A0000001", "123456");
        Activity form = form("common_cont_info", QueryCommonContInfoActivity.class);
        ((Spinner) form.findViewById(R.id.spinnerClass)).setSelection(4);   // 110 pension
        text(form, R.id.txt_start, "202401");
        text(form, R.id.txt_end, "202412");
        List<String> cont = query(form, "common_cont_info");
        assertEquals(12, cont.size());
        assertTrue(cont.get(0), cont.get(0).startsWith("所属年月：202412\n险种类型：企业职工基本养老保险"));
        assertTrue(cont.get(0).contains("到账标志：未到账"));

        form = form("yb_infee_list", QueryYbInfeeListActivity.class);
        form.findViewById(R.id.btnQuery).performClick();
        // A missing start date is refused before anything is sent.
        assertEquals("请选择起始日期", alert());
        pick((EditText) form.findViewById(R.id.txt_start), 2024, 1, 1);
        // The picker writes the date as yyyyMMdd.
        assertEquals("20240101", text(form, R.id.txt_start, null));
        form.findViewById(R.id.btnQuery).performClick();
        assertEquals("请选择截止日期", alert());
        // No result screen is started while a date is missing.
        assertNull(shadowOf(form).peekNextStartedActivity());
        pick((EditText) form.findViewById(R.id.txt_end), 2024, 12, 31);
        List<String> infee = query(form, "yb_infee_list");
        assertEquals(1, infee.size());
        assertTrue(infee.get(0).contains("单据号：ZY2024030001\n医疗机构：大同市第一人民医院\n医疗类别：普通住院"));
        // Each case is key, form class and expected row count; dates are typed directly.
        for (Object[] c : new Object[][] {{"yb_outfee_list", QueryYbOutfeeListActivity.class, 4}, {"yb_rei_list", QueryYbReiListActivity.class, 1}}) {
            form = form((String) c[0], (Class<? extends Activity>) c[1]);
            text(form, R.id.txt_start, "20240101");
            text(form, R.id.txt_end, "20241231");
            assertEquals(c[2], query(form, (String) c[0]).size());
        }

        form = form("yb_inst_info", QueryInstActivity.class);
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);        // 城区
        ((Spinner) form.findViewById(R.id.spinnerLevel)).setSelection(3);   // 三级
        text(form, R.id.txt_title, "人民");
        List<String> inst = query(form, "yb_inst_info");
        assertEquals(3, inst.size());
        assertTrue(inst.get(0).contains("医疗机构：大同市第一人民医院\n机构等级：三级\n所属区域：城区"));
        form = form("yb_store_info", QueryStoreActivity.class);
        text(form, R.id.txt_title, "大药房");                              // area 大同市本级: the whole city
        assertEquals(2, query(form, "yb_store_info").size());

        // Each month case is key, form class, start, end and expected row count.
        Object[][] months = {{"sye_treat_payoff", QuerySyeTreatPayoffActivity.class, "201606", "201612", 7},
                {"yl_treat_payoff", QueryYlTreatPayoffActivity.class, "202407", "202410", 4},
                {"yl_accout_state", QueryYlAccoutStateActivity.class, "202301", "202306", 6},
                {"gs_treat_payoff", QueryGsTreatPayoffActivity.class, "201808", "201809", 2}};
        for (Object[] c : months) {
            form = form((String) c[0], (Class<? extends Activity>) c[1]);
            // This form takes its start from the picker and keeps only yyyyMM, dropping the day.
            if (c[0].equals("sye_treat_payoff")) {
                pick((EditText) form.findViewById(R.id.txt_start), 2016, 6, 15);
                assertEquals("201606", text(form, R.id.txt_start, null));
            } else {
                text(form, R.id.txt_start, (String) c[2]);
            }
            text(form, R.id.txt_end, (String) c[3]);
            assertEquals((String) c[0], c[4], query(form, (String) c[0]).size());
        }
        form = form("gs_treat_info", QueryGsTreatInfoActivity.class);
        text(form, R.id.txt_title, "GS2018");
        assertEquals(2, query(form, "gs_treat_info").size());
    }

    @Test
    public void feeRowsOpenBreakdownAndDetailAndAcceptRowsOpenTreatment() throws Exception {
        login("A0000001", "123456");
        Activity form = form("yb_infee_list", QueryYbInfeeListActivity.class);
        text(form, R.id.txt_start, "20240101");
        text(form, R.id.txt_end, "20241231");
        form.findViewById(R.id.btnQuery).performClick();
        ResultActivity list = result(shadowOf(form).getNextStartedActivity());
        View row = ((LinearLayout) list.findViewById(R.id.list)).getChildAt(0);
        // The same row is tapped twice: choice 0 opens the breakdown, and choice 1 opens the item
        // detail.
        for (int which = 0; which < 2; which++) {
            row.performClick();
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("分解", choice.getListView().getAdapter().getItem(0).toString());
            assertEquals("清单", choice.getListView().getAdapter().getItem(1).toString());
            shadowOf(choice).clickOnItem(which);
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(which == 0 ? "yb_infee_break" : "yb_infee_detail", next.getStringExtra("sid"));
            ResultActivity drill = result(next);
            List<String> items = rows(drill);
            assertEquals(which == 0 ? 4 : 14, items.size());
            assertTrue(items.get(0).startsWith("单据号：ZY2024030001"));
            // The breakdown fits one page (no listMore), while the detail's 14 rows leave more to
            // load.
            assertEquals(which == 0 ? View.GONE : View.VISIBLE, drill.findViewById(R.id.listMore).getVisibility());
        }

        ResultActivity accept = result(route("syu_accept_info", "生育保险", true));
        ((LinearLayout) accept.findViewById(R.id.list)).getChildAt(1).performClick();   // SY2019050101
        Intent treat = shadowOf(accept).getNextStartedActivity();
        assertEquals("syu_treat_info", treat.getStringExtra("sid"));
        List<String> items = rows(result(treat));
        assertEquals(2, items.size());
        assertTrue(items.get(1).contains("受理编号：SY2019050101\n待遇项目：生育津贴"));
    }

    @Test
    public void morePagesOnAndErrorsShowInTheDialog() throws Exception {
        login("A0000001", "123456");
        ResultActivity pension = result(route("yl_treat_list", "养老金发放", true));
        View more = pension.findViewById(R.id.listMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        List<String> first = rows(pension);
        // 更多 appends the next page; the first 14 rows stay unchanged and listMore hides once all
        // 20 are in.
        pension.findViewById(R.id.btnMore).performClick();
        await(pension);
        List<String> all = rows(pension);
        assertEquals(20, all.size());
        assertEquals(first, all.subList(0, 14));
        assertTrue(all.get(19).startsWith("所属年月：202401"));
        assertEquals(View.GONE, more.getVisibility());

        Activity form = form("yb_outfee_list", QueryYbOutfeeListActivity.class);
        text(form, R.id.txt_start, "20241231");
        text(form, R.id.txt_end, "20240101");
        form.findViewById(R.id.btnQuery).performClick();
        // Reversed dates still open the result screen. The server's refusal shows there, and
        // confirming it closes the screen.
        ResultActivity refused = result(shadowOf(form).getNextStartedActivity());
        assertEquals("起始日期不能晚于截止日期", alert());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(refused.isFinishing());

        // An invalid user id makes the server refuse. No rows are shown and the token is cleared.
        AppState.setUserId("expired-session");
        ResultActivity denied = result(route("common_ins_info", "参保信息", true));
        assertEquals("认证失败,请重新登录!", alert());
        assertEquals(0, rows(denied).size());
        assertFalse(AppState.hasToken());
    }

    @Test
    public void cardStatusApplicationAndTemporaryLoss() throws Exception {
        // The card schedule is a local key that needs no login; dispatchLocalKey must return true
        // for it.
        Intent intent = route("common_card_schedule", "社保卡进度", false);
        CardStatusActivity status = Robolectric.buildActivity(CardStatusActivity.class, intent).setup().get();
        text(status, R.id.txtTruename, "张晓梅");
        text(status, R.id.txtIDCard, "140202197501011246");
        status.findViewById(R.id.btnQuery).performClick();
        await(status);
        // The reply is shown as lines in an alert, ending with the card's latest status.
        String lines = alert();
        assertTrue(lines, lines.startsWith("姓名：张晓梅\n身份证号：140202197501011246\n社会保障卡号：A0000001\n卡状态："));
        assertTrue(lines.endsWith("2015-07-10 已领卡，卡片已启用"));
        ok(ShadowAlertDialog.getLatestAlertDialog());

        login("A0000001", "123456");
        Activity reg = form("common_card_reg1", QueryCommonCardReg1Activity.class);
        ((Spinner) reg.findViewById(R.id.spinnerArea)).setSelection(1);     // 城区
        ((Spinner) reg.findViewById(R.id.spinnerClass)).setSelection(3);    // 510
        reg.findViewById(R.id.btnQuery).performClick();
        await(reg);
        assertEquals("申领登记成功，制卡完成后将通知您领卡", alert());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Registering the same person again is refused.
        reg.findViewById(R.id.btnQuery).performClick();
        await(reg);
        assertTrue(alert(), alert().endsWith("申领登记，请勿重复登记"));

        // Eight digits from nanoTime keep card and ID fresh on each run. For example, a remainder
        // of 12345678 gives card Q12345678 and the 18-character ID 140212199012345678.
        String unique = String.format("%08d", System.nanoTime() % 100000000);
        register("Q" + unique, "1402121990" + unique, "778899");                // lives in 新荣区
        login("Q" + unique, "778899");
        Activity loss = form("common_card_temploss", QueryCommonCardTemplossActivity.class);
        ((Spinner) loss.findViewById(R.id.spinnerArea)).setSelection(2);    // 矿区
        // The registered address is in 新荣区, so choosing 矿区 is refused.
        assertEquals("临时挂失失败:所选地区不是您的参保地区", lose(loss));
        ((Spinner) loss.findViewById(R.id.spinnerArea)).setSelection(4);    // 新荣区
        assertTrue(lose(loss).startsWith("挂失成功:"));
        // A second loss report for the same card is refused as already reported.
        assertEquals("已经临时挂失", lose(loss));
    }

    @Test
    public void drugNameCheckListPagesAndDetails() throws Exception {
        Intent intent = route("gs_dt_ypcx", "药品查询", true);
        QueryypActivity query = Robolectric.buildActivity(QueryypActivity.class, intent).setup().get();
        query.findViewById(R.id.btnQuery).performClick();
        // The name checks are shown as toasts and start no list.
        assertEquals("请输入药品名称!", ShadowToast.getTextOfLatestToast());
        text(query, R.id.editypmc, "阿");
        query.findViewById(R.id.btnQuery).performClick();
        assertEquals("药品名称最少为两个字!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(query).peekNextStartedActivity());
        text(query, R.id.editypmc, "阿莫西林");
        query.findViewById(R.id.btnQuery).performClick();
        ResultYPActivity list = Robolectric.buildActivity(ResultYPActivity.class, shadowOf(query).getNextStartedActivity()).setup().get();
        await(list);
        LinearLayout rows = (LinearLayout) list.findViewById(R.id.list);
        assertEquals(14, rows.getChildCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.listMore).getVisibility());
        // With the server stopped, the next-page request fails. After the restart, pressing 更多
        // again loads the same page.
        TestSupport.stopServer();   // the next page fails: 更多 asks for it again
        list.findViewById(R.id.btnMore).performClick();
        await(list);
        assertTrue(alert(), alert().startsWith("请求数据出错"));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.startServer();
        list.findViewById(R.id.btnMore).performClick();
        await(list);
        assertEquals(16, rows.getChildCount());
        assertEquals(View.GONE, list.findViewById(R.id.listMore).getVisibility());
        assertEquals("阿莫西林胶囊\n国药准字H13023964", ((TextView) rows.getChildAt(0)).getText().toString());

        rows.getChildAt(0).performClick();
        ResultYPMXActivity detail = Robolectric.buildActivity(ResultYPMXActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        String text = ((TextView) ((LinearLayout) detail.findViewById(R.id.list)).getChildAt(0)).getText().toString();
        // The two ideographic spaces pad 编码 to the width of the four-character captions.
        assertEquals("编码\u3000\u3000 :X00001001\n药品名称 :阿莫西林胶囊\n收费类别 :甲类\n药品剂型 :胶囊剂\n药品规格 :0.25g*24粒\n"
                + "生产单位 :华北制药股份有限公司\n批准文号 :国药准字H13023964", text);

        ((Spinner) query.findViewById(R.id.spinnersflb)).setSelection(3);  // 丙类
        query.findViewById(R.id.btnQuery).performClick();
        list = Robolectric.buildActivity(ResultYPActivity.class, shadowOf(query).getNextStartedActivity()).setup().get();
        await(list);
        assertEquals(3, ((LinearLayout) list.findViewById(R.id.list)).getChildCount());
    }

    // ------------------------------------------------------------------ driving the screens

    private void login(String card, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        text(login, R.id.txtCard, card);
        text(login, R.id.txtPass, password);
        login.findViewById(R.id.btnLogin).performClick();
        // The login screen finishes once the reply is stored, and that is the signal that login
        // completed.
        TestSupport.waitUntil(login::isFinishing);
        assertTrue(AppState.hasToken());
    }

    private void register(String card, String id, String password) throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Field ids and values pair up by index; the password goes into both password fields.
        int[] ids = {R.id.txt_aaz500, R.id.txt_aac003, R.id.txt_aac002, R.id.txt_passwd, R.id.txt_passwd2,
                R.id.txt_aae005, R.id.txt_mobile, R.id.txt_aae006};
        String[] values = {card, "赵挂失", id, password, password, "0352-7000000", "13600000000", "大同市新荣区"};
        for (int i = 0; i < ids.length; i++) {
            text(register, ids[i], values[i]);
        }
        register.findViewById(R.id.btnRegister).performClick();
        TestSupport.waitUntil(register::isFinishing);
    }

    /** Routes a menu key as the grids do and returns the intent of the screen it starts. */
    private Intent route(String key, String title, boolean service) {
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        bundle.putString("title", title);
        // Service keys go through dispatchServiceKey; local keys must report that they were
        // handled.
        if (service) {
            ActionRouter.dispatchServiceKey(bundle, host);
        } else {
            assertTrue(ActionRouter.dispatchLocalKey(bundle, host));
        }
        return shadowOf(host).getNextStartedActivity();
    }

    private <T extends Activity> T form(String key, Class<T> screen) {
        Intent intent = route(key, key, true);
        // Fails early if the key routes to a different screen class than the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks 查询 on a form and returns the rows of the result screen it opens. */
    private List<String> query(Activity form, String sid) throws Exception {
        form.findViewById(R.id.btnQuery).performClick();
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(sid, intent.getStringExtra("sid"));
        return rows(result(intent));
    }

    private ResultActivity result(Intent intent) throws Exception {
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // Rows are read only after the screen's load has finished.
        await(screen);
        return screen;
    }

    private static List<String> rows(Activity screen) {
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.list);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row of a result list is a TextView.
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** Waits until the screen's progress dialog has been closed by its handler. */
    private static void await(Activity screen) throws Exception {
        TestSupport.waitUntil(() -> {
            // progressDialog is null until the load starts, so a screen that never creates one
            // keeps this wait going until it times out.
            Dialog progress = ReflectionHelpers.getField(screen, "progressDialog");
            return progress != null && !progress.isShowing();
        });
    }

    private static String text(Activity screen, int id, String value) {
        EditText field = (EditText) screen.findViewById(id);
        // A null value only reads the field.
        if (value != null) {
            field.setText(value);
        }
        return field.getText().toString();
    }

    /** Touches a date field and confirms the picker it opens on the given day. */
    private static void pick(EditText field, int year, int month, int day) {
        // The date fields open their picker on touch, not on click.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView());
        // DatePicker months count from 0, so month 1 becomes 0.
        picker.updateDate(year, month - 1, day);
        ok(dialog);
    }

    private static DatePicker find(View view) {
        DatePicker found = view instanceof DatePicker ? (DatePicker) view : null;
        // Depth-first search that stops at the first DatePicker found, or returns null.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Confirms the temporary loss and returns the reported result. */
    private static String lose(Activity screen) throws Exception {
        screen.findViewById(R.id.btnQuery).performClick();
        // Loss asks for confirmation first; after it, the result replaces the confirmation as the
        // latest alert.
        assertEquals("确定要挂失吗？", alert());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        await(screen);
        return alert();
    }

    /** Clicks the dialog's positive button; the dialog hands the click on through the main looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click handler the dialog posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the last alert shown (not a progress dialog), or null. */
    private static String alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) {
                Dialog last = shown.get(i);
                // Only the newest non-progress dialog is checked; if it is hidden or not an
                // AlertDialog, null is returned instead of an older message.
                return last instanceof AlertDialog && last.isShowing() ? String.valueOf(shadowOf((AlertDialog) last).getMessage()) : null;
            }
        }
        return null;
    }
}
