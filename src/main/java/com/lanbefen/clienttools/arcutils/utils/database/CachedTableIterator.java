package com.lanbefen.clienttools.arcutils.utils.database;

import java.sql.SQLException;
import java.util.List;

/**
 * Iterates over table rows fetched in batches and cached in memory.
 */
public interface CachedTableIterator<E>
{
    /**
     * Tells the iterator that rows it may fetch were inserted or changed.
     */
    void tableChanged(int rowsChanged);

    /**
     * @return the next object, or null when no row is currently available
     */
    E next() throws SQLException;

    /**
     * @return a copy of the objects fetched but not yet returned
     */
    List<E> getCachedObjects();

    void reset();

    void close();
}
