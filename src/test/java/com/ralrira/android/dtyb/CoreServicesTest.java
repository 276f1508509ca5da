/*
 * Exercises the account and menu services that ServiceFactory hands out, plus the guest-token
 * fetch in TokenFetcher, on the Robolectric application context. Every test first runs
 * TestSupport.prepare(). SessionStore answers logins as JSON strings, which the tests parse here.
 * SessionStore also writes saved accounts to shared preferences and reads them back.
 * MenuRepository supplies parallel item, icon and key arrays per menu and persists the list of
 * used menu keys.
 */
package com.ralrira.android.dtyb;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.ralrira.android.dtyb.account.MenuRepository;
import com.ralrira.android.dtyb.account.ServiceFactory;
import com.ralrira.android.dtyb.account.SessionStore;
import com.ralrira.android.dtyb.util.TokenFetcher;

import java.util.ArrayList;
import java.util.Arrays;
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

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void guestTokenIsFetchedFromTheMemberService() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The first call returns false. The test then waits while tokenState is "2", expects it to
        // settle at "1", and expects the same call to return true.
        assertFalse(TokenFetcher.fetchToken(screen, true, true));
        TestSupport.waitUntil(() -> !"2".equals(TokenFetcher.tokenState));
        assertEquals("1", TokenFetcher.tokenState);
        assertTrue(TokenFetcher.fetchToken(screen, true, true));
    }

    @Test
    public void loginAnswersForKnownCardWrongPasswordAndUnknownCard() throws Exception {
        SessionStore store = ServiceFactory.getSessionStore(context);

        // The card is given in lower case, yet the login succeeds and the returned aaz500 is the
        // upper-case form.
        JSONObject ok = new JSONObject(store.login("a0000001", "123456"));
        assertTrue(ok.getBoolean("result"));
        assertEquals("A0000001", ok.getJSONObject("user").getString("aaz500"));

        JSONObject wrongPassword = new JSONObject(store.login("A0000001", "000000"));
        assertFalse(wrongPassword.getBoolean("result"));
        assertFalse(wrongPassword.getString("message").isEmpty());

        JSONObject unknown = new JSONObject(store.login("Z9999999", "123456"));
        assertFalse(unknown.getBoolean("result"));
        // The two failure messages must differ, so a wrong password can be told apart from an
        // unknown card.
        assertNotEquals(wrongPassword.getString("message"), unknown.getString("message"));
    }

    @Test
    public void savedAccountsAreStoredEncryptedAndReadBack() {
        SessionStore store = ServiceFactory.getSessionStore(context);
        List<Map<String, String>> accounts = new ArrayList<Map<String, String>>();
        accounts.add(account("A0000001", "123456"));
        accounts.add(account("B0000002", "654321"));
        store.saveResults(accounts);

        // Reads the raw preference string directly (mode 0 is MODE_PRIVATE) to prove the card
        // number never appears in plain text.
        String stored = context.getSharedPreferences("SP_SXSB", 0).getString("RESULT_DATA", "");
        assertFalse(stored.contains("A0000001"));
        // loadResults flattens the saved maps into one array of name, pwd pairs, in the order they
        // were saved.
        assertEquals(Arrays.asList("A0000001", "123456", "B0000002", "654321"), Arrays.asList(store.loadResults()));
    }

    @Test
    public void menusComeFromThePlistAndUsedMenusAreSaved() {
        MenuRepository menus = ServiceFactory.getMenuRepository(context);
        String[] items = menus.getItems(1);
        String[] icons = menus.getIcons(1);
        String[] keys = menus.getKeys(1);
        assertTrue(items.length > 0);
        assertEquals(items.length, icons.length);
        assertEquals(items.length, keys.length);
        assertEquals("articleList1", keys[0]);
        for (String icon : icons) {
            // getIdentifier returns 0 for a missing resource, so every icon name must match a
            // drawable in the package; the icon name doubles as the failure message.
            assertNotEquals(icon, 0, context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
        }
        // loadMenuItems is keyed by menu key, and the entry's name must equal the item text at the
        // same index.
        assertEquals(items[0], menus.loadMenuItems().get(keys[0]).getName());

        assertTrue(menus.loadUsedMenus().isEmpty());
        // Saving and loading keep the given order.
        menus.saveUsedMenus(Arrays.asList(keys[1], keys[2]));
        assertEquals(Arrays.asList(keys[1], keys[2]), menus.loadUsedMenus());
    }

    /**
     * Builds one account in the "name"/"pwd" map shape that saveResults takes.
     */
    private static Map<String, String> account(String name, String pwd) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", name);
        map.put("pwd", pwd);
        return map;
    }
}
