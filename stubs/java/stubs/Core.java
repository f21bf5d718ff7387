/*
 * Stand-in for the xray core binary (stubs/core/libxray.so runs it). It reads the JSON config from
 * stdin, opens the SOCKS5 inbound it names with its username/password account, and routes each
 * CONNECT by the config's routing rules (full:, domain:, keyword: or a plain substring) to an
 * outbound tag: a blackhole outbound refuses the request, anything else is relayed directly to the
 * same port on this machine, where the portal stand-in answers.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens only the first inbound and checks only its first account, whereas the real core opens
 * every inbound and accepts any listed account.
 */
public final class Core {
    public static void main(String[] args) throws Exception {
        JSONObject config = new JSONObject(new String(System.in.readAllBytes(), StandardCharsets.UTF_8));
        JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
        JSONObject account = inbound.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0);
        String listen = inbound.optString("listen");
        try (ServerSocket server = new ServerSocket(inbound.getInt("port"), 50,
                InetAddress.getByName(listen.isEmpty() ? "127.0.0.1" : listen))) {
            for (;;) {
                Socket client = server.accept();
                new Thread(() -> serve(config, account, client)).start();
            }
        }
    }

    static boolean matches(String rule, String host) {
        if (rule.startsWith("full:")) return host.equals(rule.substring(5));
        if (rule.startsWith("domain:")) return host.equals(rule.substring(7)) || host.endsWith("." + rule.substring(7));
        if (rule.startsWith("keyword:")) return host.contains(rule.substring(8));
        // Other prefixes the real core knows, such as regexp: or geosite:, fall through to a
        // substring test of the whole rule text.
        return host.contains(rule);
    }

    /** The outbound the first matching rule names, or the first outbound as the core does. */
    static JSONObject route(JSONObject config, String host) throws JSONException {
        JSONArray outbounds = config.getJSONArray("outbounds");
        JSONObject routing = config.optJSONObject("routing");
        JSONArray rules = routing == null ? new JSONArray() : routing.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // Only each rule's domain list is consulted; the real core also matches a rule's ip,
            // port and other fields.
            JSONArray domains = rule.optJSONArray("domain");
            for (int j = 0; domains != null && j < domains.length(); j++)
                if (matches(domains.getString(j), host))
                    for (int k = 0; k < outbounds.length(); k++)
                        if (outbounds.getJSONObject(k).optString("tag").equals(rule.optString("outboundTag")))
                            return outbounds.getJSONObject(k);
        }
        return outbounds.getJSONObject(0);
    }

    static void serve(JSONObject config, JSONObject account, Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            // Method 2 is chosen even if the client never offered it, though RFC 1928 lets a
            // server pick only among offered methods.
            out.write(new byte[]{5, 2});
            // RFC 1929 username/password sub-negotiation
            in.readUnsignedByte();
            byte[] user = new byte[in.readUnsignedByte()];
            in.readFully(user);
            byte[] pass = new byte[in.readUnsignedByte()];
            in.readFully(pass);
            boolean allowed = account.getString("user").equals(new String(user, StandardCharsets.UTF_8))
                    && account.getString("pass").equals(new String(pass, StandardCharsets.UTF_8));
            out.write(new byte[]{1, (byte) (allowed ? 0 : 1)});
            if (!allowed) return;
            byte[] request = new byte[4];
            in.readFully(request);
            String host;
            if (request[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[request[3] == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = in.readUnsignedShort();
            if (request[1] != 1 || "blackhole".equals(route(config, host).optString("protocol"))) {
                out.write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
                out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
                Thread back = new Thread(() -> copy(target, client));
                back.start();
                copy(client, target);
                back.join();
            } catch (IOException refused) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            }
        } catch (Exception ignored) {
        }
    }

    static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
