/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat,
 * seek and time controls, and drives playback through a bound AudioService and downloads through a
 * bound AudioCacheService. onCreate either builds the playlist from resource arrays or asks the
 * PlaylistManager service to load or expand it, and the result comes back as a local broadcast.
 * onStart binds both services and registers four receivers; onStop undoes each of these steps. The
 * playlist, audioService and audioCacheService fields are shared by the receivers, the menus, the
 * click handlers and CacheSyncTask, which reconciles cache records with files in the background.
 * The track-info dialog and pending permission requests keep their state in fields, so they
 * survive recreation through the saved-instance bundle.
 */
package com.mivorio.dev628657.app616871;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back into. Most instance fields are declared near the end of
 * the class, after the methods.
 */
public class Audioplayer_1582682395_4dd5f90157 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable queries it with
     * the key "material".
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no theme index has been chosen yet. onCreate then replaces it with
     * ThemeHelper.getDefaultIndex, and the share paths pass it to ThemeHelper.getName when there
     * is no track text to share.
     */
    int themeColor = -1;
    /**
     * Set first in onCreate, because onStart registers all four receivers with it and onStop
     * unregisters them. Broadcasts sent this way stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in onStart for the AudioCache LOADED broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file was loaded: reconcile its records with this playlist.
            Audioplayer_1582682395_4dd5f90157.this.startCacheSync();
        }
    }

    /**
     * Handles the five playback broadcasts registered in onStart: state, position, now-playing
     * text, track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is bound and holds this screen's
            // playlist. Events about another list, or arriving before the connection, would
            // otherwise overwrite these controls.
            if (!Audioplayer_1582682395_4dd5f90157.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev628657.app616871.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.STATE");
                intent.getIntExtra("com.mivorio.dev628657.app616871.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a string that names no PlaybackState
                // constant, and NullPointerException when the STATE extra is absent.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting. The title is taken from the service, pause is
                    // shown, blinking stops, and the bar and time label rewind to zero before any
                    // position broadcast arrives.
                    case Preparing:
                        if (Audioplayer_1582682395_4dd5f90157.this.audioService != null) {
                            Audioplayer_1582682395_4dd5f90157.this.setTrackTitle(Audioplayer_1582682395_4dd5f90157.this.audioService.getNowPlayingText());
                        }
                        Audioplayer_1582682395_4dd5f90157.this.updatePlayPauseButtons(true);
                        Audioplayer_1582682395_4dd5f90157.this.resetBlink();
                        if (Audioplayer_1582682395_4dd5f90157.this.seekBar != null) {
                            Audioplayer_1582682395_4dd5f90157.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1582682395_4dd5f90157.this.setCurrentTime("0:00");
                        break;
                    // onStop sets seekBar to null, so it is looked up again here before rewinding.
                    case Stopped:
                        if (Audioplayer_1582682395_4dd5f90157.this.seekBar == null) {
                            Audioplayer_1582682395_4dd5f90157.this.seekBar = (SeekBar) Audioplayer_1582682395_4dd5f90157.this.findViewById(R.id.seekbar);
                        }
                        if (Audioplayer_1582682395_4dd5f90157.this.seekBar != null) {
                            Audioplayer_1582682395_4dd5f90157.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1582682395_4dd5f90157.this.setCurrentTime("0:00");
                        Audioplayer_1582682395_4dd5f90157.this.updatePlayPauseButtons(false);
                        Audioplayer_1582682395_4dd5f90157.this.resetBlink();
                        // Blanks the title only when it does not already read no_track, so an
                        // explicit "no track" label is kept rather than emptied.
                        if (Audioplayer_1582682395_4dd5f90157.this.statusText != null && !Audioplayer_1582682395_4dd5f90157.this.statusText.equals(Audioplayer_1582682395_4dd5f90157.this.getString(R.string.no_track))) {
                            Audioplayer_1582682395_4dd5f90157.this.setTrackTitle("");
                        }
                        break;
                    // updateSeekBar re-reads the duration and position from the service and, while
                    // playing, posts progressRunnable to poll once per second.
                    case Playing:
                        Audioplayer_1582682395_4dd5f90157.this.updateSeekBar();
                        Audioplayer_1582682395_4dd5f90157.this.updatePlayPauseButtons(true);
                        Audioplayer_1582682395_4dd5f90157.this.resetBlink();
                        break;
                    // Paused keeps the current position on screen and starts blinking the time
                    // label. A later Preparing, Stopped or Playing state stops it again through
                    // resetBlink.
                    case Paused:
                        Audioplayer_1582682395_4dd5f90157.this.updatePlayPauseButtons(false);
                        if (Audioplayer_1582682395_4dd5f90157.this.blinkRunnable != null) {
                            Audioplayer_1582682395_4dd5f90157.this.blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the row for the current track reflects
                // the new state.
                RecyclerView.Adapter adapter = Audioplayer_1582682395_4dd5f90157.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The same value goes to the bar and to the label. This only lines up because
            // updateSeekBar sets the bar's maximum from the service's getDuration, in the same
            // unit as getCurrentPosition.
            if ("com.mivorio.dev628657.app616871.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audioplayer_1582682395_4dd5f90157.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev628657.app616871.extra.SEEK_POSITION", 0);
                    Audioplayer_1582682395_4dd5f90157.this.seekBar.setProgress(seekPosition);
                    Audioplayer_1582682395_4dd5f90157.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev628657.app616871.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is still blanked
                // when the service is Stopped and the label is not already no_track, which matches
                // the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audioplayer_1582682395_4dd5f90157.this.getString(R.string.no_track);
                } else if (Audioplayer_1582682395_4dd5f90157.this.audioService != null && Audioplayer_1582682395_4dd5f90157.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audioplayer_1582682395_4dd5f90157.this.statusText != null && !Audioplayer_1582682395_4dd5f90157.this.statusText.equals(Audioplayer_1582682395_4dd5f90157.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audioplayer_1582682395_4dd5f90157.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Only the ERROR action puts its message into the title; TRACK_CHANGED passes the
            // filter registered in onStart but changes nothing here.
            if (!"com.mivorio.dev628657.app616871.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev628657.app616871.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audioplayer_1582682395_4dd5f90157.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the PlaylistManager results: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // attach decides whether the new list is also handed to the service at the end. It
            // starts true and is cleared below.
            boolean attach = true;
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so attach is cleared when there is no service, or when
                // the service holds a non-null list that is not the same as the current
                // this.playlist. The test runs before this.playlist is replaced, so it asks
                // whether the service was on this screen's list.
                if (Audioplayer_1582682395_4dd5f90157.this.audioService == null || Audioplayer_1582682395_4dd5f90157.this.audioService.getPlaylist() != null && !Audioplayer_1582682395_4dd5f90157.this.audioService.getPlaylist().isSameAs(Audioplayer_1582682395_4dd5f90157.this.playlist)) {
                    attach = false;
                }
                // Both modes are read before this.playlist is replaced, because getRepeatMode and
                // getShuffleMode fall back to this.playlist's fields. The loaded list then takes
                // on the screen's current modes instead of the ones stored with it.
                Playlist.RepeatMode repeatMode = Audioplayer_1582682395_4dd5f90157.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1582682395_4dd5f90157.this.getShuffleMode();
                // getLastPlaylist is the static handoff slot of the manager. savePlaylist and
                // expandPlaylist fill the same slot before starting the service.
                Playlist loaded = Audioplayer_1582682395_4dd5f90157_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    Audioplayer_1582682395_4dd5f90157.this.playlist = loaded;
                    Audioplayer_1582682395_4dd5f90157.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1582682395_4dd5f90157.this.playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService may already give the list to the service, carrying
                    // over its current index and player state. setPlaylist below repeats the
                    // handoff when attach is set.
                    Audioplayer_1582682395_4dd5f90157.this.attachPlaylistToService(Audioplayer_1582682395_4dd5f90157.this.playlist);
                    Audioplayer_1582682395_4dd5f90157.this.refreshPlaylistView();
                    // The playlist may come after the cache was loaded: reconcile the cache with it.
                    Audioplayer_1582682395_4dd5f90157.this.startCacheSync();
                    Audioplayer_1582682395_4dd5f90157.this.updateShuffleIcon(Audioplayer_1582682395_4dd5f90157.this.getShuffleMode());
                    Audioplayer_1582682395_4dd5f90157.this.updateRepeatIcon(Audioplayer_1582682395_4dd5f90157.this.getRepeatMode());
                    // Writes the loaded list straight back through savePlaylist, which also puts
                    // it into the manager's last-playlist slot.
                    Audioplayer_1582682395_4dd5f90157.this.savePlaylist();
                    if (attach) {
                        // attach can only still be true when audioService was non-null in the test
                        // above, so no null check is needed here. retryCount is reset to 0 each
                        // time a list is given to the service.
                        Audioplayer_1582682395_4dd5f90157.this.audioService.setPlaylist(Audioplayer_1582682395_4dd5f90157.this.playlist);
                        Audioplayer_1582682395_4dd5f90157.this.audioService.retryCount = 0;
                    }
                    Audioplayer_1582682395_4dd5f90157.this.updateSeekBar();
                    // A restored list whose service is paused on it resumes blinking the time
                    // label, just as the Paused broadcast would.
                    if (Audioplayer_1582682395_4dd5f90157.this.audioService != null && Audioplayer_1582682395_4dd5f90157.this.isPlaylistPlaying() && Audioplayer_1582682395_4dd5f90157.this.audioService.getState() == AudioService.PlaybackState.Paused && Audioplayer_1582682395_4dd5f90157.this.blinkRunnable != null) {
                        Audioplayer_1582682395_4dd5f90157.this.blinkRunnable.start();
                    }
                }
                return;
            }
            // With no loaded list available, the list is rebuilt from the resource arrays through
            // expandPlaylist. That request answers later with PLAYLIST_EXPANDED.
            if ("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audioplayer_1582682395_4dd5f90157.this.expandPlaylist();
                return;
            }
            // Same adoption steps as PLAYLIST_LOADED, without the save, because expandPlaylist
            // asked the manager to save after expanding. It also skips the seek-bar and blink
            // refresh.
            if ("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audioplayer_1582682395_4dd5f90157.this.audioService == null || Audioplayer_1582682395_4dd5f90157.this.audioService.getPlaylist() != null && !Audioplayer_1582682395_4dd5f90157.this.audioService.getPlaylist().isSameAs(Audioplayer_1582682395_4dd5f90157.this.playlist)) {
                    attach = false;
                }
                Playlist.RepeatMode repeatMode = Audioplayer_1582682395_4dd5f90157.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1582682395_4dd5f90157.this.getShuffleMode();
                Playlist expanded = Audioplayer_1582682395_4dd5f90157_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    Audioplayer_1582682395_4dd5f90157.this.playlist = expanded;
                    Audioplayer_1582682395_4dd5f90157.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1582682395_4dd5f90157.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1582682395_4dd5f90157.this.attachPlaylistToService(Audioplayer_1582682395_4dd5f90157.this.playlist);
                    Audioplayer_1582682395_4dd5f90157.this.refreshPlaylistView();
                    // The playlist may come after the cache was loaded: reconcile the cache with it.
                    Audioplayer_1582682395_4dd5f90157.this.startCacheSync();
                    Audioplayer_1582682395_4dd5f90157.this.updateShuffleIcon(Audioplayer_1582682395_4dd5f90157.this.getShuffleMode());
                    Audioplayer_1582682395_4dd5f90157.this.updateRepeatIcon(Audioplayer_1582682395_4dd5f90157.this.getRepeatMode());
                    if (attach) {
                        Audioplayer_1582682395_4dd5f90157.this.audioService.setPlaylist(Audioplayer_1582682395_4dd5f90157.this.playlist);
                        Audioplayer_1582682395_4dd5f90157.this.audioService.retryCount = 0;
                    }
                }
                // The refresh spinner is collapsed even when no expanded list was available, so it
                // cannot stay spinning after the request ends.
                Audioplayer_1582682395_4dd5f90157.this.hideRefreshAction();
                return;
            }
            // Only ERROR is acted on, and only the ERROR_EXPANDING status does anything: it stops
            // the spinner started by expandPlaylist. PLAYLIST_SAVED passes the filter but changes
            // nothing. valueOf throws for a status string that is not a PlaylistStatus name.
            if (!"com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audioplayer_1582682395_4dd5f90157.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628657.app616871.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628657.app616871.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass over the playlist that brings AudioCacheService records into line with the
     * files and the player. A stale downloaded flag is cleared or set from the file's presence,
     * queued items start downloading on Wi-Fi, PLAYING or STREAMING markers move off tracks that
     * are not current, and the current track gets its live status. It returns whether any record
     * changed, so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute. The task reads the activity's fields from a
         * background thread through this reference.
         */
        Audioplayer_1582682395_4dd5f90157 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            // The local copy is used only for the null test; the loops read activity.playlist
            // directly.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Storage and Wi-Fi state are sampled once per pass, so one result applies to
                // every row.
                boolean mounted = ConnectivityUtils.isMounted();
                boolean wifiConnected = ConnectivityUtils.isWifiConnected();
                if (this.activity.audioService != null) {
                    // playingThis tells whether the service holds this list. When it does not,
                    // AudioItem.empty() stands in for the current item, so the isCurrent tests
                    // below compare against that placeholder.
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // Checked each iteration so that cancel(true) from startCacheSync or onStop
                    // ends the pass early. The partial changes already made are kept.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // The record says downloaded, but storage is unmounted or the file
                                // is gone. The flag is cleared so the row no longer offers a local
                                // copy.
                                if (cacheItem.downloaded) {
                                    if (!(mounted && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (mounted && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus itemStatus = cacheItem.status;
                                // A queued item starts downloading only on Wi-Fi, and only when it
                                // is downloadable and not a live stream. Starting a download does
                                // not mark the pass as changed.
                                if (wifiConnected && itemStatus == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.ItemStatus.PLAYING || itemStatus == CacheItem.ItemStatus.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the cache had a record for the row. The
                            // current row becomes STREAMING or PLAYING while playing, or PAUSED
                            // when paused. In any other player state, continue leaves the record
                            // as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.ItemStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (mounted && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled pass does not redraw, since a newer pass or onStop has replaced it.
            // Otherwise the rows are redrawn only when some record changed.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item. The title is followed by the non-empty parts among
     * artist, album and year in parentheses. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". When shouldShareUrl is true, a space and the URI are
     * appended. Without a title the URI alone is used, and with neither the text is "". The result
     * is always wrapped in listening_to.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        boolean hasYear;
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            // A null or empty year counts as absent, like the artist and album tests above.
            if (year == null || year.length() <= 0) {
                hasYear = false;
            } else {
                hasYear = true;
            }
            if (hasArtist || hasAlbum || hasYear) {
                String details = title + " (";
                if (hasArtist) {
                    details = details + artist;
                    if (hasAlbum) {
                        details = details + ", " + album;
                    }
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasAlbum) {
                    details = details + album;
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasYear) {
                    details = details + year;
                }
                title = details + ")";
            }
            // The URI is appended only for items whose shouldShareUrl is true.
            text = audioItem.shouldShareUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request in pendingRequestCode and pendingPosition, so that
     * onRequestPermissionsResult and onActivityResult can finish it later. Request codes 1, 2 and
     * 3 stand for ringtone, notification and alarm.
     */
    private void requestSetSound(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // Storage permission is needed before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for an explanation, a confirm dialog comes first. Its OK button
            // requests the permission with the stored code, and the answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button or a cancel abandons the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1582682395_4dd5f90157.this.pendingRequestCode = -1;
                                Audioplayer_1582682395_4dd5f90157.this.pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1582682395_4dd5f90157.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audioplayer_1582682395_4dd5f90157.this.pendingRequestCode);
                                return;
                            default:
                                Audioplayer_1582682395_4dd5f90157.this.pendingRequestCode = -1;
                                Audioplayer_1582682395_4dd5f90157.this.pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1582682395_4dd5f90157.this.pendingRequestCode = -1;
                        Audioplayer_1582682395_4dd5f90157.this.pendingPosition = -1;
                    }
                });
            } else {
                // Asks directly; the result comes back to onRequestPermissionsResult under the
                // same requestCode.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once. Request code 3 becomes
            // sound type 4, the value getSoundTypeName names alarm sound.
            switch (requestCode) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
                default:
                    break;
            }
            // The request is finished here, so the pending values go back to -1, meaning nothing
            // pending.
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved JSON file, passing the maximum acceptable
     * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.action.LOAD", null, this, Audioplayer_1582682395_4dd5f90157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.FILENAME", "Audioplayer_1582682395_4dd5f90157_playlist.json");
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a track-info lookup. The UI work is posted to handler, which was
     * created with the activity and so runs on the main thread. data may be null or
     * TrackInfoData.empty(), and then only the item's title and description are shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfoData data) {
        // Cleared before posting, so a save during the gap no longer records the lookup as pending
        // under GettingTrackInfo.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed first, then the info dialog (id 2) is
                    // shown and filled in by onPrepareDialog.
                    Audioplayer_1582682395_4dd5f90157.this.removeDialog(3);
                    String streamStatus = "";
                    // empty() is compared by reference, so only that exact placeholder counts as
                    // no data.
                    if (data != null && data != TrackInfoData.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes under the item title with a
                        // blank line between. Otherwise the item title is used alone.
                        Audioplayer_1582682395_4dd5f90157.this.trackInfoTitle = data.getSongTitle().length() > 0 ? audioItem.title + lineBreak + lineBreak + data.getSongTitle() : audioItem.title;
                        // Online or offline status, current and unique listeners, peak, maximum
                        // and bitrate, one per line. This text is shown in the stream section of
                        // the dialog.
                        streamStatus = Audioplayer_1582682395_4dd5f90157.this.getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + Audioplayer_1582682395_4dd5f90157.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + lineBreak + Audioplayer_1582682395_4dd5f90157.this.getString(R.string.metadata_peak_listeners, data.peakListeners) + lineBreak + Audioplayer_1582682395_4dd5f90157.this.getString(R.string.metadata_max_listeners, data.maxListeners) + lineBreak + Audioplayer_1582682395_4dd5f90157.this.getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        Audioplayer_1582682395_4dd5f90157.this.trackInfoTitle = audioItem.title;
                    }
                    Audioplayer_1582682395_4dd5f90157.this.trackInfoShoutcast = streamStatus;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    Audioplayer_1582682395_4dd5f90157.this.trackInfoArtist = "";
                    Audioplayer_1582682395_4dd5f90157.this.trackInfoAlbum = "";
                    Audioplayer_1582682395_4dd5f90157.this.trackInfoYear = "";
                    Audioplayer_1582682395_4dd5f90157.this.trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top. Only a restored dialog uses a
                    // saved offset.
                    Audioplayer_1582682395_4dd5f90157.this.trackInfoScrollY = 0;
                    Audioplayer_1582682395_4dd5f90157.this.showingTrackInfo = true;
                    Audioplayer_1582682395_4dd5f90157.this.showDialog(2);
                    Audioplayer_1582682395_4dd5f90157.this.differsFromLastBad7(audioItem.uri);
                }
            });
        }
    }

    /**
     * Updates the screen's list, the service's list, the icon and the stored preference in that
     * order. Choosing SEQUENTIAL only changes the mode field and does not reorder either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when hasSameOrder(this.playlist) is false or
            // there is no screen list. A list that already has the order just produced is not
            // reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE and read back by getSavedShuffleMode, which then
                // takes precedence over the playlist's own field. commit writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat icon by mode: OFF uses the plain icon in inactiveColor, ONE_TRACK the repeat-one icon
     * in activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set here is replaced by the SRC_IN filter after the switch, so
                    // the icon ends up in activeColor.
                    imageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service and the screen's list are updated separately, because the service may hold a
     * different list. The mode is stored under REPEAT_MODE for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value. A
     * dismissal with Back goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it inactiveColor. SHUFFLE keeps whatever drawable
     * is already shown and only tints it activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * At most one of play and pause is visible. Pause shows only when requested and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (!showPause || !isPlaylistPlaying()) {
            showPause = false;
        } else {
            showPause = true;
        }
        // Looked up lazily, because the buttons exist only after the ViewStub in onCreate has been
        // inflated.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is created and reused, so quick repeated messages replace its text rather than
     * queue several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing. It is saved across recreation and
        // compared with no_track in several places to decide whether the label may be overwritten.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's long-press menu. The group id says which action was chosen and the item id
     * carries the row position, and onContextItemSelected decodes both. Invalid positions produce
     * an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog through onContextItemSelected.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache and playback entries (groups 11 to 19), each only where it applies to this row.
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getItem(item.uri) : CacheItem.empty();
                // Queued or downloading counts as downloading. Such a row offers cancel instead of
                // download.
                boolean downloading = cacheItem.status == CacheItem.ItemStatus.QUEUED || cacheItem.status == CacheItem.ItemStatus.DOWNLOADING;
                if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.downloaded && !downloading) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading && this.audioCacheService != null) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // isPlaylistPlaying guarantees audioService is non-null before isStopped is
                // called. current means this row is the service's active track and the service is
                // not stopped.
                boolean current = isPlaylistPlaying() && this.playlist.isCurrent(position) && !this.audioService.isStopped();
                if (!current) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                } else if (this.audioService.isPaused()) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Play from start is offered for the active track, or when the cache holds a saved
                // position above zero for this row.
                if (current || (this.audioService != null && cacheItem.playbackPosition > 0)) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
                }
                if (cacheItem.downloaded) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1 to 3 become request codes 1 to 3 in onContextItemSelected. With the enabled
            // flags as initialised below, only share (group 4) is added.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        // -1 means no toolbar color, and the controls keep their background. The foreground color
        // is passed on either way, and -1 there makes applyThemeColors derive it from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582682395_4dd5f90157_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the views, restores saved state, and either builds the playlist at once or requests
     * it from PlaylistManager. Binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        // Created before anything else, because onStart registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1582682395_4dd5f90157_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the music_controls layout that holds the play, pause, seek
            // and time views looked up below and later.
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout. If nothing is
            // inflated the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is wired to onClick, which dispatches on the view id. Missing controls are
        // skipped.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list is laid out vertically by a LinearLayoutManager that saveListState and
        // restoreListIndex also use.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getDefaultIndex(this);
        }
        // restoringTrackInfo ends up true when the track-info dialog was showing or a lookup was
        // still pending at save time. It decides the playlist load age below.
        if (bundle != null) {
            // Track-info dialog state, the last title, the spinner request and the expandable
            // flags are restored from the keys onSaveInstanceState writes.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // progressStarted records a spinner request made before the menu existed.
            // onCreateOptionsMenu consumes it.
            this.progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track index to start right away, or -1 for none. It is used and cleared by
            // refreshPlaylistView or onServiceConnected, whichever first runs with both a playlist
            // and a service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // No playlist is held by the manager yet. An expandable list is loaded asynchronously from
        // its saved file, with the spinner shown. A fixed list is built synchronously from the
        // four resource arrays and shown at once.
        if (!Audioplayer_1582682395_4dd5f90157_PlaylistManager.hasPlaylist(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582682395_4dd5f90157_track_types, R.array.Audioplayer_1582682395_4dd5f90157_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The normal max age is one day. A restore with the track-info dialog or a pending
                // lookup passes 0 instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The key must match the one in expandPlaylist, so both paths describe the same
                // playlist.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.key = "Audioplayer_1582682395_4dd5f90157/playlist_2";
                expander.fromResources(this, R.array.Audioplayer_1582682395_4dd5f90157_track_files, R.array.Audioplayer_1582682395_4dd5f90157_track_titles, R.array.Audioplayer_1582682395_4dd5f90157_track_descriptions, R.array.Audioplayer_1582682395_4dd5f90157_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager already holds a playlist, but this branch assigns none; this.playlist is
            // filled in later by PlaylistManagerReceiver. The flags are recomputed only on a fresh
            // start, because a restore took them from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1582682395_4dd5f90157_track_types, R.array.Audioplayer_1582682395_4dd5f90157_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion still running from before shows the spinner again.
            if (Audioplayer_1582682395_4dd5f90157_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Records the display rotation at creation.
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the foreground color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Needed before changing a system sound on API 23 and later. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * resumes the stored request. Cancel, Back or any other button drops it.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1582682395_4dd5f90157.this.pendingRequestCode = -1;
                        Audioplayer_1582682395_4dd5f90157.this.pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev628657.app616871"));
                        Audioplayer_1582682395_4dd5f90157.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audioplayer_1582682395_4dd5f90157.this.pendingRequestCode = -1;
                        Audioplayer_1582682395_4dd5f90157.this.pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audioplayer_1582682395_4dd5f90157.this.pendingRequestCode = -1;
                Audioplayer_1582682395_4dd5f90157.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Sets activeColor for play, pause, previous, next and both time labels, and a dimmed
     * inactiveColor for the shuffle and repeat indicators. With -1 and no toolbar_theme attribute,
     * activeColor keeps its previous value.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.activeColor = foregroundColor;
            }
        } else {
            this.activeColor = foregroundColor;
        }
        // inactiveColor equals activeColor unless a toolbar theme can supply a dimmed version of
        // it.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in inactiveColor; updateShuffleIcon and updateRepeatIcon tint them
        // for the actual mode once the service connects.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Share is kept or removed by shareMenuEnabled. Refresh is kept only when needRefreshAction is
     * set, and its menu item is then remembered for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is kept in the toolbar.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed (see showRefreshAction) starts now that
            // the item is available.
            if (this.progressStarted) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. For example, ONE_TRACK checks
     * repeat_mode_single, and OFF and any other mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // The current-track entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so the rebuilt list can be
                // scrolled back by refreshPlaylistView.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist. Without one, handled stays false and the item
                // goes to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text is built in this order: the service's now-playing text (unless it is
                // no_track) when a track is loaded, plus the item's URI when shareable, otherwise
                // the formatted current item of this list. For example, now-playing "X" with
                // shareable URI "u" gives listening_to("X") followed by " u".
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(this.playlist.getCurrentItem());
                }
                // With nothing to share, the text names the theme through ThemeHelper.getName
                // instead.
                String text = shareText.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getName(this, this.themeColor)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            // Both shuffle choices leave handled false, so the superclass's onOptionsItemSelected
            // is also called for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as a service intent using the action name the bound service
                    // supplies.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Hands this list to the service and plays its current index, or 0 when there
                    // is no list. Without a bound service the tap does nothing.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev628657.app616871.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev628657.app616871.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // While the service plays this list, previous is sent to it. Otherwise only
                    // the list's current index moves back and the rows are redrawn; nothing starts
                    // playing.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    // Same as previous: the service advances when it holds this list, and
                    // otherwise the list moves forward locally with AdvanceReason.MANUAL.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from the preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindingPending blocks a second bind while the first connection is still outstanding.
        // Binding also creates the service.
        if (!this.serviceBound && !this.bindingPending) {
            // bindingPending is set before bindService, whatever it returns. It is cleared only in
            // onStop, where it also decides whether to unbind.
            this.bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev628657.app616871.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628657.app616871.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // Started as well as bound, so that a download outlives the screen.
            startService(new Intent("com.mivorio.dev628657.app616871.AudioCache.action.START", null, this, AudioCacheService.class));
            // cacheBound holds bindService's result. When the bind fails it stays false, and the
            // next onStart tries again.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null. onStop unregisters it and resets
        // the field, so every start cycle registers exactly one of each.
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev628657.app616871.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev628657.app616871.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev628657.app616871.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev628657.app616871.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev628657.app616871.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev628657.app616871.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev628657.app616871.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev628657.app616871.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Brings the controls into line at once, before any broadcast or connection callback
        // arrives.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position whenever the screen loses focus. refreshPlaylistView restores
        // it.
        saveListState();
        // retainingInstance is set in onRetainCustomNonConfigurationInstance and reset here.
        this.retainingInstance = false;
    }

    private boolean differsFromLastBad7(String uri) {
        // True for a non-null uri that differs from lastBad7Html, and false for null.
        // onPrepareDialog uses it to decide whether a live stream is looked up.
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled so its result is not delivered after the screen is gone.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a lookup is running. onCreate treats its presence
        // as a restore with track info.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so the restored dialog
        // reopens at the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reverses onStart: saves an expandable list that the manager has not saved yet, stops the
     * cache pass, unbinds both services, and unregisters all four receivers. The title and seek
     * bar views are dropped, and the spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1582682395_4dd5f90157_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindingPending stays set from the bind until here, also before the connection arrives
        // and after it is lost, so it tells whether the connection is still bound.
        if (this.serviceBound || this.bindingPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            // Unbinding alone does not stop AudioCacheService, because onStart also started it.
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Both views are dropped so the next lookup finds the current views.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same content ad container used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean isPlaylistPlaying() {
        // "Playing" here only means the service holds this list, whatever its play state. Nearly
        // every control handler checks this before talking to the service.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void setCurrentTime(String time) {
        // The current-time label is looked up lazily and kept; onStop does not clear it.
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Completes a storage-permission request from requestSetSound. Codes 1, 2 and 3 become sound
     * types 1, 2 and 4. A denial or an empty result (the request was interrupted) drops it. The
     * pending values are cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns from the write-settings screen opened by requestWriteSettings. If permission was
        // granted, the stored request goes on to requestSetSound, which then checks storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    requestSetSound(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saved offset of the track-info scroll view, reapplied after the description is set.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Text shown in the track-info dialog. It is filled by showTrackInfo and saved and restored
     * through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and cleared when the lookup finishes or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is up. The dialog's OK button and cancel listener reset it.
     */
    boolean showingTrackInfo;
    /**
     * Compared with an item's URI in differsFromLastBad7, and saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBad7Html;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null.
     */
    private boolean progressStarted;
    /**
     * Whether the menu keeps the refresh entry; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    private int displayRotation = -1;
    /**
     * -1 in both fields means no sound-setting request is waiting for a permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown by this screen. It may be the very object held by the service after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private CacheApi cacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Placeholder colors used until applyThemeColors sets the real ones.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. It is cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * These flags decide which context-menu entries exist and whether their actions run. The sound
     * entries start disabled and share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The last title given to setTrackTitle, kept even while the label view is absent.
     */
    private String statusText;
    /**
     * Flip state for blinkRunnable; each run shows or hides the current-time label from it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread. Lookup callbacks post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one cache pass is referenced here. startCacheSync cancels the previous one before
     * starting a new one.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Track to start once playlist and service are both present; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, a non-empty service list that is the same as this screen's list is adopted, so
     * both share one object and its current index. An empty or absent service list receives this
     * screen's list. A different non-empty list is left alone. A pending auto-play then starts,
     * and the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over the service through serviceRef. The result is null-checked
            // below.
            Audioplayer_1582682395_4dd5f90157.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audioplayer_1582682395_4dd5f90157.this.serviceBound = true;
            Audioplayer_1582682395_4dd5f90157.this.updateSeekBar();
            if (Audioplayer_1582682395_4dd5f90157.this.audioService != null && Audioplayer_1582682395_4dd5f90157.this.isPlaylistPlaying() && Audioplayer_1582682395_4dd5f90157.this.audioService.getState() == AudioService.PlaybackState.Paused && Audioplayer_1582682395_4dd5f90157.this.blinkRunnable != null) {
                Audioplayer_1582682395_4dd5f90157.this.blinkRunnable.start();
            }
            if (Audioplayer_1582682395_4dd5f90157.this.playlist != null && Audioplayer_1582682395_4dd5f90157.this.audioService != null) {
                Playlist servicePlaylist = Audioplayer_1582682395_4dd5f90157.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audioplayer_1582682395_4dd5f90157.this.playlist.isSameAs(servicePlaylist)) {
                        Audioplayer_1582682395_4dd5f90157.this.playlist = servicePlaylist;
                        Audioplayer_1582682395_4dd5f90157.this.audioService.retryCount = 0;
                        // Auto-resume is turned off whenever this screen attaches or adopts the
                        // list.
                        Audioplayer_1582682395_4dd5f90157.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audioplayer_1582682395_4dd5f90157.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audioplayer_1582682395_4dd5f90157.this.audioService.setPlaylist(Audioplayer_1582682395_4dd5f90157.this.playlist);
                    Audioplayer_1582682395_4dd5f90157.this.audioService.retryCount = 0;
                    Audioplayer_1582682395_4dd5f90157.this.audioService.setAutoResume(false);
                }
                // An explicit track index from the intent wins over autoPlayFirst. Both are
                // cleared once used.
                if (Audioplayer_1582682395_4dd5f90157.this.autoPlayTrack >= 0) {
                    Audioplayer_1582682395_4dd5f90157.this.playTrack(Audioplayer_1582682395_4dd5f90157.this.autoPlayTrack);
                    Audioplayer_1582682395_4dd5f90157.this.autoPlayTrack = -1;
                    Audioplayer_1582682395_4dd5f90157.this.autoPlayFirst = false;
                } else if (Audioplayer_1582682395_4dd5f90157.this.autoPlayFirst) {
                    Audioplayer_1582682395_4dd5f90157.this.playTrack(0);
                    Audioplayer_1582682395_4dd5f90157.this.autoPlayFirst = false;
                }
            }
            Audioplayer_1582682395_4dd5f90157.this.updateShuffleIcon(Audioplayer_1582682395_4dd5f90157.this.getShuffleMode());
            Audioplayer_1582682395_4dd5f90157.this.updateRepeatIcon(Audioplayer_1582682395_4dd5f90157.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared. audioService keeps its old reference, and
            // bindingPending stays set so onStop still unbinds.
            Audioplayer_1582682395_4dd5f90157.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The shared cache file is merged first, then this screen's own file is made current, and
        // a reconciliation pass follows. The order means the pass sees the merged records.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audioplayer_1582682395_4dd5f90157.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audioplayer_1582682395_4dd5f90157.this.cacheBound = true;
            Audioplayer_1582682395_4dd5f90157.this.audioCacheService.loadAndMerge("audio_cache.dat");
            Audioplayer_1582682395_4dd5f90157.this.audioCacheService.setCurrentFile("Audioplayer_1582682395_4dd5f90157_cache.dat");
            Audioplayer_1582682395_4dd5f90157.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheBound stays set: the connection is still bound until onStop unbinds it.
            Audioplayer_1582682395_4dd5f90157.this.cacheApi = null;
        }
    };

    // Toggles the current-time label to make it blink while playback is paused.
    private DelayedRunnable blinkRunnable = new DelayedRunnable(new Runnable() {
        // Each run flips the label. For example, titleBlinkVisible false hides it and becomes
        // true, and the next run shows it again.
        @Override
        public final void run() {
            if (Audioplayer_1582682395_4dd5f90157.this.currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the label's space, so the controls do not
                // shift while blinking.
                if (Audioplayer_1582682395_4dd5f90157.this.titleBlinkVisible) {
                    Audioplayer_1582682395_4dd5f90157.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audioplayer_1582682395_4dd5f90157.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audioplayer_1582682395_4dd5f90157.this.titleBlinkVisible = !Audioplayer_1582682395_4dd5f90157.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays. It reposts itself only while isPlaying is
     * true, so it stops at the first check after playback stops. -1 from getCurrentPosition shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audioplayer_1582682395_4dd5f90157.this.audioService != null && Audioplayer_1582682395_4dd5f90157.this.seekBar != null) {
                int position = Audioplayer_1582682395_4dd5f90157.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audioplayer_1582682395_4dd5f90157.this.seekBar.setProgress(position);
                    Audioplayer_1582682395_4dd5f90157.this.setCurrentTime(TimeFormat.format(position));
                } else {
                    Audioplayer_1582682395_4dd5f90157.this.seekBar.setProgress(position);
                    Audioplayer_1582682395_4dd5f90157.this.setCurrentTime("0:00");
                }
                if (Audioplayer_1582682395_4dd5f90157.this.audioService.isPlaying()) {
                    Audioplayer_1582682395_4dd5f90157.this.seekBar.postDelayed(Audioplayer_1582682395_4dd5f90157.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown during a
     * lookup. Each is created once; onPrepareDialog runs on every showDialog, and removeDialog(3)
     * discards the progress dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK and on cancel keeps a dismissed dialog from
                        // reappearing after recreation.
                        Audioplayer_1582682395_4dd5f90157.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1582682395_4dd5f90157.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and forgets the
                        // pending item, so no info dialog follows.
                        if (Audioplayer_1582682395_4dd5f90157.this.trackInfoTask != null) {
                            Audioplayer_1582682395_4dd5f90157.this.trackInfoTask.cancel(true);
                            Audioplayer_1582682395_4dd5f90157.this.trackInfoTask = null;
                            Audioplayer_1582682395_4dd5f90157.this.pendingItem = null;
                            Audioplayer_1582682395_4dd5f90157.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (title, artist, album, year, stream status, description) has a heading,
            // a line and a text view. The whole section is hidden when its text is null or empty,
            // so no empty labels appear.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // An empty description ends the method here, so the saved scroll offset is not
                    // reapplied.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Scrolling earlier would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audioplayer_1582682395_4dd5f90157.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the lookup for pendingItem. A live stream whose
            // URI differs from lastBad7Html is read by StreamInfoLoader, and any other live stream
            // shows the dialog with empty data at once. Assets are read by AssetTrackInfoLoader,
            // and other items by TrackInfoLoader. Every loader reports back through showTrackInfo.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBad7(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfoData data) {
                                Audioplayer_1582682395_4dd5f90157.this.showTrackInfo(audioItem, data);
                            }
                        };
                        StreamInfoLoader streamInfoLoader = new StreamInfoLoader(streamListener);
                        this.trackInfoTask = streamInfoLoader;
                        streamInfoLoader.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfoData.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(TrackInfoData data) {
                        Audioplayer_1582682395_4dd5f90157.this.showTrackInfo(audioItem, data);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
                    this.trackInfoTask = assetLoader;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // Assets are opened relative to the playlist folder when it is set. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // A missing asset still ends in an info dialog, showing only the item
                        // title and description (null data).
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audioplayer_1582682395_4dd5f90157.this.removeDialog(3);
                                    Audioplayer_1582682395_4dd5f90157.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoLoader trackInfoLoader = new TrackInfoLoader(listener);
                this.trackInfoTask = trackInfoLoader;
                trackInfoLoader.execute(audioItem.uri);
                return;
            }
            // With nothing to look up, the progress dialog is removed on a later pass of the main
            // thread, after the current showDialog call has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audioplayer_1582682395_4dd5f90157.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id selects the
     * action. -1 item ids and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the row becomes pendingItem and showDialog(3) shows the progress dialog,
        // whose onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            // Ringtone, notification and alarm each check write-settings permission first. Request
            // codes 1 to 3 are later turned into sound types 1, 2 and 4.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlaying = formatNowPlaying(item);
                            // An empty formatted text falls back to a listening_to message naming
                            // the theme, as in the share menu item.
                            String text = nowPlaying.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getName(this, this.themeColor)) : nowPlaying;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: a PendingIntent that starts playback of this row is built and
            // given to the cache service, to be used when the download finishes. It carries the
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // loads this screen's playlist file.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate NotificationIds.next() request codes keep the load and play
                        // PendingIntents distinct; PendingIntents that differ only in extras would
                        // otherwise match one another.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev628657.app616871.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev628657.app616871.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev628657.app616871.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev628657.app616871.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev628657.app616871.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582682395_4dd5f90157_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev628657.app616871.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1582682395_4dd5f90157_PlaylistManager.createLoadIntent(this, "Audioplayer_1582682395_4dd5f90157_playlist.json");
                        playIntent.putExtra("com.mivorio.dev628657.app616871.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carrying the same URI and play PendingIntent starts it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev628657.app616871.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Plain download uses the bound cache service when there is one. Otherwise
                        // it starts the service with AUTOPLAY false.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev628657.app616871.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            // Play and resume share one path: playTrack restarts or continues this row through the
            // service.
            case 15:
                playTrack(itemId);
                trackEvent = true;
                break;
            case 16:
                // Pause and stop act only when this row is the service's current track in this
                // list. retryCount and auto-resume are reset first.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Play from start on the active row seeks the player to 0 and clears the
                    // cached position. On any other row only the cached position is cleared, and
                    // the row plays from the start next time.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Delete goes to the bound cache service, or to a started DELETE intent
                        // when none is bound.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev628657.app616871.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Seeds the manager's last-playlist slot with a fresh Expander build, using the same key as
     * onCreate, then sends the four resource array ids and the file name. SAVE_AFTER_EXPANDING
     * makes the manager save the result itself. The answer arrives as PLAYLIST_EXPANDED or ERROR,
     * and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582682395_4dd5f90157_PlaylistManager.class);
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = "Audioplayer_1582682395_4dd5f90157/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audioplayer_1582682395_4dd5f90157_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582682395_4dd5f90157_track_files);
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582682395_4dd5f90157_track_titles);
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582682395_4dd5f90157_track_descriptions);
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582682395_4dd5f90157_track_types);
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.FILENAME", "Audioplayer_1582682395_4dd5f90157_playlist.json");
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. EXPANDED status expands again, SAVED
        // reloads the file with a one-day maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1582682395_4dd5f90157_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present. PHONE_TYPE_NONE means no voice
     * radio, which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu not yet created, the request is parked in progressStarted, and
     * onCreateOptionsMenu expands the item when it runs.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.progressStarted = false;
            return;
        }
        this.progressStarted = true;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.progressStarted = false;
    }

    /**
     * The list is placed in the manager's static slot before the SAVE intent is sent, so the
     * service finds it there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.action.SAVE", null, this, Audioplayer_1582682395_4dd5f90157_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app616871.PlaylistManager.extra.FILENAME", "Audioplayer_1582682395_4dd5f90157_playlist.json");
        Audioplayer_1582682395_4dd5f90157_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Keeps at most one pass running: the old one is cancelled with interruption, and a new one is
     * given this activity. It runs when the cache service connects, when its file has loaded, and
     * when a playlist arrives.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Stops blinking and makes sure the label is visible again. If the label has not been looked
     * up yet, nothing happens.
     */
    private void resetBlink() {
        if (this.blinkRunnable != null && this.currentTimeView != null) {
            this.blinkRunnable.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty file name. The path comes from
        // getCacheFilePath, and existence is checked with File.exists.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Hands a list to the service while keeping its current position. When the service's list is
     * the same as the new one but not identical, the current index is carried over. When the
     * service plays some other list, the method returns without attaching. With no service list,
     * the new one is given over directly.
     */
    private void attachPlaylistToService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.logState();
                if (!current.isIdentical(this.playlist)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is used when it still points at the service's
                    // current item. Otherwise that item is found in the new list by identity and
                    // then by URI. For example, if the current item sits at index 5 in the new
                    // list, index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, which saveListState later
                // stores by name.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter the first time and afterwards just gives it the current list. It then
     * restores the scroll position and runs a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1582682395_4dd5f90157));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // a track already playing is not interrupted. For example, autoPlayTrack 2 while
                // the service plays this list does not play, and the 2 is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The list's or the service's mode is used only when getPrefs
        // returns null, and OFF otherwise. A stored name that is not a RepeatMode constant makes
        // valueOf throw.
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        if (savedRepeatMode == null) {
            if (this.playlist != null) {
                savedRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                savedRepeatMode = this.audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        if (savedShuffleMode == null) {
            if (this.playlist != null) {
                savedShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                savedShuffleMode = this.audioService.getShuffleMode();
            } else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle modes are kept in this private named preferences file.
        return getSharedPreferences("com.mivorio.dev628657.app616871.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Nothing completely visible (NO_POSITION) is stored as 0. These keys live in the activity-private
     * preferences, not the shared "AudioActivity" file used for the modes.
     */
    private void saveListState() {
        // The player state name and current index are also stored when a list exists.
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the first fully visible row saved by saveListState, or to the top
            // when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares against the standard "mounted" state string of Environment.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Brings the whole control bar into line with the service. The seek bar is looked up again on
     * every call, because onStop drops it.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service holding this list, every control is reset to the no-track state
            // and the rows are redrawn.
            if (this.audioService == null || !isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isTrackLoaded()) {
                // The bar's maximum is the track duration, in the same unit as the positions
                // passed to setProgress.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is set or it still reads no_track, so a
                // shown error message or title stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Polling starts only while playing; progressRunnable stops itself once
                    // playback ends.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it holds this list, but the
                    // time label follows the thumb either way.
                    if (fromUser && Audioplayer_1582682395_4dd5f90157.this.audioService != null) {
                        if (Audioplayer_1582682395_4dd5f90157.this.isPlaylistPlaying()) {
                            Audioplayer_1582682395_4dd5f90157.this.audioService.seekTo(progress);
                        }
                        Audioplayer_1582682395_4dd5f90157.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Names a sound type: 1 ringtone, 2 notification, 4 alarm. Anything else, including 3, throws
     * IllegalArgumentException. Callers therefore map request code 3 to type 4 before reaching
     * here.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and telephony
     * when the type is a ringtone. It then starts SetRingtoneService with the item, the playlist
     * folder and the type. Each failed check shows a long toast instead.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628657.app616871.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev628657.app616871.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev628657.app616871.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The list's current index is set even when nothing plays, so the row highlight moves.
     * Playback needs an adapter row at that index and a bound service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev628657.app616871.extra.TRACK_INDEX", index);
        startService(intent);
        // The title view is dropped so the next setTrackTitle looks it up again.
        this.titleView = null;
        // While unbound, the same play intent is bound with BIND_AUTO_CREATE, and
        // onServiceConnected later refreshes the controls. Otherwise they are refreshed now.
        if (!this.serviceBound) {
            this.bindingPending = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }
}
