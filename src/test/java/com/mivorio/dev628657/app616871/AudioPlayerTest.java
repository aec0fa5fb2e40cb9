/*
 * Robolectric tests that drive the audio screen against the AudioService held by ServiceHost. Each
 * test starts with a fresh screen whose list has loaded its four rows. It taps rows, buttons and
 * menu items, then polls host.runUntil until the service or the views reach the expected state.
 * The saved last playlist is cleared first, so every test starts from the built-in tracks, and the
 * screen is destroyed afterwards. The tests cover playback controls, repeat and shuffle with their
 * saved preferences, sharing a row, ignoring broadcasts about another playlist, and TimeFormat.
 */
package com.mivorio.dev628657.app616871;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The tall window lets every row be laid out as a child at once, which the getChildAt calls rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class AudioPlayerTest {
    private ServiceHost host;
    private AudioService service;
    private ActivityController<Audioplayer_1582682395_4dd5f90157> controller;
    private Audioplayer_1582682395_4dd5f90157 activity;
    private RecyclerView list;

    @Before
    public void startScreen() throws Exception {
        // Clearing the last playlist makes the screen build its default list instead of restoring
        // one left by an earlier test.
        Audioplayer_1582682395_4dd5f90157_PlaylistManager.setLastPlaylist(null);
        host = new ServiceHost();
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audioplayer_1582682395_4dd5f90157.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // The podcast feed's host is down, so the list holds the four other tracks.
        assertTrue(host.runUntil(() -> list.getChildCount() == 4, 20000));
    }

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The runUntil condition is always false, so it simply lets queued main-thread and service
     * work run for the full 100 ms after the click.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runUntil(() -> false, 100);
    }

    /**
     * Fills a fresh ContextMenuBuilder through the row's createContextMenu and returns the first
     * item with the group id, or null when none has it.
     */
    static MenuItem contextItem(View row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitle() throws Exception {
        list.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying(), 20000));
        assertEquals("A tone", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // TimeFormat shows any length from 3000 to 3999 ms as 0:03.
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void pauseNextPreviousAndSeekActOnThePlayer() throws Exception {
        list.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying(), 20000));
        // Each click waits 100 ms, so the paused state and the play button can be checked at once.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(host.runUntil(() -> service.isPlaying(), 20000));
        click(R.id.next);
        assertTrue(host.runUntil(() -> service.isPlaying() && "E tone".equals(text(R.id.track_title)), 20000));
        click(R.id.prev);
        assertTrue(host.runUntil(() -> service.isPlaying() && "A tone".equals(text(R.id.track_title)), 20000));
        service.seekTo(1500);
        host.runUntil(() -> false, 100);
        // TimeFormat drops the fraction of a second, so 1500 / 1000 = 1 is shown as 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() throws Exception {
        // Repeat off: the player stops after the last track (row 3, the stream).
        list.getChildAt(3).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 3, 20000));
        // Advancing the main looper's clock by 3.1 s lets the end-of-track handling run without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(host.runUntil(() -> service.isStopped(), 20000));

        click(R.id.indicator_repeat); // ONE_TRACK
        list.getChildAt(1).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1, 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // With ONE_TRACK the same index 1 starts again instead of moving on.
        assertTrue(host.runUntil(() -> service.isPlaying(), 20000));
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat); // ALL_TRACKS
        list.getChildAt(3).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 3, 20000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // With ALL_TRACKS playback wraps from the last index, 3, back to 0.
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0, 20000));
    }

    @Test
    public void repeatAndShuffleArePersisted() throws Exception {
        // The modes are stored by name in this preferences file; a different file name would make
        // every read below return the null default.
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev628657.app616871.AudioActivity", 0);
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The menu items write the same keys as the indicator buttons, and the final choice also
        // reaches the service's playlist.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void aPlaylistLoadedWithShuffleOnPlaysInAShuffledOrder() throws Exception {
        click(R.id.indicator_shuffle);
        // Left and opened again, the screen loads its saved playlist with shuffle already on.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audioplayer_1582682395_4dd5f90157.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getChildCount() == 4, 20000));
        // In list order the last row has no next track; a shuffled order goes on from it to each other row.
        list.getChildAt(3).performClick();
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 3, 20000));
        Set<Integer> played = new HashSet<>();
        // Each of three next presses must land on a row that is neither the starting row 3 nor one
        // already played. Together they must cover 0, 1 and 2, which only an order that goes on
        // past the last row can do.
        for (int i = 0; i < 3; i++) {
            click(R.id.next);
            assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() != 3
                    && !played.contains(service.getPlaylist().getCurrentIndex()), 20000));
            played.add(service.getPlaylist().getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
    }

    @Test
    public void sharingARowSendsWhatIsPlayingWithItsUrl() throws Exception {
        // The shared text is "Listening to", then the row's title, then its URL.
        activity.onContextItemSelected(contextItem(list.getChildAt(2), 4));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low E tone http://localhost:8765/remote_track.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anotherPlaylistsBroadcastsLeaveTheScreenAlone() throws Exception {
        Playlist other = new Playlist.Expander("other", "Other").addTracks(new String[]{"x.wav"},
                new String[]{"Other tone"}, new String[]{""}, new String[]{"REMOTE_FILE"}).build();
        // The service now plays a playlist the screen never loaded. The screen must keep showing
        // "No track" and no pause button.
        service.setPlaylist(other);
        // Calling onStartCommand directly plays index 0 of the other playlist without going
        // through the screen.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        assertTrue(host.runUntil(() -> service.isPlaying(), 20000));
        assertEquals("No track", text(R.id.track_title));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void timesAreMinutesAndSecondsOrHours() {
        // Negative times clamp to 0:00; 61000 ms is 1:01, and 3723000 ms is 1 h 2 min 3 s, shown
        // as 1:02:03.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
