package com.meldafen.app;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// WebView del layout principal; MainActivity solo usa los métodos propios de WebView.
public class NestedWebView extends WebView {

    public NestedWebView(Context context) {
        super(context);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
