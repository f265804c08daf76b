package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614838921_1d0bad880c$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1614838921_1d0bad880c$18(AudioplayerActivity argument,
                                         AudioItem audioitem) {
        this.outer = argument;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoPath = item.path;
        AudioplayerActivity.access$5100(outer);
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }
}
