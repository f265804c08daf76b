package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614836027_bf0769a8b4$17 implements TrackInfoCallback {
    final AudioItem item;
    final AudioplayerActivity player;

    Audioplayer_1614836027_bf0769a8b4$17(AudioplayerActivity plr, AudioItem audioItem) {
        player = plr;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Missing track info leaves artist, album and genre as empty strings rather than null. The
        // notes are always cleared and the path comes from the item.
        player.removeDialog(3);
        player.stopLookupProgress();
        player.infoTitle = item.title;
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        }
        else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoNotes = "";
        player.infoPath = item.path;
        player.refreshTreeViewList();
        // Here infoDialogShown is set before updateUI runs. In the no-info path it is set
        // after.
        player.infoDialogShown = true;
        player.updateUI();
        player.showDialog(2);
    }
}
