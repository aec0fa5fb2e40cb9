/*
 * Lists a playlist that a background manager service delivers, and shows a chosen track's info in
 * a dialog. onCreate registers a local receiver for the manager's three playlist actions before it
 * starts the load. A not-loaded reply makes the screen ask the manager to build the playlist from
 * resource arrays, and any other reply hands the manager's current playlist to the adapter. A
 * track-info request shows a spinner dialog and runs a worker thread that either queries a live
 * stream's server or reads the file's tags. Each result is posted through the handler to the UI
 * thread, copied into the info fields and a lazily inflated view, and shown in the info dialog,
 * which onPrepareDialog refreshes on every show.
 */
package com.mivorio.dev628657.app616871;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The second audio screen: lists the playlist that Audio150501_PlaylistManager loads (or builds
 * from the Audio150501 arrays and saves), and shows a row's track info from its context menu.
 * Dialog 2 is the track info and dialog 3 the spinner shown while it is looked up.
 */
public class Audio150501 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {
    /**
     * The load in onCreate and the save after expanding use this same name, so a playlist built
     * once is found by the next load.
     */
    private static final String PLAYLIST_FILE = "Audio150501_playlist.json";
    private static final MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    /**
     * Cleared at the start of each request and set only by StreamInfoCallback.onError.
     */
    String trackInfoError;
    /**
     * Every result handler writes all six info fields before applyTrackInfo copies them into the
     * view, so nothing from an earlier track stays visible.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * False while a lookup runs and true once a handler has filled the info fields.
     */
    boolean trackInfoAvailable;

    /**
     * Created with the activity on the main thread, so runnables posted from the lookup thread run
     * where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the running lookup; finishTrackInfoRequest clears it when a result arrives, but the
     * thread is never stopped.
     */
    private Thread trackInfoThread;
    /**
     * Inflated once and reused, because dialog 2 is created once and keeps this view as its
     * content.
     */
    private View trackInfoView;
    /**
     * Null until the receiver delivers a playlist, which is why the context-menu code checks it.
     */
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private LocalBroadcastManager localBroadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist to show, so one is built instead. LOADED
            // and EXPANDED both mean the manager's current playlist is ready.
            if (Audio150501_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = Audio150501_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio150501_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without a playlist and receives one through setPlaylist in the
        // receiver; this screen is its context-menu listener.
        adapter = new PlaylistAdapter(this, null, this, null, R.layout.audio_list_row_audioplayer_1582682395_4dd5f90157);
        recyclerView.setAdapter(adapter);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio150501_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio150501_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio150501_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
        // The service starts only after the receiver is registered, because a local broadcast sent
        // before registration would be lost.
        startService(Audio150501_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    public void onDestroy() {
        // Unregistered here so that later manager broadcasts cannot reach the adapter of a
        // destroyed screen.
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No saved playlist: the manager builds one from the arrays and saves it. */
    private void expandPlaylist() {
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = "Audio150501/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClass = getClass().getName();
        // The expander's playlist becomes the manager's current one before the expansion service
        // starts.
        Audio150501_PlaylistManager.setCurrentPlaylist(expander.build());
        String extra = "com.mivorio.dev628657.app616871.PlaylistManager.extra.";
        Intent intent = new Intent(Audio150501_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio150501_PlaylistManager.class);
        intent.putExtra(extra + "FILES_RES_ID", R.array.Audio150501_track_files);
        intent.putExtra(extra + "TITLES_RES_ID", R.array.Audio150501_track_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio150501_track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio150501_track_types);
        // SAVE_AFTER_EXPANDING together with PLAYLIST_FILE stores the result where onCreate's load
        // request looks next time.
        intent.putExtra(extra + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Until a playlist arrives, or for a position with no item, no menu entry is added.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry, and the item ID carries the row position so
            // onContextItemSelected can look the track up again.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        // Entries from other groups, and positions without a track, go to the superclass.
        if (menuItem.getGroupId() != 6 || item == null) {
            return super.onContextItemSelected(menuItem);
        }
        requestTrackInfo(item);
        return true;
    }

    /**
     * A live stream is looked up on its server (StreamInfoCallback, or TrackInfoFailed); a file's
     * tags are read (TrackDetailsResult, or NoTrackDetails when the file can't be read).
     */
    private void requestTrackInfo(final AudioItem item) {
        trackInfoError = null;
        trackInfoAvailable = false;
        // The spinner is shown before the thread starts, and every result path except a stream
        // failure replaces it with dialog 2.
        showDialog(3);
        // The folder is read on the UI thread before the thread starts. An asset path is folder +
        // "/" + uri, so folder "audio" with uri "a.mp3" opens "audio/a.mp3".
        final String folder = playlist.folder;
        trackInfoThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                if (item.type.isLiveStream()) {
                    // If load returns false, the failure runnable shows a toast. Otherwise the
                    // callback reports, and onTrackInfoLoaded does its own posting.
                    if (!new RemoteTrackInfoLoader(item.uri).load(new StreamInfoCallback(Audio150501.this, item))) {
                        handler.post(new TrackInfoFailed(Audio150501.this));
                    }
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (item.isAsset()) {
                        AssetFileDescriptor fd = getAssets().openFd(folder + "/" + item.uri);
                        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        fd.close();
                    } else {
                        // A non-asset URI is given to the retriever with an empty request-header
                        // map.
                        retriever.setDataSource(item.uri, new HashMap<String, String>());
                    }
                    final TrackDetails details = TrackDetails.from(retriever);
                    // The details are built on the worker thread, but handling them touches
                    // dialogs, so it is posted to the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            new TrackDetailsResult(Audio150501.this, item).onResult(details);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // An IOException from opening or closing the asset, or a RuntimeException from
                    // the retriever, still opens dialog 2 with the item's title and description.
                    handler.post(new NoTrackDetails(Audio150501.this, item));
                } finally {
                    try {
                        // Releasing in finally frees the retriever on every path; an IOException
                        // here is ignored because a result has already been posted.
                        retriever.release();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        trackInfoThread.start();
    }

    /** A stream's status arrived (on the lookup thread): show it with the item's title. */
    static void onTrackInfoLoaded(final Audio150501 activity, final AudioItem item, final TrackInfoData data) {
        // This is called from the loader's callback rather than the UI thread, so the work is
        // posted to the handler.
        activity.handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog forgets the spinner, so the next request builds a new one through
                // onCreateDialog.
                activity.removeDialog(3);
                finishTrackInfoRequest(activity);
                String songTitle = data.getSongTitle();
                // For a title "Radio One" and song "Song A" this gives "Radio One - Song A"; with
                // an empty song title it is just "Radio One".
                activity.infoTitle = songTitle.length() > 0 ? item.title + " - " + songTitle : item.title;
                // A stream has no artist, album or year, and the empty strings hide those
                // sections.
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
                String lineBreak = System.getProperty("line.separator");
                // Three lines: online when data.online is non-zero and offline otherwise, then the
                // current and unique listener counts, then the bitrate.
                activity.infoComment = activity.getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + lineBreak + activity.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
                        + lineBreak + activity.getString(R.string.metadata_bitrate, data.bitrate);
                activity.infoDescription = item.description;
                // On the first request the view does not exist yet and applyTrackInfo returns
                // early. The fields still appear because onPrepareDialog applies them again when
                // dialog 2 is shown.
                applyTrackInfo(activity);
                activity.trackInfoAvailable = true;
                prepareTrackInfoDialog(activity);
                activity.showDialog(2);
            }
        });
    }

    static void finishTrackInfoRequest(Audio150501 activity) {
        activity.trackInfoThread = null;
    }

    static void prepareTrackInfoDialog(Audio150501 activity) {
        if (activity.trackInfoView == null) {
            // Inflated without a parent because the AlertDialog becomes its container.
            activity.trackInfoView = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
        }
    }

    /** Writes the info fields into the dialog's view; empty sections are hidden. */
    static void applyTrackInfo(Audio150501 activity) {
        View view = activity.trackInfoView;
        // A null view is skipped; onPrepareDialog fills it in once dialog 2 has created it.
        if (view == null) return;
        ((TextView) view.findViewById(R.id.title_text)).setText(activity.infoTitle);
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.infoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.infoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.infoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.infoComment);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.infoDescription);
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // A null or empty text hides the heading, the line and the text together; for example an
        // infoArtist of "" hides all three artist views.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Dialog 2 is built once around trackInfoView; the OK button has no listener and only
            // closes it.
            prepareTrackInfoDialog(this);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // An indeterminate spinner that the result handlers remove with removeDialog(3).
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // showDialog reuses a dialog it has already created without calling onCreateDialog, but it
        // always calls onPrepareDialog, so each new track's fields are written here.
        if (id == 2) applyTrackInfo(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the shared checker accepts this activity with
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio150501_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Receives the remote loader's outcome. onLoaded hands the data to onTrackInfoLoaded together
     * with the item that was asked about.
     */
    static final class StreamInfoCallback implements RemoteTrackInfoLoader.Callback {
        final Audio150501 activity;
        final AudioItem item;

        StreamInfoCallback(Audio150501 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfoData data) {
            Audio150501.onTrackInfoLoaded(activity, item, data);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Only ERROR_BAD_STATUS and ERROR_NETWORK record the message; any other code leaves
            // trackInfoError as it was.
            if ((errorCode == RemoteTrackInfoLoader.ERROR_BAD_STATUS) || (errorCode == RemoteTrackInfoLoader.ERROR_NETWORK)) {
                activity.trackInfoError = message;
            }
        }
    }

    /**
     * Runs on the UI thread from the runnable posted by the lookup thread, with the tags read from
     * a file or asset.
     */
    static final class TrackDetailsResult implements TrackDetailsCallback {
        final Audio150501 activity;
        final AudioItem item;

        TrackDetailsResult(Audio150501 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackDetails details) {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            Audio150501.finishTrackInfoRequest(activity);
            activity.infoTitle = item.title;
            // Null details blank artist, album and year so that values from an earlier track are not
            // shown. The comment is always blanked.
            if (details != null) {
                activity.infoArtist = details.artist;
                activity.infoAlbum = details.album;
                activity.infoYear = details.year;
            }
            else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            activity.infoDescription = item.description;
            Audio150501.applyTrackInfo(activity);
            activity.trackInfoAvailable = true;
            Audio150501.prepareTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Posted when the asset could not be opened or the retriever threw.
     */
    static final class NoTrackDetails implements Runnable {
        final Audio150501 activity;
        final AudioItem item;

        NoTrackDetails(Audio150501 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Used when no details are available. Artist, album, year and comment are blanked, while
            // title and description come from the item.
            activity.removeDialog(3);
            Audio150501.finishTrackInfoRequest(activity);
            // Here the view is inflated before the fields are applied, so it is written even on
            // the first request.
            Audio150501.prepareTrackInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            Audio150501.applyTrackInfo(activity);
            activity.trackInfoAvailable = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when the stream lookup could not be started. It removes the spinner and shows a long
     * toast, leaving the info fields and dialog 2 untouched.
     */
    static final class TrackInfoFailed implements Runnable {
        final Audio150501 activity;

        TrackInfoFailed(Audio150501 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
