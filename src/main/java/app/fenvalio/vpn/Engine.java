package app.fenvalio.vpn;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Engine implements AutoCloseable {
    static final String CHECK = "check.example";
    static final ScheduledThreadPoolExecutor deadlines =
            new ScheduledThreadPoolExecutor(1);
    final Process process;
    final int port;
    final String password = UUID.randomUUID().toString().replace("-", "");
    static {
        deadlines.setRemoveOnCancelPolicy(true);
    }

    Engine(Context context, JSONObject profile) throws Exception {
        validate(profile);
        assets(context);
        try (ServerSocket s = new ServerSocket(0, 1,
                InetAddress.getByName(""))) {
            port = s.getLocalPort();
        }
        JSONObject root = new JSONObject();
        for (String key : new String[]{"dns", "routing", "outbounds"})
            if (profile.has(key)) root.put(key,
                    new JSONTokener(profile.get(key).toString()).nextValue());
        Split.apply(context, root);
        JSONArray inbounds = new JSONArray().put(Account.obj("listen", "",
                "port", port, "protocol", "socks", "tag", "socks", "settings",
                Account.obj("auth", "password", "udp", true,
                "accounts", new JSONArray().put(Account.obj("user", "kosa", "pass", password))),
                "sniffing", Account.obj("enabled", true, "routeOnly", true,
                "destOverride", new JSONArray().put("tls").put("http")
                        .put("quic"))));
        root.put("inbounds", inbounds);
        root.put("log", Account.obj("loglevel", "none"));
        ProcessBuilder builder = new ProcessBuilder(new File(
                context.getApplicationInfo().nativeLibraryDir, "libxray.so").toString(),
                "run", "-format", "json", "", "stdin:");
        builder.environment().put("XRAY_LOCATION_ASSET",
                context.getFilesDir().toString());
        builder.redirectErrorStream(true);
        process = builder.start();
        // Drain the core's output so it never blocks on a full pipe.
        new Thread(() -> {
            try (InputStream is = process.getInputStream()) {
                while (is.read(new byte[1024]) != -1) {
                }
            } catch (IOException ignored) {
            }
        }, "core-status").start();
        try {
            try (OutputStream os = process.getOutputStream()) {
                os.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
            for (int i = 0; i < 80; i++) {
                if (!process.isAlive())
                    throw new IOException("Ядро отклонило профиль");
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("", port), 100);
                    return;
                } catch (IOException ignored) {
                }
                Thread.sleep(50);
            }
            throw new IOException("Ядро не запустилось");
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private static synchronized void assets(Context context) throws IOException {
        for (String name : new String[]{"", "geosite.dat"}) {
            File target = new File(context.getFilesDir(), name);
            if (target.exists() && target.length() > 0) continue;
            File partial = new File(context.getFilesDir(), name + ".partial");
            try (InputStream in = context.getAssets().open(name);
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            if (!partial.renameTo(target)) throw new IOException("Ошибка подготовки геоданных");
        }
    }

    static void validate(JSONObject profile) throws Exception {
        JSONArray outbounds = profile.getJSONArray("outbounds");
        boolean hasProxy = false;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String protocol = outbound.getString("protocol");
            if (Arrays.asList("dns", "blackhole", "freedom").contains(protocol))
                continue;
            if (!Arrays.asList("vless", "hysteria", "shadowsocks").contains(protocol))
                throw new IOException("Протокол пока не поддерживается");
            JSONObject stream = outbound.optJSONObject("streamSettings");
            String security = stream == null ? "" : stream.optString("security");
            if (!"shadowsocks".equals(protocol) && !security.equals("tls") && !security.equals("reality"))
                throw new IOException("Требуется защищённый транспорт");
            if (stream != null && stream.optJSONObject("tlsSettings") != null &&
                    stream.getJSONObject("tlsSettings").optBoolean("allowInsecure"))
                throw new IOException("Сервер отключает проверку сертификата");
            hasProxy |= outbound.optString("tag").equals("proxy");
        }
        if (!hasProxy) throw new IOException("");
    }


    static String header(InputStream stream) throws IOException {
        StringBuilder line = new StringBuilder();
        for (;;) {
            int value = stream.read();
            if (value == -1) throw new EOFException();
            if (value == '\n') return line.toString();
            if (value != '\r') line.append((char) value);
            if (line.length() > 4096) throw new IOException("Заголовок слишком длинный");
        }
    }

    int probe() throws Exception {
        return probe(false);
    }

    int probe(boolean bulk) throws Exception {
        return probeBytes(bulk ? 256 * 1024 : 0);
    }

    int probeBytes(int bulkBytes) throws Exception {
        long started = SystemClock.elapsedRealtime();
        try (Socket socket = new Socket()) {
            ScheduledFuture<?> cancel = deadlines.schedule(() -> {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }, bulkBytes > 0 ? 18 : 9, TimeUnit.SECONDS);
            try {
                socket.connect(new InetSocketAddress("", port), 1200);
                socket.setSoTimeout(5500);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // SOCKS5 greeting, username/password auth, then CONNECT by domain name.
                out.write(new byte[]{5, 1, 2});
                if (in.readUnsignedShort() != 0x0502) throw new IOException("SOCKS");
                out.writeByte(1);
                out.writeByte(4);
                out.writeBytes("kosa");
                out.writeByte(password.length());
                out.writeBytes(password);
                if (in.readUnsignedShort() != 0x0100) throw new IOException("SOCKS auth");
                out.write(new byte[]{5, 1, 0, 3});
                out.writeByte(CHECK.length());
                out.writeBytes(CHECK);
                out.writeShort(443);
                if (in.readUnsignedShort() != 0x0500) throw new IOException("Нет связи");
                in.readByte();
                byte type = in.readByte();
                int remaining = type == 1 ? 4 : type == 4 ? 16 :
                        in.readUnsignedByte();
                in.readFully(new byte[remaining + 2]);
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, CHECK, 443, true);
                long finished;
                try {
                    SSLParameters params = tls.getSSLParameters();
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    tls.setSSLParameters(params);
                    tls.setSoTimeout(5500);
                    tls.startHandshake();
                    tls.getOutputStream().write(("GET /connection-check/" +
                            (bulkBytes > 0 ? "file" : "ping") + " HTTP/1.1\r\nHost: " + CHECK +
                            "\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    BufferedInputStream source = new BufferedInputStream(tls.getInputStream(), 8192);
                    String status = header(source);
                    if (status == null || !status.matches("HTTP/1\\.[01] 200.*"))
                        throw new IOException("Ошибка контрольного сервера");
                    int length = -1;
                    for (int i = 0, confirmed = 0, chunked = 0;; i++) {
                        String line = header(source);
                        if (line.isEmpty()) {
                            if (confirmed == 0) throw new IOException("");
                            if (bulkBytes > 0) {
                                if (length >= 0 && length != 256 * 1024)
                                    throw new IOException("Неверный размер");
                                byte[] chunk = new byte[8192];
                                int left = bulkBytes;
                                int chunkLeft = 0;
                                while (left > 0) {
                                    if (chunked != 0 && chunkLeft == 0) {
                                        String sizeLine = header(source);
                                        chunkLeft = Integer.parseInt(
                                                sizeLine.split(";", 2)[0].trim(), 16);
                                        if (chunkLeft <= 0) throw new EOFException();
                                    }
                                    int allowed = chunked != 0 ? chunkLeft : left;
                                    int read = source.read(chunk, 0, Math.min(chunk.length,
                                            Math.min(left, allowed)));
                                    if (read <= 0) throw new EOFException();
                                    left -= read;
                                    if (chunked != 0) {
                                        chunkLeft -= read;
                                        if (chunkLeft == 0 && !header(source).isEmpty())
                                            throw new IOException("Ошибка HTTP");
                                    }
                                }
                            }
                            finished = SystemClock.elapsedRealtime();
                            break;
                        }
                        if (i == 80) throw new IOException("");
                        if (line.equalsIgnoreCase("X-Kosa-Exit: confirmed")) confirmed = 1;
                        if (line.toLowerCase(Locale.US).startsWith("content-length:"))
                            length = Integer.parseInt(line.substring(15).trim());
                        if (line.equalsIgnoreCase("Transfer-Encoding: chunked")) chunked = 1;
                    }
                } finally {
                    tls.close();
                }
                return (int) (finished - started);
            } finally {
                cancel.cancel(false);
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
        try {
            if (!process.waitFor(1, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

}
