package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614836027_bf0769a8b4$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1614836027_bf0769a8b4 player;

    Audioplayer_1614836027_bf0769a8b4$17(Audioplayer_1614836027_bf0769a8b4 plr, AudioItem audioItem) {
        player = plr;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Missing track info leaves title, artist and album as empty strings rather than null. The
        // comment is always cleared and the description comes from the item.
        player.removeDialog(3);
        Audioplayer_1614836027_bf0769a8b4.access$5300(player);
        player.editFile = item.file;
        if (trackInfo != null) {
            player.editTitle = trackInfo.title;
            player.editArtist = trackInfo.artist;
            player.editAlbum = trackInfo.album;
        }
        else {
            player.editTitle = "";
            player.editArtist = "";
            player.editAlbum = "";
        }
        player.editComment = "";
        player.editDescription = item.description;
        Audioplayer_1614836027_bf0769a8b4.access$5100(player);
        // Here editingMetadata is set before access$5500 runs. In the no-info path it is set
        // after.
        player.editingMetadata = true;
        Audioplayer_1614836027_bf0769a8b4.access$5500(player);
        player.showDialog(2);
    }
}
