/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static readStatus helpers. The last loaded or expanded playlist is held in a static field that
 * expand and save read; if nothing has been loaded or set, they report ERROR_EXPANDING or
 * ERROR_SAVING. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * running loader or expander while the worker is busy.
 */
package com.mivorio.dev628657.app616871;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio150501_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev628657.app616871.Audio150501.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev628657.app616871.PlaylistManager.";
    private static final String CMD_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String CMD_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String CMD_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CMD_CANCEL = ACTION_PREFIX + "action.CANCEL";
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The preference file name is the action prefix without its trailing dot.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String SHARED_PREF_STATUS = "STATUS";
    /**
     * This is volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Being static, this is shared by every instance of the service and outlives a stopped service
     * for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(CMD_LOAD, null, context, Audio150501_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so intents built here load the
        // file however old it is; an intent without this extra defaults to one day instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * The loader is stored in the field so that a cancel can reach it, and the file is read only
     * if opening was neither cancelled nor failed and the file is young enough. It returns null
     * when the file is not found, on an error, when the file is stale, or when the load was
     * cancelled, and the status records which. On success AudioService is told before anything is
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from a time taken before opening. Example: with a one-day
                    // limit and a file modified two days earlier, age is about 172,800,000 ms,
                    // more than 86,400,000 ms, so the status is STALE and null is returned. A
                    // negative age also counts as stale when a limit is set.
                    long age = now - loader.lastModifiedMillis;
                    // Ignore loaded playlist if we have a max age set but the playlist was older than it
                    if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(SHARED_PREF_STATUS, status);
    }

    private void writeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows is sent.
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS)) {
                // A stored name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These helpers read the stored value rather than the field, so they work from any
     * ContextWrapper without a service instance, and they still report the last status after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio150501_PlaylistManager() {
        super("Audio150501_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // This runs on the main thread while onHandleIntent may be busy, so setting the flags
            // here lets the running job notice. cancelled is never reset, so later loads and
            // expands in this service instance also report as cancelled.
            if (CMD_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.Loader.LoadState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                // Even if load or expand isn't running we can remove ourselves
                stopSelf();
            }
        }
        // super queues every intent, cancel included, for onHandleIntent, where cancel does
        // nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CMD_LOAD.equals(action)) {
                // The status is set first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING whatever loadPlaylist returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reply);
                    } else {
                        broadcastPlaylistLoaded(p, filename);
                    }
                }
            } else if (CMD_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured first because broadcastPlaylistExpanded replaces
                    // currentPlaylist.
                    String originalPlaylistId = currentPlaylist.id;
                    // Missing resource ids default to 0, which is not a valid array resource for
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename; a null filename passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in the field so that cancel or onDestroy can
                            // stop it. It starts from the current playlist's id and title, and the
                            // metadata below is copied onto it before the tracks are added.
                            expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.Expander exp = expander;
                                exp.artist = currentPlaylist.artist;
                                exp.genre = currentPlaylist.genre;
                                exp.album = currentPlaylist.album;
                                exp.artwork = currentPlaylist.artwork;
                                expandedPlaylist = exp.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service gets the expanded playlist; currentPlaylist becomes the
                        // expanded playlist only inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs synchronously on this worker thread, so EXPANDED is
                        // followed by SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (CMD_SAVE.equals(action)) {
                // A SAVING status also stops onDestroy from cancelling the loader that
                // savePlaylist installs.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (CMD_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent reply = new Intent();
            reply.setAction(BROADCAST_PLAYLIST_LOADED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(p);
            reply.putExtra(EXTRA_FILENAME, filename);
            reply.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(reply);
        }
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent reply = new Intent();
            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p);
            reply.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(reply);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Error replies always carry the current status name; the filename and playlist id are
        // added only when they are non-null.
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * This replaces the loader field with one wrapping the playlist, so cancel requests and
     * onDestroy see the saving loader. A null playlist, a null filename or an empty filename skips
     * the write and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean errorDetected = false;
        if (p == null || filename == null || "".equals(filename)) {
            errorDetected = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                errorDetected = true;
            }
        }
        // Only an IOException from save counts as a failure; otherwise SAVED is stored and
        // broadcast along with the filename.
        if (errorDetected) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }
}
