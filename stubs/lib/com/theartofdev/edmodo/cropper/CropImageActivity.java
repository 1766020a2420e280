// Stand-in for the image cropping library's screen, which is not served here. It shows nothing:
// it decodes the source image, crops the centred largest area of the asked aspect ratio, scales
// it to the requested size, writes a JPEG into the cache directory and returns its file URI
// (RESULT_OK), or the error (CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getStringExtra(CropImage.EXTRA_TITLE) != null)
            setTitle(intent.getStringExtra(CropImage.EXTRA_TITLE));

        Intent result = new Intent();
        try {
            Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
            Bitmap bitmap;
            InputStream in = getContentResolver().openInputStream(source);
            try {
                // The image is used as decoded, without turning it by its EXIF orientation, unlike
                // the library's cropper, which rotates the loaded image by that orientation.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null)
                throw new IOException("Cannot decode the image " + source);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
            int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            int cropWidth = width;
            int cropHeight = height;
            if (aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX)
                    cropWidth = (int) ((long) height * aspectX / aspectY);
                else
                    cropHeight = (int) ((long) width * aspectY / aspectX);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

            int requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
            int requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
            // The crop is stretched to exactly the requested width and height, unlike the library,
            // whose two-argument setRequestedSize resizes inside that size and keeps the aspect
            // ratio.
            if (requestedWidth > 0 && requestedHeight > 0)
                cropped = Bitmap.createScaledBitmap(cropped, requestedWidth, requestedHeight, true);

            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
