package oracle.ml;

/**
 * Utility class to carry collection of statistics data between internals of the command handling.
 */
public class StatisticsCarrier {
    /**
     * Plain holder with no validation; fields that no setter has touched stay at zero or false.
     */
    private boolean allRows;
    private long numRows;
    private long dataBytes;
    private long storageBytes;
    private long numExtents;
    private int blockSize;

    /**
     * Statistics builder. Sets row count statistics.
     *
     * @param numRows Computed/collected row count.
     * @param allRows Row count  was computed === data retrieved from the completely scanned set of the collection.
     * @return Chaining object.
     */
    public StatisticsCarrier setRows(long numRows, boolean allRows) {
        // Setters return this so calls can be chained, as in setRows(n, all).setDataSize(sz).
        this.numRows = numRows;
        // True only when numRows is an exact count over the whole collection, not a sample-limited
        // estimate.
        this.allRows = allRows;
        return this;
    }

    /**
     * Statistics builder. Sets data size statistics.
     *
     * @param dataBytes Computed/collected data size.
     * @return Chaining object.
     */
    public StatisticsCarrier setDataSize(long dataBytes) {
        // getCollectionStats fills this with the summed content lengths over the sampled rows.
        this.dataBytes = dataBytes;
        return this;
    }

    /**
     * Statistics builder. Sets storage size statistics.
     *
     * @param storageBytes Computed/collected storage size.
     * @return Chaining object.
     */
    public StatisticsCarrier setStorageSize(long storageBytes) {
        this.storageBytes = storageBytes;
        return this;
    }

    /**
     * Statistics builder. Sets extent count statistics.
     *
     * @param numExtents Computed/collected storage segment extents.
     * @return Chaining object.
     */
    public StatisticsCarrier setNumExtents(long numExtents) {
        this.numExtents = numExtents;
        return this;
    }

    /**
     * Statistics builder. Sets block size statistics.
     *
     * @param blockSize Computed/collected DB block size.
     * @return Chaining object.
     */
    public StatisticsCarrier setBlockSize(int blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    /** Returns value of the <i>allRows</i> property */
    public boolean isAllRows() {
        return allRows;
    }

    /** Returns value of the <i>numRows</i> property */
    public long getNumRows() {
        return numRows;
    }

    /** Returns value of the <i>dataBytes</i> property */
    public long getDataSize() {
        return dataBytes;
    }

    /** Returns value of the <i>storageBytes</i> property */
    public long getStorageSize() {
        return storageBytes;
    }

    /** Returns value of the <i>numExtents</i> property */
    public long getNumExtents() {
        return numExtents;
    }

    /** Returns value of the <i>blockSize</i> property */
    public int getBlockSize() {
        return blockSize;
    }
}
