/*
 * Holds a private copy of a playlist's tracks with a play order and a current index, and moves
 * that index through moveToNext and moveToPrevious according to the repeat and shuffle modes.
 * Under SHUFFLE, play positions map to track indexes through the order array; under SEQUENTIAL the
 * position is the index. Loader writes the playlist as JSON to app-private files and reads it back
 * through toJson and fromJson. Expander collects tracks from resource arrays, fetching RSS feeds
 * for podcast entries, and build then creates the Playlist with the settings it was given.
 */
package com.mivorio.dev628657.app616871;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes that move through
 * it, and the Loader and Expander that read, save and build it.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public final String id;
    public final String title;
    /** Asset tracks are read from this folder of the assets. */
    public final String folder;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public String ownerClass;
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Shuffled play order: position in play order to item index. */
    private int[] order;
    /** Whether shuffle() made the order; a playlist given SHUFFLE otherwise makes it on its first move. */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex maps any out-of-range value to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // Set only here from the final id, so a playlist's asset folder always has the playlist's
        // id as its name.
        this.folder = id;
        // Copied so later changes to the caller's list do not reach the playlist; order starts as
        // the identity, e.g. [0, 1, 2] for three tracks.
        this.items = new ArrayList<>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps "no current track" from matching a caller's -1 "not found" result.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** The same playlist, though perhaps another instance or another expansion of it. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, so playlists built without a key are never the same as any
        // other.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the arrays entry by entry, even under SEQUENTIAL, where moves do not use them.
        return other != null && Arrays.equals(order, other.order);
    }

    private int itemAt(int position) {
        // Under SEQUENTIAL the order array is kept but ignored.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) return index;
        // A SHUFFLE playlist that was never shuffled gets its order here; shuffle sets shuffled
        // before it calls back into this method, so the call does not recurse endlessly.
        if (!shuffled) shuffle();
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) return p;
        }
        // Reached for -1 (no current track), so a caller that adds one starts at position 0.
        return -1;
    }

    /**
     * A track that ends under ONE_TRACK plays again; past the last track only ALL_TRACKS wraps to
     * the first. Returns false when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        // With no current track positionOf gives -1, so this starts at play position 0.
        int position = positionOf(currentIndex) + 1;
        // Example with three tracks under SEQUENTIAL: from index 2 the position becomes 3, so
        // under OFF or ONE_TRACK the move fails and the current index stays 2, while ALL_TRACKS
        // wraps to position 0.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** Before the first track only ALL_TRACKS wraps to the last. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) return false;
        // From no current track this is -2, so only ALL_TRACKS moves, and it moves to the last
        // position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** Makes a new play order that starts with the current track. */
    public void shuffle() {
        shuffled = true;
        Random random = new Random();
        // Fisher-Yates shuffle over the whole array, each j drawn from 0 to i inclusive, so every
        // order is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Under SHUFFLE the current track is then swapped to play position 0: order [2, 0, 1] with
        // current track 1 found at position 2 becomes [1, 0, 2]. Position 0 needs no swap, and -1
        // (no current track) leaves the order as drawn.
        int position = positionOf(currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
    }

    /** Whether the arrays hold an entry that expands into tracks (a podcast feed). */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Pairs are read only up to the shorter array, and a podcast entry counts only with a
        // non-empty file.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.PODCAST.name().equals(types[i]) && files[i].length() > 0) return true;
        }
        return false;
    }

    static void logState() {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "handing a playlist to the player");
    }

    JSONObject toJson() throws JSONException {
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) itemsJson.put(item.toJson());
        JSONArray orderJson = new JSONArray();
        for (int index : order) orderJson.put(index);
        // Android's put with a null value removes the key, so unset fields are left out and the
        // optString fallbacks in fromJson read them back as null.
        return new JSONObject().put("id", id).put("title", title).put("artist", artist).put("album", album)
                .put("artwork", artwork).put("genre", genre).put("ownerClass", ownerClass)
                .put("expandMode", expandMode != null ? expandMode.name() : null)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex).put("order", orderJson).put("items", itemsJson);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray itemsJson = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < itemsJson.length(); i++) items.add(AudioItem.fromJson(itemsJson.getJSONObject(i)));
        // Only id, repeatMode, shuffleMode, order and items are required; the constructor builds
        // an identity order, which the saved order replaces below.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.genre = json.optString("genre", null);
        playlist.ownerClass = json.optString("ownerClass", null);
        String expandMode = json.optString("expandMode", null);
        playlist.expandMode = expandMode != null ? ExpandMode.valueOf(expandMode) : null;
        // An unknown mode name makes valueOf throw IllegalArgumentException, which readPlaylist
        // turns into an IOException as it does a JSONException.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray orderJson = json.getJSONArray("order");
        // Checked so the copy below cannot run past the array the constructor sized to the track
        // count.
        if (orderJson.length() != items.size()) throw new JSONException("play order does not match the tracks");
        for (int i = 0; i < orderJson.length(); i++) playlist.order[i] = orderJson.getInt(i);
        // A saved index outside the tracks becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Reads a playlist saved as JSON in the app's files, or saves one there.
     */
    public static class Loader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a state written on one thread is seen by another that polls isRunning or
         * isCancelled.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Modification time of the file that open read. */
        public long lastModifiedMillis;
        /**
         * Set by the constructor or by readPlaylist; save writes whichever was set last.
         */
        private Playlist playlist;
        private String json;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == LoadState.PENDING; }

        public boolean isRunning() { return state == LoadState.RUNNING; }

        public boolean isCancelled() { return state == LoadState.CANCELLED; }

        public boolean hasFailed() { return state == LoadState.FAILED; }

        private void finish(LoadState end) {
            // A cancel that came in while running is kept.
            if (state != LoadState.CANCELLED) state = end;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            try {
                if (!file.exists()) throw new FileNotFoundException(filename);
                // Taken before the read, from the same file that is then opened.
                lastModifiedMillis = file.lastModified();
                try (InputStream in = new FileInputStream(file)) {
                    json = readText(in);
                }
                finish(LoadState.DONE);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist in the file that open read; an IOException when it isn't one. */
        public Playlist readPlaylist(Context context) throws IOException {
            // A successful open must come first; until then there is no text to parse.
            if (json == null) throw new IOException("no playlist was read");
            try {
                // Kept so a later save writes this same playlist back.
                playlist = fromJson(new JSONObject(json));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist: " + e.getMessage(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name in the app's private files.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // Wrapped so callers deal with one exception type for every failure.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }
    }

    static String readText(InputStream in) throws IOException {
        // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        byte[] buffer = new byte[8192];
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        return out.toString("UTF-8");
    }

    /**
     * Builds a playlist from the track arrays. A podcast entry is expanded into its episodes,
     * fetched from the feed; a feed that can't be read adds nothing.
     */
    public static class Expander {
        public String key;
        public ExpandMode expandMode;
        /**
         * build copies this and the fields below into the playlist as they stand when it is
         * called.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        /**
         * Must be set before addTracks, because readFeed copies it into each episode as the
         * episode is read.
         */
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Shares Loader's states; cancel can come from another thread, and volatile makes it
         * visible to the loops that check it.
         */
        private volatile Loader.LoadState state = Loader.LoadState.PENDING;

        public Expander(Context context) {
            this(null, context.getString(R.string.app_name));
        }

        public Expander(String key, String title) {
            this.key = key;
            this.title = title;
        }

        public boolean isPending() { return state == Loader.LoadState.PENDING; }

        public boolean isRunning() { return state == Loader.LoadState.RUNNING; }

        public boolean isCancelled() { return state == Loader.LoadState.CANCELLED; }

        public void cancel() {
            state = Loader.LoadState.CANCELLED;
        }

        public Expander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; a cancelled expander stays cancelled,
            // and the loop below adds nothing.
            if (state == Loader.LoadState.PENDING) state = Loader.LoadState.RUNNING;
            // titles, descriptions and types are read at the same i, so each needs at least as
            // many entries as files; a type name that AudioItem.Type lacks makes valueOf throw.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    try {
                        // A feed that fails to load or parse is logged and skipped, and later
                        // entries are still added; other exceptions are not caught here.
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        Log.w(TAG, "feed " + files[i] + " not read: " + e);
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /** Adds each episode of an RSS feed that has an enclosure as a remote file track. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Both are in milliseconds: 30 s to connect and 60 s for each read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the document.
                parser.setInput(in, null);
                // Only the first title outside an item becomes the channel title, and only
                // episodes that close after it get it as their album.
                String channelTitle = null;
                String itemTitle = null, description = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Reset at each item start so one episode's title, description or URL
                            // never carries into the next.
                            itemTitle = description = enclosure = null;
                        } else if ("enclosure".equals(name) && inItem) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the loop continues after the element.
                            if (inItem) itemTitle = parser.nextText();
                            else if (channelTitle == null) channelTitle = parser.nextText();
                        } else if ("description".equals(name) && inItem) {
                            description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // An item without a non-empty enclosure URL adds no track.
                        if (enclosure != null && enclosure.length() > 0) {
                            AudioItem episode = new AudioItem(enclosure, itemTitle, description, AudioItem.Type.REMOTE_FILE);
                            episode.artist = artist;
                            episode.album = channelTitle;
                            items.add(episode);
                        }
                    }
                }
            } finally {
                // In finally so the connection is released on errors and on cancellation too.
                connection.disconnect();
            }
        }

        public Playlist build() {
            // A cancelled expander still builds a playlist from the tracks it had collected.
            if (state != Loader.LoadState.CANCELLED) state = Loader.LoadState.DONE;
            // The constructor copies items, so calling build again, or after more addTracks calls,
            // gives playlists that do not share a list.
            Playlist playlist = new Playlist(key, title, items);
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.ownerClass = ownerClass;
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Here there is no current track yet, so shuffle leaves the order as drawn.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }
}
