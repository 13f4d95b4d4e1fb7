/*
 * Checks the launch order: building the activity lays out one surface view and one WebView and
 * calls nativeInitialize, but nativeStartup waits for the render surface. Once the surface exists,
 * the engine starts and the heads-up page loads with the engine's startup data as its query
 * string.
 */
package net.rallevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import net.rallevia.standin.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Host host = new Host();

    @After
    public void close() throws Exception {
        host.close();
    }

    @Test
    public void launchBuildsTheLayoutAndStartsTheEngineOnceTheSurfaceExists() {
        assertEquals(1, host.views(SurfaceAdapterView.class).size());
        assertEquals(1, host.views(WebView.class).size());
        assertTrue(Engine.calls().contains("nativeInitialize()"));
        assertFalse(Engine.calls().contains("nativeStartup()"));

        host.createSurface(640, 480);

        assertTrue(Engine.calls().contains("nativeStartup()"));
        assertEquals("http://android.rallevia.net/headup.html?" + Engine.STARTUP_DATA,
                shadowOf(host.headupWebView()).getLastLoadedUrl());
    }
}
