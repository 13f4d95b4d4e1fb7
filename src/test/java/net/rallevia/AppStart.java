package net.rallevia;

import static org.robolectric.Shadows.shadowOf;

import net.rallevia.standin.Engine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: `mvn test -Dtest=AppStart`. Android's part is done by
 * Host; this prints what the app did. It asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws InterruptedException {
        Host host = new Host();
        host.createSurface(1280, 720);
        for (int step = 0; step < 10; step++) {
            host.idle(100);
            Thread.sleep(10);
        }
        System.out.println("headup loaded: " + shadowOf(host.headupWebView()).getLastLoadedUrl());
        System.out.println("engine calls, repeats counted:");
        List<String> calls = Engine.calls();
        for (int first = 0, next; first < calls.size(); first = next) {
            for (next = first + 1; next < calls.size() && calls.get(next).equals(calls.get(first)); next++)
                ;
            System.out.println("  " + calls.get(first) + (next - first > 1 ? " x" + (next - first) : ""));
        }
        host.close();
    }
}
