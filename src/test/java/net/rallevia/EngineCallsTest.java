package net.rallevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import net.rallevia.async.Strand;
import net.rallevia.standin.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The calls that the engine makes into the app, made as the engine would, once the app runs. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    private final Host host = new Host();
    /**
     * Thread name of Robolectric's main looper, used to build the expected "on <name>" suffix for
     * callbacks made on the main strand.
     */
    private final String main = Looper.getMainLooper().getThread().getName();

    @After
    public void close() throws Exception {
        host.close();
    }

    /** Lets the given time pass, then waits for the background strands to catch up. */
    private List<String> awaitDispatches(long millis, int count) throws Exception {
        // Advancing the clock first lets due timers on the main looper run before waiting. With
        // count 0 the wait ends at once, so only what this idle ran is seen.
        host.idle(millis);
        // Polls until at least count dispatches are recorded. The result holds every dispatch so
        // far, not just new ones, so expectations accumulate across calls.
        host.await(() -> Host.engineCalls("dispatch").size() >= count);
        return Host.engineCalls("dispatch");
    }

    @Test
    public void timeoutsAreDispatchedOnceTheDelayHasPassedOnTheirStrandsThread() throws Exception {
        // A named strand runs on its own thread, and that thread carries the strand's name; a null
        // strand means the main looper, as the isCurrent checks below show from the test thread.
        Strand strand = new Strand("timers");
        Strand.setTimeout(1, 100, null);
        Strand.setTimeout(2, 200, strand);
        assertTrue(Strand.isCurrent(null));
        assertFalse(Strand.isCurrent(strand));

        // After 99 ms neither timeout is due.
        assertEquals(List.of(), awaitDispatches(99, 0));
        // One more millisecond makes 100 ms in all, so timeout 1 fires, on the main thread.
        assertEquals(List.of("dispatchTimeout(1) on " + main), awaitDispatches(1, 1));
        // 100 more ms makes 200 ms, so timeout 2 fires on the "timers" thread; the list still
        // holds timeout 1 because results accumulate.
        assertEquals(List.of("dispatchTimeout(1) on " + main, "dispatchTimeout(2) on timers"), awaitDispatches(100, 2));
        // Ends the strand's thread so it does not outlive the test.
        strand.stop();
    }

    @Test
    public void immediatesPostedTogetherAreEachDispatchedOnceInOrder() throws Exception {
        Strand.setImmediate(3, null);
        Strand.setImmediate(4, null);
        Strand.setImmediate(5, null);
        // All three immediates run within a zero-length idle, in the order they were posted.
        assertEquals(List.of("dispatchImmediate(3) on " + main, "dispatchImmediate(4) on " + main,
                "dispatchImmediate(5) on " + main), awaitDispatches(0, 3));
        // A further second of idling adds nothing, which shows that no immediate repeats.
        host.idle(1000);
        assertEquals(3, Host.engineCalls("dispatch").size());
    }

    @Test
    public void intervalsRearmUntilTheEngineSaysStop() throws Exception {
        Strand.setInterval(6, 100, null);
        // A 100 ms interval fires at 100 ms and at 200 ms.
        assertEquals(2, awaitDispatches(200, 2).size());
        Engine.stopIntervals();
        // The firing at 300 ms still reaches the engine after stopIntervals.
        assertEquals(3, awaitDispatches(100, 3).size());
        // After that third firing, a further second brings no more.
        assertEquals(3, awaitDispatches(1000, 3).size());
    }

    @Test
    public void stopEndsANamedStrandsThread() throws Exception {
        new Strand("stopping").stop();
        // Joins any thread still named "stopping" for up to 5 s, so the check below does not race
        // the thread's exit.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("stopping"))
                thread.join(5000);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            assertNotEquals("stopping", thread.getName());
    }

    @Test
    public void soundsPlayOnTheirChannelsSlotsAndMissingSoundsAreIgnored() {
        // Leaves only this test's plays and stops in the record.
        RecordingSoundPool.calls.clear();
        SoundPlayer.initChannel(1, 2);
        SoundPlayer.loadSound(1, 10, "missing");
        // A sound whose asset is missing plays nothing and gives 0. It also takes no pool id:
        // "click" later gets pool sound id 1, so the plays record play(1).
        assertEquals(0, SoundPlayer.playSound(10, false, 0));

        SoundPlayer.loadSound(1, 11, "click");
        // Until its load completes, a sound gives 0, and the pool records none of these three
        // plays.
        assertEquals(0, SoundPlayer.playSound(11, false, 0));
        assertEquals(0, SoundPlayer.playSound(11, false, 0));
        assertEquals(0, SoundPlayer.playSound(11, false, 0));
        RecordingSoundPool.finishLoads();

        // The pool counter gave 1 to the load, so this stream is 2, and first is 2. The later
        // stop(first) shows that a play whose last argument is 0 returns its pool stream id.
        int first = SoundPlayer.playSound(11, false, 0);
        // With a non-zero last argument, playSound returns that argument; this stream is 3.
        assertEquals(77, SoundPlayer.playSound(11, true, 77));
        assertEquals(List.of("play(1)", "play(1)"), RecordingSoundPool.calls);
        // A third stream on channel 1 first stops the oldest one, stream 2, then plays as stream
        // 4.
        assertEquals(78, SoundPlayer.playSound(11, false, 78));
        // Handle 78 names stream 4, which is first + 2, so the stop lands on that stream.
        SoundPlayer.stopSound(1, 78);
        assertEquals(List.of("play(1)", "play(1)", "stop(" + first + ")", "play(1)", "stop(" + (first + 2) + ")"),
                RecordingSoundPool.calls);
    }

    @Test
    public void musicStartsOncePreparedAndSoundsAndMusicPauseAndResumeWithTheActivity() {
        // Every source reports a 10 000 ms duration and a preparation delay of 0, so preparation
        // completes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        SoundPlayer.loadTrack(1, "theme");
        SoundPlayer.playTrack(1);
        // Runs the prepared callback, after which the track is playing.
        host.idle(0);
        assertTrue(SoundPlayer.isTrackPlaying());

        RecordingSoundPool.calls.clear();
        // Pausing the activity pauses the music and calls autoPause on the sound pool; resuming
        // restores both.
        host.controller.pause();
        assertFalse(SoundPlayer.isTrackPlaying());
        host.controller.resume();
        assertTrue(SoundPlayer.isTrackPlaying());
        assertEquals(List.of("autoPause()", "autoResume()"), RecordingSoundPool.calls);

        // A track that has ended stays ended across a pause.
        host.idle(10_000);
        // The track's 10 s duration has elapsed, so it has completed.
        assertFalse(SoundPlayer.isTrackPlaying());
        host.controller.pause().resume();
        // A completed track is not restarted by the activity's resume.
        assertFalse(SoundPlayer.isTrackPlaying());

        SoundPlayer.playTrack(1);
        host.idle(0);
        SoundPlayer.stopTrack();
        assertFalse(SoundPlayer.isTrackPlaying());
    }

    @Test
    public void storageLoadsAssetsAndGivesNullForMissingOnes() throws Exception {
        // The path is relative to the working directory, which is the project root under Maven.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/WebApp/headup.html")),
                StorageService.loadResource("WebApp/headup.html"));
        assertNull(StorageService.loadResource("WebApp/missing.html"));
    }

    @Test
    public void preferencesReadBackWhatWasSetAndEmptyForMissingKeys() {
        Preferences.setString("name", "value");
        assertEquals("value", Preferences.getString("name"));
        assertEquals("", Preferences.getString("missing"));
    }

    @Test
    public void deviceInfo() {
        // The identifier has 36 characters, stays the same on a second call and is stored in the
        // activity's private preferences under "DeviceIdentifier".
        String id = SurfaceActivity.getDeviceIdentifier();
        assertEquals(36, id.length());
        assertEquals(id, SurfaceActivity.getDeviceIdentifier());
        assertEquals(id, host.activity.getPreferences(Activity.MODE_PRIVATE).getString("DeviceIdentifier", ""));

        ShadowBuild.setManufacturer("Abc");
        ShadowBuild.setModel("Abc X1");
        // The model already begins with the manufacturer, so "Abc X1" stays "Abc X1" and is not
        // doubled.
        assertEquals("Abc X1", SurfaceActivity.getDeviceHardware());
        ShadowBuild.setModel("X1");
        // The model "X1" lacks the manufacturer, which is prepended to give "Abc X1".
        assertEquals("Abc X1", SurfaceActivity.getDeviceHardware());

        ShadowBuild.setVersionRelease("15");
        assertEquals("Android 15", SurfaceActivity.getDeviceSoftware());
    }
}
