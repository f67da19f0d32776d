/*
 * Callback from createTrackInfoCallback for one item. When details arrive it closes dialog 3 and
 * calls resetSongInfo. Title and URL come from the item, while artist, album and genre come from
 * the details, blank when the details are null. The comment is always blanked. It then runs
 * setViews, sets trackInfoShown and calls setControlsAndListeners before opening dialog 2.
 */
package com.lorvedex.ratihpurwasihterbaik;

        final class Audioplayer_1610006487_657f3bcbf5_TrackInfoCallback implements TrackInfoCallback {
                Audioplayer_1610006487_657f3bcbf5_TrackInfoCallback(Audioplayer_1610006487_657f3bcbf5 outer, AudioItem item) {
                        this.outer = outer;
                        this.item = item;
                }

                @Override
                public final void onTrackInfo(TrackDetails trackDetails) {
                        outer.removeDialog(3);
                        // resetSongInfo leaves trackInfoShown false until it is set further down,
                        // after setViews.
                        outer.resetSongInfo();
                        outer.infoTitle = item.title;
                        // Without details, artist, album and genre are set to empty strings so no
                        // text from a previous track remains.
                        if (trackDetails != null) {
                        	outer.infoArtist = trackDetails.artist;
                            outer.infoAlbum = trackDetails.album;
                            outer.infoGenre = trackDetails.genre;
                        } else {
                        	outer.infoArtist = "";
                        	outer.infoAlbum = "";
                        	outer.infoGenre = "";
                        }
                        // Every info field is assigned before setViews so the views show this
                        // track.
                        outer.infoComment = "";
                        outer.infoUrl = item.path;
                        outer.setViews();
                        // trackInfoShown is set before setControlsAndListeners, so the controls
                        // see the info as shown.
                        outer.trackInfoShown = true;
                        // With trackInfoShown true, this calls setInfoControlsEnabled(false), so
                        // the info controls are left disabled.
                        outer.setControlsAndListeners();
                        outer.showDialog(2);
                }
                final Audioplayer_1610006487_657f3bcbf5 outer;
                final AudioItem item;
        }
