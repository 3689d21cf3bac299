/*
 * The constants are grouped by phase: UNKNOWN, then the loading outcomes, then expanding, then
 * saving, each phase with its own progress, done and failure names.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * Status of a PlaylistManager's latest operation. The managers store the constant's name in their
 * preferences and read it back with valueOf, so the names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
