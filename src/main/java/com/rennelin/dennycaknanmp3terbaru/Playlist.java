/*
 * Holds an immutable playlist and two helpers. PlaylistBuilder collects header fields and tracks,
 * and build copies them into a Playlist. PlaylistLoader writes a Playlist to a private file with
 * DataOutputStream and reads it back in two steps: readHeader for the save time, then readPlaylist
 * for the rest. Both helpers keep a state that another thread can cancel and that is checked
 * between tracks. Null strings are written as empty strings, so a playlist read back has empty
 * values where the saved one had nulls.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks. PlaylistLoader reads and writes it in the app's files
 * dir; PlaylistBuilder makes one from the bundled arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String author;
    public final String artworkUrl;
    public final String description;
    public final String category;
    public final List<AudioItem> tracks;

    Playlist(PlaylistBuilder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.author = builder.author;
        this.artworkUrl = builder.artworkUrl;
        this.description = builder.description;
        this.category = builder.category;
        // The builder's list is copied before it is wrapped, so tracks added to the builder later
        // never appear here, and callers cannot modify the list.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Reads or writes one playlist file: the time it was saved, then the header fields, the
     * number of tracks and each track's file, title, description and type, as DataOutputStream
     * writes them. The managers set state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set on the main thread is seen at the reading thread's next
         * isCancelled check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set only by readHeader; write does not update it.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * readHeader must run before readPlaylist, since readPlaylist reads only from this stream.
         */
        private DataInputStream in;

        public PlaylistLoader() {
        }

        /**
         * Used for write; the no-argument constructor is for reading.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void readHeader(Context context, String filename) throws IOException {
            // Setting RUNNING replaces any earlier state, CANCELLED included.
            this.state = LoaderState.RUNNING;
            try (FileInputStream file = context.openFileInput(filename)) {
                // The channel size is the whole file's length. The bytes are read at once, so the
                // file closes at the end of this try while readPlaylist goes on parsing the copy
                // in memory.
                byte[] bytes = new byte[(int) file.getChannel().size()];
                new DataInputStream(file).readFully(bytes);
                this.in = new DataInputStream(new ByteArrayInputStream(bytes));
                // Only the save time is read here; everything after it waits in the stream for
                // readPlaylist.
                this.timestamp = this.in.readLong();
            } catch (IOException e) {
                // fail keeps a CANCELLED state; either way the exception is rethrown to the
                // caller.
                fail();
                throw e;
            }
        }

        /**
         * Gives the playlist after readHeader, or null when the read was cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // The field order must match write: id, title, author, artworkUrl, description,
                // category, then the track count.
                PlaylistBuilder builder = new PlaylistBuilder(this.in.readUTF(), this.in.readUTF());
                builder.author = this.in.readUTF();
                builder.artworkUrl = this.in.readUTF();
                builder.description = this.in.readUTF();
                builder.category = this.in.readUTF();
                // Cancel is checked once before each track, so a cancel during the header is
                // noticed only at the first track, and a count of 0 builds an empty playlist.
                // Returning null leaves the state CANCELLED.
                for (int n = this.in.readInt(); n > 0; n--) {
                    if (isCancelled()) {
                        return null;
                    }
                    // Java evaluates arguments left to right, so the four readUTF calls take file,
                    // title, description and type in the order write wrote them.
                    builder.tracks.add(new AudioItem(this.in.readUTF(), this.in.readUTF(), this.in.readUTF(), this.in.readUTF()));
                }
                Playlist playlist = builder.build();
                this.state = LoaderState.DONE;
                return playlist;
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        public void write(Context context, String filename) throws IOException {
            this.state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The save time comes first so that readHeader can get it without parsing the
                // rest.
                out.writeLong(System.currentTimeMillis());
                Playlist p = this.playlist;
                for (String field : new String[]{p.id, p.title, p.author, p.artworkUrl, p.description, p.category}) {
                    // text turns null into an empty string because writeUTF throws
                    // NullPointerException on null. A string longer than 65535 encoded bytes makes
                    // writeUTF throw UTFDataFormatException, which the catch turns into FAILED.
                    out.writeUTF(text(field));
                }
                // The count comes before the tracks so that readPlaylist knows how many to read.
                out.writeInt(p.tracks.size());
                for (AudioItem track : p.tracks) {
                    for (String field : new String[]{track.file, track.title, track.description, track.type}) {
                        out.writeUTF(text(field));
                    }
                }
                // DONE is set before the stream closes; if closing throws, the catch turns it into
                // FAILED.
                this.state = LoaderState.DONE;
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void fail() {
            // When a cancel and a failure both happen, callers see CANCELLED rather than FAILED.
            if (this.state != LoaderState.CANCELLED) {
                this.state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }
    }

    /**
     * Makes a playlist from a header and string arrays of tracks; cancel stops addTracks.
     */
    public static class PlaylistBuilder {
        private final String id;
        public String title;
        public String author;
        public String artworkUrl;
        public String description;
        public String category;
        final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These three flags are volatile because cancel can come from another thread while
         * addTracks runs.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track a file; a missing title, description or type is empty.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.running = true;
            // A cancel stops adding at the next index. Tracks already added stay, and build still
            // makes a playlist from them.
            for (int i = 0; i < files.length && !this.cancelled; i++) {
                this.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // For example, 3 files with 2 titles give the third track an empty title.
            return i < values.length ? values[i] : "";
        }

        public Playlist build() {
            // build does not look at cancelled, so a cancelled builder still builds.
            this.running = false;
            this.done = true;
            return new Playlist(this);
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isPending() {
            // Pending means not started, not built and not cancelled.
            return !this.running && !this.done && !this.cancelled;
        }

        public boolean isRunning() {
            return this.running && !this.cancelled;
        }
    }

    private static String text(String value) {
        // Shared by write for both header and track fields.
        return value != null ? value : "";
    }
}
