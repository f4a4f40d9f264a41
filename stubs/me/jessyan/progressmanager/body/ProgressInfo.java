// Stand-in for JessYan's ProgressManager ProgressInfo: one snapshot of a response body being read.
package me.jessyan.progressmanager.body;

public class ProgressInfo {

    private final long id;
    private final long currentBytes;
    private final long contentLength;
    private final boolean finish;

    public ProgressInfo(long id, long currentBytes, long contentLength, boolean finish) {
        this.id = id;
        this.currentBytes = currentBytes;
        this.contentLength = contentLength;
        this.finish = finish;
    }

    /** Identifies the response; a later response of the same URL has a larger id. */
    public long getId() {
        return id;
    }

    /** 0-100; with an unknown length 0 until the body is read through, then 100. */
    public int getPercent() {
        if (contentLength <= 0) {
            return finish ? 100 : 0;
        }
        return (int) Math.min(100, currentBytes * 100 / contentLength);
    }

    /** True once the whole body has been read. */
    public boolean isFinish() {
        return finish;
    }
}
