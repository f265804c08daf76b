package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614838921_1d0bad880c$18 implements Runnable {
    final Audioplayer_1614838921_1d0bad880c outer;
    final AudioItem item;

    Audioplayer_1614838921_1d0bad880c$18(Audioplayer_1614838921_1d0bad880c argument,
                                         AudioItem audioitem) {
        this.outer = argument;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1614838921_1d0bad880c.access$5300(outer);
        Audioplayer_1614838921_1d0bad880c.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1614838921_1d0bad880c.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
