/*
 * Plays music tracks through one MediaPlayer and short effects through a SoundPool, keeping all
 * state in static fields that initialize must create before any other call. Tracks and sounds are
 * registered by index. Sounds load from assets asynchronously and are marked ready in
 * onLoadComplete, and playSound consults those tables plus a per-channel list of stream slots that
 * initChannel fills. Each played effect gets a cookie that later stopSound calls can match, and
 * pause and resume act on both players.
 */
package net.rallevia;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class SoundPlayer implements MediaPlayer.OnPreparedListener, SoundPool.OnLoadCompleteListener {
    private static final String TAG = "RALLEVIA";

    private static AssetManager _assetManager;
    private static MediaPlayer _mediaPlayer;
    private static SoundPool _soundPool;
    private static boolean _isPaused;
    /**
     * For each channel, a fixed-length list of stream slots in play order; index 0 holds the
     * oldest stream and is replaced first.
     */
    private static Hashtable<Integer, ArrayList<SoundStream> > _currentStreams;
    private static Hashtable<Integer, Integer> _soundChannel;
    /**
     * Maps a caller's sound index to the SoundPool id returned by load; _soundLoaded is keyed by
     * that pool id, not by the index.
     */
    private static Hashtable<Integer, Integer> _soundId;
    private static Hashtable<Integer, Boolean> _soundLoaded;
    private static Hashtable<Integer, String> _tracks;

    public static void initialize(AssetManager assetManager) {
        // One instance serves as both listener; the listener methods only touch static fields.
        SoundPlayer player = new SoundPlayer();

        _assetManager = assetManager;

        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _mediaPlayer.setOnPreparedListener(player);
        _isPaused = false;

        // maxStreams=18, streamType=AudioManager.STREAM_MUSIC, srcQuality=0(default)
        _soundPool = new SoundPool(18, AudioManager.STREAM_MUSIC, 0);
        _soundPool.setOnLoadCompleteListener(player);

        _soundChannel = new Hashtable<Integer, Integer>();
        _tracks = new Hashtable<Integer, String>();
        _soundId = new Hashtable<Integer, Integer>();
        _soundLoaded = new Hashtable<Integer, Boolean>();
        _currentStreams = new Hashtable<Integer, ArrayList<SoundStream> >();
    }

    public static void pause() {
        if (_mediaPlayer.isPlaying()) {
            _mediaPlayer.pause();
            _isPaused = true;
        }
        _soundPool.autoPause();
    }

    public static void resume() {
        // Music restarts only if pause() paused it.
        if (_isPaused) {
            _mediaPlayer.start();
        }
        _soundPool.autoResume();
        _isPaused = false;
    }

    public static void initChannel(int channel, int streamCount) {
        ArrayList<SoundStream> streams = new ArrayList<SoundStream>();
        for (int i=0; i<streamCount; ++i) {
            // A zero stream id marks an empty slot, which playSound will not try to stop.
            streams.add(new SoundStream(0, 0));
        }
        _currentStreams.put(channel, streams);
    }

    public static void loadTrack(int trackIndex, String trackName) {
        _tracks.put(trackIndex, trackName);
    }

    public static void loadSound(int channel, int soundIndex, String soundName) {
        try {
            AssetFileDescriptor assetFileDescriptor = _assetManager.openFd("Sounds/" + soundName + ".wav");
            // Loading is asynchronous, so the sound cannot play until onLoadComplete records its
            // pool id.
            int soundId = _soundPool.load(assetFileDescriptor, 1);
            _soundId.put(soundIndex, soundId);
            _soundChannel.put(soundIndex, channel);
            assetFileDescriptor.close();
        } catch (IOException ioe) {
            // A missing sound asset is ignored.
        }
    }

    public static void playTrack(int trackIndex) {
        if (_tracks.containsKey(trackIndex)) {
            try {
                String trackName = _tracks.get(trackIndex);
                // Reset returns the player to the idle state, so a new data source can be set even
                // while a track is playing.
                _mediaPlayer.reset();

                AssetFileDescriptor assetFileDescriptor = _assetManager.openFd("Music/" + trackName + ".ogg");
                _mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                assetFileDescriptor.close();

                // Playback starts in onPrepared once preparation finishes, so this call returns
                // before any music is audible.
                _mediaPlayer.prepareAsync();
            } catch (IOException ioe) {
                Log.e(TAG, ioe.toString());
            }
        }
    }

    public static void stopTrack() {
        _mediaPlayer.reset();
    }

    public static boolean isTrackPlaying() {
        return _mediaPlayer.isPlaying();
    }

    /**
     * Returns the cookie for the new stream, or 0 if the index is unknown or its sample has not
     * finished loading.
     */
    public static int playSound(int soundIndex, boolean requiresRepeat, int cookieId) {
        if (_soundChannel.containsKey(soundIndex)) {
            int channel = _soundChannel.get(soundIndex);
            ArrayList<SoundStream> streams = _currentStreams.get(channel);
            int soundId = _soundId.get(soundIndex);
            if (_soundLoaded.containsKey(soundId)) {
                // The channel acts as a ring of streamCount slots: the oldest slot is stopped and
                // removed, and the new stream is appended. With two slots holding streams 5 and 7,
                // playing a sound stops 5 and leaves 7 followed by the new stream.
                SoundStream head = streams.get(0);
                if (head.streamId != 0) {
                    _soundPool.stop(head.streamId);
                }
                streams.remove(0);

                // A loop count of -1 repeats until the stream is stopped, and 0 plays once; volume
                // is full, priority is 1 and the rate is normal.
                int newStreamId = _soundPool.play(soundId, 1.0f, 1.0f, 1, requiresRepeat ? -1 : 0, 1.0f);
                // A zero cookie means the caller has none, so the pool's stream id doubles as the
                // cookie.
                if (cookieId == 0)
                    cookieId = newStreamId;
                streams.add(new SoundStream(newStreamId, cookieId));
                return cookieId;
            }
        }

        return 0;
    }

    public static void stopSound(int channel) {
        if (_currentStreams.containsKey(channel)) {
            ArrayList<SoundStream> streams = _currentStreams.get(channel);
            if (streams != null) {
                for (SoundStream stream : streams) {
                    if (stream.streamId != 0) {
                        _soundPool.stop(stream.streamId);
                    }
                }
            }
        }
    }

    public static void stopSound(int channel, int cookieId) {
        // Searches the slots of every channel and stops each stream whose cookie matches.
        for (ArrayList<SoundStream> streams : _currentStreams.values()) {
            for (SoundStream stream : streams) {
                if (stream.cookieId == cookieId) {
                    _soundPool.stop(stream.streamId);
                }
            }
        }
    }

    public void onPrepared(MediaPlayer player) {
        _mediaPlayer.start();
    }

    public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        // Status 0 means the load succeeded; a failed load stays unmarked, so playSound keeps
        // returning 0 for that sound.
        if (status == 0) {
            _soundLoaded.put(soundId, true);
        }
    }

    private static class SoundStream {
        public int streamId;
        public int cookieId;

        public SoundStream(int streamId, int cookieId) {
            this.streamId = streamId;
            this.cookieId = cookieId;
        }
    }
}
