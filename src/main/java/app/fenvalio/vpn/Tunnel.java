/*
 * Runs an Android VPN service that picks a working proxy profile, routes all device traffic
 * through a tunnel into a local SOCKS5 engine, and keeps that connection alive. Start commands,
 * network changes and failed health checks bump a generation counter and queue reconnect on one
 * worker thread; every queued task compares its captured generation with the counter, so work
 * belonging to a superseded start, stop or revoke returns early. reconnect orders the stored
 * profiles, probes each through a fresh Engine, establishes the TUN interface, writes a config and
 * starts TProxyService, and only then swaps engines. Per-network route scores live in static maps
 * that expire after ten minutes and are saved to preferences, and in automatic mode a background
 * survey may switch to a better route.
 */
package app.fenvalio.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.belvetec.ang.service.TProxyService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Tunnel extends VpnService {
    static final String STOP = "app.fenvalio.vpn.STOP";
    /**
     * Used both as the VPN's DNS server and as the mapdns address in the tunnel config, so the two
     * always agree.
     */
    private static final String TUN_DNS = "10.77.0.2";
    static volatile Tunnel instance;
    static volatile String status = "Отключено";
    static volatile boolean active = false;
    static volatile boolean checking = false;
    /**
     * Incremented by clearScores, rememberScores and markFailed, so a reader can tell that the
     * score maps changed by comparing revisions.
     */
    static volatile int scoreRevision;
    static volatile Map<String,Integer> latencies = Collections.emptyMap();
    /**
     * Full-body transfer times in ms per remark, as passed to rememberScores.
     */
    static volatile Map<String,Integer> durations = Collections.emptyMap();
    static volatile String surveyStatus = "";
    /**
     * These four are written in the synchronized score methods and read together by scoresFor
     * under the class lock.
     */
    static String scoreNetwork = "";
    static long scoreAt;
    static Map<String,Integer> routeScores = Collections.emptyMap();
    /**
     * Hash of the profiles JSON text the scores were measured for, so an edited profile list
     * invalidates them.
     */
    static int scoreProfiles;

    ParcelFileDescriptor device;
    volatile Engine engine;
    volatile String current;
    String lastNetwork = "offline";
    /**
     * Consecutive failed health checks; two in a row trigger a fallback reconnect.
     */
    int misses;
    /**
     * Set before a full-body probe and cleared only after it succeeds, so a failed or requested
     * full check is retried on the next tick.
     */
    boolean verifyBody;
    /**
     * elapsedRealtime of the last full-body probe.
     */
    long lastLarge;
    /**
     * Serializes reconnects, health checks, optimizer switches and teardown on one thread, so they
     * never touch engine or device at the same time.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from worker so a long route survey never delays health checks or reconnects.
     */
    final ExecutorService optimizer = Executors.newSingleThreadExecutor();
    final AtomicBoolean optimizing = new AtomicBoolean();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    final AtomicInteger generation = new AtomicInteger();
    /**
     * Lets at most one health task sit in the worker queue; it is released in the task's finally
     * block.
     */
    final AtomicBoolean healthBusy = new AtomicBoolean();
    @Override public void onCreate() {
        super.onCreate();
        // Seeds the baseline so the first timer tick does not treat the network at startup as a
        // change.
        lastNetwork = network(this);
        timer.scheduleWithFixedDelay(() -> {
            var network = network(this);
            // Going offline is ignored, so a short drop back to the same network does not force a
            // reconnect.
            if ("offline".equals(network) || network.equals(lastNetwork))
                return;
            lastNetwork = network;
            // Scores are cleared even when idle because they belong to the previous network.
            clearScores();
            if ((!active && !checking) || worker.isShutdown())
                return;
            // The new generation cancels any reconnect, survey or switch still in flight; checking
            // is set before queuing so the health timer skips meanwhile.
            var id = generation.incrementAndGet();
            checking = true;
            show("Сеть изменилась · подключаемся заново");
            worker.execute(() -> reconnect(id, false));
        }, 3, 3, TimeUnit.SECONDS);
        timer.scheduleWithFixedDelay(() -> {
            if (!active || checking || worker.isShutdown()
                    || !healthBusy.compareAndSet(false, true))
                return;
            var id = generation.get();
            worker.execute(() -> {
                try {
                    // State is checked again here because it may have changed between scheduling
                    // and running on the worker.
                    if (engine == null || !active || checking)
                        return;
                    var now = SystemClock.elapsedRealtime();
                    var stats = TProxyService.TProxyGetStats();
                    // Upload grew while little came back since the last check: the route may be stalled.
                    var stalled = stats != null && stats.length >= 4
                            && sent >= 0 && stats[1] > sent
                            && stats[3] - received < 24 * 1024;
                    // Stores the counters as the baseline for the next check.
                    if (stats != null && stats.length >= 4) {
                        sent = stats[1];
                        received = stats[3];
                    }
                    try {
                        if (!TProxyService.TProxyIsRunning())
                            throw new IOException("Системный туннель остановлен");
                        // Re-check a full response body every few minutes, sooner when the route looks stalled.
                        if (!verifyBody && now - lastLarge <= 180_000
                                && (!stalled || now - lastLarge <= 45_000)) {
                            engine.probe();
                        } else {
                            lastLarge = now;
                            verifyBody = true;
                            engine.probe(true);
                            verifyBody = false;
                        }
                        misses = 0;
                        // Only failure statuses are replaced, so other text such as a probing
                        // message stays.
                        if (status.startsWith("Нет ответа") || status.startsWith("Связь прервана"))
                            show("Подключено · " + current);
                        var account = new Account(this);
                        // With no manual route, asks for a survey; optimize itself returns early
                        // while fresh scores exist.
                        if (account.prefs.getString("route", "").isEmpty())
                            optimize(generation.get(), new JSONArray(account.prefs.getString("profiles", "[]")), network(this));
                    } catch (Exception e) {
                        show("Нет ответа · " + current);
                        // Two misses at 12-second intervals mark the route failed and run a
                        // fallback reconnect inline on this worker thread, under the generation
                        // this check was queued in, so a stop meanwhile cancels it.
                        if (++misses >= 2) {
                            markFailed(network(this), current);
                            reconnect(id, true);
                        }
                    }
                } finally {
                    healthBusy.set(false);
                }
            });
        }, 12, 12, TimeUnit.SECONDS);
        instance = this;
    }
    Notification notification(String text) {
        // The channel is created on every call; creating an existing channel again is a no-op on
        // Android.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("vpn", "Подключение VPN", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens Main, and its action sends STOP back to this service.
        var open = PendingIntent.getActivity(this, 0, new Intent(this, Main.class),
                PendingIntent.FLAG_IMMUTABLE);
        var stop = PendingIntent.getService(this, 1,
                new Intent(this, Tunnel.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "vpn").setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("KOSA VPN").setContentText(text).setContentIntent(open)
                .setOngoing(true).addAction(android.R.drawable.ic_delete, "Отключить", stop).build();
    }
    void show(String text) {
        status = text;
        // Uses the same notification id as startForeground, so it replaces the foreground
        // notification in place.
        getSystemService(NotificationManager.class).notify(7, notification(text));
    }
    /**
     * -1 means no baseline yet, which keeps the stall check off until one sample is taken.
     */
    long sent = -1, received = -1;
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Every command, stop included, advances the generation and so cancels earlier work.
        var generation = this.generation.incrementAndGet();
        // A null intent is handled like STOP, so a restart by the system does not reconnect on its
        // own.
        if (intent == null || STOP.equals(intent.getAction())) {
            active = false;
            checking = false;
            status = "Отключено";
            stopSelf();
            return START_NOT_STICKY;
        }
        checking = true;
        status = "Проверяем маршруты…";
        startForeground(7, notification(status));
        worker.execute(() -> reconnect(generation, false));
        return START_NOT_STICKY;
    }
    static int[] measure(Context context, JSONObject profile) {
        return RouteSurvey.measure(context, profile);
    }
    /**
     * Returns an identifier string for the underlying network: the active network's handle when it
     * is not a VPN, otherwise the first non-VPN Internet network found, trying Wi‑Fi, Ethernet,
     * then cellular. Once this tunnel becomes the default network, the Wi‑Fi handle is still
     * returned, so bringing up the VPN is not seen as a network change.
     */
    static String network(Context context) {
        var manager = context.getSystemService(ConnectivityManager.class);
        var active = manager.getActiveNetwork();
        var capabilities = manager.getNetworkCapabilities(active);
        if (active == null || capabilities == null)
            return "offline";
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
            return Long.toString(active.getNetworkHandle());
        for (var transport : new int[] {
                NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_CELLULAR }) {
            for (var candidate : manager.getAllNetworks()) {
                var candidateCapabilities = manager.getNetworkCapabilities(candidate);
                if (candidateCapabilities != null && candidateCapabilities.hasTransport(transport)
                        && candidateCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        && candidateCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    return Long.toString(candidate.getNetworkHandle());
            }
        }
        return "offline";
    }
    static synchronized void clearScores(){ scoreNetwork=""; scoreAt=0; scoreProfiles=0; routeScores=Collections.emptyMap(); latencies=Collections.emptyMap(); durations=Collections.emptyMap(); surveyStatus=""; scoreRevision++; }
    /**
     * Scores each measured profile with RouteOrder.score from its latency and transfer, using -1
     * when the transfer is missing, and publishes unmodifiable copies stamped with the current
     * time.
     */
    static synchronized void rememberScores(String network, Map<String,Integer> latency, Map<String,Integer> transfer){ var score=new LinkedHashMap<String,Integer>(); for(var key:latency.keySet()) score.put(key, RouteOrder.score(latency.get(key), transfer.getOrDefault(key, -1))); routeScores=Collections.unmodifiableMap(score); scoreNetwork=network; scoreAt=SystemClock.elapsedRealtime(); latencies=Collections.unmodifiableMap(new LinkedHashMap<>(latency)); durations=Collections.unmodifiableMap(new LinkedHashMap<>(transfer)); scoreRevision++; }
    /**
     * Scores are returned only for the same network and an age in [0, 600000) ms. Example: scoreAt
     * 1,000,000 gives scores at 1,500,000 but an empty map at 1,600,000.
     */
    static synchronized Map<String,Integer> scoresFor(String network){ return network.equals(scoreNetwork)&&SystemClock.elapsedRealtime()>=scoreAt&&SystemClock.elapsedRealtime()-scoreAt<600_000?routeScores:Collections.emptyMap(); }
    /**
     * Other networks or a null profile are ignored; copies are edited so readers holding the old
     * maps see no change.
     */
    static synchronized void markFailed(String network,String profile){ if(!network.equals(scoreNetwork)||profile==null){return;} var score=new LinkedHashMap<>(routeScores); score.put(profile,-1); routeScores=Collections.unmodifiableMap(score); var latency=new LinkedHashMap<>(latencies); var transfer=new LinkedHashMap<>(durations); latency.put(profile,-1); transfer.put(profile,-1); latencies=Collections.unmodifiableMap(latency); durations=Collections.unmodifiableMap(transfer); scoreRevision++; }
    static synchronized void saveScores(Context context, String network, JSONArray profiles, RouteSurvey.Result result) throws Exception {
        rememberScores(network, result.latency, result.transfer);
        scoreProfiles = profiles.toString().hashCode();
        // "at" is elapsedRealtime, which restarts at boot, so after a reboot the age in loadScores
        // is usually negative and the record is rejected.
        var saved = Account.obj("network", network, "profiles", profiles.toString().hashCode(), "at", SystemClock.elapsedRealtime(),
                "latency", new JSONObject(result.latency), "transfer", new JSONObject(result.transfer));
        new Account(context).prefs.edit().putString("routeMeasurements", saved.toString()).apply();
    }
    static synchronized void loadScores(Context context, String network, JSONArray profiles) {
        // Returns early when fresh in-memory scores exist for this exact profile list; otherwise
        // state is cleared before restoring.
        if (!scoresFor(network).isEmpty() && scoreProfiles == profiles.toString().hashCode())
            return;
        clearScores();
        try {
            var saved = new JSONObject(new Account(context).prefs.getString("routeMeasurements", "{}"));
            var age = SystemClock.elapsedRealtime() - saved.getLong("at");
            // Any mismatch, stale age or missing key leaves the scores cleared, since exceptions
            // are swallowed.
            if (!network.equals(saved.getString("network")) || age < 0 || age >= 600_000
                    || saved.getInt("profiles") != profiles.toString().hashCode()) return;
            var latency = new LinkedHashMap<String,Integer>();
            var transfer = new LinkedHashMap<String,Integer>();
            var latencyJson = saved.getJSONObject("latency");
            var transferJson = saved.getJSONObject("transfer");
            // A latency key without a transfer entry throws, discarding the whole record.
            for (var keys = latencyJson.keys(); keys.hasNext();) { var key = keys.next(); latency.put(key, latencyJson.getInt(key)); transfer.put(key, transferJson.getInt(key)); }
            rememberScores(network, latency, transfer);
            // rememberScores stamps the current time, so the saved time is put back to keep the
            // ten-minute window counting from the original measurement.
            scoreAt = saved.getLong("at");
            scoreProfiles = saved.getInt("profiles");
        } catch (Exception ignored) {}
    }
    void optimize(int generation, JSONArray profiles, String network) {
        // Skips when fresh scores exist or a survey is already running.
        if (optimizer.isShutdown() || !scoresFor(network).isEmpty()
                || !optimizing.compareAndSet(false, true))
            return;
        optimizer.execute(() -> {
            try {
                var scored = RouteSurvey.run(this, profiles,
                        () -> generation != this.generation.get()
                                || !network.equals(network(this))
                                || Thread.currentThread().isInterrupted(),
                        message -> surveyStatus = "Автовыбор · " + message);
                if (generation != this.generation.get()) return;
                saveScores(this, network, profiles, scored);
                // Counts profiles with a positive score out of all profiles.
                surveyStatus = "Автовыбор · доступно " + scored.scores().values().stream()
                        .filter(value -> value > 0).count() + " из " + profiles.length();
                // The switch runs on worker so it cannot overlap a reconnect, and is abandoned if
                // state changed or a manual route was chosen meanwhile.
                worker.execute(() -> {
                    if (generation != this.generation.get() || !active || checking
                            || !new Account(this).prefs.getString("route", "").isEmpty())
                        return;
                    var values = scoresFor(network);
                    // RouteOrder.candidates gets the scored profiles, no preferred or fallback
                    // route, and current, and the first result is taken.
                    var recommended = RouteOrder.candidates(new ArrayList<>(values.keySet()),
                            "", "", current, values).get(0);
                    // Switches only to a different route that RouteOrder.better ranks above the
                    // current one, treating missing scores as -1.
                    if (!recommended.equals(current) && RouteOrder.better(
                            values.getOrDefault(recommended, -1), values.getOrDefault(current, -1)))
                        reconnect(generation, false, recommended);
                });
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                // Other failures keep the running connection; the status is updated only if this
                // survey is still current.
                if (generation == this.generation.get()) surveyStatus = "Автовыбор · рабочее подключение сохранено";
            } finally {
                optimizing.set(false);
                // Any optimize call made during a superseded survey was turned away by the
                // optimizing flag, so a new survey is queued once the flag is released.
                if (generation != this.generation.get() && !worker.isShutdown())
                    worker.execute(() -> {
                        if (!active || checking || !new Account(this).prefs.getString("route", "").isEmpty()) return;
                        try { optimize(this.generation.get(), new JSONArray(new Account(this).prefs.getString("profiles", "[]")), network(this)); }
                        catch (Exception ignored) {}
                    });
            }
        });
    }
    void reconnect(int generation, boolean fallbackOnly) { reconnect(generation, fallbackOnly, ""); }
    void reconnect(int generation, boolean fallbackOnly, String selected) {
        // A stale generation exits before doing anything.
        if (generation != this.generation.get()) return;
        checking = true;
        var account = new Account(this);
        try {
            var profiles = new JSONArray(account.prefs.getString("profiles", "[]"));
            var manual = account.prefs.getString("route", "");
            var available = new LinkedHashMap<String, JSONObject>();
            for (var i = 0; i < profiles.length(); i++) {
                var profile = profiles.getJSONObject(i);
                // Profiles are keyed by remarks; a duplicate name replaces the earlier profile but
                // keeps its position.
                available.put(profile.getString("remarks"), profile);
            }
            // Automatic mode applies when no route is chosen or the chosen one is no longer in the
            // list.
            var auto = manual.isEmpty() || !available.containsKey(manual);
            if (available.isEmpty()) throw new IOException("Обновите список серверов");
            var network = network(this);
            loadScores(this, network, profiles);
            // The last working route is used only if it was remembered on this same network.
            var workingRoute = network.equals(account.prefs.getString("workingNetwork", ""))
                    ? account.prefs.getString("workingRoute", "") : "";
            var ordered = RouteOrder.candidates(new ArrayList<>(available.keySet()),
                    selected.isEmpty() ? auto ? "" : manual : selected, fallbackOnly ? current : "",
                    workingRoute, scoresFor(network));
            if (generation != this.generation.get()) return;
            for (var candidate : ordered) {
                if (generation != this.generation.get()) return;
                var profile = available.get(candidate);
                // A candidate other than a chosen manual route counts as a fallback.
                var fallback = !auto && !candidate.equals(manual);
                show((fallbackOnly || fallback ? "Проверяем резерв · " : "Проверяем · ")
                        + candidate);
                Engine next = null;
                try {
                    // Both probes run before the TUN is touched, so a dead profile never disturbs
                    // the current tunnel.
                    next = new Engine(this, profile);
                    var ping = next.probe();
                    next.probe(true);
                    // Probes take time, so the generation is checked again before building the
                    // interface.
                    if (generation != this.generation.get()) {
                        next.close();
                        return;
                    }
                    var bypass = Split.bypass(this);
                    // Default IPv4 and IPv6 routes send all traffic into the tunnel, with an MTU
                    // matching the config written below.
                    var builder = new VpnService.Builder().setSession("KOSA VPN").setMtu(1280)
                            .addAddress("10.77.0.1", 30).addAddress("fd77:4b::1", 126)
                            .addRoute("0.0.0.0", 0).addRoute("::", 0).addDnsServer(TUN_DNS);
                    // Excluding this app keeps the engine's own connections on the real network
                    // instead of looping into the tunnel.
                    builder.addDisallowedApplication(getPackageName());
                    Split.exclude(builder, bypass);
                    var opened = builder.establish();
                    // establish returns null when the app is not prepared as the VPN.
                    if (opened == null) throw new IOException("Разрешите VPN в системе");
                    // The old interface is closed only after the new one exists, and TProxyService
                    // is stopped first because it is using the old descriptor.
                    if (device != null) {
                        if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService();
                        device.close();
                    }
                    device = opened;
                    if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService();
                    // The config is rewritten on every connect with the new engine's port and
                    // password, so the tunnel forwards to next, not to the engine being replaced.
                    var file = new File(getCacheDir(), "tun.yaml");
                    try (var writer = new FileWriter(file)) {
                        writer.write("""
                                tunnel:
                                  mtu: 1280
                                  ipv4: 10.77.0.1
                                  ipv6: 'fd77:4b::1'
                                socks5:
                                  address: 127.0.0.1
                                  port: %s
                                  username: kosa
                                  password: '%s'
                                  udp: 'udp'
                                mapdns:
                                  address: %s
                                  port: 53
                                  network: 198.18.0.0
                                  netmask: 255.254.0.0
                                  cache-size: 32768
                                misc:
                                  log-level: warn
                                """.formatted(next.port, next.password, TUN_DNS));
                    }
                    if (!TProxyService.TProxyStartService(file.toString(), device.getFd()))
                        throw new IOException("Ошибка запуска VPN");
                    // Swap engines only once the system tunnel is running.
                    if (engine != null) engine.close();
                    engine = next;
                    // A stop, revoke or newer reconnect during the swap owns the state now; its
                    // teardown or reconnect releases this interface and engine.
                    if (generation != this.generation.get()) return;
                    // Health state is reset: no stall baseline, and the next forced full-body
                    // probe comes three minutes from now.
                    current = profile.getString("remarks"); misses = 0; active = true; verifyBody = false; sent = -1; received = -1; lastLarge = SystemClock.elapsedRealtime();
                    // Remembers the route per network so the next reconnect on this network tries
                    // it early.
                    account.prefs.edit().putString("workingNetwork", network)
                            .putString("workingRoute", current).apply();
                    show("Подключено · " + current + " · " + ping + " мс"
                            + (fallback ? " · резерв" : ""));
                    if (auto) optimize(generation, profiles, network);
                    return;
                } catch (Exception ignored) {
                    // After engine has been set to next, a later failure must not close the live
                    // engine.
                    if (next != null && next != engine) next.close();
                    // The failure is recorded only while this run is current, so a cancelled run
                    // leaves the scores alone.
                    if (generation == this.generation.get()) markFailed(network, candidate);
                }
            }
            throw new IOException("Серверы не ответили. Попробуйте другую сеть или повторите подключение.");
        } catch (Exception e) {
            if (generation != this.generation.get()) return;
            // A fallback that fails keeps the existing interface and engine in place.
            if (fallbackOnly && device != null) {
                show("Связь прервана · повторим проверку");
            } else if (engine != null && device != null && TProxyService.TProxyIsRunning()) {
                active = true; verifyBody = true;
                show("Связь прервана · проверяем прежний маршрут");
            } else {
                // With nothing usable left, the error becomes the status and the service stops.
                status = e.getMessage() == null ? "Ошибка подключения" : e.getMessage();
                active = false;
                stopSelf();
            }
        } finally {
            // Only the current generation clears checking, so a stale run cannot clear a flag set
            // by a newer one.
            if (generation == this.generation.get()) checking = false;
        }
    }
    @Override public void onRevoke() {
        // The generation bump cancels queued reconnects and surveys before the service stops.
        generation.incrementAndGet();
        active = false;
        status = "Разрешение VPN отозвано";
        stopSelf();
    }
    @Override public void onDestroy() {
        instance = null;
        generation.incrementAndGet();
        active = false;
        checking = false;
        surveyStatus = "";
        // Timer and optimizer are interrupted, while teardown is queued on worker so it runs after
        // any reconnect in progress rather than racing with it.
        timer.shutdownNow();
        optimizer.shutdownNow();
        worker.execute(() -> {
            if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService();
            if (device != null) try { device.close(); } catch (IOException ignored) {}
            if (engine != null) engine.close();
        });
        // shutdown, unlike shutdownNow, still lets the queued teardown task run.
        worker.shutdown();
        stopForeground(true);
        super.onDestroy();
    }
}
