/* Stands in for the document-store client's WriteResult: how many documents a merge selected
   (processed) and how many it changed (successful). */
package oracle.soda.rdbms.impl;

public class WriteResult {

    private final long processed;
    private final long successful;

    WriteResult(long processed, long successful) {
        this.processed = processed;
        this.successful = successful;
    }

    public long getProcessedCount() {
        return processed;
    }

    public long getSuccessfulCount() {
        return successful;
    }
}
