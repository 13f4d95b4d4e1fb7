/*
 * Stand-in for the game engine, which is not rebuilt here. stubs/engine/rallevia.c forwards each
 * native method that the Java layer calls to the same-named static method below, which records
 * the call with its arguments, so that tests and the start can see what reached the engine, and
 * answers a plain value.
 */
package net.rallevia.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Engine {
    public static final String STARTUP_DATA = "session=standin";
    public static final String INSTRUMENTATION_KEY = "standin-key";

    private static final List<String> _calls = new ArrayList<>();
    private static volatile String _error;
    private static volatile boolean _intervalsStopped;

    private Engine() {
    }

    /** Forgets the calls and the run's settings. */
    public static void reset() {
        synchronized (_calls) {
            _calls.clear();
        }
        _error = null;
        _intervalsStopped = false;
    }

    /** The calls so far, oldest first, as "name(arguments)"; a dispatch names its thread. */
    public static List<String> calls() {
        synchronized (_calls) {
            return new ArrayList<>(_calls);
        }
    }

    /** Makes getNativeError report the given details. */
    public static void setError(String details) {
        _error = details;
    }

    /** Makes dispatchInterval answer false from now on. */
    public static void stopIntervals() {
        _intervalsStopped = true;
    }

    private static void record(String call) {
        synchronized (_calls) {
            _calls.add(call);
        }
    }

    private static void recordDispatch(String name, long cookie) {
        record(name + "(" + cookie + ") on " + Thread.currentThread().getName());
    }

    static void nativeInitialize() {
        record("nativeInitialize()");
    }

    static String nativeStartup() {
        record("nativeStartup()");
        return STARTUP_DATA;
    }

    static void nativeShutdown() {
        record("nativeShutdown()");
    }

    static String getNativeError() {
        record("getNativeError()");
        return _error;
    }

    static void setPurchaseEnabled(boolean enabled) {
        record("setPurchaseEnabled(" + enabled + ")");
    }

    static void setPurchaseProduct(String productDetailsJson) {
        record("setPurchaseProduct(" + productDetailsJson + ")");
    }

    static void setGooglePlayReceipt(String signature, String signedData) {
        record("setGooglePlayReceipt(" + signature + ", " + signedData + ")");
    }

    static void setSize(int width, int height) {
        record("setSize(" + width + ", " + height + ")");
    }

    static void renderFrame() {
        record("renderFrame()");
    }

    static void finishDownload(long cookie, byte[] data) {
        String text = (data == null) ? "null" : new String(data, StandardCharsets.UTF_8);
        record("finishDownload(" + cookie + ", " + text + ")");
    }

    static String getInstrumentationKey(String version) {
        record("getInstrumentationKey(" + version + ")");
        return INSTRUMENTATION_KEY;
    }

    static void dispatchTimeout(long cookie) {
        recordDispatch("dispatchTimeout", cookie);
    }

    static boolean dispatchInterval(long cookie) {
        recordDispatch("dispatchInterval", cookie);
        return !_intervalsStopped;
    }

    static void dispatchImmediate(long cookie) {
        recordDispatch("dispatchImmediate", cookie);
    }
}
