/*
 * Groups the steps of loading, expanding and saving a playlist into in-progress, result, error and
 * cancel values.
 */
package com.mivorio.dev546104.app988566;

/**
 * The state of a playlist manager's last request. The managers keep its name in their shared
 * preferences and send it in their broadcasts.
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
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
