// Stand-in for the upload service library, whose served 3.3 uploads from a service Robolectric does not run: how much of an upload's
// request body has been sent.
package net.gotev.uploadservice;

public class UploadInfo {

    private final long uploadedBytes;
    private final long totalBytes;

    UploadInfo(long uploadedBytes, long totalBytes) {
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public int getProgressPercent() {
        return totalBytes == 0 ? 100 : (int) (uploadedBytes * 100 / totalBytes);
    }
}
