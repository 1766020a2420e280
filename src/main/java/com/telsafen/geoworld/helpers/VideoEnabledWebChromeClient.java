package com.telsafen.geoworld.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.telsafen.geoworld.views.VideoEnabledWebView;

/**
 * Lets a video in the web view go full screen: the page's full-screen view is shown in
 * videoLayout while nonVideoLayout is hidden, and both are swapped back when the video leaves
 * full screen. The loading view is shown while the video buffers. The client is meant for the
 * given web view, which the caller passes to setWebChromeClient.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;

    private View fullscreenView;
    private CustomViewCallback fullscreenViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (fullscreenView != null) {
            // Only one full-screen view at a time.
            callback.onCustomViewHidden();
            return;
        }
        fullscreenView = view;
        fullscreenViewCallback = callback;

        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (fullscreenView == null) {
            return;
        }
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(fullscreenView);
        nonVideoLayout.setVisibility(View.VISIBLE);

        fullscreenView = null;
        CustomViewCallback callback = fullscreenViewCallback;
        fullscreenViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }
}
