package com.WelvoMex;

/**
 * Shows the track dialog with only the item's own title and description, with the other fields
 * blank.
 */
final class Audio608137$18 implements Runnable {

    final Audio608137 this$0;
    final AudioItem val$item;

    Audio608137$18(Audio608137 audio608137, AudioItem audioitem)
    {
        this.this$0 = audio608137;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        // The pending item is cleared here before the fields are set, the reverse of the order in
        // the callback path.
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
