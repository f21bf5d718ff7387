/*
 * Builds a remote-control screen entirely in code: a fixed left menu of four tabs and a scrolling
 * content pane. open rebuilds both from scratch on every tab switch or setting toggle. The tab
 * builders create views that update then fills from Tunnel state and main's flags, so update
 * relies on open having set status, info, power and revision first. Menu buttons carry fixed ids
 * so focus can be put back after a rebuild.
 */
package app.fenvalio.vpn;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

final class Screen {
    static final int INK = 0xff172624;
    static final int MUTED = 0xff576862;
    static final int BG = 0xfff2f5f1;
    static final int WHITE = 0xffffffff;
    static final int YELLOW = 0xffffda39;
    final Main main;
    final LinearLayout root;
    final LinearLayout menu;
    final ScrollView scroll;
    final LinearLayout content;
    /**
     * These point into the current tab's views. detail and power are read only while tab 0 is
     * shown, right after home recreated them.
     */
    TextView status, detail, info, power;
    int tab;
    /**
     * Holds Tunnel.scoreRevision as text from the last rebuild; update compares against it to
     * reload the server list when scores change.
     */
    String revision = "";

    Screen(Main main) {
        this.main = main;
        root = column();
        root.setOrientation(LinearLayout.HORIZONTAL);
        int edge = dip(30);
        root.setPadding(edge, dip(24), edge, dip(24));
        root.setBackgroundColor(BG);
        main.setContentView(root);
        menu = column();
        menu.setPadding(0, 0, dip(24), 0);
        // The menu gets a fixed 210dp width, while the scroll pane takes width 0 with weight 1 so
        // it fills what remains.
        root.addView(menu, new LinearLayout.LayoutParams(dip(210), LinearLayout.LayoutParams.MATCH_PARENT));
        scroll = new ScrollView(main);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(dip(4), dip(4), dip(4), dip(4));
        root.addView(scroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        content = column();
        scroll.addView(content);
        open(0);
    }

    LinearLayout column() {
        LinearLayout out = new LinearLayout(main);
        out.setOrientation(LinearLayout.VERTICAL);
        return out;
    }

    int dip(int v) {
        return main.dp(v);
    }

    TextView label(String text, int size, int color) {
        TextView out = new TextView(main);
        out.setText(text);
        out.setTextSize(size);
        out.setTextColor(color);
        out.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return out;
    }

    void gap(LinearLayout parent, int height) {
        parent.addView(new Space(main), 1, dip(height));
    }

    GradientDrawable box(int fill, boolean focus) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(fill);
        out.setCornerRadius(dip(14));
        // The outline keeps focus visible on primary buttons, which are already filled yellow.
        if (focus) out.setStroke(dip(4), 0xffb58900);
        return out;
    }

    TextView action(LinearLayout parent, String text, boolean primary, Runnable click) {
        TextView out = label(text, 18, INK);
        out.setGravity(Gravity.CENTER_VERTICAL);
        out.setPadding(dip(18), dip(14), dip(18), dip(14));
        out.setMinHeight(dip(56));
        // The focused state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches any state. In the reverse order the focus look
        // would never show.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, box(YELLOW, true));
        state.addState(new int[0], box(primary ? YELLOW : WHITE, false));
        out.setBackground(state);
        out.setFocusable(true);
        out.setClickable(true);
        out.setOnClickListener(v -> click.run());
        parent.addView(out, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gap(parent, 9);
        return out;
    }

    /**
     * next 0 to 3 picks the tab; any other value falls through to the account tab.
     */
    void open(int next) {
        tab = next;
        menu.removeAllViews();
        content.removeAllViews();
        scroll.scrollTo(0, 0);
        status = info = null;
        menu.addView(label("KOSA", 30, INK));
        menu.addView(label("VPN для телевизора", 13, MUTED));
        gap(menu, 22);
        String[] names = {"Подключение", "Серверы", "Маршруты", "Аккаунт"};
        for (int i = 0; i < names.length; i++) {
            int index = i;
            // index copies i because the lambda needs an effectively final value. The ids 500 + i
            // let the last line refocus the current tab's button, which is drawn as primary.
            action(menu, names[i], i == tab, () -> open(index)).setId(500 + i);
        }
        if (tab == 0) home();
        else if (tab == 1) servers();
        else if (tab == 2) routing();
        else account();
        // The info line is added after the tab's own views so it sits at the end of the content.
        info = label("", 13, MUTED);
        gap(content, 8);
        content.addView(info);
        // Recorded before update, so the update at the end of this rebuild sees no score change
        // and does not reopen the server tab.
        revision = Integer.toString(Tunnel.scoreRevision);
        update();
        menu.findViewById(500 + tab).requestFocus();
    }

    void title(String text) {
        content.addView(label(text, 28, INK));
        gap(content, 14);
    }

    void home() {
        title("Защищённое подключение");
        status = label("", 25, INK);
        content.addView(status);
        detail = label("", 16, MUTED);
        content.addView(detail);
        gap(content, 18);
        power = action(content, "Подключить VPN", true, main::connect);
        power.setId(600);
        action(content, "Сменить сервер", false, () -> open(1));
        content.addView(label("Выберите кнопку стрелками на пульте и нажмите OK. В режиме «Автовыбор» приложение сравнивает маршруты и включает резерв при сбое.", 15, MUTED));
        // The first-launch hint shows only when neither a session nor a saved profile list is
        // stored.
        if (!main.account.prefs.contains("session") && !main.account.prefs.contains("profiles")) {
            gap(content, 12);
            content.addView(label("Первый запуск: откройте tv-setup.example/tv.html на телефоне, создайте аккаунт. Здесь войдите с той же почтой.", 16, INK));
        }
    }

    void pick(String remark) {
        // An empty route stands for automatic selection, as stored by the first button on the
        // server tab.
        main.account.prefs.edit().putString("route", remark).apply();
        open(0);
        // main.startTunnel is called only while Tunnel.active, so picking a server while
        // disconnected does not start one.
        if (Tunnel.active) main.startTunnel();
    }

    void servers() {
        title("Серверы");
        String selected = main.account.prefs.getString("route", "");
        action(content, "Автовыбор · проверенный маршрут", selected.isEmpty(), () -> pick(""));
        try {
            // Profiles come from the stored JSON list, which defaults to an empty array. A
            // malformed entry stops the list at that point, while the two actions below are still
            // added.
            JSONArray profiles = new JSONArray(main.account.prefs.getString("profiles", "[]"));
            for (int i = 0; i < profiles.length(); i++) {
                String remark = profiles.getJSONObject(i).getString("remarks");
                Integer latency = Tunnel.latencies.get(remark);
                // A missing result adds no suffix, and a negative one marks the route unreachable
                // on this network. Otherwise the value is shown in ms: 85 gives " · HTTPS 85 мс".
                String suffix = latency == null ? "" : latency < 0 ? " · недоступен в этой сети" : " · HTTPS " + latency + " мс";
                action(content, remark + suffix, remark.equals(selected), () -> pick(remark));
            }
        } catch (JSONException ignored) {}
        action(content, "Проверить маршруты", false, main::checkLatency);
        action(content, "Обновить подписку", false, () -> main.run(() -> {
            main.account.refresh();
            main.ui.post(() -> open(1));
            return "Список обновлён";
        }));
    }

    void routing() {
        title("Что направлять через VPN");
        content.addView(label("Выберите сервис и нажмите OK, чтобы изменить правило.", 15, MUTED));
        gap(content, 12);
        for (Split.Item item : Split.items) {
            // vpn is read at build time. Each click stores its opposite and rebuilds the tab, so
            // the captured value is current for the next click.
            boolean vpn = Split.vpn(main, item);
            action(content, item.name + " · " + (vpn ? "VPN" : "напрямую"), false, () -> {
                Split.prefs(main).edit().putBoolean(item.key, !vpn).apply();
                open(2);
            });
        }
        for (Map.Entry<String, Boolean> entry : Split.custom(main).entrySet()) {
            boolean vpn = entry.getValue();
            action(content, entry.getKey() + " · " + (vpn ? "VPN" : "напрямую"), false, () -> {
                Split.prefs(main).edit().putBoolean("domain:" + entry.getKey(), !vpn).apply();
                open(2);
            });
        }
        action(content, "Добавить домен", false, () -> main.prompt("Добавить домен", "example.com", InputType.TYPE_CLASS_TEXT, value -> {
            try {
                Split.prefs(main).edit().putBoolean("domain:" + Split.domain(value), true).apply();
                open(2);
            } catch (IllegalArgumentException invalid) {
                main.note = invalid.getMessage();
                update();
            }
        }));
        action(content, "Применить настройки", true, () -> {
            // Toggles are already saved; this button calls startTunnel only while Tunnel.active
            // and sets the note that update shows in the info line.
            if (Tunnel.active) main.startTunnel();
            main.note = "Настройки сохранены";
            update();
        });
    }

    void account() {
        title("Один аккаунт для всех устройств");
        boolean signed = main.account.prefs.contains("session");
        content.addView(label(signed ? main.account.prefs.getString("email", "") : "Войдите с почтой от KOSA. Код придёт в письмо.", 18, INK));
        gap(content, 10);
        if (signed) {
            content.addView(label(main.account.prefs.getString("term", ""), 16, MUTED));
            action(content, "Обновить доступ / выйти", false, main::accountMenu);
            action(content, "Оплатить подписку", false, main::buy);
            if (!main.account.prefs.getString("cabinet", "").isEmpty())
                action(content, "Управление", false, main::management);
        } else {
            action(content, "Войти по почте", true, main::login);
        }
        action(content, "Регистрация и оплата", false, () -> new AlertDialog.Builder(main).setTitle("Продолжите на телефоне").setMessage("Откройте tv-setup.example/tv.html на телефоне или компьютере. Создайте аккаунт или оплатите подписку. Затем вернитесь сюда и войдите с той же почтой — доступ появится автоматически.").setPositiveButton("Понятно", null).show());
        content.addView(label("Подписка включает до 10 устройств. Установщик не содержит чужих аккаунтов или готовых ключей.", 15, MUTED));
    }

    void update() {
        if (tab == 0) {
            // Checking outranks active, and the power button offers to disconnect while a check
            // runs as well.
            status.setText(Tunnel.checking ? "Проверяем подключение" : Tunnel.active ? "VPN включён" : "VPN выключен");
            detail.setText(Tunnel.status);
            power.setText(Tunnel.active || Tunnel.checking ? "Отключить VPN" : "Подключить VPN");
        }
        // The info line shows, in priority order, a waiting message while main is working, then
        // any survey status, then main's note.
        if (info != null) info.setText(main.working ? "Подождите…" : !Tunnel.surveyStatus.isEmpty() ? Tunnel.surveyStatus : main.note);
        // The server tab reloads when scores changed since it was built. open scrolls to the top,
        // so the offset is saved first and restored once the new layout is posted.
        if (tab == 1 && !revision.equals(Integer.toString(Tunnel.scoreRevision))) {
            int y = scroll.getScrollY();
            open(1);
            scroll.post(() -> scroll.scrollTo(0, y));
        }
    }
}
