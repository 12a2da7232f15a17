/*
 * Loading, expanding and saving each get a running state and outcome states; only saving lacks a
 * cancelled outcome, and UNKNOWN belongs to none of them.
 */
package com.mivorio.dev640835.app669193;

/**
 * The state of a playlist manager's last load, expansion or save. The managers store it and
 * broadcast it by name().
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
