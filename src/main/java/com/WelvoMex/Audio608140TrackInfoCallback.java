/*
 * Shows fetched tag data for one item in the track info dialog. First the progress dialog is
 * removed and the finished task is cleared. Title and description then come from the item, and
 * artist, album and year from the TrackInfo, or empty strings when it is null.
 */
package com.WelvoMex;

final class Audio608140TrackInfoCallback implements InfoCallback {
    Audio608140TrackInfoCallback(final Audio608140 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio608140.DIALOG_PROGRESS_ID);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackScrollReset();
        activity.showingTrackInfo = true;
        // pendingItem is cleared only after every field is set and just before the dialog opens,
        // whereas the basic runnable clears it at the start.
        activity.pendingItem = null;
        activity.showDialog(Audio608140.DIALOG_TRACK_INFO_ID);
    }

    final Audio608140 activity;
    final AudioItem item;
}
