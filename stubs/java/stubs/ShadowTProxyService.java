/*
 * Stand-in for the native tun bridge (libhev-socks5-tunnel behind TProxyService's native methods),
 * as a Robolectric shadow. Start reads the tun.yaml that Tunnel wrote, logs in to the SOCKS5
 * inbound it names with its username and password, and keeps that connection open while running;
 * a closed inbound stops it. The stats count the bytes it moved on that connection.
 */
package stubs;

import com.belvetec.ang.service.TProxyService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TProxyService.class)
public class ShadowTProxyService {
    static volatile Socket inbound;
    static volatile boolean running;
    static volatile long sent, received;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean TProxyStartService(String configPath, int fd) {
        TProxyStopService();
        try {
            // The socks5 section's "key: value" lines, quotes removed.
            Map<String, String> socks = new HashMap<>();
            boolean inside = false;
            for (String line : Files.readAllLines(Path.of(configPath))) {
                if (!line.startsWith(" ")) inside = line.equals("socks5:");
                else if (inside && line.contains(":"))
                    socks.put(line.substring(0, line.indexOf(':')).trim(),
                            line.substring(line.indexOf(':') + 1).trim().replace("'", ""));
            }
            byte[] user = socks.get("username").getBytes(StandardCharsets.UTF_8);
            byte[] pass = socks.get("password").getBytes(StandardCharsets.UTF_8);
            Socket socket = new Socket(socks.get("address"), Integer.parseInt(socks.get("port")));
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] login = new byte[3 + user.length + pass.length];
            login[0] = 1;
            login[1] = (byte) user.length;
            System.arraycopy(user, 0, login, 2, user.length);
            login[2 + user.length] = (byte) pass.length;
            System.arraycopy(pass, 0, login, 3 + user.length, pass.length);
            out.write(new byte[]{5, 1, 2});
            sent = 3;
            if (in.readUnsignedShort() != 0x0502) throw new IOException("SOCKS");
            out.write(login);
            sent += login.length;
            received = 2;
            if (in.readUnsignedShort() != 0x0100) throw new IOException("SOCKS auth");
            received += 2;
            inbound = socket;
            running = true;
            new Thread(() -> {
                try (InputStream stream = socket.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = stream.read(buffer)) != -1; ) received += read;
                } catch (IOException ignored) {
                }
                if (inbound == socket) running = false;
            }, "tun-bridge").start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean TProxyStopService() {
        Socket socket = inbound;
        inbound = null;
        running = false;
        if (socket != null) try {
            socket.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    /** tx packets, tx bytes, rx packets, rx bytes, as the native library orders them. */
    @Implementation
    protected static long[] TProxyGetStats() {
        return new long[]{sent > 0 ? 1 : 0, sent, received > 0 ? 1 : 0, received};
    }

    @Implementation
    protected static boolean TProxyIsRunning() {
        return running;
    }
}
