/*
 * Decides which traffic bypasses the VPN, using a fixed catalog of services whose vpn flag is only
 * the default, overrides saved in the "routing" preferences under each item's key, and custom
 * domains saved as "domain:<name>" booleans. bypass() collects the package names of services set
 * to direct, and exclude() removes those apps from a VpnService.Builder. apply() rewrites a JSON
 * config by putting generated routing rules and DNS servers ahead of the config's own: one fixed
 * proxy rule first, then custom domains longest first, then proxied catalog domains, then direct
 * ones.
 */
package app.fenvalio.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Split {
    static final class Item {
        final String key, name;
        final boolean vpn;
        final String[] domains, packages;

        Item(String key, String name, boolean vpn, String domains, String packages) {
            this.key = key;
            this.name = name;
            this.vpn = vpn;
            // Domains are expected to be non-empty, while packages is checked first because
            // "".split(" ") would return [""], one empty package name, instead of no packages.
            this.domains = domains.split(" ");
            this.packages = packages.isEmpty() ? new String[0] : packages.split(" ");
        }
    }

    static final Item[] items = {
            new Item("max", "MAX · мессенджер", false,
                    "max.ru oneme.ru", "ru.oneme.app"),
            new Item("gos", "Госуслуги", false,
                    "gosuslugi.ru gu-st.ru", "ru.rostel"),
            new Item("sber", "СберБанк", false,
                    "sberbank.ru sber.ru sberbank.com sberbankonline.ru", "ru.sberbankmobile"),
            new Item("tbank", "Т-Банк", false,
                    "tbank.ru tinkoff.ru tinkoffcdn.com tbank-online.ru", "com.idamob.tinkoff.android"),
            new Item("avito", "Авито", false,
                    "avito.ru avito.st avito.com avito.net", "com.avito.android"),
            new Item("ozon", "Ozon", false,
                    "ozon.ru ozon.com ozonusercontent.com ozon.app",
                    "ru.ozon.app.android ru.ozon.fintech.finance"),
            new Item("wb", "Wildberries", false,
                    "wildberries.ru wb.ru wbbasket.ru wbstatic.net wbcontent.net",
                    "com.wildberries.ru"),
            new Item("youtube", "YouTube", true,
                    "youtube.com youtube.ru youtu.be youtube-nocookie.com googlevideo.com ytimg.com youtubei.googleapis.com",
                    "com.google.android.youtube"),
            new Item("inst", "Instagram", true,
                    "instagram.com cdninstagram.com ig.me", "com.instagram.android"),
            new Item("chatgpt", "ChatGPT", true,
                    "chatgpt.com openai.com oaistatic.com oaiusercontent.com", "com.openai.chatgpt"),
            new Item("tg", "Telegram", true,
                    "telegram.org t.me telegram.me telesco.pe telegra.ph",
                    "org.telegram.messenger org.telegram.messenger.web"),
            new Item("wa", "WhatsApp", true,
                    "whatsapp.com whatsapp.net wa.me", "com.whatsapp com.whatsapp.w4b"),
            new Item("claude", "Claude", true,
                    "claude.ai anthropic.com", "com.anthropic.claude"),
    };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("routing", Context.MODE_PRIVATE);
    }

    static boolean vpn(Context context, Item item) {
        // A saved boolean under the item's key wins, and without one the catalog's vpn flag is
        // used.
        return prefs(context).getBoolean(item.key, item.vpn);
    }

    static SortedMap<String, Boolean> custom(Context context) {
        SortedMap<String, Boolean> result = new TreeMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            // Only Boolean values are kept, and substring(7) drops the seven-character "domain:"
            // prefix, so "domain:example.com" becomes the key example.com in an alphabetically
            // sorted map.
            if (!entry.getKey().startsWith("domain:") || !(entry.getValue() instanceof Boolean)) continue;
            result.put(entry.getKey().substring(7), (Boolean) entry.getValue());
        }
        return result;
    }

    /**
     * Trims, drops one trailing dot, converts to ASCII form and lowercases, so " Example.COM. "
     * becomes "example.com". Rejected input throws IllegalArgumentException: names over 253
     * characters, names without a dot, labels longer than 63 characters, a last label that is one
     * character or starts with a digit, and .local or .localhost names.
     */
    static String domain(String raw) {
        String value = IDN.toASCII(raw.trim().replaceFirst("\\.$", ""), IDN.ALLOW_UNASSIGNED)
                .toLowerCase(Locale.ROOT);
        if (value.length() > 253
                || !value.matches("(?:[a-z0-9-]{1,63}\\.)+[a-z][a-z0-9-]{1,62}")
                || value.endsWith(".local") || value.endsWith(".localhost"))
            throw new IllegalArgumentException("Введите домен, например example.com");
        return value;
    }

    static Set<String> bypass(Context context) {
        // The TreeSet drops packages shared by several direct services and keeps the result
        // sorted.
        TreeSet<String> result = new TreeSet<>();
        for (Item item : items)
            if (!vpn(context, item)) Collections.addAll(result, item.packages);
        return result;
    }

    static void exclude(VpnService.Builder builder, Set<String> packages) {
        for (String package_ : packages)
            try {
                builder.addDisallowedApplication(package_);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
    }

    static JSONArray list(Collection<String> domains) {
        JSONArray result = new JSONArray();
        // Each name gets the "domain:" prefix, so ["a.com"] becomes ["domain:a.com"].
        for (String domain : domains) result.put("domain:" + domain);
        return result;
    }

    static void rule(JSONArray rules, Collection<String> domains, boolean vpn) throws JSONException {
        // Nothing is added for an empty collection, so no rule ever carries an empty domain list.
        if (domains.isEmpty()) return;
        rules.put(Account.obj("type", "field", "domain", list(domains),
                "outboundTag", vpn ? "proxy" : "direct"));
    }

    static void apply(Context context, JSONObject config) throws JSONException {
        JSONObject routing = config.getJSONObject("routing");
        JSONArray rules = routing.getJSONArray("rules");
        JSONArray result = new JSONArray();

        // This rule goes first, so a user choice cannot send that host direct.
        result.put(Account.obj("type", "field", "domain",
                new JSONArray().put("full:vpn-worker.example"), "outboundTag", "proxy"));
        // LinkedHashSet keeps catalog order and drops a domain listed twice for the same outbound.
        Set<String> direct = new LinkedHashSet<>(), proxy = new LinkedHashSet<>();
        for (Item item : items)
            Collections.addAll(vpn(context, item) ? proxy : direct, item.domains);
        SortedMap<String, Boolean> custom = custom(context);
        List<String> names = new ArrayList<>(custom.keySet());
        // Longest first, so mail.example.com is placed ahead of example.com. The sort is stable,
        // so names of equal length stay alphabetical.
        Collections.sort(names, (a, b) -> Integer.compare(b.length(), a.length()));
        for (String name : names) {
            rule(result, Collections.singleton(name), custom.get(name));
            // Removing only the exact name keeps it out of the catalog rules below, which could
            // otherwise give the opposite outbound.
            direct.remove(name);
            proxy.remove(name);
        }
        rule(result, proxy, true);
        rule(result, direct, false);

        // The config's original rules come after all generated rules.
        for (int i = 0; i < rules.length(); i++) result.put(rules.get(i));
        routing.put("rules", result);

        JSONObject dns = config.optJSONObject("dns");
        JSONArray old = dns == null ? null : dns.optJSONArray("servers");
        // Without a dns object holding a servers array, only routing is changed.
        if (old == null) return;
        JSONArray servers = new JSONArray();
        // Uses the same names list, so resolver order matches the rule order above.
        for (String name : names) servers.put(resolver(Collections.singleton(name), custom.get(name)));
        if (!proxy.isEmpty()) servers.put(resolver(proxy, true));
        if (!direct.isEmpty()) servers.put(resolver(direct, false));
        for (int i = 0; i < old.length(); i++) servers.put(old.get(i));
        dns.put("servers", servers);
    }

    static JSONObject resolver(Collection<String> domains, boolean vpn) throws JSONException {
        // Proxied domains use a DNS-over-HTTPS address tagged dns-proxy, and direct domains a
        // plain address tagged dns-direct.
        return Account.obj("address", vpn ? "https://8.8.8.8/dns-query" : "77.88.8.8",
                "domains", list(domains), "skipFallback", true,
                "tag", vpn ? "dns-proxy" : "dns-direct");
    }
}
