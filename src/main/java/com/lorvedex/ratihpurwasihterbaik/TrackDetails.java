/*
 * Plain holder of four public, mutable string fields that all start as empty strings.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * What a track's own metadata says of it; a value it does not hold is "".
 */
public final class TrackDetails {
    public String artist = "";
    public String album = "";
    public String genre = "";
    public String year = "";
}
