// Stand-in for the upload service library, whose served 3.3 uploads from a service Robolectric does not run: receives the progress and
// the outcome of an upload, on the main thread.
package net.gotev.uploadservice;

import android.content.Context;

public interface UploadStatusDelegate {

    void onProgress(Context context, UploadInfo uploadInfo);

    void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception);

    void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(Context context, UploadInfo uploadInfo);
}
