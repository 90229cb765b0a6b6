/*
 * Plain holder for an archive's total and available capacity in bytes. Both values are 0 until
 * set.
 */
package com.lanbefen.clienttools.arcutils.model;

/**
 * Total and available capacity of an archive, in bytes.
 */
public class ArcCapacity {

    private long total;
    /**
     * Nothing checks this against total; any long may be set.
     */
    private long available;

    public ArcCapacity() {
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getAvailable() {
        return available;
    }

    public void setAvailable(long available) {
        this.available = available;
    }
}
