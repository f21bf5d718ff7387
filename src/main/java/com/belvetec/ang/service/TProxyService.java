/*
 * The static block runs when the class is first used, so the library loads before any of the four
 * native methods can run.
 */
package com.belvetec.ang.service;

/**
 * JNI-интерфейс модуля hev-socks5-tunnel.
 * Методы нативные; загрузка libhev-socks5-tunnel выполняется в статическом блоке.
 */
public final class TProxyService {
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    public static native boolean TProxyStartService(String configPath, int fd);

    public static native boolean TProxyStopService();

    public static native long[] TProxyGetStats();

    public static native boolean TProxyIsRunning();
}
