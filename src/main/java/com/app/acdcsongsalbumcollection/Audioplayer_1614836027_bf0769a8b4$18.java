package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614836027_bf0769a8b4$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1614836027_bf0769a8b4 player;

    Audioplayer_1614836027_bf0769a8b4$18(Audioplayer_1614836027_bf0769a8b4 plr, AudioItem item) {
        player = plr;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same edit setup as when track info arrives, but with empty title, artist,
        // album and comment.
        player.removeDialog(3);
        Audioplayer_1614836027_bf0769a8b4.access$5300(player);
        Audioplayer_1614836027_bf0769a8b4.access$5500(player);
        player.editFile = item.file;
        player.editTitle = "";
        player.editArtist = "";
        player.editAlbum = "";
        player.editComment = "";
        player.editDescription = item.description;
        Audioplayer_1614836027_bf0769a8b4.access$5100(player);
        player.editingMetadata = true;
        player.showDialog(2);
    }
}
