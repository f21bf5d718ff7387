package app.fenvalio.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

final class KosaDns implements Dns {
    private static final String HOST = "";
    private static final byte[] ORIGIN = {};
    private static final ThreadPoolExecutor LOOKUPS = new ThreadPoolExecutor(0, 2, 30,
            TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
        Thread thread = new Thread(task, "");
        thread.setDaemon(true);
        return thread;
    });
    private final Dns system;

    KosaDns(Dns system) {
        this.system = system;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (!HOST.equalsIgnoreCase(hostname)) return system.lookup(hostname);
        Future<List<InetAddress>> future = null;
        try {
            future = LOOKUPS.submit(() -> system.lookup(hostname));
            List<InetAddress> resolved = future.get(1500, TimeUnit.MILLISECONDS);
            if (!resolved.isEmpty()) return resolved;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new UnknownHostException("");
        } catch (ExecutionException | TimeoutException | RejectedExecutionException ignored) {
        } finally {
            if (future != null) future.cancel(true);
        }
        // Fall back to the fixed address when the system resolver fails or is too slow.
        return Collections.singletonList(InetAddress.getByAddress(HOST, ORIGIN));
    }
}
