/*
 * Runnable from createNoDetailsRunnable that shows dialog 2 for one item with no track details. It
 * closes dialog 3, resets the song info, fills the title and URL from the item, and sets
 * trackInfoShown so the info controls are disabled.
 */
package com.lorvedex.ratihpurwasihterbaik;

        final class Audioplayer_1610006487_657f3bcbf5_NoDetailsRunnable implements Runnable {
                Audioplayer_1610006487_657f3bcbf5_NoDetailsRunnable(Audioplayer_1610006487_657f3bcbf5 outer, AudioItem item) {
                        this.outer = outer;
                        this.item = item;
                }

                @Override
                public final void run() {
                        // This path shows only the title and URL. The other info fields are
                        // emptied before setViews.
                        outer.removeDialog(3);
                        // resetSongInfo sets trackInfoShown to false and calls clearTrackInfo; the
                        // fields below then overwrite whatever an earlier item left.
                        outer.resetSongInfo();
                        outer.infoTitle = item.title;
                        outer.infoArtist = "";
                        outer.infoAlbum = "";
                        outer.infoGenre = "";
                        outer.infoComment = "";
                        outer.infoUrl = item.path;
                        outer.setViews();
                        // As in the track-info callback, the controls are set after
                        // trackInfoShown becomes true.
                        outer.trackInfoShown = true;
                        outer.setControlsAndListeners();
                        // Dialog 2 opens only after the views and controls reflect this item.
                        outer.showDialog(2);
                }
                final Audioplayer_1610006487_657f3bcbf5 outer;
                final AudioItem item;
        }
