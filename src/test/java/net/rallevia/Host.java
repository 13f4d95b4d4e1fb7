package net.rallevia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import net.rallevia.standin.Engine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test helper that does the host's part: SurfaceActivity created, started and resumed, with
 * Android's window's calls on the render surface, which Robolectric's fake holder doesn't make.
 */
final class Host {
    final ActivityController<SurfaceActivity> controller;
    final SurfaceActivity activity;
    Thread renderThread;

    Host() {
        Engine.reset();
        RecordingSoundPool.reset();
        // As a device does, MediaPlayer calls in a state that doesn't allow them report an error.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        controller = Robolectric.buildActivity(SurfaceActivity.class).setup();
        activity = controller.get();
    }

    /** The activity's layout, in the order that its views were added. */
    ViewGroup layout() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(0);
    }

    <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(layout(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        else if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), type, found);
    }

    SurfaceAdapterView surfaceView() {
        return views(SurfaceAdapterView.class).get(0);
    }

    WebView headupWebView() {
        return views(WebView.class).get(0);
    }

    ShadowSurfaceView.FakeSurfaceHolder holder() {
        return shadowOf(surfaceView()).getFakeSurfaceHolder();
    }

    /** Gives the activity its surface, as Android's window does; the render thread starts. */
    void createSurface(int width, int height) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (SurfaceHolder.Callback callback : holder().getCallbacks()) {
            callback.surfaceCreated(holder());
            callback.surfaceChanged(holder(), PixelFormat.RGBA_8888, width, height);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("render") && !before.contains(thread))
                renderThread = thread;
    }

    /**
     * Takes the surface away, as Android's window does, and waits for the render thread to end:
     * each of its frames moves Robolectric's clock on, which only the tests should do.
     */
    void destroySurface() throws InterruptedException {
        for (SurfaceHolder.Callback callback : holder().getCallbacks())
            callback.surfaceDestroyed(holder());
        renderThread.join(5000);
    }

    /** Whether the window is fullscreen: FLAG_FULLSCREEN, or else FLAG_FORCE_NOT_FULLSCREEN. */
    boolean isFullscreen() {
        int flags = activity.getWindow().getAttributes().flags;
        boolean full = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        assertNotEquals(full, (flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        return full;
    }

    /** The calls that reached the engine so far and start with one of the given prefixes. */
    static List<String> engineCalls(String... prefixes) {
        List<String> found = new ArrayList<>();
        for (String call : Engine.calls())
            for (String prefix : prefixes)
                if (call.startsWith(prefix)) {
                    found.add(call);
                    break;
                }
        return found;
    }

    /**
     * Waits, for 5 s at most, until the other threads have done what the test waits for, running
     * the main looper's due tasks meanwhile without moving its clock.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; !done.getAsBoolean() && tries < 500; tries++) {
            idle(0);
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for the given time, as that time passes on the device. */
    void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Closes the activity, as its window does: the surface goes first. */
    void close() throws InterruptedException {
        if (renderThread != null && renderThread.isAlive())
            destroySurface();
        controller.pause().stop().destroy();
    }
}
