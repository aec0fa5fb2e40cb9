/*
 * Drives the track info dialogs of two player screens. open builds an activity and waits until its
 * recycler shows the expected rows; trackInfo selects a row's context item and waits for a showing
 * AlertDialog that is not the ProgressDialog spinner. Remote tags come from metadata registered
 * for REMOTE, and stream status comes from a MediaHost page on port 8765; with no server running,
 * the lookup fails. setUp clears both managers' static playlists and makes a new ServiceHost, and
 * tearDown takes down any opened activity.
 */
package com.mivorio.dev628657.app616871;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TrackInfoTest {
    private static final String REMOTE = "http://localhost:8765/remote_track.wav";
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private RecyclerView list;

    @Before
    public void setUp() {
        Audioplayer_1582682395_4dd5f90157_PlaylistManager.setLastPlaylist(null);
        Audio150501_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        // controller stays null in a test that opens no screen, such as the status parsing test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private Activity open(Class<? extends Activity> screen, int rows) throws Exception {
        controller = Robolectric.buildActivity(screen).setup();
        list = controller.get().findViewById(R.id.recycler);
        // Rows are the expected track count: 4 on the first screen, 3 on the second.
        assertTrue(host.runUntil(() -> list.getChildCount() == rows, 20000));
        return controller.get();
    }

    /** Asks for a row's track info and returns the info dialog once it shows. */
    private AlertDialog trackInfo(int row) throws Exception {
        controller.get().onContextItemSelected(AudioPlayerTest.contextItem(list.getChildAt(row), 6));
        // ProgressDialog is an AlertDialog too, so it is excluded to wait until the info dialog
        // has replaced the spinner.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view yields null, so tests can assert that a section is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static MediaHost streamServer() throws Exception {
        // The parse test and the dialog text show the field order: 3 listeners, online 1, peak 7,
        // maximum 100, 2 unique, bitrate 128, then the song title.
        return new MediaHost(8765).put("/7.html", "text/html", "<html><body>3,1,7,100,2,128,Middle C Live</body></html>");
    }

    @Test
    public void aStreamShowsItsServersStatus() throws Exception {
        open(Audioplayer_1582682395_4dd5f90157.class, 4);
        AlertDialog dialog;
        try (MediaHost media = streamServer()) {
            dialog = trackInfo(3);
        }
        // endsWith allows text before the song title; the second screen shows "Live tone radio -
        // Middle C Live".
        assertTrue(text(dialog, R.id.title_text).endsWith("Middle C Live"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Status: online") && status.contains("Listeners: 3 (2 unique)")
                && status.contains("Peak listeners: 7") && status.contains("Maximum listeners: 100") && status.contains("Bitrate: 128 kbps"));
        assertEquals("A live stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void aRemoteFileShowsItsTagsAndAnAssetItsTitle() throws Exception {
        // Metadata is registered before the screen opens, so the retriever finds it for the remote
        // row.
        addMetadata(toDataSource(REMOTE), METADATA_KEY_TITLE, "Low E");
        addMetadata(toDataSource(REMOTE), METADATA_KEY_ARTIST, "Tone Band");
        addMetadata(toDataSource(REMOTE), METADATA_KEY_BITRATE, "64000");
        open(Audioplayer_1582682395_4dd5f90157.class, 4);
        AlertDialog dialog = trackInfo(2);
        assertTrue(text(dialog, R.id.title_text).endsWith("Tone Band - Low E"));
        // A bitrate tag of 64000 is shown as 64 kbps, that is, divided by 1000.
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
        // Robolectric prepares a managed dialog only when it creates it, so it is created anew.
        controller.get().removeDialog(2);

        dialog = trackInfo(0);
        assertEquals("A tone", text(dialog, R.id.title_text));
        // The asset row shows no status section.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Half a second of A, packaged with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void aFailedLookupStillShowsTitleAndDescription() throws Exception {
        open(Audioplayer_1582682395_4dd5f90157.class, 4);
        // No server is running, so the lookup fails, yet the dialog still shows title and
        // description and hides the status.
        AlertDialog dialog = trackInfo(3);
        assertEquals("Live tone radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheSpinnerCancelsTheLookup() throws Exception {
        open(Audioplayer_1582682395_4dd5f90157.class, 4);
        try (MediaHost media = streamServer()) {
            // The page's answer is held until the spinner has been cancelled.
            media.hold = new CountDownLatch(1);
            controller.get().onContextItemSelected(AudioPlayerTest.contextItem(list.getChildAt(3), 6));
            // 200 ms of pumping lets the spinner appear before it is read.
            host.runUntil(() -> false, 200);
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            spinner.cancel();
            media.hold.countDown();
            host.runUntil(() -> false, 1500);
        }
        // After the answer is released and 1.5 s pass, the latest dialog is still the spinner, so
        // no info dialog appeared.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void statusPagesAreParsedOnlyWhenWhole() {
        TrackInfoData data = TrackInfoData.parseStatus("<html><body>3,1,7,100,2,128,Song, with commas</body></html>");
        // The title keeps its commas, so everything after the sixth field is taken as the title.
        assertEquals("Song, with commas", data.getSongTitle());
        assertEquals(1, data.online);
        assertEquals(128, data.bitrate);
        // Fewer than seven fields, or fields that are not numbers, give null.
        assertNull(TrackInfoData.parseStatus("<html><body>3,1,7</body></html>"));
        assertNull(TrackInfoData.parseStatus("<html><body>no,stream,status,here,at,all,sorry</body></html>"));
    }

    @Test
    public void secondScreenShowsTagsOrTheFailure() throws Exception {
        addMetadata(toDataSource(REMOTE), METADATA_KEY_ARTIST, "Tone Band");
        addMetadata(toDataSource(REMOTE), METADATA_KEY_ALBUM, "Tones");
        addMetadata(toDataSource(REMOTE), METADATA_KEY_YEAR, "1999");
        open(Audio150501.class, 3);
        AlertDialog dialog = trackInfo(1);
        assertEquals("Low E tone", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // A dismissed dialog is no longer showing, so the next trackInfo waits for a new one.
        dialog.dismiss();

        dialog = trackInfo(0);
        assertEquals("C sharp tone", text(dialog, R.id.title_text));
        // No artist was registered for row 0, so that view is hidden.
        assertNull(text(dialog, R.id.artist_text));
        dialog.dismiss();

        // Without a server, row 2's lookup fails, showing a toast and setting trackInfoError
        // instead of a dialog.
        controller.get().onContextItemSelected(AudioPlayerTest.contextItem(list.getChildAt(2), 6));
        assertTrue(host.runUntil(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(((Audio150501) controller.get()).trackInfoError != null);

        try (MediaHost media = streamServer()) {
            dialog = trackInfo(2);
        }
        assertEquals("Live tone radio - Middle C Live", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
    }
}
