/*
 * Each operation's in-progress value is followed by its outcomes. Saving has no cancelled outcome,
 * and UNKNOWN belongs to no operation.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Where a PlaylistManager's last request stands. The managers store it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
