package com.dev.app.georg.alrassi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The PlaylistManagers hand it every playlist they load or expand; a running
 * service takes the latest one up.
 */
public class AudioService extends Service {

    /** The playlist a PlaylistManager loaded or expanded last, or null. */
    static volatile Playlist latestPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        latestPlaylist = playlist;
    }

    /**
     * The managers call this with the playlist as it was handed to them for expansion: its id tells
     * which list has new tracks.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        latestPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
