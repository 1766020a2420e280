// Stand-in for the upload service library, whose served 3.3 uploads from a service Robolectric does not run: the body of the HTTP answer
// to an upload.
package net.gotev.uploadservice;

import java.nio.charset.StandardCharsets;

public class ServerResponse {

    private final byte[] body;

    ServerResponse(byte[] body) {
        this.body = body;
    }

    public String getBodyAsString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
