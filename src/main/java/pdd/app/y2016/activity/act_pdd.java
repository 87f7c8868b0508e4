/*
 * Main menu: applies the saved night-mode setting, shows the app's category text, inflates the
 * menu buttons into the layout and routes taps by view id to the exam, ticket, theme, handbook,
 * settings and list screens or to the store page. Back must be pressed twice within two seconds to
 * leave. Ads are initialised only on one branch of a string check, and Firebase Analytics
 * collection is switched on at each start.
 */
package pdd.app.y2016.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import pdd.app.y2016.R;

public class act_pdd extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so the last press time survives when this activity is recreated.
     */
    private static long lastBackPressTime = 0;
    private FirebaseAnalytics analytics;

    @Override
    public void onBackPressed() {
        // double back to exit
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.navigation_exit), Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, toast or not: presses at 0 and 1500 ms exit on the second, while
        // at 0 and 2500 ms the second only shows the toast again.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.txt_exam:
                intent = new Intent(this, act_exam.class);
                break;
            case R.id.txt_paperlist:
                intent = new Intent(this, act_choose.class);
                break;
            case R.id.txt_theme:
                intent = new Intent(this, act_paperlist_theme.class);
                break;
            case R.id.txt_handbook:
                intent = new Intent(this, act_webview.class);
                // Page name handed to act_webview under the "url" key.
                intent.putExtra("url", "menu.html");
                break;
            case R.id.txt_list:
                intent = new Intent(this, act_paperlist.class);
                break;
            case R.id.txt_full:
                String strBaseUrl = "bilety.pdd.paid";

                //noinspection ConstantConditions
                if ("paid_ab".equals("paid_ab")) {
                    strBaseUrl = "pdd.app.y2016";
                }

                // Tries the store app first; if nothing handles that intent, the same package id
                // is opened as a web page.
                Uri uri = Uri.parse("market://details?id=" + strBaseUrl);
                Intent intentFull = new Intent(Intent.ACTION_VIEW, uri);
                intentFull.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(intentFull);
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + strBaseUrl)));
                }
                // Returns here because this case has already started its own intent.
                return;
            case R.id.txt_cfg:
                intent = new Intent(this, act_cfg.class);
                break;
            default:
                // Unknown ids start nothing.
                return;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to day mode when the preference was never set.
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("night_mode", false);

        if (nightMode) {
            // Set before setContentView so the layout is inflated with the chosen mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        setContentView(R.layout.act_pdd);
        TextView textView = (TextView) findViewById(R.id.txt_title);

        String strAppMeta;
        //noinspection ConstantConditions
        if ("paid_ab".equals("paid_ab") || "paid_ab".equals("free_ab")) {
            strAppMeta = "ПДД\nABM A1 B1";
        } else {
            strAppMeta = "ПДД\nCD C1 D1";
        }

        textView.setText(strAppMeta);

        LinearLayout ll = (LinearLayout) findViewById(R.id.buttons_layout);
        // With a parent given, inflate attaches the buttons to it and returns that parent, so ll
        // still refers to the same container.
        ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.btns_main, ll);

        TextView txtMenu;

        txtMenu = (TextView) ll.findViewById(R.id.txt_exam);
        // This listener is attached to four buttons here: exam, handbook, settings and ticket
        // choice.
        txtMenu.setOnClickListener(this);

        txtMenu = (TextView) ll.findViewById(R.id.txt_handbook);
        txtMenu.setOnClickListener(this);

        txtMenu = (TextView) ll.findViewById(R.id.txt_cfg);
        txtMenu.setOnClickListener(this);

        txtMenu = (TextView) ll.findViewById(R.id.txt_paperlist);
        txtMenu.setOnClickListener(this);

        //noinspection ConstantConditions
        if ("paid_ab".equals("paid_ab") || "paid_ab".equals("paid_cd")) {

        } else {
            MobileAds.initialize(this, getString(R.string.app_ads_id));
        }
        // Collection is switched on at every start of this screen.
        this.analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
    }
}
