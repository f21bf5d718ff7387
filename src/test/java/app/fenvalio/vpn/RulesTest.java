/*
 * Checks the pure rules the jobs rest on, without driving the UI. They cover route ordering and
 * scoring, the survey median, domain normalization, how split rules and DNS are put into the core
 * config, which outbounds the engine accepts, the size cap on responses and the exact form of
 * subscription links.
 */
package app.fenvalio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Route names as the app shows them, shortened so the expected orders fit on one line.
     */
    static final String PL = "Польша через Финляндию", DE = "Германия через Россию", NL = "Нидерланды", SMART = "KOSA Smart";

    @Test public void routeOrder() {
        // DE is passed as the second argument and leads. The duplicate PL appears once, SMART
        // (300) comes before PL (100), and NL, the third argument, ends up last.
        assertEquals(List.of(DE, SMART, PL, NL),
                RouteOrder.candidates(List.of(PL, DE, NL, SMART, PL), DE, NL, "", Map.of(PL, 100, SMART, 300)));
        // With no routes named, NL (200) leads, the unscored SMART comes before the unscored DE,
        // and PL, scored -1, goes last.
        assertEquals(List.of(NL, SMART, DE, PL), RouteOrder.candidates(List.of(PL, DE, NL, SMART), "", "", "", Map.of(PL, -1, NL, 200)));
        // score(100, 50) adds the two to give 150. A zero first argument gives -1, the value used
        // for a failed route.
        assertEquals(150, RouteOrder.score(100, 50));
        assertEquals(-1, RouteOrder.score(0, 50));
        // A lower value wins only by a margin: 900 beats 1000, but 960 does not.
        assertTrue(RouteOrder.better(900, 1000));
        assertFalse(RouteOrder.better(960, 1000));
        // Any real value beats -1, and -1 never beats a real value.
        assertTrue(RouteOrder.better(100, -1));
        assertFalse(RouteOrder.better(-1, 100));
    }

    @Test public void surveyMedianTakesTheUpperMiddle() {
        // Sorted 150, 180, 210 gives the middle 180. For the even list 100, 200 the upper of the
        // two middles, 200, is taken.
        assertEquals(180, RouteSurvey.median(List.of(180, 150, 210)));
        assertEquals(200, RouteSurvey.median(List.of(100, 200)));
    }

    @Test public void domainNames() {
        // Spaces and the trailing dot are dropped and the letters lower-cased.
        assertEquals("example.com", Split.domain(" Example.COM. "));
        // A non-ASCII name is turned into its ASCII (punycode) form.
        assertEquals("xn--e1afmkfd.xn--p1ai", Split.domain("пример.рф"));
        // Every rejected input gives the same message. The input is passed as the assertion
        // message, so a failure names it.
        for (String bad : new String[] {"localhost", "printer.local", "a.1b", "a.b"})
            assertEquals(bad, "Введите домен, например example.com",
                    assertThrows(IllegalArgumentException.class, () -> Split.domain(bad)).getMessage());
    }

    @Test public void splitRulesComeFirstInTheCoreConfig() throws Exception {
        // One domain is marked false and its parent true, so the test can check which rule lands
        // where.
        Split.prefs(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("domain:mail.example.com", false).putBoolean("domain:example.com", true).apply();
        JSONObject config = new JSONObject("{\"routing\":{\"rules\":[{\"outboundTag\":\"block\"}]},\"dns\":{\"servers\":[\"1.1.1.1\"]}}");
        Split.apply(RuntimeEnvironment.getApplication(), config);
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        // Rule 0 is a full-name rule for the worker host. Rule 1 sends the false domain direct,
        // rule 2 sends the true one through the proxy, and the rule already in the config is
        // pushed to the end.
        assertEquals("full:vpn-worker.example", rules.getJSONObject(0).getJSONArray("domain").getString(0));
        assertEquals("[\"domain:mail.example.com\"]", rules.getJSONObject(1).getJSONArray("domain").toString());
        assertEquals("direct", rules.getJSONObject(1).getString("outboundTag"));
        assertEquals("proxy", rules.getJSONObject(2).getString("outboundTag"));
        assertEquals("block", rules.getJSONObject(rules.length() - 1).getString("outboundTag"));
        JSONArray servers = config.getJSONObject("dns").getJSONArray("servers");
        // A server object is put first in the DNS list, and the string server from the input stays
        // last.
        assertEquals("77.88.8.8", servers.getJSONObject(0).getString("address"));
        assertEquals("1.1.1.1", servers.getString(servers.length() - 1));
    }

    /**
     * Wraps a single outbound in a config and asserts the exact message that validate throws. The
     * outbound itself is passed as the assertion message so a failure names it.
     */
    static void refused(String outbound, String message) {
        assertEquals(outbound, message, assertThrows(Exception.class,
                () -> Engine.validate(new JSONObject("{\"outbounds\":[" + outbound + "]}"))).getMessage());
    }

    @Test public void engineValidatesProfiles() throws Exception {
        // Accepted: a vless proxy with reality security together with a freedom outbound.
        Engine.validate(new JSONObject("{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\",\"streamSettings\":{\"security\":\"reality\"}},{\"protocol\":\"freedom\"}]}"));
        refused("{\"tag\":\"proxy\",\"protocol\":\"vmess\"}", "Протокол пока не поддерживается");
        refused("{\"tag\":\"proxy\",\"protocol\":\"vless\"}", "Требуется защищённый транспорт");
        refused("{\"tag\":\"proxy\",\"protocol\":\"vless\",\"streamSettings\":{\"security\":\"tls\",\"tlsSettings\":{\"allowInsecure\":true}}}",
                "Сервер отключает проверку сертификата");
        refused("{\"tag\":\"out\",\"protocol\":\"shadowsocks\"}", "");
    }

    @Test public void responsesStopAtTheLimit() throws Exception {
        // A response of exactly the limit, 64000 bytes, is read in full. One byte more throws
        // instead.
        assertEquals(64000, Account.read(new ByteArrayInputStream(new byte[64000]), 64000).length());
        assertEquals("Слишком большой ответ", assertThrows(IOException.class,
                () -> Account.read(new ByteArrayInputStream(new byte[64001]), 64000)).getMessage());
    }

    @Test public void subscriptionLinks() throws Exception {
        // Built from a numeric part, a token and 64 hex digits.
        String path = "/s/12/ab_c/" + "0f".repeat(32);
        // An upper-case host is still accepted.
        Account.subscription("https://VPN-PORTAL.example" + path);
        // Rejected: plain http, an explicit port even when it is 443, user info, a trailing slash,
        // and any other host.
        for (String bad : new String[] {"http://vpn-portal.example" + path, "https://vpn-portal.example:443" + path,
                "https://u@vpn-portal.example" + path, "https://vpn-portal.example" + path + "/", "https://evil.example" + path})
            assertEquals(bad, "Нужна персональная ссылка подписки KOSA",
                    assertThrows(IOException.class, () -> Account.subscription(bad)).getMessage());
    }
}
