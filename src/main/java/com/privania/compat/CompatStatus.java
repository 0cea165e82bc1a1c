package com.privania.compat;

/** How cif3 classifies an installed mod against the known-mod database. */
public enum CompatStatus {
    /** Known mod, installed version was verified. */
    VERIFIED("verified"),
    /** Known mod, but the installed version was not verified. */
    UNVERIFIED_VERSION("unverified version"),
    /** Known mod with a documented overlapping feature. */
    OVERLAP("overlapping feature"),
    /** Known mod with a documented conflict. */
    CONFLICT("known conflict"),
    /** Not in the known-mod database. */
    UNKNOWN("not checked");

    /**
     * The human-readable text for this status as shown in reports.
     */
    public final String label;

    /**
     * Each constant passes its label, and the field is fixed for the enum's lifetime.
     */
    CompatStatus(String label) {
        this.label = label;
    }
}
