/*
 * Stand-in for the system WebView's script engine (Robolectric's WebView runs no script): a
 * Robolectric shadow, registered in robolectric.properties, that finishes each page load at once
 * and runs evaluateJavascript through Rhino, answering with the result as JSON, as a WebView does.
 */
package com.melvetix.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptedWebView extends ShadowWebView {
    @RealObject private WebView real;
    private Scriptable window;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String base, String data, String type, String encoding, String history) {
        super.loadDataWithBaseURL(base, data, type, encoding, history);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, "about:blank");
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        Context cx = Context.enter();
        String value;
        try {
            cx.setOptimizationLevel(-1);
            if (window == null) {
                window = cx.initStandardObjects();
                window.put("window", window, window);
            }
            Object result = cx.evaluateString(window, script, "page", 1, null);
            Object json = NativeJSON.stringify(cx, window, result, null, null);
            value = json instanceof String ? (String) json : "null";
        } finally {
            Context.exit();
        }
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
    }
}
