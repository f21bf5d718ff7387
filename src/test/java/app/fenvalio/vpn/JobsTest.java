/*
 * Drives the app end to end through Tv's typed commands, one test per user job, and checks the
 * text Tv renders for the screen along with Main's stored preferences and Tunnel's static state.
 * Each test gets a fresh Tv, which starts the portal and Main. The teardown stops a running or
 * checking tunnel through its notification action and then destroys the service. The helpers build
 * on each other: run sends commands and returns the last screen, signIn runs the e-mail code flow
 * with the code the portal mailed, and until polls the screen every half second until a condition
 * and some texts hold.
 */
package app.fenvalio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvetec.ang.service.TProxyService;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Portal;

/** One test a job of ../shared/jobs.md, driven as the TV's remote drives the app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Rebuilt before every test, so no screen, dialog or controller carries over from one test to
     * the next.
     */
    Tv tv;

    @Before public void start() throws Exception { tv = new Tv(); }

    @After public void stop() throws Exception {
        // Tunnel.active and Tunnel.checking are static, so they are read straight off the class.
        // The stop is sent only while a tunnel is up or being checked.
        if (Tunnel.active || Tunnel.checking) tv.run("notification stop");
        // Null when no service was ever started, or when Tv already destroyed it after the service
        // stopped itself.
        if (tv.tunnel != null) tv.tunnel.destroy();
    }

    /**
     * Each command settles the looper before the next one runs. Only screen() clears Tv's event
     * lines, so the events of every command here show up together in the one returned screen.
     */
    String run(String... commands) throws Exception {
        for (String command : commands) tv.run(command);
        return tv.screen();
    }

    String signIn(String email) throws Exception {
        // The mailbox is read only after the e-mail step has run, so it holds the code the portal
        // has for that address by then.
        run("press Аккаунт", "press Войти по почте", "type " + email, "press Продолжить");
        return run("type " + Portal.mailbox.get(email), "press Войти");
    }

    /** Polls, at most 60 seconds, until the condition holds and the screen shows every text. */
    String until(BooleanSupplier condition, String... texts) throws Exception {
        // 120 rounds of 0.5 s cap the wait at 60 s. On timeout the last screen is returned instead
        // of throwing, so the caller's assertion fails and shows that screen.
        for (int i = 0; i < 120; i++) {
            String screen = tv.screen();
            // The condition is checked against the state after this screen was taken. Because
            // screen() clears event lines, an event seen while the condition was still false is
            // gone from later polls.
            if (condition.getAsBoolean() && Arrays.stream(texts).allMatch(screen::contains)) return screen;
            tv.run("wait 0.5");
        }
        return tv.screen();
    }

    /** What the screen and the notification show once the tunnel is connected. */
    static final String[] CONNECTED = {"VPN включён", "уведомление: KOSA VPN · Подключено"};

    String connected() throws Exception {
        // The condition is always true, so this waits only for both connected texts to appear.
        return until(() -> true, CONNECTED);
    }

    @Test public void launchShowsTabsAndHintAndKeepsTheTab() throws Exception {
        String screen = tv.screen();
        for (String tab : Tv.TABS) assertTrue(screen.contains(tab));
        assertTrue(screen.contains("Первый запуск"));
        // Tv's screen starts with the current tab in brackets, so this checks that the chosen tab
        // survives Main being recreated.
        assertTrue(run("press Маршруты", "restart").startsWith("[Маршруты]"));
    }

    @Test public void signInChecksTheCodeAndStoresTheSession() throws Exception {
        run("press Аккаунт", "press Войти по почте", "type viewer@kosa.test", "press Продолжить");
        assertTrue(run("type 12", "press Войти").contains("Нужно ровно 6 цифр"));
        // Picks a six-digit code that is sure to differ from the mailed one: if the real code is
        // 000000, it uses 000001.
        String wrong = Portal.mailbox.get("viewer@kosa.test").equals("000000") ? "000001" : "000000";
        assertTrue(run("type " + wrong, "press Войти").contains("== Код из письма ==\nНеверный или устаревший код"));
        // Restart dismisses the open dialog and recreates Main, so the code dialog coming back
        // shows that the pending code step was restored, not kept on screen.
        assertTrue(run("restart").contains("== Код из письма =="));
        assertTrue(run("type " + Portal.mailbox.get("viewer@kosa.test"), "press Войти").contains("Вы вошли в KOSA"));
        assertTrue(tv.main.account.prefs.contains("session"));
        assertTrue(tv.main.account.prefs.getString("profiles", "").contains("KOSA Smart"));
    }

    @Test public void cancelledCodeIsNotAskedAgain() throws Exception {
        run("press Аккаунт", "press Войти по почте", "type viewer@kosa.test", "press Продолжить", "back");
        // Backing out of the code dialog must drop the pending step, so a restart does not reopen
        // it.
        assertFalse(run("restart").contains("Код из письма"));
    }

    @Test public void signOutClearsTheAccount() throws Exception {
        signIn("viewer@kosa.test");
        assertTrue(run("press Обновить доступ", "press Обновить подписку").contains("Подписка обновлена"));
        assertTrue(run("press Обновить доступ", "press Выйти").contains("Вы вышли из аккаунта"));
        assertFalse(tv.main.account.prefs.contains("session"));
        assertFalse(tv.main.account.prefs.contains("profiles"));
    }

    @Test public void expiredSubscriptionAndStaleSessionLeaveNoRoutes() throws Exception {
        assertTrue(signIn("expired@kosa.test").contains("Активной подписки нет"));
        assertFalse(tv.main.account.prefs.contains("profiles"));
        // A session value the portal did not issue. Refreshing with it must send the user back to
        // sign in instead of keeping stale routes.
        tv.main.account.prefs.edit().putString("session", "kosa_s=gone").apply();
        assertTrue(run("press Обновить доступ", "press Обновить подписку").contains("info: Войдите в аккаунт KOSA"));
    }

    @Test public void registrationShowsItsDialog() throws Exception {
        assertTrue(run("press Аккаунт", "press Регистрация и оплата").contains("== Продолжите на телефоне =="));
    }

    @Test public void buyOpensPaymentAndFollowsTheOrder() throws Exception {
        signIn("viewer@kosa.test");
        assertTrue(run("press Оплатить подписку").contains("1 месяц · 299 ₽"));
        assertTrue(run("press 1 месяц").contains("https://pay.platega.io/pay/"));
        // The order id is stored when a plan is chosen. It must outlive the restart below and stay
        // unchanged until the portal reports a final status.
        String order = tv.main.account.prefs.getString("order", "");
        assertTrue(run("restart").contains("Ожидаем подтверждение оплаты"));
        assertEquals(order, tv.main.account.prefs.getString("order", ""));
        // A refunded order is dropped from the preferences on the next start.
        Portal.orders.put(order, "refunded");
        run("restart");
        assertFalse(tv.main.account.prefs.contains("order"));
    }

    @Test public void paidOrderRefreshesTheAccount() throws Exception {
        signIn("viewer@kosa.test");
        run("press Оплатить подписку", "press 1 месяц");
        // Marking the stored order as paid makes the next start confirm the payment and clear the
        // order.
        Portal.orders.put(tv.main.account.prefs.getString("order", ""), "paid");
        assertTrue(run("restart").contains("info: Оплата подтверждена"));
        assertFalse(tv.main.account.prefs.contains("order"));
    }

    @Test public void managementOpensConsoleAndSharesALifetimeLink() throws Exception {
        signIn("owner@kosa.test");
        // Tv's screen fetches the URL Console loaded using Console's cookie, so the owner's
        // address in that output depends on the cookie Console holds.
        String console = run("press Управление", "press Обзор");
        assertTrue(console.contains("[Console] https://vpn-portal.example/manage.html"));
        assertTrue(console.contains("<p>owner@kosa.test</p>"));
        // Back closes Console first, so the following presses reach Main again.
        String shared = run("back", "press Управление", "press Пожизненная", "type Гость", "press Продолжить");
        assertTrue(shared.contains("поделиться («Отправить приглашение»): Ваш пожизненный доступ к KOSA VPN: https://"));
    }

    @Test public void surveyScoresEachRoute() throws Exception {
        signIn("viewer@kosa.test");
        String screen = run("press Серверы", "press Проверить маршруты");
        assertTrue(screen.contains("KOSA Smart · HTTPS"));
        // A route that fails the check stays listed and is marked unreachable instead of being
        // hidden.
        assertTrue(screen.contains("Нидерланды · резерв · недоступен в этой сети"));
        run("press Германия");
        // Pressing a surveyed route stores its full name under the "route" key.
        assertEquals("Германия через Россию", tv.main.account.prefs.getString("route", ""));
    }

    @Test public void customDomainGoesThroughTheVpn() throws Exception {
        signIn("viewer@kosa.test");
        // Text with a space is not a domain, so the info line asks for a proper one and nothing is
        // added.
        assertTrue(run("press Маршруты", "press Добавить домен", "type bad domain", "press Продолжить")
                .contains("info: Введите домен, например example.com"));
        // Mixed-case input is listed in lower case.
        assertTrue(run("press Добавить домен", "type Example.ORG", "press Продолжить").contains("example.org · VPN"));
        // Pressing a list entry changes how that entry is routed; here YouTube ends up direct.
        assertTrue(run("press YouTube").contains("YouTube · напрямую"));
    }

    @Test public void connectAndStopFromTheNotification() throws Exception {
        signIn("viewer@kosa.test");
        // After consent is denied, the tunnel must be neither running nor checking.
        run("press Подключение", "press Подключить VPN", "vpn deny");
        assertFalse(Tunnel.active || Tunnel.checking);
        // The second press asks for consent again, and this time it is given.
        run("press Подключить VPN", "vpn allow");
        assertTrue(connected().contains("VPN включён"));
        assertTrue(TProxyService.TProxyIsRunning());
        run("notification stop");
        assertTrue(until(() -> true, "VPN выключен").contains("VPN выключен"));
    }

    @Test public void networkChangeReconnects() throws Exception {
        signIn("viewer@kosa.test");
        run("press Подключение", "press Подключить VPN", "vpn allow");
        connected();
        // Kept so the reconnect can be detected by the engine instance changing, not only by the
        // connected text, which was already on screen.
        Engine first = Tunnel.instance.engine;
        run("network change");
        String screen = until(() -> Tunnel.instance.engine != first, CONNECTED);
        assertTrue(screen.contains("VPN включён"));
        assertTrue(Tunnel.instance.engine != first);
    }

    @Test public void failedChecksSwitchToAnotherRoute() throws Exception {
        signIn("viewer@kosa.test");
        run("press Подключение", "press Подключить VPN", "vpn allow");
        connected();
        // The survey after connecting may switch route; the fault comes once it and its switch are done.
        until(() -> !Tunnel.instance.optimizing.get(), "info: Автовыбор · доступно");
        // get() blocks until the worker has run this empty task.
        Tunnel.instance.worker.submit(() -> {}).get();
        connected();
        String broken = Tunnel.instance.current;
        // Killing the engine process of the current route makes its checks fail. The test then
        // waits until Tunnel has moved to another route and the screen shows it connected.
        Tunnel.instance.engine.process.destroy();
        String screen = until(() -> !broken.equals(Tunnel.instance.current), "VPN включён", "Подключено · ");
        assertTrue(screen.contains("Подключено · "));
        // The connected line must name a route other than the one whose process was killed.
        assertFalse(screen.contains("Подключено · " + broken));
    }
}
