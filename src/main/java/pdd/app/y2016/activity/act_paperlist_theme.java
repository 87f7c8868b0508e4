/*
 * Builds the list of themes from the theme.json asset: for each entry a header row with its name,
 * then one tappable row per part of up to 20 questions, each with a ProgressLabel showing stored
 * progress from getCategoryStats. Each part row carries a "category-part" tag and its label the id
 * category * 10 + part, both 1-based. Releasing a touch on a row opens act_paper with that part's
 * questions and the tag as its theme; the tag is kept so onResume refreshes just that label. It
 * reuses the act_paperlist layout for the title, table and banner.
 */
package pdd.app.y2016.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

import pdd.app.y2016.R;
import pdd.app.y2016.elements.ProgressLabel;
import pdd.app.y2016.support.FontScale;
import pdd.app.y2016.support.QuestionDatabase;

public class act_paperlist_theme extends AppCompatActivity implements View.OnTouchListener {
    /**
     * Static colours set in onCreate and read by onTouch for the pressed and released row
     * backgrounds.
     */
    private static int greyColor;
    private static int darkGreyColor;
    private static int whiteColor;

    /**
     * Empty until a row is tapped; onResume refreshes only when it holds a dash.
     */
    private String selectedTheme = "";
    private QuestionDatabase questionStore;
    private AdView adView;


    /**
     * Обновляет статистику на выбранной части темы
     */
    private void refreshSelectedTheme() {
        int[][][] categoryStat = this.questionStore.getCategoryStats();
        String[] partsName = selectedTheme.split("-");

        // Example: tag "3-2" gives label id 32 and statistics at [2][1]. Ids stay distinct only
        // while a category has at most nine parts, that is up to 180 questions.
        int category = Integer.parseInt(partsName[0]);
        int part = Integer.parseInt(partsName[1]);
        ProgressLabel label = (ProgressLabel) findViewById(category * 10 + part);
        label.setProgress(categoryStat[category - 1][part - 1][0], categoryStat[category - 1][part - 1][1]);
    }

    /**
     * Построение списка тем с прогрессом по частям
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_paperlist);

        greyColor = ContextCompat.getColor(this, R.color.GREY);
        darkGreyColor = ContextCompat.getColor(this, R.color.DARK_GREY);
        whiteColor = ContextCompat.getColor(this, R.color.WHITE);

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_14sp));
        txtTitle.setText(getString(R.string.paperlist_theme_title));

        TableLayout tableLayout = (TableLayout) findViewById(R.id.tbl_paperlist);

        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

        this.questionStore = QuestionDatabase.getInstance(this);
        int[][][] categoryStat = this.questionStore.getCategoryStats();
        String strJson = null;
        try {
            // The buffer is sized by available() and filled by one read, then decoded as UTF-8; an
            // IOException is only logged.
            InputStream stream = getAssets().open("theme.json");

            int size = stream.available();
            byte[] buffer = new byte[size];

            stream.read(buffer);
            stream.close();

            strJson = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Без прочитанного файла список тем не строится
        if (strJson != null) {
            JSONArray jsonArray = null;
            try {
                // Each element is an array whose item 0 is the theme name and item 1 its question
                // count; intCategory numbers them from 1 in file order.
                jsonArray = new JSONArray(strJson);
                int intCategory = 0;
                for (int intIndex = 0; intIndex < jsonArray.length(); intIndex++) {
                    JSONArray jsonTheme = jsonArray.getJSONArray(intIndex);
                    intCategory++;
                    TableRow tableRow = new TableRow(this);
                    tableRow.setPadding(8, 32, 2, 2);
                    lp.weight = 2.0f;

                    TextView textView = new TextView(this);
                    textView.setLayoutParams(lp);
                    textView.setTextColor(darkGreyColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_12sp));
                    textView.setText(intCategory + ". " + jsonTheme.getString(0));

                    tableRow.addView(textView);
                    tableLayout.addView(tableRow);

                    // округляем в большую сторону
                    float floatQtyQuestions = jsonTheme.getInt(1);
                    // Splits into parts of 20: 45 questions give ceil(45/20) = 3 parts and
                    // remainder 5, so parts of 20, 20 and 5; 40 gives 2 parts and remainder 0, so
                    // the last part keeps 20.
                    int intQtyParts = (int) Math.ceil(floatQtyQuestions / 20F);
                    int intLastPartQty = (int) (floatQtyQuestions % 20F);

                    for (int intParts = 1; intParts < intQtyParts + 1; intParts++) {
                        int intQtyQuestions = 20;
                        if (intParts == intQtyParts) {
                            if (intLastPartQty != 0) {
                                intQtyQuestions = intLastPartQty;
                            }
                        }

                        tableRow = new TableRow(this);
                        tableRow.setPadding(32, 4, 4, 4);
                        tableRow.setWeightSum(2);
                        // onTouch and refreshSelectedTheme split this tag on the dash.
                        tableRow.setTag(intCategory + "-" + intParts); // Устанавливаем тэг, который потом парсим

                        lp.weight = 1.0f;
                        textView = new TextView(this);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_12sp));
                        textView.setText("Часть " + intParts);
                        textView.setLayoutParams(lp);
                        tableRow.addView(textView);

                        ProgressLabel progressLabel = new ProgressLabel(this);
                        // The same formula refreshSelectedTheme uses to find this label again.
                        progressLabel.setId(intCategory * 10 + intParts);
                        progressLabel.setLayoutParams(lp);
                        progressLabel.setBackgroundResource(R.drawable.theme_progress);

                        // Сколько всего вопросов в части
                        progressLabel.setCount(intQtyQuestions);
                        // Stats are indexed 0-based, one step below the 1-based category and part.
                        progressLabel.setProgress(categoryStat[intCategory - 1][intParts - 1][0], categoryStat[intCategory - 1][intParts - 1][1]);
                        tableRow.addView(progressLabel);

                        // The listener sits on the whole row, so a touch on either the text or the
                        // label opens the part.
                        tableRow.setOnTouchListener(this);
                        tableLayout.addView(tableRow);
                    }
                }

            } catch (JSONException e) {
                // A malformed entry stops the building; rows added before it stay on screen.
                e.printStackTrace();
            }
        }

        adView = (AdView) findViewById(R.id.adView);
        //noinspection ConstantConditions
        if ("paid_ab".equals("paid_ab") || "paid_ab".equals("paid_cd")) {
            // On this branch the banner is hidden; on the other an ad request is loaded.
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Skips the refresh until a part has been opened.
        if (selectedTheme.contains("-")) {
            refreshSelectedTheme();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Grey while pressed; cancel and release restore white.
                view.setBackgroundColor(greyColor);
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(whiteColor);
                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(whiteColor);
                // The tag set in onCreate, e.g. "3-2", is passed on as category "3" and part "2".
                selectedTheme = (String) view.getTag();
                String[] partsName = selectedTheme.split("-");
                Intent intent = new Intent(this, act_paper.class);
                // No exam or paper_number extra is sent, so act_paper runs in non-exam mode and
                // takes the paper number from the first question.
                intent.putExtra("questions", this.questionStore.getQuestionsByCategory(partsName[0], partsName[1]));
                intent.putExtra("theme", selectedTheme);
                startActivity(intent);
                break;
        }

        // Returning true consumes the event, so the row keeps getting the rest of the gesture,
        // including the ACTION_UP that opens the part.
        return true;
    }
}
