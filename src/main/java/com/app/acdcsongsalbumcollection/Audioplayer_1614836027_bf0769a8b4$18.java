package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614836027_bf0769a8b4$18 implements Runnable {
    final AudioItem item;
    final AudioplayerActivity player;

    Audioplayer_1614836027_bf0769a8b4$18(AudioplayerActivity plr, AudioItem item) {
        player = plr;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same edit setup as when track info arrives, but with empty artist, album,
        // genre and notes.
        player.removeDialog(3);
        player.stopLookupProgress();
        player.updateUI();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoNotes = "";
        player.infoPath = item.path;
        player.refreshTreeViewList();
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
