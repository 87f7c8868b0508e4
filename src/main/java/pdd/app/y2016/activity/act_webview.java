/*
 * Shows a page bundled in the app's assets inside a WebView, with JavaScript on, the default font
 * scaled by the app setting and colors chosen by the night_mode preference. onCreate picks the
 * page from the "url" extra or, failing that, from the intent's data URI, and loads it only if
 * isAssetUrl accepts it. A banner ad is loaded unless a paid flavor is built, and the lifecycle
 * methods forward pause, resume and destroy to it. The back key walks the page history before
 * closing.
 */
package pdd.app.y2016.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import pdd.app.y2016.BuildConfig;
import pdd.app.y2016.R;
import pdd.app.y2016.support.ExamWebViewClient;
import pdd.app.y2016.support.FontScale;

public class act_webview extends AppCompatActivity {

    private AdView mAdView;


    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);

        webView = (WebView) findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // The scaled size is truncated to an int; for example, 16 at scale 1.3 gives 20.8, which
        // is stored as 20.
        int size = (int) (settings.getDefaultFontSize() * FontScale.getFontScale(this));
        settings.setDefaultFontSize(size);

        webView.setInitialScale(100);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean nightTheme = prefs.getBoolean("night_mode", false);

        // The same preference decides the flag passed to ExamWebViewClient and the background of
        // both the WebView and its container.
        if (nightTheme) {
            webView.setWebViewClient(new ExamWebViewClient(this, true));
            webView.setBackgroundColor(Color.parseColor("#333333"));
            ((RelativeLayout) findViewById(R.id.webview_lay)).setBackgroundColor(Color.parseColor("#333333"));
        } else {
            webView.setWebViewClient(new ExamWebViewClient(this, false));
            webView.setBackgroundColor(Color.parseColor("#ffffff"));
            ((RelativeLayout) findViewById(R.id.webview_lay)).setBackgroundColor(Color.parseColor("#ffffff"));
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String page = "";
            String anchor = extras.getString("url");
            // With no "url" extra, the path comes from the data URI's url parameter and the
            // fragment from its hash parameter. The extras bundle must still be non-null to reach
            // this point.
            if (anchor == null) {
                Uri data = getIntent().getData();
                anchor = data.getQueryParameter("url");
                page = "#" + data.getQueryParameter("hash");
            }
            String url = "file:///android_asset/http/" + anchor + page;
            // The URL is loaded only when isAssetUrl accepts it; otherwise nothing is loaded.
            if (isAssetUrl(url)) webView.loadUrl(url);
        }

        mAdView = (AdView) findViewById(R.id.adView);

        if ("paid_ab".equals(BuildConfig.FLAVOR) || "paid_cd".equals(BuildConfig.FLAVOR))
        {
            mAdView.setVisibility(View.GONE);
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }


    /**
     * Accepts only file URLs under /android_asset/http/ and rejects any path segment, or
     * backslash-separated piece of one, equal to "..". For example, a/../b and a\..\b are both
     * refused.
     */
    private static boolean isAssetUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"file".equals(uri.getScheme())) return false;
        String path = uri.getPath();
        if (path == null || !path.startsWith("/android_asset/http/")) return false;
        for (String segment : uri.getPathSegments()) {
            for (String part : segment.split("\\\\")) {
                if (part.equals("..")) return false;
            }
        }
        return true;
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called when the current activity is being displayed or re-displayed
     * to the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Called when the activity is going to the background.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first steps through the WebView's history and finishes only when there is none,
            // consuming the key in both cases.
            if (webView.canGoBack()) {
                webView.goBack();
            } else finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
