/*
 * Accumulates request counters and timings: startRequest and stopRequest bracket a request to
 * measure its duration in milliseconds, while request, response and bytesReceived record sizes and
 * totals. Fields are volatile so other threads read recent values through the getters.
 */
package oracle.ml;

public class MongoStats {

    volatile long totalRequests = 0;
    volatile long totalExecutionTime = 0;
    volatile long totalBytesSent = 0;
    volatile long totalBytesReceived = 0;
    volatile long largestRequest = 0;
    volatile long largestResponse = 0;
    /**
     * -1 means no request has finished yet.
     */
    volatile long longestRequest = -1;
    volatile long lastRequestStartTime = 0L;
    volatile long lastRequestStopTime = 0L;
    /**
     * True between startRequest and stopRequest; getExecStartTime reports 0 when it is false.
     */
    volatile boolean executing;
    final long creationTime;

    public MongoStats(long creationTime) {
        this.creationTime = creationTime;
    }

    public void startRequest() {
        lastRequestStartTime = System.currentTimeMillis();
        executing = true;
        totalRequests++;
    }

    /**
     * Expects a prior startRequest. Example: start at 1000 and stop at 1250 adds 250 to
     * totalExecutionTime and sets longestRequest to 250 if it was -1 or smaller.
     */
    public void stopRequest() {
        lastRequestStopTime = System.currentTimeMillis();
        long req = lastRequestStopTime - lastRequestStartTime;
        executing = false;
        totalExecutionTime += req;
        if (longestRequest == -1 || longestRequest < req) {
            longestRequest = req;
        }
    }

    public void response(long size) {
        totalBytesSent += size;
        if (size > largestResponse)
            largestResponse = size;
    }

    /**
     * Only the maximum is kept here; total received bytes are counted separately by bytesReceived.
     */
    public void request(long size) {
        if (size > largestRequest)
            largestRequest = size;

    }

    public void bytesReceived(long received) {
        totalBytesReceived += received;
    }

    /**
     * Start time of the running request, or 0 when idle.
     */
    public long getExecStartTime() {
        return executing ? getLastRequestTime() : 0;
    }

    public long getLastRequestTime() {
        return lastRequestStartTime;
    }

    public long getLastRequestStopTime() {
        return lastRequestStopTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getTotalRequests() {
        return totalRequests;
    }

    /**
     * @return the totalExecutionTime
     */
    public long getTotalExecutionTime() {
        return totalExecutionTime;
    }

    /**
     * @return the totalBytesSent
     */
    public long getTotalBytesSent() {
        return totalBytesSent;
    }

    /**
     * @return the totalBytesReceived
     */
    public long getTotalBytesReceived() {
        return totalBytesReceived;
    }

    /**
     * @return the largestRequest
     */
    public long getLargestRequest() {
        return largestRequest;
    }

    /**
     * @return the largestResponse
     */
    public long getLargestResponse() {
        return largestResponse;
    }

    /**
     * @return the longestRequest
     */
    public long getLongestRequest() {
        return longestRequest;
    }

    /**
     * @return the executing
     */
    public boolean isExecuting() {
        return executing;
    }
}
