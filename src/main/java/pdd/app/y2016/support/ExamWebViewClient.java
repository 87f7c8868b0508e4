/*
 * Web view client that calls the loaded page's night_mode() script after each load when night mode
 * was requested at construction, and retries a failed URL without its fragment.
 */
package pdd.app.y2016.support;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pdd.app.y2016.activity.act_webview;

public class ExamWebViewClient extends WebViewClient {

    Activity activity;
    Boolean is_night_mode;

    public ExamWebViewClient(Activity activity, boolean is_night_mode) {
        this.activity = activity;
        this.is_night_mode = is_night_mode;
    }

    @Override
    public void onPageFinished(WebView wv, String url) {
        super.onPageFinished(wv, url);
        if (is_night_mode) wv.loadUrl("javascript:night_mode()");
    }

    @Override
    public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
        // For example, page.html#q3 splits into two parts, so page.html is reloaded in the
        // activity's web view. The activity must be an act_webview, or the cast throws.
        String[] urlParts = failingUrl.split("#");
        if (urlParts.length > 1) {
            ((act_webview) this.activity).webView.loadUrl(urlParts[0]);
        } else {
            super.onReceivedError(wv, errorCode, description, failingUrl);
        }

    }
}
