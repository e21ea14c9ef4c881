package com.dorsalio.mdfsdas.sarewe;

/** Where a playlist manager's last load, expand or save request stands; persisted by name. */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant no longer matches values stored under the old name.
     */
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
