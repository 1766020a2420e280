package com.telsafen.geoworld.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the files, photos and video picked in MediaPickerActivity as one multipart request.
 * The parts are named file_0, file_1, ... with files_count, photo_0, photo_1, ... with
 * photos_count, and video, like the post and album uploads.
 */
public class FileUploadingHelper {

    private static final int MAX_RETRIES = 2;

    private Context context;
    private CustomUploadStatusDelegate uploadStatusDelegate;

    public FileUploadingHelper(Context context) {
        this.context = context;
    }

    public void setUploadStatusDelegate(CustomUploadStatusDelegate uploadStatusDelegate) {
        this.uploadStatusDelegate = uploadStatusDelegate;
    }

    /**
     * Sends the picked files to the API path, e.g. "files/multiple-upload", with the stored API
     * token and the action performer. The outcome goes to the upload status delegate. Each array
     * holds file paths or URIs as MediaPickerActivity returns them.
     */
    public void mediaPickerResultsUploadMultipart(String path, String[] fileUris, String[] photoUris, String[] videoUris) {
        String url = ConstantValuesHelper.getBaseApiUrl() + "/" + path + "?api_token="
                + SharedPreferenceHelper.getSharedPreferenceString(context, "API_TOKEN", null)
                + ConstantValuesHelper.resolveActionPerformer();
        try {
            MultipartUploadRequest request = new MultipartUploadRequest(context, url)
                    .setUtf8Charset()
                    .setMaxRetries(MAX_RETRIES);
            for (int i = 0; i < fileUris.length; i++) {
                request.addFileToUpload(fileUris[i], "file_" + i);
            }
            request.addParameter("files_count", String.valueOf(fileUris.length));
            for (int i = 0; i < photoUris.length; i++) {
                request.addFileToUpload(photoUris[i], "photo_" + i);
            }
            request.addParameter("photos_count", String.valueOf(photoUris.length));
            if (videoUris.length > 0) {
                request.addFileToUpload(videoUris[0], "video");
            }
            request.setDelegate(uploadStatusDelegate);
            request.startUpload();
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage());
            Toast.makeText(context, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the upload progress in a dialog that closes when the upload ends. Cancelling the
     * dialog stops the upload. Errors are shown from the server's answer. Subclasses override
     * onCompleted to use the answer and call super.onCompleted first.
     */
    public static class CustomUploadStatusDelegate implements UploadStatusDelegate {

        private Context context;
        private ProgressDialog progressDialog;

        public CustomUploadStatusDelegate(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Uploading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressPercentFormat(null);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    UploadService.stopAllUploads();
                }
            });
        }

        @Override
        public void onProgress(Context context, UploadInfo uploadInfo) {
            progressDialog.setProgress(uploadInfo.getProgressPercent());
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
            progressDialog.dismiss();
            // Without an answer (e.g. no connection) or with one that is not JSON, only a general
            // message is shown.
            if (serverResponse != null) {
                try {
                    VolleyHelper.showJsonResponseMessages(this.context, new JSONObject(serverResponse.getBodyAsString()));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Toast.makeText(this.context, "An unexpected error has occurred", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
            progressDialog.dismiss();
        }

        @Override
        public void onCancelled(Context context, UploadInfo uploadInfo) {
            progressDialog.dismiss();
        }
    }
}
