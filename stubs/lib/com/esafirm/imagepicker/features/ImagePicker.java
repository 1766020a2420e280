// Stand-in for the image picker library, which is not served here: opens the system's image
// chooser (ACTION_GET_CONTENT, image/*) and turns its result into images with file paths.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    // The system chooser knows no limit and getImages gets no context, so the last start() leaves both here.
    private static Context appContext;
    private static int lastLimit = Integer.MAX_VALUE;

    private final Activity activity;
    private boolean multi;
    private int limit = Integer.MAX_VALUE;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker single() {
        multi = false;
        return this;
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The system chooser decides itself whether it offers a camera. */
    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    /** The system chooser always returns after its one pick. */
    public ImagePicker returnAfterFirst(boolean returnAfterFirst) {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        if (multi)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        appContext = activity.getApplicationContext();
        lastLimit = multi ? limit : 1;
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picked images, at most the limit of the last start(); an image that cannot be read is left out. */
    public static List<Image> getImages(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++)
                uris.add(clipData.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        List<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            if (images.size() >= lastLimit)
                break;
            String path = "content".equals(uri.getScheme()) ? copyToCache(uri) : uri.getPath();
            if (path != null)
                images.add(new Image(path));
        }
        return images;
    }

    /** Copies a content:// image into the cache directory; the same URI always gives the same file. */
    private static String copyToCache(Uri uri) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(appContext.getContentResolver().getType(uri));
        File file = new File(appContext.getCacheDir(),
                "picked_" + Integer.toHexString(uri.toString().hashCode()) + "." + (extension != null ? extension : "jpg"));
        try {
            InputStream in = appContext.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
