/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches by
 * action: LOAD reads a file through a Playlist.Loader, EXPAND builds a larger playlist from
 * string-array resources with a Playlist.Expander, and SAVE writes through a Loader. The static
 * lastPlaylist links these steps, so EXPAND and SAVE work on whatever the last successful load or
 * expansion, or setLastPlaylist, left there. Every status change is kept in a volatile field and
 * committed to private shared preferences, where the static query methods read it. CANCEL is acted
 * on in onStartCommand on the main thread, while the worker may still be busy.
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

/**
 * A service that loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audioplayer_1582682395_4dd5f90157_PlaylistManager extends IntentService {
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any file access, so isLoading reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
				// A null or empty name never reaches the loader; a null name also leaves
				// EXTRA_FILENAME out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	    	        broadcastError(filename, null);
				} else {
    	            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    	            // Cancellation is checked after loadPlaylist returns, so a CANCEL that arrives
    	            // mid-read wins even when a playlist was read; by then loadPlaylist may
    	            // already have set FRESH and notified AudioService.
    	            if (cancelled || (loader != null && loader.isCancelled())
    	                    || (expander != null && expander.isCancelled())) {
    	                setStatus(PlaylistStatus.CANCELLED_LOADING);
    	                broadcastError(filename, null);
                    } else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful, uncancelled load replaces lastPlaylist, which
							// later EXPAND and SAVE intents use as their input.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
                    } else {
						// No playlist came back, so EXTRA_STATUS carries whatever loadPlaylist
						// left, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion has no input file of its own; it starts from the playlist held in the
				// static lastPlaylist.
				Playlist playlist = lastPlaylist;
	        	if (playlist != null) {
	        		String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saving is still attempted and
					// savePlaylist then reports ERROR_SAVING; only an empty name skips the save.
					boolean saveAfterExpanding = !"".equals(expandedFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander is stored in the field before it runs, so
							// onStartCommand and onDestroy can cancel it from the main thread.
							expander = new Playlist.Expander(playlist.id, playlist.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.artwork = playlist.artwork;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// The expander's own cancel flag is checked again after build, because a
					// CANCEL can land while tracks are being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces lastPlaylist, so a later SAVE writes
							// the expanded form.
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, expandedFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a base playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	            // Cancellation is handled in onStartCommand
	        }
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
	 * so a CANCEL can reach work that is already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Copies of the volatile fields keep the null check and the call on the same
				// object, even if the worker replaces the field in between.
				Playlist.Loader loader = this.loader;
				if (loader != null)
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
				Playlist.Expander expander = this.expander;
				if (expander != null) {
					expander.cancel();
				}
			    // stopSelf without a start id stops the service; onDestroy then cancels any loader
			    // or expander that is still pending or running.
			    stopSelf();
		    }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId); 
	}
	
	public Audioplayer_1582682395_4dd5f90157_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1582682395_4dd5f90157_PlaylistManager");
	}

	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        // A new loader per load is stored in the field, so cancellation from the main thread
        // targets the current read.
        loader = new Playlist.Loader();
        Playlist playlist = null;
    	if (loader != null) {
            try {
            	long startLoadTimeMillis = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	// The age is taken against the time before opening. For example, with the
                	// default maximum of one day (86,400,000 ms), a file modified 25 hours earlier
                	// has an age of 90,000,000 ms and is marked STALE without being read.
                	long playlistAge = startLoadTimeMillis - loader.lastModifiedMillis;
                	// A maximum of 0 or less turns the age check off; a negative age means a
                	// modification time in the future, which also counts as stale.
                	if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // All three checks must pass before a loader is created; a failure is reported as
        // ERROR_SAVING with the name that was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field with a save loader lets onDestroy see the save, and it leaves
        // the save alone while the status is SAVING.
        loader = new Playlist.Loader(playlist);
        if (loader == null)
        	return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	// Constants
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.ERROR";
	/**
	 * The LOAD, SAVE, CANCEL and EXPAND actions are requests to this service; the broadcast
	 * actions above are its replies.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILENAME = "com.mivorio.dev628657.app616871.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628657.app616871.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev628657.app616871.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev628657.app616871.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628657.app616871.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628657.app616871.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628657.app616871.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628657.app616871.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628657.app616871.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Applies only when a LOAD intent has no max-age extra at all.
	 */
	public static final long DEFAULT_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
	
	// Static Methods
	static Intent createLoadIntent(Context context, String filename) {			
		// The explicit component makes the intent start this service; a max age of 0 turns the
		// staleness check off for these loads.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582682395_4dd5f90157_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	static Playlist getLastPlaylist() { return lastPlaylist; }

	/**
	 * Reads the same preferences file and key that putStatus writes; with no stored value it
	 * returns UNKNOWN, and Enum.valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A playlist is on its way to the screen while the manager holds one and is still loading or
	 * expanding it.
	 */
	static boolean hasPlaylist(ContextWrapper contextWrapper) {
		// lastPlaylist lives only in memory, while the status comes from preferences that persist.
		return lastPlaylist != null && isLoading(contextWrapper);
	}

	static boolean isSaved(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.SAVED;
	}

	static void setLastPlaylist(Playlist playlist) {
		// Lets a caller supply the base playlist that EXPAND and SAVE will use.
		Audioplayer_1582682395_4dd5f90157_PlaylistManager.lastPlaylist = playlist;
	}
	
	// Members
	private volatile Playlist.Loader loader;
	/**
	 * Written on the worker thread and read on the main thread, which is why it and the fields
	 * below are volatile.
	 */
	private volatile Playlist.Expander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL in onStartCommand and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors.
	 */
	private static Playlist lastPlaylist;
	private static final String PREF_KEY_STATUS = "STATUS";
	
	@Override
	public void onCreate() {
		super.onCreate();
        // onCreate runs before any start command, so the broadcast methods always have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is not cut short when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.Loader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
        // This prefix, with its trailing dot, begins every ACTION_ constant; the EXTRA_ keys use a
        // different prefix.
        return "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager" + ".";
    }
   
    private void broadcastSaved(String savedFileName) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savedFileName);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so every caller sets the status before it broadcasts
        // an error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}
				
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts and onDestroy; the stored copy feeds the static status
        // queries.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
	}
}
