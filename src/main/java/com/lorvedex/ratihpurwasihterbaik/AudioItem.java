/*
 * Holds one list row's title and the path that Fetcher looks up and dialog 2 shows.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * One track of a screen's list: its title and where its audio is.
 */
public final class AudioItem {
    public final String title;
    public final String path;

    public AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
