/*
 * Surveys route profiles: each is measured once, then up to three with the best positive scores
 * get two more samples each and keep their medians, giving per-remark latency and transfer
 * figures. A one-permit semaphore allows one survey at a time. The cancel flag is polled before
 * each measurement and surfaces as InterruptedException.
 */
package app.fenvalio.vpn;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteSurvey {
    static final Semaphore gate = new Semaphore(1);

    /**
     * Returns the engine's two probes in order and closes the engine via try-with-resources. Any
     * exception yields -1 for both.
     */
    static int[] measure(Context context, JSONObject profile) {
        try (Engine engine = new Engine(context, profile)) {
            return new int[]{engine.probe(), engine.probe(true)};
        } catch (Exception e) {
            return new int[]{-1, -1};
        }
    }

    /**
     * Takes the upper middle of a sorted copy and leaves the input untouched: [180, 150, 210]
     * gives 180. An empty list throws.
     */
    static int median(List<Integer> values) {
        List<Integer> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy.get(copy.size() / 2);
    }

    static Result run(Context context, JSONArray profiles, BooleanSupplier cancelled, Consumer<String> status) throws Exception {
        // The permit is acquired before the try, so a refused call does not release a permit it
        // never took.
        if (!gate.tryAcquire()) throw new IOException("Проверка маршрутов уже идёт");
        try {
            Result result = new Result();
            Map<String, JSONObject> byRemark = new LinkedHashMap<>();
            for (int i = 0; i < profiles.length(); i++) {
                if (cancelled.getAsBoolean()) throw new InterruptedException();
                JSONObject profile = profiles.getJSONObject(i);
                String remark = profile.getString("remarks");
                // A repeated remark overwrites the earlier profile and its figures.
                byRemark.put(remark, profile);
                status.accept("Сравниваем маршруты · " + (i + 1) + " из " + profiles.length());
                int[] first = measure(context, profile);
                result.latency.put(remark, first[0]);
                result.transfer.put(remark, first[1]);
            }
            Map<String, Integer> first = result.scores();
            List<String> order = new ArrayList<>(byRemark.keySet());
            // Failed first-pass scores sort last as Integer.MAX_VALUE, so the loop meets the best
            // routes first.
            order.sort(Comparator.comparingInt(r -> first.get(r) > 0 ? first.get(r) : Integer.MAX_VALUE));
            int confirmed = 0;
            for (String remark : order) {
                // confirmed is compared before incrementing, so at most three routes pass. The
                // first failed score ends the loop, since routes sorted after it failed too.
                if (first.get(remark) <= 0 || confirmed++ == 3) break;
                List<Integer> latency = new ArrayList<>(Arrays.asList(result.latency.get(remark)));
                List<Integer> transfer = new ArrayList<>(Arrays.asList(result.transfer.get(remark)));
                boolean failed = false;
                status.accept("Проверяем стабильность · " + remark);
                for (int i = 0; i < 2; i++) {
                    if (cancelled.getAsBoolean()) throw new InterruptedException();
                    int[] sample = measure(context, byRemark.get(remark));
                    // One bad sample fails the whole route: both figures become -1, so its score
                    // is -1.
                    if (sample[0] <= 0 || sample[1] <= 0) {
                        failed = true;
                        break;
                    }
                    latency.add(sample[0]);
                    transfer.add(sample[1]);
                }
                // Otherwise each median covers the first-pass value plus two samples, taken for
                // each figure independently.
                result.latency.put(remark, failed ? -1 : median(latency));
                result.transfer.put(remark, failed ? -1 : median(transfer));
            }
            if (cancelled.getAsBoolean()) throw new InterruptedException();
            return result;
        } finally {
            gate.release();
        }
    }

    static final class Result {
        final Map<String, Integer> latency = new LinkedHashMap<>();
        final Map<String, Integer> transfer = new LinkedHashMap<>();

        Map<String, Integer> scores() {
            Map<String, Integer> result = new LinkedHashMap<>();
            for (String remark : latency.keySet()) result.put(remark, RouteOrder.score(latency.get(remark), transfer.get(remark)));
            return result;
        }
    }
}
