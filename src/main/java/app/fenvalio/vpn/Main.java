/*
 * Runs the main screen of a VPN client. It handles sign-in with an emailed code, the account and
 * subscription summary, buying a plan, checking route latency, and starting or stopping the tunnel
 * service. Network work goes through run(), which hands jobs to a single-thread executor and
 * reports each job's string result back on the main thread as note before redrawing the Screen.
 * State that outlives the activity is kept in account.prefs (session, email, url, profiles,
 * pendingMail, order), and both threads read and write it. While the activity is resumed, a
 * repeating tick redraws the screen every 1.2 seconds.
 */
package app.fenvalio.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Main extends Activity {
    /**
     * A background job whose returned string becomes the status note; if it throws, run() shows
     * the exception message instead.
     */
    interface Work { String go() throws Exception; }
    /**
     * Receives the trimmed text the user confirmed in prompt().
     */
    interface Entry { void accepted(String value); }

    /**
     * There is one worker thread, so jobs from run() and refreshSavedRoutes() execute in
     * submission order and never overlap.
     */
    final ExecutorService queue = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    Account account;
    Screen screen;
    /**
     * run() sets this on the main thread and clears it in the callback it posts back, so it stays
     * true for the whole life of a job.
     */
    boolean working;
    String note = "";

    /**
     * The tick reposts itself every 1200 ms; onResume removes any pending copy before posting so
     * only one chain exists, and onPause stops it.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (isFinishing()) return;
            render();
            ui.postDelayed(this, 1_200);
        }
    };

    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75, dp(16) = round(44.0) = 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        account = new Account(this);
        screen = new Screen(this);
        if (state != null) screen.open(state.getInt("tab", 0));
        // Resume an unfinished sign-in after the user came back from the mail app
        String pending = account.prefs.getString("pendingMail", "");
        // Reopens the code dialog only when a sign-in mail was sent and no session was stored
        // afterwards.
        if (!pending.isEmpty() && !account.prefs.contains("session")) {
            screen.open(3);
            // Posted so the dialog is built after onCreate has returned and the screen is set up.
            ui.post(() -> enterCode(pending, ""));
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("tab", screen.tab);
    }

    @Override public void onResume() {
        super.onResume();
        ui.removeCallbacks(tick);
        ui.post(tick);
        // buy() stores this order id; with no order the saved routes may be refreshed, otherwise
        // the payment status is polled.
        String order = account.prefs.getString("order", "");
        if (order.isEmpty()) refreshSavedRoutes();
        // If another job is running the check is skipped; it happens again on the next resume
        // because the order id stays saved.
        if (!order.isEmpty() && !working) {
            run(() -> {
                JSONObject status = account.api("payment/status", Account.obj("id", order));
                String state = status.optString("status");
                if ("paid".equals(state)) {
                    // The order is removed before refreshAccount(), so a failing refresh shows its
                    // error but the order is not polled again.
                    account.prefs.edit().remove("order").apply();
                    refreshAccount();
                    return "Оплата подтверждена";
                }
                // Failed and refunded orders are dropped; any other status keeps the id for the
                // next resume.
                if ("failed".equals(state) || "refunded".equals(state)) {
                    account.prefs.edit().remove("order").apply();
                }
                return "pending".equals(state) ? "Ожидаем подтверждение оплаты" : "Статус оплаты: " + state;
            });
        }
    }

    void refreshSavedRoutes() {
        String subscription = account.prefs.getString("url", "");
        if (subscription.isEmpty() || !account.prefs.contains("profiles")) return;
        long now = System.currentTimeMillis();
        // At most one attempt per minute, and only when routes are older than an hour
        if (now - account.prefs.getLong("lastRouteRefreshAttempt", 0) < 60_000
                || now - account.prefs.getLong("routesUpdatedAt", 0) < 3_600_000) return;
        // The attempt is recorded before the request, so a failed refresh still blocks retries for
        // a minute.
        account.prefs.edit().putLong("lastRouteRefreshAttempt", now).apply();
        // Bypasses run(): the working flag and note are untouched and errors are silently dropped.
        queue.execute(() -> {
            try {
                account.updateExisting(subscription);
                // Reopening tab 1 redraws the route list, but only if the user is still on it.
                ui.post(() -> { if (!isDestroyed() && screen.tab == 1) screen.open(1); });
            } catch (Exception ignored) {}
        });
    }

    @Override public void onPause() { ui.removeCallbacks(tick); super.onPause(); }
    /**
     * shutdown lets queued jobs finish but accepts no new ones; their posted callbacks check
     * isDestroyed().
     */
    @Override public void onDestroy() { queue.shutdown(); super.onDestroy(); }

    void render() { if (screen != null) screen.update(); }

    void checkLatency() {
        run(() -> {
            // The network captured here is compared later to detect a change during the survey.
            String network = Tunnel.network(this);
            JSONArray profiles = new JSONArray(account.prefs.getString("profiles", "[]"));
            if (profiles.length() == 0) return "Добавьте подписку для проверки серверов";
            // The survey stops as soon as the current network differs from the starting one;
            // per-sample progress is ignored.
            RouteSurvey.Result result = RouteSurvey.run(this, profiles,
                    () -> !network.equals(Tunnel.network(this)),
                    sample -> {});
            // Scores are saved only if the network is unchanged at the end, so results are never
            // stored under a different network.
            if (network.equals(Tunnel.network(this))) Tunnel.saveScores(this, network, profiles, result);
            ui.post(() -> { if (screen.tab == 1) screen.open(1); });
            return "Проверка завершена. Указано время первого HTTPS-ответа; неполная загрузка отмечена как сбой.";
        });
    }

    void run(Work work) {
        // A call made while a job is running is dropped, not queued.
        if (working) return;
        working = true;
        render();
        queue.execute(() -> {
            String result;
            try { result = work.go(); }
            catch (Exception failed) {
                result = failed.getMessage();
                // Messages up to 170 characters are shown as-is; a null or longer message is
                // replaced by a generic one.
                if (result == null || result.length() > 170) result = "Не удалось связаться с сервисом";
            }
            String finalResult = result;
            ui.post(() -> {
                // After destruction the result is discarded and working is not reset.
                if (isDestroyed()) return;
                working = false;
                note = finalResult;
                render();
            });
        });
    }

    /**
     * The negative button only closes the dialog; the positive one passes the trimmed input to
     * entry.
     */
    void prompt(String title, String message, int type, Entry entry) {
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setInputType(type);
        input.setHint(message);
        new AlertDialog.Builder(this)
                .setTitle(title).setView(input)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Продолжить", (d, w) -> entry.accepted(input.getText().toString().trim()))
                .show();
    }

    void accountMenu() {
        // Without a session the menu is replaced by the sign-in prompt.
        if (!account.prefs.contains("session")) { login(); return; }
        new AlertDialog.Builder(this)
                .setTitle(account.prefs.getString("email", "Аккаунт"))
                .setItems(new String[]{"Обновить подписку", "Выйти"}, (d, which) -> {
                    if (which == 0) run(() -> { refreshAccount(); return "Подписка обновлена"; });
                    else run(() -> {
                        // The server logout runs first; if it throws, the tunnel keeps running,
                        // local data is kept and the error becomes the note.
                        account.api("logout", new JSONObject());
                        ui.post(() -> stopTunnel());
                        account.logout();
                        ui.post(() -> screen.open(3));
                        return "Вы вышли из аккаунта";
                    });
                }).show();
    }

    void login() {
        prompt("Введите почту", "Почта для входа", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                email -> run(() -> {
                    account.api("send-code", Account.obj("email", email));
                    // pendingMail is stored only after send-code succeeds, which is what lets
                    // onCreate reopen this dialog later.
                    account.prefs.edit().putString("pendingMail", email).apply();
                    ui.post(() -> enterCode(email, ""));
                    return "Письмо с кодом отправлено";
                }));
    }

    /**
     * The second parameter is not used.
     */
    void enterCode(String email, String ignoredPreviousStatus) {
        if (isFinishing() || isDestroyed()) return;
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("6 цифр из последнего письма");
        // Keeps the typed code out of the view's saved state.
        input.setSaveEnabled(false);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Код из письма")
                .setMessage("Отправили на " + email + ". Можно открыть почту и вернуться сюда.")
                .setView(input)
                .setPositiveButton("Войти", null)
                .setNegativeButton("Отмена", (d, w) -> account.prefs.edit().remove("pendingMail").apply())
                .setNeutralButton("Новый код", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Dismissing with Back clears pendingMail the same way the negative button does.
        dialog.setOnCancelListener(d -> account.prefs.edit().remove("pendingMail").apply());
        dialog.show();
        // Buttons get their own listeners so the dialog stays open while the request runs
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button resend = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        resend.setOnClickListener(v -> {
            if (working) return;
            // Errors are caught inside the job and shown in the dialog, so the note becomes empty
            // rather than an error.
            run(() -> {
                try {
                    account.api("send-code", Account.obj("email", email));
                    ui.post(() -> {
                        input.setText("");
                        dialog.setMessage("Новое письмо отправлено на " + email + ". Введите код из него.");
                    });
                } catch (Exception failed) {
                    ui.post(() -> dialog.setMessage(failed.getMessage()));
                }
                return "";
            });
        });
        confirm.setOnClickListener(v -> {
            if (working) return;
            String code = input.getText().toString().trim();
            // Accepts exactly six ASCII digits: "123456" passes, while "12345" or "12 3456" get an
            // inline error.
            if (!code.matches("[0-9]{6}")) { input.setError("Нужно ровно 6 цифр"); return; }
            // Every button and cancellation is disabled while the code is verified; the failure
            // branch restores all of them.
            confirm.setEnabled(false);
            resend.setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            dialog.setCancelable(false);
            dialog.setMessage("Проверяем код…");
            run(() -> {
                JSONObject response;
                try {
                    response = account.api("verify", Account.obj("email", email, "code", code, "remember", true));
                } catch (Exception failed) {
                    String problem = failed.getMessage() == null ? "Нет ответа. Попробуйте ещё раз." : failed.getMessage();
                    ui.post(() -> {
                        if (isDestroyed()) return;
                        dialog.setMessage(problem);
                        confirm.setEnabled(true);
                        resend.setEnabled(true);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(false);
                        input.selectAll();
                    });
                    // On failure the job ends here, leaving stored prefs untouched and the dialog
                    // open for another try.
                    return problem;
                }
                String oldSubscription = account.prefs.getString("url", "");
                SharedPreferences.Editor editor = account.prefs.edit();
                // Keep the device id from the previous subscription path
                if (!oldSubscription.isEmpty()) {
                    // The device id is the fourth element of the split path, e.g. "/sub/x/DEV/y"
                    // splits into ["", "sub", "x", "DEV", "y"] (length 5), so "DEV" is kept; any
                    // other shape is skipped.
                    try { String[] p = Account.subscription(oldSubscription).getPath().split("/"); if (p.length == 5) editor.putString("device", p[3]); } catch (Exception ignored) {}
                }
                // Clears the previous account's profiles, url and route, and commits synchronously
                // on the worker thread before the summary and refresh run.
                editor.putString("email", email).remove("pendingMail")
                        .remove("profiles").remove("url").remove("route").commit();
                applySummary(response);
                // The dialog closes once verify succeeds, before the refresh, because the session
                // is already valid even if the refresh fails.
                ui.post(() -> { if (isDestroyed()) return; dialog.dismiss(); screen.open(3); });
                try {
                    refreshAccount();
                    // A tunnel that is already up is restarted so it uses the new account's
                    // profiles.
                    if (Tunnel.active) ui.post(this::startTunnel);
                    return "Вы вошли в KOSA";
                } catch (Exception softFailure) {
                    // If the refresh failed and no profiles remain, the running tunnel is stopped.
                    if (!account.prefs.contains("profiles")) ui.post(this::stopTunnel);
                    return "Вы вошли. Профили можно обновить в аккаунте.";
                }
            });
        });
    }

    void applySummary(JSONObject summary) {
        JSONObject subscription = summary.optJSONObject("subscription");
        // until is compared with the current time in milliseconds; a missing value reads as 0 and
        // counts as inactive.
        boolean active = subscription != null && subscription.optLong("until") > System.currentTimeMillis();
        String term = active
                ? (subscription.optBoolean("lifetime") ? "Пожизненный доступ"
                : "Доступ до " + DateFormat.getDateInstance().format(new Date(subscription.optLong("until"))))
                : "Активной подписки нет";
        account.prefs.edit().putString("term", term)
                .putString("cabinet", summary.optString("cabinetPath"))
                .putBoolean("lifetime", active && subscription.optBoolean("lifetime")).apply();
    }

    void refreshAccount() throws Exception {
        JSONObject summary = account.api("me", Account.obj("fast", true));
        applySummary(summary);
        JSONObject subscription = summary.optJSONObject("subscription");
        // With an expired or missing subscription, the cached profiles and url are removed, so
        // connect() has nothing to use.
        if (subscription != null && subscription.optLong("until") > System.currentTimeMillis()) account.refresh();
        else account.prefs.edit().remove("profiles").remove("url").apply();
    }

    void management() {
        run(() -> {
            JSONObject summary = account.api("admin/manage/summary", new JSONObject());
            // The server's ownerView flag decides which menu is shown.
            boolean owner = summary.optBoolean("ownerView");
            ui.post(() -> new AlertDialog.Builder(this)
                    .setTitle(owner ? "Управление KOSA" : "Управление клиентами")
                    .setItems(owner
                            ? new String[]{"Обзор", "Клиенты и доступы", "Счета и оплаты", "Пожизненная ссылка · поделиться", "Все функции владельца", "Telegram и обращения"}
                            : new String[]{"Обзор", "Клиенты и доступы", "Счета и оплаты"},
                            (d, item) -> {
                                // Index 3 exists only in the owner list (the other list has
                                // indices 0 to 2); every other item opens Console with the index
                                // as the page.
                                if (item == 3) prompt("Кому предназначена ссылка?", "Имя или пометка", InputType.TYPE_CLASS_TEXT, label -> run(() -> {
                                    JSONObject invite = account.api("admin/lifetime/invite", Account.obj("label", label));
                                    String url = invite.getString("url");
                                    // A link that does not match the expected pattern is never
                                    // shared; the thrown message becomes the note.
                                    if (!url.matches("https://vpn-service[.]example/lifetime[.]html#gift=[a-f0-9]+[.][a-f0-9]+")) {
                                        throw new Exception("Неверная ссылка");
                                    }
                                    ui.post(() -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                            .putExtra(Intent.EXTRA_TEXT, "Ваш пожизненный доступ к KOSA VPN: " + url), "Отправить приглашение")));
                                    return "Приглашение создано";
                                }));
                                else startActivity(new Intent(this, Console.class).putExtra("page", item));
                            })
                    .show());
            // The menu is shown from a posted callback, so the job itself leaves an empty note.
            return "";
        });
    }

    void buy() {
        if (!account.prefs.contains("session")) { login(); return; }
        run(() -> {
            JSONObject catalog = account.api("catalog", new JSONObject());
            JSONArray plans = catalog.getJSONArray("plans");
            // Disabled payment or an empty plan list ends the job with this message as the note.
            if (!catalog.optBoolean("paymentEnabled") || plans.length() == 0)
                throw new Exception("Оплата временно недоступна");
            String[] names = new String[plans.length()];
            String[] ids = new String[plans.length()];
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                // Labels read as name · price ₽; a plan without an integer price or an id throws
                // and fails the whole catalog.
                names[i] = plan.optString("name") + " · " + plan.getInt("price") + " ₽";
                ids[i] = plan.getString("id");
            }
            ui.post(() -> new AlertDialog.Builder(this)
                    .setTitle("Семейная подписка")
                    .setItems(names, (d, i) -> run(() -> {
                        JSONObject order = account.api("order", Account.obj("tariff", ids[i], "pay", "platega", "setupPath", "/android.html"));
                        Uri payment = Uri.parse(order.getString("redirect"));
                        // The redirect is opened only if it is https and its host is one of the
                        // two expected payment hosts.
                        if (!"https".equals(payment.getScheme()) || !("pay.platega.io".equals(payment.getHost()) || "app.platega.io".equals(payment.getHost())))
                            throw new Exception("Некорректная ссылка оплаты");
                        // The order id is saved so onResume polls its status when the user returns
                        // from payment.
                        account.prefs.edit().putString("order", order.getString("orderId")).apply();
                        ui.post(() -> startActivity(new Intent(Intent.ACTION_VIEW, payment)));
                        return "После оплаты вернитесь в KOSA VPN";
                    }))
                    .show());
            // The job's note is shown while the plan list is open.
            return "Выберите срок подписки";
        });
    }

    void connect() {
        // While the tunnel is active or still checking, the button acts as disconnect.
        if (Tunnel.active || Tunnel.checking) { stopTunnel(); return; }
        if (!account.prefs.contains("profiles")) {
            // With a session but no profiles, the account is refreshed first, and consent follows
            // only if profiles appeared.
            if (account.prefs.contains("session")) run(() -> { refreshAccount(); if (account.prefs.contains("profiles")) ui.post(this::consent); return ""; });
            else login();
            return;
        }
        consent();
    }

    void consent() {
        // prepare returns null when VPN permission is already granted; otherwise its Intent asks
        // the user, and the answer arrives in onActivityResult.
        Intent prepared = VpnService.prepare(this);
        if (prepared == null) startTunnel();
        else startActivityForResult(prepared, 71);
    }

    void startTunnel() { startForegroundService(new Intent(this, Tunnel.class)); }
    void stopTunnel() {
        // The stop action is sent only while the tunnel is active or checking.
        if (Tunnel.active || Tunnel.checking) startService(new Intent(this, Tunnel.class).setAction(Tunnel.STOP));
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 71 is the request code consent() uses; a refused permission leaves the tunnel off.
        if (request == 71 && result == RESULT_OK) startTunnel();
    }
}
