/*
 * Checks Playlist's navigation, shuffling and parceling under Robolectric, which supplies
 * Android's Parcel. A helper builds playlists of loopback track URLs in a chosen mode. The tests
 * drive moveNext and movePrevious under each repeat mode, compare a shuffled list with a
 * sequential one, and round-trip an AudioItem through a Parcel.
 */
package com.dev.app.georg.alrassi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count tracks named 0.mp3 upward on the loopback host, all of type "file". The one
     * files array fills the builder's first three arguments, and the mode is set on the builder
     * before build().
     */
    private static Playlist tracks(int count, Playlist.PlaylistMode mode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            types[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder().addTracks(files, files, files, types);
        builder.playlistMode = mode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3, Playlist.PlaylistMode.SEQUENTIAL);
        // From a fresh list, the first manual move lands on track 0. With the repeat mode left as
        // built, stepping back from 0 fails, and a completed last track stays where it is.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentTrackIndex());
        assertFalse(playlist.movePrevious());
        playlist.setCurrentTrackIndex(2);
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentTrackIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentTrackIndex());

        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentTrackIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.getCurrentTrackIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInAnotherOrder() {
        Playlist shuffled = tracks(20, Playlist.PlaylistMode.SHUFFLE);
        Playlist sequential = tracks(20, Playlist.PlaylistMode.SEQUENTIAL);
        // With 20 tracks, shuffle() leaves the order unchanged only at odds of 1 in 20!, so this
        // check fails only by that chance.
        shuffled.shuffle();
        assertFalse(shuffled.isSameTrackList(sequential));
        Set<Integer> played = new HashSet<>();
        while (shuffled.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED)) played.add(shuffled.getCurrentTrackIndex());
        // Advancing until moveNext reports false must reach 20 distinct indices, so the shuffled
        // order skips and repeats no track.
        assertEquals(20, played.size());

        // Shuffle off, as Audio472669 and Audio472670 set it: no new order is asked for.
        shuffled.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        assertTrue(shuffled.isSameTrackList(sequential));
    }

    @Test
    public void trackSurvivesAParcel() {
        AudioItem item = new AudioItem("Live", "http://127.0.0.1/stream/live.mp3", "A stream", AudioItem.Type.STREAM);
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("2020", copy.year);
        assertTrue(copy.type.isLiveStream());
    }
}
