package com.dorbefen.locationmanager.data;

/** Selects the entries of the log. */
public class SQLQuery {
    /**
     * New rows get a rowid above the current highest, so ascending rowid is insertion order.
     */
    private final String orderBy = "rowid ASC";

    /** The whole log, oldest first. */
    public static SQLQuery create() {
        return new SQLQuery();
    }

    public String getOrderBy() {
        return orderBy;
    }
}
