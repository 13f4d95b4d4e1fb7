package net.rallevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.rallevia.standin.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SurfaceActivityTest {
    private final Host host = new Host();

    @After
    public void close() throws Exception {
        host.close();
    }

    private int count(String call) {
        // Counts exact matches, so "renderFrame()" matches only that call.
        return Collections.frequency(Engine.calls(), call);
    }

    @Test
    public void losingFocusLeavesFullscreenUntilFocusComesBack() {
        assertTrue(host.isFullscreen());
        // Losing window focus drops fullscreen, and regaining it restores fullscreen.
        host.controller.windowFocusChanged(false);
        assertFalse(host.isFullscreen());
        host.controller.windowFocusChanged(true);
        assertTrue(host.isFullscreen());
    }

    @Test
    public void popupsKeepFullscreenOffWhenFocusComesBackAndTouchStartForcesItAgain() {
        host.controller.windowFocusChanged(false);
        host.activity.setHasPopups(true);
        // With popups present, regaining focus keeps fullscreen off.
        host.controller.windowFocusChanged(true);
        assertFalse(host.isFullscreen());

        // A touch start forces fullscreen back through the main looper, which the zero-length idle
        // runs.
        HeadupView.touchStartDetected();
        host.idle(0);
        assertTrue(host.isFullscreen());
    }

    @Test
    public void stoppedEngineShutsDownOnlyOnceSixtySecondsHavePassed() throws Exception {
        host.createSurface(640, 480);
        host.destroySurface();
        host.controller.pause().stop();
        // Stopping the activity schedules the shutdown. At 59 999 ms it has not run.
        host.idle(59_999);
        assertEquals(0, count("nativeShutdown()"));
        // One more millisecond makes 60 000 ms, and the shutdown runs exactly once.
        host.idle(1);
        assertEquals(1, count("nativeShutdown()"));
    }

    @Test
    public void losingTheSurfaceOrStartingAgainWithinSixtySecondsKeepsTheEngineRunning() throws Exception {
        host.createSurface(640, 480);
        host.destroySurface();
        host.controller.pause().stop();
        host.idle(30_000);
        // Restarting at 30 s cancels the pending shutdown.
        host.controller.restart().resume();
        host.idle(120_000);
        assertEquals(0, count("nativeShutdown()"));
        // 120 s later the engine is neither shut down nor started a second time.
        assertEquals(1, count("nativeStartup()"));
    }

    @Test
    public void engineErrorShutsTheEngineDownAndThrowsWithinFiveSeconds() throws Exception {
        host.createSurface(640, 480);
        host.destroySurface();
        // The surface is gone but the activity is still resumed; 5 s pass before the error is set.
        host.idle(5_000);
        Engine.setError("engine thread failed");
        // Within the next 5 s on the main looper, the engine's error is thrown from idle as a
        // RalleviaError carrying its message.
        RalleviaError error = assertThrows(RalleviaError.class, () -> host.idle(5_000));
        assertEquals("engine thread failed", error.getMessage());
        // The error also shuts the engine down, once.
        assertEquals(1, count("nativeShutdown()"));
    }

    @Test
    public void surfaceSizeReachesTheEngineAndTheRenderThreadRendersUntilTheSurfaceIsGone() throws Exception {
        host.createSurface(800, 600);
        // The surface size reaches the engine as soon as the surface changes.
        assertTrue(Engine.calls().contains("setSize(800, 600)"));
        // Waits for the render thread to draw at least three frames.
        host.await(() -> count("renderFrame()") >= 3);
        assertTrue(count("renderFrame()") >= 3);

        host.destroySurface();
        // destroySurface has already joined the render thread, so it has ended with the surface.
        assertFalse(host.renderThread.isAlive());
    }
}
