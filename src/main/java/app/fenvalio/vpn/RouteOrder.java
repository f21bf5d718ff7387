/*
 * Orders route remarks for trying in turn and decides when a measured route should replace the
 * current one. candidates ranks them by the country group from destination and by scores built
 * with score.
 */
package app.fenvalio.vpn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class RouteOrder {
    private RouteOrder() {}

    static String destination(String r) {
        return r.startsWith("Германия через ") || r.contains("Франкфурт") || r.equals("KOSA Reserve · Europe") || r.equals("KOSA Smart")
                ? "de" : r.startsWith("Польша через ") ? "pl" : "";
    }

    /**
     * Drops duplicates while keeping the first occurrence, then stable-sorts by these keys in
     * order: blocked last, current first, failed scores further back, same country as current
     * ahead, then lowest positive score. Remaining ties go to smart, then to names routed via
     * Russia, then to input order.
     */
    static List<String> candidates(List<String> remarks, String current, String blocked, String smart, Map<String, Integer> scores) {
        List<String> out = new ArrayList<>(new LinkedHashSet<>(remarks));
        String region = destination(current);
        out.sort(Comparator.<String>comparingInt(r -> r.equals(blocked) ? 1 : 0)
                .thenComparingInt(r -> r.equals(current) ? 0 : 1)
                .thenComparingInt(r -> scores.getOrDefault(r, 0) < 0 ? 1 : 0)
                .thenComparingInt(r -> region.isEmpty() || !region.equals(destination(r)) ? 1 : 0)
                .thenComparingInt(r -> scores.getOrDefault(r, 0) > 0 ? 0 : 1)
                .thenComparingInt(r -> scores.getOrDefault(r, Integer.MAX_VALUE))
                .thenComparingInt(r -> r.equals(smart) ? 0 : 1)
                .thenComparingInt(r -> region.isEmpty() && r.equals("KOSA Smart") ? 0 : 1)
                .thenComparingInt(r -> r.contains("через Россию") ? 0 : 1));
        return out;
    }

    static int score(int latency, int handshake) {
        return latency > 0 && handshake > 0 ? latency + handshake : -1;
    }

    static boolean better(int candidate, int current) {
        // A candidate must win by at least 40 or one twentieth of current. Against 1000 it must be
        // under 950; against 400 it must be under 360.
        return candidate > 0 && (current <= 0 || candidate + Math.max(40, current / 20) < current);
    }
}
