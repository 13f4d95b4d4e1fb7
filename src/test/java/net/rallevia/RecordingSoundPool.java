/*
 * Robolectric shadow of SoundPool that records stream calls and controls when loads complete. A
 * load takes an id from a counter and stays pending until finishLoads completes it through the
 * listener the pool set. A play returns a fresh id from the same counter. Plays, stops, autoPause
 * and autoResume are appended to calls. All of this state is static, so Host calls reset before
 * each test.
 */
package net.rallevia;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test shadow of SoundPool, playing the device's part: loads finish when finishLoads says so,
 * each play gets a stream of its own, and the stream calls are recorded.
 */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The pool that last set a load-complete listener; finishLoads acts on that pool alone and
     * needs one to exist.
     */
    private static RecordingSoundPool _current;
    /**
     * One counter serves both sound ids and stream ids, so a load followed by two plays gives ids
     * 1, 2 and 3.
     */
    private static int _nextId;

    @RealObject
    private SoundPool _pool;
    private SoundPool.OnLoadCompleteListener _listener;
    /**
     * Sound ids whose loads have not yet been completed.
     */
    private final List<Integer> _loading = new ArrayList<>();

    static void reset() {
        calls.clear();
        _current = null;
        _nextId = 0;
    }

    /** Ends each load in progress, successfully. */
    static void finishLoads() {
        for (int soundId : _current._loading)
            _current._listener.onLoadComplete(_current._pool, soundId, 0);
        _current._loading.clear();
    }

    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        _current = this;
        _listener = listener;
    }

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) {
        // Pre-increment, so the first id given is 1, never 0.
        _loading.add(++_nextId);
        return _nextId;
    }

    @Implementation
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
        calls.add("play(" + soundId + ")");
        return ++_nextId;
    }

    @Implementation
    protected void stop(int streamId) {
        calls.add("stop(" + streamId + ")");
    }

    @Implementation
    protected void autoPause() {
        calls.add("autoPause()");
    }

    @Implementation
    protected void autoResume() {
        calls.add("autoResume()");
    }
}
