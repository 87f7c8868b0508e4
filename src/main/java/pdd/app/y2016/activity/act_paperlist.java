/*
 * Shows the 40 tickets as a grid of ScoreRingView rings, each drawing the stored score for its
 * paper, and opens act_paper with that paper's questions when one is tapped. The column count
 * starts from what fits the screen width and is lowered until it divides 40 evenly, so every row
 * is full. Each ring's view id is its paper number; the last tapped number is remembered so only
 * that ring is refreshed from the database on return.
 */
package pdd.app.y2016.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import pdd.app.y2016.R;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.elements.ScoreRingView;
import pdd.app.y2016.support.FontScale;
import pdd.app.y2016.support.QuestionDatabase;

public class act_paperlist extends AppCompatActivity implements View.OnClickListener {
    /**
     * Fixed ticket count used for the grid size and the divisor search.
     */
    private int paperCount = 40; // всегда 40
    /**
     * Zero until a ring is tapped; paper numbers start at 1, so zero means there is nothing to
     * refresh.
     */
    private int selectedPaper = 0;

    private QuestionDatabase questionStore;
    private AdView adView;

    /**
     * Обновляет статистику на выбранном билете
     */
    private void refreshSelectedPaper() {
        int[][] paperStat = questionStore.getPaperStats();
        // Works because onCreate sets each ring's id to its paper number; the stats array is
        // 0-based, so paper 1 is row 0.
        ScoreRingView scoreRingView = (ScoreRingView) findViewById(selectedPaper);
        scoreRingView.setProgress(paperStat[selectedPaper - 1][0], paperStat[selectedPaper - 1][1]);
    }

    @Override
    public void onClick(View v) {
        ScoreRingView scoreRing = (ScoreRingView) v;

        Intent paperActivity = new Intent(this, act_paper.class);

        // Only questions and exam=false are passed, so act_paper takes the paper number from the
        // first question.
        byte intPaperID = scoreRing.getNumber();
        ArrayList<Question> ticketQuestions = this.questionStore.getQuestionsByPaper(intPaperID);

        selectedPaper = intPaperID;

        paperActivity.putExtra("questions", ticketQuestions);
        paperActivity.putExtra("exam", false);
        startActivity(paperActivity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_paperlist);

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_14sp));
        txtTitle.setText(getString(R.string.paperlist_title));

        TableLayout tableLayout = (TableLayout) findViewById(R.id.tbl_paperlist);

        Display display = this.getWindowManager().getDefaultDisplay();
        // Доступная ширина для вывода
        float padding = getResources().getDimension(R.dimen.layout_padding);
        // Screen width minus the layout padding on both sides.
        int dispWidth = display.getWidth() - (int) (padding * 2);

        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.width = (int) getResources().getDimension(R.dimen.btn_round_size);
        lp.height = (int) getResources().getDimension(R.dimen.btn_round_size);

        // Количество кнопок в строке
        int rowButtonCount = dispWidth / lp.width;

        // Ищем точное число кнопок в строке
        int rowCount;
        while (true) {
            // Example: if 7 rings fit, 40 % 7 and 40 % 6 are not zero, 5 divides 40, giving 8 rows
            // of 5.
            if (paperCount % rowButtonCount == 0) {
                rowCount = paperCount / rowButtonCount;
                break;
            }
            rowButtonCount--;
        }

        this.questionStore = QuestionDatabase.getInstance(this);
        int[][] paperStat = questionStore.getPaperStats();

        int intPaper;
        for (int intRow = 0; intRow < rowCount; intRow++) {
            TableRow tableRow = new TableRow(this);
            tableRow.setGravity(Gravity.CENTER);

            for (int intColumn = 0; intColumn < rowButtonCount; intColumn++) {
                // Row-major numbering from 1: with 5 columns, row 1 column 2 is paper 8.
                intPaper = intRow * rowButtonCount + intColumn + 1;
                ScoreRingView scoreRingView = new ScoreRingView(this, intPaper);

                scoreRingView.setId(intPaper);
                scoreRingView.setOnClickListener(this);
                scoreRingView.setLayoutParams(lp);

                scoreRingView.setProgress(paperStat[intPaper - 1][0], paperStat[intPaper - 1][1]);
                tableRow.addView(scoreRingView);
            }
            tableLayout.addView(tableRow);
        }

        adView = (AdView) findViewById(R.id.adView);
        //noinspection ConstantConditions
        if ("paid_ab".equals("paid_ab") || "paid_ab".equals("paid_cd")) {
            // On this branch the banner is hidden so it takes no space; on the other an ad request
            // is loaded into it.
            adView.setVisibility(View.GONE);
        }
        else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onDestroy() {
        // The banner follows the activity: paused before super.onPause, resumed after
        // super.onResume, destroyed before super.onDestroy.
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
        // Refreshes just the ring last opened instead of rebuilding the grid.
        if (selectedPaper != 0) {
            refreshSelectedPaper();
        }
    }
}
