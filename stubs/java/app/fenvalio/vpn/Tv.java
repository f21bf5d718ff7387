/*
 * Stand-in for the Android TV and its remote: runs the real Main under Robolectric, with the portal
 * stand-in answering and the shadows of stubs/ in place, and is driven by typed commands (stubs/tv
 * reads them from stdin). After each command it prints the screen: the tab, the focusable views
 * numbered, the info line, an open dialog, the notification, intents that leave the app and the
 * newest mailed code. The looper's clock follows real time, so Main's and Tunnel's timers run.
 * Where Main starts Tunnel or Console, the TV starts the real ones and hands them the intent.
 */
package app.fenvalio.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

public final class Tv {
    static final String[] TABS = {"Подключение", "Серверы", "Маршруты", "Аккаунт"};
    ActivityController<Main> controller;
    Main main;
    ActivityController<Console> console;
    ServiceController<Tunnel> tunnel;
    Intent consent;
    int starts;
    long clock = System.nanoTime();
    final List<String> events = new ArrayList<>();

    /** Starts the portal and the app as the TV's launcher does. */
    public Tv() throws Exception {
        stubs.Portal.start();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                System.getProperty("kosa.stubs", "stubs") + "/core";
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        pump(300);
    }

    /** Lets the main looper's clock catch up with real time and runs what became due. */
    void tick() {
        long now = System.nanoTime();
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - clock));
        clock = now;
        ShadowLooper.idleMainLooper();
        hand();
    }

    /** Keeps the looper running for the given real time. */
    void pump(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            tick();
            Thread.sleep(20);
        }
        tick();
    }

    /** Runs the looper until Main's job is done, at most a minute. */
    void settle() throws InterruptedException {
        pump(200);
        for (int i = 0; i < 3000 && main.working; i++) pump(20);
        pump(100);
    }

    /** Hands the intents that Main and Tunnel sent to the services and activities they name. */
    void hand() {
        var application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (tunnel == null || tunnel.get() != Tunnel.instance) tunnel = Robolectric.buildService(Tunnel.class, intent).create();
            tunnel.withIntent(intent).startCommand(0, ++starts);
        }
        if (tunnel != null && shadowOf(tunnel.get()).isStoppedBySelf()) {
            tunnel.destroy();
            tunnel = null;
        }
        for (Intent intent; (intent = application.getNextStartedActivity()) != null; ) opened(intent);
        // Robolectric lists plain starts here too, with request code -1.
        for (var forResult = shadowOf(main).getNextStartedActivityForResult(); forResult != null;
                forResult = shadowOf(main).getNextStartedActivityForResult()) {
            if (forResult.requestCode < 0) continue;
            consent = forResult.intent;
            events.add("система: разрешить KOSA VPN подключение VPN? (vpn allow / vpn deny)");
        }
    }

    void opened(Intent intent) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Console.class.getName())) {
            console = Robolectric.buildActivity(Console.class, intent).setup();
            ShadowLooper.idleMainLooper();
            if (console.get().isFinishing()) {
                console.destroy();
                console = null;
            }
        } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            events.add("поделиться («" + intent.getStringExtra(Intent.EXTRA_TITLE) + "»): "
                    + shared.getStringExtra(Intent.EXTRA_TEXT));
        } else if (intent.getComponent() == null) {
            events.add("открыто вне приложения: " + intent.getAction() + " " + intent.getData());
        }
    }

    Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    static CharSequence[] items(Dialog dialog) {
        return dialog instanceof AlertDialog alert && alert.getListView() != null ? shadowOf(alert).getItems() : null;
    }

    /** The window the remote acts on: an open dialog, Console, or Main. */
    View window() {
        if (dialog() != null) return dialog().getWindow().getDecorView();
        return (console != null ? console.get() : main).getWindow().getDecorView();
    }

    /** The shown focusable text views in order, and with labels also those with some text. */
    static void texts(View view, boolean labels, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && (view.isFocusable() || labels && text.getText().length() > 0)) out.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), labels, out);
    }

    List<View> views() {
        List<View> out = new ArrayList<>();
        texts(window(), false, out);
        return out;
    }

    void click(View view) {
        view.requestFocus();
        view.performClick();
    }

    /** Presses the view with this number or text, or a dialog's list item of that text. */
    void press(String what) {
        // A real remote can only move focus and press OK. Here press clicks a view chosen by its
        // number or by the start of its text, so a test can reach a view without focusing it
        // first.
        List<View> views = views();
        CharSequence[] items = items(dialog());
        int count = items == null ? 0 : items.length;
        int number = what.matches("[0-9]+") ? Integer.parseInt(what) : 0;
        if (number > count && number <= count + views.size()) {
            click(views.get(number - count - 1));
            return;
        }
        if (items != null) {
            AlertDialog alert = (AlertDialog) dialog();
            for (int i = 0; i < items.length; i++)
                if (what.equals(Integer.toString(i + 1)) || items[i].toString().startsWith(what)) {
                    shadowOf(alert).clickOnItem(i);
                    return;
                }
        }
        for (View view : views)
            if (((TextView) view).getText().toString().startsWith(what)) {
                click(view);
                return;
            }
        events.add("нет такой кнопки: " + what);
    }

    void move(int direction) {
        View focused = window().findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        List<View> views = views();
        if (next == null && !views.isEmpty()) {
            int at = views.indexOf(focused);
            boolean forward = direction == View.FOCUS_DOWN || direction == View.FOCUS_RIGHT;
            next = views.get(Math.floorMod(at + (forward ? 1 : -1), views.size()));
        }
        if (next != null) next.requestFocus();
    }

    void back() {
        if (dialog() != null) {
            dialog().onBackPressed();
        } else if (console != null) {
            console.get().onBackPressed();
            if (console.get().isFinishing()) {
                console.pause().stop().destroy();
                console = null;
            }
        } else {
            main.onBackPressed();
            if (main.isFinishing()) events.add("приложение закрыто (restart открывает его снова)");
        }
    }

    /** Switches the active network between the mobile and Wi-Fi networks. */
    void network() {
        var manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        var shadow = shadowOf(manager);
        int type = manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        var next = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadow.setNetworkInfo(type, next);
        shadow.setActiveNetworkInfo(next);
        var network = manager.getActiveNetwork();
        var capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addTransportType(next.getType() == ConnectivityManager.TYPE_WIFI
                ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadow.setNetworkCapabilities(network, capabilities);
        events.add("сеть: " + (type == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "мобильная"));
    }

    /** Carries out one typed command. */
    public void run(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "press" -> press(rest);
            case "up" -> move(View.FOCUS_UP);
            case "down" -> move(View.FOCUS_DOWN);
            case "left" -> move(View.FOCUS_LEFT);
            case "right" -> move(View.FOCUS_RIGHT);
            case "type" -> {
                View focused = window().findFocus();
                EditText field = focused instanceof EditText edit ? edit : null;
                for (View view : views()) if (field == null && view instanceof EditText edit) field = edit;
                if (field != null) field.setText(rest);
            }
            case "ok" -> {
                View focused = window().findFocus();
                if (focused != null) focused.performClick();
            }
            case "back" -> back();
            case "wait" -> pump((long) (Double.parseDouble(rest) * 1000));
            case "vpn" -> {
                if (consent != null) {
                    if (rest.equals("allow")) ShadowVpnService.setPrepareResult(null);
                    shadowOf(main).receiveResult(consent, rest.equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    consent = null;
                }
            }
            case "notification" -> {
                Notification shown = notification();
                // The word after notification is ignored, and the first action of the shown
                // notification is always fired. On a TV, the user picks which action to fire.
                if (shown != null && shown.actions != null) shown.actions[0].actionIntent.send();
            }
            // The word after network is ignored. Each call flips the active network between Wi-Fi
            // and mobile, whatever the device's real connection is.
            case "network" -> network();
            case "restart" -> {
                // Android removes the old activity's dialogs with its window; a closed app opens anew.
                if (dialog() != null) dialog().dismiss();
                controller = main.isFinishing() ? Robolectric.buildActivity(Main.class).setup() : controller.recreate();
                main = controller.get();
            }
            case "" -> { }
            default -> events.add("команды: press N|текст, up, down, left, right, type текст, ok, back, wait N, "
                    + "vpn allow|deny, notification stop, network change, restart, quit");
        }
        settle();
    }

    Notification notification() {
        if (tunnel == null) return null;
        var manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(7);
    }

    /** What the TV shows now. */
    public String screen() throws Exception {
        StringBuilder out = new StringBuilder();
        if (console != null) {
            String url = shadowOf(console.get().web).getLastLoadedUrl();
            out.append("[Console] ").append(url).append('\n');
            String cookie = CookieManager.getInstance().getCookie(Account.SITE);
            out.append("cookie: ").append(cookie).append('\n');
            if (url != null) out.append("page: ").append(page(url, cookie)).append('\n');
        } else {
            out.append('[').append(TABS[Math.min(main.screen.tab, 3)]).append("]\n");
        }
        Dialog dialog = dialog();
        int count = 0;
        if (dialog instanceof AlertDialog alert) {
            out.append("== ").append(shadowOf(alert).getTitle()).append(" ==\n");
            if (shadowOf(alert).getMessage() != null) out.append(shadowOf(alert).getMessage()).append('\n');
            if (items(alert) != null)
                for (CharSequence item : items(alert)) out.append(String.format("%2d * %s%n", ++count, item));
        }
        View focused = window().findFocus();
        List<View> views = views();
        List<View> shownViews = new ArrayList<>();
        texts(window(), dialog == null, shownViews);
        for (View view : shownViews) {
            TextView text = (TextView) view;
            if (view == main.screen.info) continue;
            if (!views.contains(view)) {
                out.append("     ").append(text.getText()).append('\n');
                continue;
            }
            String shown = text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : text.getText().toString();
            out.append(String.format("%2d %s %s", count + views.indexOf(view) + 1, view == focused ? ">" : " ", shown));
            if (!view.isEnabled()) out.append(" [неактивна]");
            if (text.getError() != null) out.append(" ! ").append(text.getError());
            out.append('\n');
        }
        if (console == null && main.screen.info != null) out.append("info: ").append(main.screen.info.getText()).append('\n');
        Notification shown = notification();
        if (shown != null) {
            out.append("уведомление: ").append(shown.extras.getString(Notification.EXTRA_TITLE)).append(" · ")
                    .append(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (shown.actions != null) for (Notification.Action action : shown.actions) out.append(" [").append(action.title).append(']');
            out.append('\n');
        }
        for (String event : events) out.append(event).append('\n');
        events.clear();
        if (!stubs.Portal.lastMail.isEmpty()) out.append("почта: ").append(stubs.Portal.lastMail).append('\n');
        return out.toString();
    }

    /** The title of the page Console loaded, fetched from the portal with Console's cookie. */
    static String page(String url, String cookie) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            String body = connection.getResponseCode() + " " + new String(
                    (connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(),
                    StandardCharsets.UTF_8);
            return body.replaceAll("(?s).*<title>(.*)</title>.*", "$1");
        } catch (Exception e) {
            return String.valueOf(e);
        }
    }

    /** Robolectric's runner gives the TV its Android; surefire does not run it. */
    @RunWith(RobolectricTestRunner.class)
    public static class Remote {
        @Test
        public void power() throws Exception {
            BlockingQueue<String> typed = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) typed.add(line);
                } catch (Exception ignored) {
                }
                typed.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            Tv tv = new Tv();
            System.out.print(tv.screen() + "> ");
            for (;;) {
                String line = typed.poll(20, TimeUnit.MILLISECONDS);
                if (line == null) {
                    tv.tick();
                    continue;
                }
                if (line.trim().equals("quit")) break;
                if (System.console() == null) System.out.println(line);
                if (!line.startsWith("#")) tv.run(line);
                System.out.print(tv.screen() + "> ");
            }
            if (tv.tunnel != null) tv.tunnel.destroy();
        }
    }

    public static void main(String[] args) {
        var result = new JUnitCore().run(Remote.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
