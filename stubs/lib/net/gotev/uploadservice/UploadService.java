// Stand-in for the upload service library, whose served 3.3 uploads from a service Robolectric does not run: keeps track of the running
// multipart uploads so that they can all be cancelled at once.
package net.gotev.uploadservice;

import java.util.ArrayList;
import java.util.List;

public class UploadService {

    /** Set by the application at start; the uploads of this stand-in run in the app's own process. */
    public static String NAMESPACE;

    static final List<MultipartUploadRequest> running = new ArrayList<>();

    public static void stopAllUploads() {
        synchronized (running) {
            for (MultipartUploadRequest request : running) {
                request.cancel();
            }
        }
    }
}
