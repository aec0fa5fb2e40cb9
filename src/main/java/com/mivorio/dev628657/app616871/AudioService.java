/*
 * Owns a single MediaPlayer and moves it through Stopped, Preparing, Playing and Paused. Start
 * intents choose play, pause, stop, next or previous; play and prepareCurrent create a fresh
 * player per track and pick its source, and onPrepared, onCompletion and onError carry on from
 * there. A play request for a playlist the service doesn't hold sends the given PendingIntent and
 * waits; the loaded playlist comes back through the static handOver, which reaches the running
 * instance and posts to the main thread. Every state change is mirrored onto the playlist and
 * broadcast locally.
 */
package com.mivorio.dev628657.app616871;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset tracks from the assets, remote files
 * from the download cache when they are there and otherwise from their URL, live streams from
 * their URL. Screens bind to it and drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * The constant names are what the STATE extra carries in STATE_CHANGED broadcasts, so renaming
     * one changes what receivers see.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev628657.app616871.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** Streams that fail are retried this many times before the error is reported. */
    private static final int MAX_RETRIES = 2;

    /**
     * Set in onCreate and cleared in onDestroy, so the static handOver can find the running
     * service; volatile because it is read from a manager's worker thread.
     */
    private static volatile AudioService instance;

    /** Failed attempts at the current stream; screens reset it when they hand over a track. */
    public int retryCount;

    /**
     * Bound to the main looper so that handOver's work touches playlist and player fields on the
     * same thread as the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; seekTo, getCurrentPosition and
     * getDuration check it before touching the player.
     */
    private boolean prepared;
    /**
     * Decided again for each track in prepareCurrent and read by onError, so only tracks played
     * from a URL get retried.
     */
    private boolean streaming;
    /**
     * Set on a transient focus loss or by setAutoResume, and cleared on the next focus gain
     * whether or not playback resumes.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem playingItem;
    /** A play request for a playlist this service doesn't hold yet waits here for its manager. */
    private String pendingPlaylistId;
    /**
     * Index handed to play once the pending playlist arrives; -1 means the playlist's current
     * track.
     */
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches, so nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The playlist is loaded only when both an id and a load intent come with the request
            // and the held playlist has a different id; otherwise the index plays on whatever
            // playlist is held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The screen that asked is gone: its manager loads the playlist and hands it over
                // through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver, so the pending id is cleared and
                    // a later handOver can't start the request.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The player is rebuilt only when the playlist reports that it moved; at the end of a
            // list nothing changes.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) prepareCurrent();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) prepareCurrent();
        }
        // With START_NOT_STICKY the system doesn't recreate the service after killing it, so a
        // pending request dies with the process.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a manager's worker thread; a waiting play request takes the playlist. */
    private static void handOver(final Playlist loaded) {
        // Read once into a local so that a concurrent onDestroy clearing the field can't change
        // the instance between the check and the post.
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a playlist whose id equals the waiting request, and whose index is valid
                // for it, is taken; any other playlist is ignored and the request keeps waiting.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId) && loaded.isValidIndex(service.pendingIndex)) {
                    service.playlist = loaded;
                    service.pendingPlaylistId = null;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** Plays the track at index, or the current one for -1; a paused current track resumes. */
    private void play(int index) {
        if (playlist == null) return;
        // For example, play(-1) on a playlist with current index 3 plays track 3; if there is no
        // current track, the playlist is asked to move on once to choose one.
        if (index < 0) index = playlist.getCurrentIndex();
        if (index < 0 && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) return;
        // The same index and the same loaded item while Paused resumes the player; a different
        // track, or the same one while Stopped, rebuilds the player; the same track while Playing
        // or Preparing does nothing.
        boolean sameTrack = index == playlist.getCurrentIndex() && AudioItem.areSameItem(playingItem, playlist.getItem(index));
        if (sameTrack && state == PlaybackState.Paused) {
            startPlayer();
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            prepareCurrent();
        }
    }

    private void prepareCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // A new MediaPlayer is made for every track and every retry, and the old one is released
        // first so that only one player exists.
        releasePlayer();
        playingItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are joined with the playlist folder: folder "tracks" and uri "a.mp3"
                // open "tracks/a.mp3", while an empty or null folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                File cached = new File(AudioCacheMap.getCacheDirectory(), AudioCacheMap.fileNameFor(item.uri));
                // Only a downloadable item whose cache file exists plays from disk; live streams,
                // podcasts and remote files not yet cached all play from their URL.
                streaming = !(item.isDownloadable() && cached.exists());
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
            // State and track broadcasts go out before prepareAsync, so screens show the new track
            // while it loads; playback starts later in onPrepared.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A false result from moveToNext ends playback, which releases the player and stops the
        // service.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepareCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES at 2, a streaming track is prepared again after its first and second
        // errors and fails on the third; retryCount is reset by screens, not here.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            prepareCurrent();
        } else {
            fail("error " + what + "/" + extra);
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called for it.
        return true;
    }

    private void fail(String detail) {
        String title = playingItem != null ? playingItem.title : "";
        // stop runs before the error broadcast, so receivers already see the Stopped state when
        // the error arrives.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, title)));
        android.util.Log.w("AudioService", "playback failed: " + detail);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only after a transient loss that paused playback; after any other gain the
            // flag is just cleared.
            if (autoResume && state == PlaybackState.Paused) startPlayer();
            autoResume = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            // Only a short loss, such as a call, resumes by itself.
            autoResume = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    private void startPlayer() {
        // Focus is asked for before every start, resumes included, so a track resumed after a loss
        // takes focus back.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // After release the player is null and prepared is false, so getCurrentPosition and
        // getDuration return -1 until the next onPrepared.
        releasePlayer();
        setState(PlaybackState.Stopped);
        audioManager.abandonAudioFocus(this);
        // stopSelf ends a started service, but while screens are still bound the service stays
        // alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is copied onto the playlist so that screens reading the playlist see the same
        // state as the broadcasts; PLAYER_TYPE is always 0.
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int positionMillis) {
        // Seeks made before the track is prepared, or after stop, are dropped without a broadcast.
        if (prepared) {
            player.seekTo(positionMillis);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", positionMillis));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track the player holds, or null. */
    public AudioItem getCurrentItem() {
        return playingItem;
    }

    public String getNowPlayingText() {
        return playingItem != null && playingItem.title != null ? playingItem.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Reports false once stopped, even though the streaming flag keeps the value from the last
        // track.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults OFF and SEQUENTIAL are returned, and setRepeatMode is
        // dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
