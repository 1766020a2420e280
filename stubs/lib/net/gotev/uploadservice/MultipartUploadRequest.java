// Stand-in for the upload service library, whose served 3.3 uploads from a service Robolectric does not run: sends one multipart/form-data
// POST with files and text parameters on a background thread and reports progress and outcome to
// its delegate on the main thread.
package net.gotev.uploadservice;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartUploadRequest {

    private static final String NEW_LINE = "\r\n";

    private final Context context;
    private final String url;
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    private final List<String[]> parameters = new ArrayList<>();
    private final List<String[]> files = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Charset charset = Charset.forName("US-ASCII");
    private int maxRetries;
    private UploadStatusDelegate delegate;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public MultipartUploadRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public MultipartUploadRequest setUtf8Charset() {
        charset = Charset.forName("UTF-8");
        return this;
    }

    /** How many times a request that fails without an HTTP answer is sent again. */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /** path is a file path (optionally file://) or a content:// URI. */
    public MultipartUploadRequest addFileToUpload(String path, String paramName) {
        // The path is stored without checking it, whereas the library throws FileNotFoundException
        // for a missing file; here a missing plain file fails only when send opens it, is retried,
        // and then goes to onError.
        files.add(new String[]{path, paramName});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    /**
     * Returns nothing, where the library's startUpload returns the upload's ID.
     */
    public void startUpload() {
        synchronized (UploadService.running) {
            UploadService.running.add(this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }).start();
    }

    void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null)
            c.disconnect();
    }

    private void upload() {
        List<File> copies = new ArrayList<>();
        long[] sent = {0};
        long total = 0;
        try {
            // Every file becomes a local file of known length first, so the body length is exact.
            List<File> localFiles = new ArrayList<>();
            for (String[] file : files)
                localFiles.add(localFile(file[0], copies));

            List<byte[]> heads = new ArrayList<>();
            for (String[] parameter : parameters) {
                byte[] head = partHeader(parameter[0], null, "text/plain; charset=" + charset.name());
                byte[] value = (parameter[1] + NEW_LINE).getBytes(charset);
                heads.add(head);
                heads.add(value);
                total += head.length + value.length;
            }
            for (int i = 0; i < files.size(); i++) {
                File file = localFiles.get(i);
                byte[] head = partHeader(files.get(i)[1], fileName(files.get(i)[0], file), contentType(files.get(i)[0], file));
                heads.add(head);
                total += head.length + file.length() + NEW_LINE.length();
            }
            byte[] end = ("--" + boundary + "--" + NEW_LINE).getBytes(charset);
            total += end.length;

            for (int attempt = 0; ; attempt++) {
                try {
                    sent[0] = 0;
                    ServerResponse response = send(heads, localFiles, end, total, sent);
                    if (response != null)
                        finish(response, null, sent[0], total);
                    break;
                } catch (IOException e) {
                    // Sends again at once, whereas the library waits longer after each failed
                    // attempt; with maxRetries 2, a failing request is sent three times before
                    // onError.
                    if (cancelled || attempt >= maxRetries)
                        throw e;
                }
            }
        } catch (IOException e) {
            finish(null, e, sent[0], total);
        } finally {
            for (File copy : copies)
                copy.delete();
            synchronized (UploadService.running) {
                UploadService.running.remove(this);
            }
        }
    }

    /** Sends the body; returns the answer, or null if the upload was answered with an HTTP error (already reported). */
    private ServerResponse send(List<byte[]> heads, List<File> localFiles, byte[] end, long total, long[] sent) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setFixedLengthStreamingMode(total);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (cancelled)
                throw new IOException("Upload cancelled");
            post(new UploadInfo(0, total), null, null, false);
            OutputStream out = c.getOutputStream();
            int h = 0;
            for (int i = 0; i < parameters.size(); i++) {
                write(out, heads.get(h++), sent, total);
                write(out, heads.get(h++), sent, total);
            }
            byte[] buffer = new byte[8192];
            for (File file : localFiles) {
                write(out, heads.get(h++), sent, total);
                InputStream in = new FileInputStream(file);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        write(out, buffer, n, sent, total);
                } finally {
                    in.close();
                }
                write(out, NEW_LINE.getBytes(charset), sent, total);
            }
            write(out, end, sent, total);
            out.close();

            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                int n;
                while ((n = in.read(buffer)) != -1)
                    body.write(buffer, 0, n);
                in.close();
            }
            ServerResponse response = new ServerResponse(body.toByteArray());
            if (code / 100 == 2)
                return response;
            finish(response, new IOException("Upload answered with HTTP " + code), sent[0], total);
            return null;
        } finally {
            connection = null;
            c.disconnect();
        }
    }

    private void write(OutputStream out, byte[] bytes, long[] sent, long total) throws IOException {
        write(out, bytes, bytes.length, sent, total);
    }

    /** Writes length bytes and reports progress when the percentage changes. */
    private void write(OutputStream out, byte[] bytes, int length, long[] sent, long total) throws IOException {
        if (cancelled)
            throw new IOException("Upload cancelled");
        out.write(bytes, 0, length);
        int before = new UploadInfo(sent[0], total).getProgressPercent();
        sent[0] += length;
        UploadInfo info = new UploadInfo(sent[0], total);
        // Reports each time the percentage changes, whereas the library spaces its progress
        // reports by elapsed time.
        if (info.getProgressPercent() != before)
            post(info, null, null, false);
    }

    /** Reports the outcome: cancelled, completed (no exception) or failed. */
    private void finish(ServerResponse response, Exception exception, long sent, long total) {
        post(new UploadInfo(sent, total), response, exception, true);
    }

    private void post(final UploadInfo info, final ServerResponse response, final Exception exception, final boolean done) {
        final boolean wasCancelled = cancelled;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null)
                    return;
                if (!done)
                    delegate.onProgress(context, info);
                else if (wasCancelled)
                    delegate.onCancelled(context, info);
                else if (exception == null)
                    delegate.onCompleted(context, info, response);
                else
                    delegate.onError(context, info, response, exception);
            }
        });
    }

    private byte[] partHeader(String name, String fileName, String contentType) {
        String header = "--" + boundary + NEW_LINE
                + "Content-Disposition: form-data; name=\"" + name + "\""
                + (fileName != null ? "; filename=\"" + fileName + "\"" : "") + NEW_LINE
                + "Content-Type: " + contentType + NEW_LINE + NEW_LINE;
        return header.getBytes(charset);
    }

    /** The file behind path; a content:// URI is copied into the cache directory (the copy is listed in copies). */
    private File localFile(String path, List<File> copies) throws IOException {
        Uri uri = Uri.parse(path);
        if (!"content".equals(uri.getScheme()))
            return new File("file".equals(uri.getScheme()) ? uri.getPath() : path);
        File copy = new File(context.getCacheDir(), "upload_" + UUID.randomUUID());
        copies.add(copy);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("Cannot read " + path);
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
        return copy;
    }

    private static String fileName(String path, File file) {
        Uri uri = Uri.parse(path);
        return "content".equals(uri.getScheme()) && uri.getLastPathSegment() != null
                ? new File(uri.getLastPathSegment()).getName() : file.getName();
    }

    private String contentType(String path, File file) {
        Uri uri = Uri.parse(path);
        String type = "content".equals(uri.getScheme())
                ? context.getContentResolver().getType(uri)
                : URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }
}
