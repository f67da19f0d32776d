/*
 * Keeps one playlist as public metadata and four parallel arrays, with two helpers that produce
 * one. PlaylistLoader saves a playlist to the app's private files as a JSON object, or opens a
 * named file and reads it back into a new Playlist; open must come before read. PlaylistExpander
 * grows its own arrays through addTracks and copies them out with build. Each helper tracks its
 * progress in a volatile state and checks for CANCELLED before changing it.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A playlist: its metadata and, in four parallel arrays, each track's file, title, description
 * and type.
 */
public class Playlist {
    public String id = "";
    public String title = "";
    public String description = "";
    public String author = "";
    /**
     * Index i of each array describes the same track. The expander keeps the four lengths equal,
     * while the loader restores each array as it was saved.
     */
    public String[] tracks = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] types = new String[0];

    /**
     * Saves a playlist to, or opens and reads one from, a file in the app's private files, as JSON.
     * Another thread may set state to CANCELLED while it works; it then stops at its next step.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the next check;
         * setState skips its write once it reads CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by open and used by read, so read must follow open on the same loader.
         */
        private File file;

        /**
         * A loader without a playlist is for open and read only; save reads the playlist's fields.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** Throws FileNotFoundException when no playlist was saved under the name. */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // This is the private directory that openFileOutput writes to in save, so a name that
            // was saved can be opened here.
            file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                setState(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
        }

        /** Reads the opened file; null when the loader was cancelled. */
        public Playlist read(Context context) throws IOException {
            // A loader cancelled before read returns null without reading the file.
            if (isCancelled()) {
                return null;
            }
            try {
                // Bytes are decoded as UTF-8 to match save. A missing key or wrong type makes
                // getString or getJSONArray throw JSONException.
                JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
                Playlist read = new Playlist();
                read.id = json.getString("id");
                read.title = json.getString("title");
                read.description = json.getString("description");
                read.author = json.getString("author");
                read.tracks = strings(json.getJSONArray("tracks"));
                read.titles = strings(json.getJSONArray("titles"));
                read.descriptions = strings(json.getJSONArray("descriptions"));
                read.types = strings(json.getJSONArray("types"));
                // DONE is written first and the state is checked afterwards. A cancel that lands
                // during parsing therefore still yields null, and the state stays CANCELLED.
                setState(LoaderState.DONE);
                return isCancelled() ? null : read;
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                // A JSONException is wrapped, so callers only ever catch IOException from this
                // method.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Writes the loader's playlist under the name. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier file under the name, and the stream is closed even
            // when a step fails.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("tracks", new JSONArray(Arrays.asList(playlist.tracks)));
                json.put("titles", new JSONArray(Arrays.asList(playlist.titles)));
                json.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)));
                json.put("types", new JSONArray(Arrays.asList(playlist.types)));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // DONE is set before the stream closes. An IOException from the close still
                // reaches the catch, which then sets FAILED.
                setState(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from the metadata and tracks it is given, appending the tracks of each
     * addTracks call to those it holds.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * A separate state of the loader's enum type; a new expander starts PENDING.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The four arrays run in parallel; the files give the number of tracks. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander keeps CANCELLED, yet the tracks are still appended.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // files.length sets the count for all four arrays. With 3 files and 2 titles, 3 titles
            // are appended and the last is empty; with 4 titles, only the first 3 are appended.
            this.tracks = append(this.tracks, files, files.length);
            this.titles = append(this.titles, titles, files.length);
            this.descriptions = append(this.descriptions, descriptions, files.length);
            this.types = append(this.types, types, files.length);
            return this;
        }

        private static String[] append(String[] to, String[] from, int count) {
            // copyOf keeps the existing entries and pads with nulls, and the loop overwrites every
            // padded slot.
            String[] joined = Arrays.copyOf(to, to.length + count);
            for (int i = 0; i < count; i++) {
                joined[to.length + i] = i < from.length ? from[i] : "";
            }
            return joined;
        }

        /**
         * The playlist shares the current arrays. A later addTracks gives the expander new arrays
         * and leaves this playlist unchanged.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.tracks = tracks;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.types = types;
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        /**
         * Sets CANCELLED unconditionally, whatever the state was before.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
