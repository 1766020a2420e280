package com.telsafen.geoworld.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view for post, question and discussion videos. JavaScript is on, which video players
 * need for their controls, including the full-screen button; VideoEnabledWebChromeClient shows
 * the full-screen video.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
        enableVideo();
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableVideo();
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        enableVideo();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void enableVideo() {
        getSettings().setJavaScriptEnabled(true);
    }
}
