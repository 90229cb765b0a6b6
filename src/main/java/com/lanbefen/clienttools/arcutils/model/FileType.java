package com.lanbefen.clienttools.arcutils.model;

/**
 * Kind of an entry in a storage listing. The ordinal is stored in JOB_FILES.RECORD_TYPE, so the
 * order of the constants must not change.
 */
public enum FileType {

    UNKNOWN("Unknown"),
    FILE("File"),
    DIRECTORY("Directory"),
    SYMLINK("Symbolic Link");

    private final String display;

    private FileType(String display) {
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }
}
