/*
 * Drives each screen through a fixed sequence: onCreate registers for the manager's local
 * broadcasts and asks it to load the saved playlist. The answer either shows the current playlist
 * or, when none was saved, installs an empty one and asks for it to be expanded from resources and
 * saved, after which the expanded broadcast shows it. Tapping a row's info button shows dialog 3
 * and starts a fetch, and onFetchResult routes the result to one of the subclass's three handlers,
 * which fill trackInfo through setTrackInfo and show dialog 2. Subclasses supply the manager's
 * class and action prefix, the resource ids and these handlers.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the four audio player screens share: the list of their playlist's tracks, loaded through
 * the screen's own PlaylistManager (expanded from the screen's resources and saved when no saved
 * playlist is found), and a track's info, fetched in dialog 3 and shown in dialog 2. Each screen
 * keeps the info in its own fields and hands its callbacks in.
 */
abstract class AudioPlayerActivity extends Activity {
    /**
     * Extra keys are built from the PlaylistManager's own prefix, so they are the same for every
     * screen.
     */
    private static final String EXTRA = "com.lorvedex.ratihpurwasihterbaik.PlaylistManager.extra.";

    private final Class<?> managerClass;
    private final String managerPrefix;
    private final String playlistId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;
    private final List<AudioItem> items = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Read by each info button when its row is bound; a change needs a rebind, which
     * setInfoControlsEnabled does.
     */
    private boolean infoControlsEnabled = true;
    /**
     * The message dialog 2 shows; empty until a handler fills it.
     */
    private CharSequence trackInfo = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so this may change the list
            // directly. PLAYLIST_LOADED and PLAYLIST_EXPANDED both just show whatever the manager
            // holds as current.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First run: the screen's own playlist is built from its resources and saved.
                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.title = getTitle().toString();
                setCurrentPlaylist(playlist);
                Intent expand = new Intent(managerPrefix + "action.EXPAND", null, AudioPlayerActivity.this, managerClass);
                expand.putExtra(EXTRA + "FILES_RES_ID", filesResId);
                expand.putExtra(EXTRA + "TITLES_RES_ID", titlesResId);
                expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId);
                expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesResId);
                // The same file name as the load request in onCreate, so the saved playlist is
                // found on the next start.
                expand.putExtra(EXTRA + "FILENAME", playlistId + ".playlist");
                expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    AudioPlayerActivity(Class<?> managerClass, String managerPrefix, String playlistId,
        int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.playlistId = playlistId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Fetcher.FetchListener createFetchListener(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createNoDetailsRunnable(AudioItem item);

    abstract Runnable createFailureRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so no answer can arrive
        // before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistId + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        if (playlist != null) {
            // Titles are paired with tracks by index, so titles must be at least as long as
            // tracks; a null playlist leaves the list empty.
            for (int i = 0; i < playlist.tracks.length; i++) {
                items.add(new AudioItem(playlist.titles[i], playlist.tracks[i]));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Opens dialog 3 while the track's details are fetched; the screen's callbacks take over. */
    void requestTrackInfo(AudioItem item) {
        // Dialog 3 is up before the fetch begins; each of the three result handlers removes it.
        showDialog(3);
        Fetcher.fetch(item.path, createFetchListener(item));
    }

    void onFetchResult(AudioItem item, FetchResult result) {
        // A nonzero errorCode wins even if details came back; no error with null details goes to
        // the no-details handler.
        if (result.errorCode != 0) {
            createFailureRunnable().run();
        } else if (result.details == null) {
            createNoDetailsRunnable(item).run();
        } else {
            createTrackInfoCallback(item).onTrackInfo(result.details);
        }
    }

    final void clearTrackInfo() {
        trackInfo = "";
    }

    /** The text of dialog 2: a line for each value that is not empty. */
    final void setTrackInfo(String title, String artist, String album, int fourthLabel, String fourth,
        String comment, String path) {
        int[] labels = { R.string.label_title, R.string.label_artist, R.string.label_album, fourthLabel,
            R.string.label_comment, R.string.label_path };
        String[] values = { title, artist, album, fourth, comment, path };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // Example: title Song, artist empty, album null and path a.mp3 give two lines, title
            // then path, each as its label's text, a colon and the value, with a newline only
            // between lines.
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i])).append(": ").append(values[i]);
            }
        }
        // The builder itself is kept; clearTrackInfo replaces it with a new empty value rather
        // than changing it.
        trackInfo = text;
    }

    /** The tracks' info controls; dialog 2's closing enables them again. */
    final void setInfoControlsEnabled(boolean enabled) {
        infoControlsEnabled = enabled;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are made once per id and kept until removeDialog, which the handlers
        // call for 3, so each request gets a fresh progress dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.fetching_track_info));
            return progress;
        }
        if (id == 2) {
            // Created with an empty message so the message view is part of the dialog and the text
            // onPrepareDialog sets later shows; the OK button just closes it.
            AlertDialog info = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage("")
                .setPositiveButton(android.R.string.ok, null)
                .create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Handlers disable the info buttons while dialog 2 is up; any way of closing
                    // it turns them back on.
                    setInfoControlsEnabled(true);
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showDialog(2), even when the dialog is reused, so it always shows the
        // latest trackInfo.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfo);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_item, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(items.get(position).title);
            Button info = holder.itemView.findViewById(R.id.info);
            info.setEnabled(infoControlsEnabled);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not bind time, so a row that moved since
                    // binding opens its current item.
                    requestTrackInfo(items.get(holder.getAdapterPosition()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
