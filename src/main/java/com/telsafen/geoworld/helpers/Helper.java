package com.telsafen.geoworld.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.FilePickerFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the activities, adapters and feed templates.
 */
public class Helper {

    /**
     * A web address in free text: http:// or https:// followed by everything up to the next
     * whitespace.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    /**
     * Appends text to the span and makes the appended part clickable.
     */
    public static Spannable addClickableToSpan(Spannable spannable, String text, ClickableSpan clickableSpan) {
        SpannableStringBuilder builder = new SpannableStringBuilder(spannable);
        int start = builder.length();
        builder.append(text);
        builder.setSpan(clickableSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Appends plain text to the span.
     */
    public static Spannable addTextToSpan(Spannable spannable, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(spannable);
        builder.append(text);
        return builder;
    }

    /**
     * Prefixes "http://" unless the address already starts with http:// or https://, e.g.
     * "example.com" becomes "http://example.com"; an empty address stays empty.
     */
    public static String addHttp(String url) {
        if (url.equals("") || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * Removes a posted system notification by its id.
     */
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * "closed" becomes "Closed". The rest of the text is kept as it is; null and "" come back
     * unchanged.
     */
    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Capitalizes the first letter of every word, e.g. "jean-luc de la tour" becomes
     * "Jean-luc De La Tour". Words are separated by whitespace, which is kept.
     */
    public static String capitalizeFirstLetterSequence(String text) {
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                result.append(c);
            } else if (wordStart) {
                wordStart = false;
                result.append(Character.toUpperCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Decodes base64 image data, with or without a "data:image/...;base64," prefix.
     */
    public static Bitmap decodeBase64Image(String base64) {
        if (base64.startsWith("data:")) {
            base64 = base64.substring(base64.indexOf(',') + 1);
        }
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Hands the download to the system DownloadManager. The file goes to Download/GeoWorld under
     * the given file name; the system shows the progress and a notification when the file is
     * downloaded, and tapping that notification opens the file.
     */
    public static void downloadFromUrl(Context context, String filename, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(filename);
        request.setDescription("GeoWorld");
        request.setMimeType(getMimeType(filename));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "GeoWorld/" + filename);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    /**
     * Density-independent pixels to screen pixels, rounded.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the file at the path (e.g. a cropped picture) and returns its bytes as base64 text
     * without line breaks. Returns null if the file cannot be read.
     */
    public static String encodeToBase64(String path) {
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every web address in the text, in order of appearance.
     */
    public static ArrayList<String> extractUrls(String text) {
        ArrayList<String> urls = new ArrayList<>();
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /**
     * A date picker's date as "yyyy-MM-dd". The month is 0-based as DatePicker gives it, so
     * (1985, 0, 1) becomes "1985-01-01".
     */
    public static String formatDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * The style block put in front of HTML content shown in a WebView, so text wraps and images
     * and videos fit the width of the screen.
     */
    public static String getCSS(Context context) {
        return "<style>"
                + "body{margin:0;padding:0;color:#333333;font-family:sans-serif;font-size:14px;word-wrap:break-word;}"
                + "img,video,iframe{max-width:100%;height:auto;}"
                + "a{color:#0099CC;}"
                + "</style>";
    }

    /**
     * The MIME type for the extension of a path or URL, e.g. "image/png" for ".../a.png"; null
     * when the extension is unknown.
     */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension == null || extension.isEmpty()) {
            int dot = path.lastIndexOf('.');
            extension = dot >= 0 ? path.substring(dot + 1) : "";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * Joins the parts with the glue between them, e.g. (", ", {"a", "b"}) gives "a, b".
     */
    public static String implode(String glue, String[] parts) {
        return TextUtils.join(glue, parts);
    }

    /**
     * Whether a service of the given class is running in this app.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the image of this URL from Picasso's memory cache, so the next load fetches it again.
     */
    public static void refreshPicassoCache(Context context, String url) {
        Picasso.with(context).invalidate(url);
    }

    /**
     * The text without its web addresses; null stays null.
     */
    public static String removeUrl(String text) {
        if (text == null) {
            return null;
        }
        return URL_PATTERN.matcher(text).replaceAll("").trim();
    }

    /**
     * Gives the view a rounded background of the color; the radius is in dp. Returns the view.
     */
    public static View roundAndColorize(View view, int radius, int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dpToPx(view.getContext(), radius));
        view.setBackground(background);
        return view;
    }

    /**
     * Asks the question with Yes and No buttons. Yes runs the listener; No only closes the dialog.
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Yes", onConfirm)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Lower-case words joined by hyphens, e.g. "Board Level Committee" becomes
     * "board-level-committee".
     */
    public static String slugify(String text) {
        return text.trim().toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
    }

    /**
     * Opens the file picker for up to maxFiles files whose names end with one of the extensions
     * (e.g. ".pdf"). The picked files come back to the activity's onActivityResult with the
     * request code, readable with com.nononsenseapps.filepicker.Utils.getSelectedFilesFromResult.
     */
    public static void startMultiMediaPickerActivity(Activity activity, int requestCode, int maxFiles, String[] extensions) {
        Intent intent = new Intent(activity, MultiFilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
        intent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
        intent.putExtra(MultiFilePickerActivity.EXTRA_MAX_FILES, maxFiles);
        intent.putExtra(MultiFilePickerActivity.EXTRA_EXTENSIONS, extensions);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Each web address of the text with its start and end offsets, e.g. "see http://a.b" maps
     * "http://a.b" to {4, 14}. An address that occurs twice keeps its last position.
     */
    public static HashMap<String, int[]> urlPositions(String text) {
        HashMap<String, int[]> positions = new HashMap<>();
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            positions.put(matcher.group(), new int[]{matcher.start(), matcher.end()});
        }
        return positions;
    }

    /**
     * The library's file picker, limited to the extensions and the number of files that
     * startMultiMediaPickerActivity passes in its extras.
     */
    public static class MultiFilePickerActivity extends FilePickerActivity {
        static final String EXTRA_MAX_FILES = "com.telsafen.geoworld.MAX_FILES";
        static final String EXTRA_EXTENSIONS = "com.telsafen.geoworld.EXTENSIONS";

        @Override
        protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
                                                               boolean allowCreateDir, boolean allowExistingFile,
                                                               boolean singleClick) {
            MultiFilePickerFragment fragment = new MultiFilePickerFragment();
            fragment.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
            return fragment;
        }
    }

    /**
     * Shows folders and the files with an allowed extension, and refuses to return more files
     * than allowed.
     */
    public static class MultiFilePickerFragment extends FilePickerFragment {

        @Override
        protected boolean isItemVisible(File file) {
            if (!super.isItemVisible(file)) {
                return false;
            }
            if (file.isDirectory()) {
                return true;
            }
            String[] extensions = getActivity().getIntent().getStringArrayExtra(MultiFilePickerActivity.EXTRA_EXTENSIONS);
            if (extensions == null) {
                return true;
            }
            String name = file.getName().toLowerCase(Locale.US);
            for (String extension : extensions) {
                if (name.endsWith(extension.toLowerCase(Locale.US))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onClickOk(View view) {
            int maxFiles = getActivity().getIntent().getIntExtra(MultiFilePickerActivity.EXTRA_MAX_FILES, Integer.MAX_VALUE);
            if (mCheckedItems.size() > maxFiles) {
                Toast.makeText(getActivity(), "You can select up to " + maxFiles + " files.", Toast.LENGTH_SHORT).show();
                return;
            }
            super.onClickOk(view);
        }
    }
}
