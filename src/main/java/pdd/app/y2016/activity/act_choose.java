/*
 * Menu screen that routes taps on its inflated buttons to other screens. The ticket list and topic
 * list open directly. Top, favorite and mistake lists are loaded from QuestionDatabase and passed
 * to act_paper with paper_number 100, 101 or 102 and exam false; an empty favorite or mistake list
 * shows a toast instead. The top-100 button appears only once "rate_iter" exceeds 1, and it opens
 * the list only when "rate_ok" is set; otherwise it shows a rating dialog. onCreate also lets
 * RateDialogs decide whether to show its dialog, and a loaded interstitial ad is shown on back.
 */
package pdd.app.y2016.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import pdd.app.y2016.R;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.support.QuestionDatabase;
import pdd.app.y2016.support.RateDialogs;

public class act_choose extends AppCompatActivity implements View.OnClickListener {

    /**
     * Loaded only in onCreate's ad branch and shown only from onBackPressed.
     */
    private InterstitialAd interstitial;
    SharedPreferences prefs;

    @Override
    public void onBackPressed() {
        // interstitial is assigned only in onCreate's ad branch, so it is null otherwise.
        if (interstitial != null)
            if (interstitial.isLoaded()) {
                // Showing the ad does not stop the navigation, because super.onBackPressed runs
                // right after.
                interstitial.show();
            }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        // Fetched through getInstance on every click, whichever button was tapped.
        QuestionDatabase statsStore = QuestionDatabase.getInstance(this);
        ArrayList<Question> questions;

        switch (v.getId()) {
            case R.id.txt_list:
                intent = new Intent(this, act_paperlist.class);
                startActivity(intent);
                break;
            case R.id.txt_theme:
                intent = new Intent(this, act_paperlist_theme.class);
                startActivity(intent);
                break;
            case R.id.txt_top100:

                // This screen only reads "rate_ok"; without it, the tap opens the hard rating
                // dialog instead of the list.
                if (prefs.getBoolean("rate_ok", false)) {
                    startActivity(new Intent(this, act_paper.class)
                            .putExtra("questions", statsStore.loadTop100(this))
                            .putExtra("paper_number", (byte) 100)
                            .putExtra("exam", false));
                } else {
                    new RateDialogs().showHardTopDialog(this);
                }
                break;
            case R.id.txt_mistakes:

                questions = statsStore.getWrongQuestions();
                // The early return means act_paper never receives an empty mistakes list from this
                // branch; the favorites branch below follows the same rule.
                if (questions.size() == 0) {
                    Toast.makeText(this, getString(R.string.no_mis), Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(this, act_paper.class)
                        .putExtra("questions", questions)
                        .putExtra("paper_number", (byte) 102)
                        .putExtra("exam", false));
                break;

            case R.id.txt_favorite:

                questions = statsStore.getFavoriteQuestions();
                if (questions.size() == 0) {
                    Toast.makeText(this, getString(R.string.no_fav), Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(this, act_paper.class)
                        .putExtra("questions", questions)
                        .putExtra("paper_number", (byte) 101)
                        .putExtra("exam", false));
                break;

            case R.id.txt_full:
                String addr = "paid_ab".equals("free_ab") ? "pdd.app.y2016" : "bilety.pdd.paid";
                // The same id is used for the market URI and the web fallback.
                Uri uri = Uri.parse("market://details?id=" + addr);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // With FLAG_ACTIVITY_NO_HISTORY, the store screen is not kept in the back stack
                // once the user leaves it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // If no installed app handles the market scheme, ActivityNotFoundException is
                // caught and the store's web page for the same id is opened instead.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + addr)));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pdd);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("paid_ab".equals("paid_ab") || "paid_ab".equals("free_ab") ? "ПДД\nABM A1 B1" : "ПДД\nCD C1 D1");

        LinearLayout parentView = (LinearLayout) findViewById(R.id.buttons_layout);
        // A root is passed, so btns_choose is attached to parentView, and parentView is what gets
        // cast and returned.
        LinearLayout btnView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.btns_choose, parentView);

        ((TextView) btnView.findViewById(R.id.txt_list)).setOnClickListener(this);
        ((TextView) btnView.findViewById(R.id.txt_theme)).setOnClickListener(this);
        ((TextView) btnView.findViewById(R.id.txt_mistakes)).setOnClickListener(this);
        ((TextView) btnView.findViewById(R.id.txt_favorite)).setOnClickListener(this);
        TextView txt_top100 = (TextView) btnView.findViewById(R.id.txt_top100);
        txt_top100.setOnClickListener(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The top-100 button leaves its layout visibility only when "rate_iter" is 2 or more.
        if (prefs.getInt("rate_iter", 0) > 1)
            txt_top100.setVisibility(View.VISIBLE);

        // The ad setup and the txt_full button happen only inside this branch; outside it,
        // interstitial stays null and txt_full keeps its layout visibility.
        if (!"paid_ab".equals("paid_ab") && !"paid_ab".equals("paid_cd")) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.banner_page));

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);

            TextView txt_full = (TextView) btnView.findViewById(R.id.txt_full);
            txt_full.setVisibility(View.VISIBLE);
            txt_full.setOnClickListener(this);
        }

        // Runs on every creation of the screen, including recreation after a configuration change.
        new RateDialogs().checkRateDialog(this);
    }
}
