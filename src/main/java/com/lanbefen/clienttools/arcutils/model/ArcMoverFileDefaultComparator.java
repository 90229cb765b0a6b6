/*
 * Stateless comparator shared through one instance, for sorting files by name wherever a
 * Comparator is required.
 */
package com.lanbefen.clienttools.arcutils.model;

import java.util.Comparator;

/**
 * Orders files by name (see ArcMoverFile.compareTo).
 */
public class ArcMoverFileDefaultComparator implements Comparator<ArcMoverFile> {

    private static final ArcMoverFileDefaultComparator INSTANCE = new ArcMoverFileDefaultComparator();

    private ArcMoverFileDefaultComparator() {
    }

    public static ArcMoverFileDefaultComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(ArcMoverFile f1, ArcMoverFile f2) {
        // Compares names ignoring case first, then with case. So "a" sorts before "B", and "A"
        // sorts before "a".
        return f1.compareTo(f2);
    }
}
