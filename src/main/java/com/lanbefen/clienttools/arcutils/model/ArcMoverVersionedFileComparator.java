package com.lanbefen.clienttools.arcutils.model;

import java.util.Comparator;

/**
 * Orders the entries of a version list newest first, by version number. Entries without a number
 * come last, ordered by name.
 */
public class ArcMoverVersionedFileComparator implements Comparator<ArcMoverFile> {

    private static final ArcMoverVersionedFileComparator INSTANCE = new ArcMoverVersionedFileComparator();

    private ArcMoverVersionedFileComparator() {
    }

    public static ArcMoverVersionedFileComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(ArcMoverFile f1, ArcMoverFile f2) {
        Long v1 = f1.getMetadata().getVersionNumber();
        Long v2 = f2.getMetadata().getVersionNumber();
        if (v1 != null && v2 != null) {
            return v2.compareTo(v1);
        } else if (v1 != null) {
            return -1;
        } else if (v2 != null) {
            return 1;
        }
        return f1.compareTo(f2);
    }
}
