/*
 * Scores a finished set of questions, shows the outcome, then sends the user onward. onCreate
 * reads the serialized question list and flags from the intent and tallies right, unanswered and
 * wrong answers. From these it derives the mistakes field, weighted in exams and a plain count
 * otherwise, and uses it to pick the banner text, color and star images. The mistakes,
 * paperNumber, theme and exam fields then decide the share text in onClick and the targets in
 * onTouch, so onCreate must run first. An interstitial ad is loaded at the end of onCreate and
 * shown on back or on a button release.
 */
package pdd.app.y2016.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import pdd.app.y2016.BuildConfig;
import pdd.app.y2016.R;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.support.FontScale;
import pdd.app.y2016.support.RateDialogs;

/**
 * Result screen shown after a ticket, theme, exam or review set. The field mistakes holds the
 * mistake count: fewer than 3 is a pass.
 */
public class act_result extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Colors are resolved from resources in each onCreate and read by onTouch. Being static, they
     * are shared by all instances and hold the values from the latest onCreate.
     */
    private static int rightColor;
    private static int wrongColor;
    private static int blueColor;
    private static int orangeColor;
    /**
     * Starts empty, so with no intent extras the tallies stay at zero and the screen shows a pass.
     * Otherwise it is replaced by the list from the extras, which is later passed to act_paper for
     * exam review.
     */
    private ArrayList<Question> questions = new ArrayList<>();

    /**
     * Set from the extras or from the first question. Below 100 it is a ticket number, and 100,
     * 101 and 102 select special labels. A larger byte value matches no branch, so no label is set
     * and nothing is shared.
     */
    private byte paperNumber = 0;
    private int mistakes;
    /**
     * Empty means the set is not a theme. Otherwise it must contain a hyphen, because each split
     * on it reads arr[1]; for example "3-2" splits into "3" and "2".
     */
    private String theme = "";
    private boolean exam;
    /**
     * Stays null in the paid flavors, since onCreate returns before creating it; each use checks
     * for null first.
     */
    private InterstitialAd interstitial;

    /**
     * Builds a plain-text send intent whose text is the given phrase followed by a Google Play
     * details address made from this app's package name, then lets the system offer share targets.
     */
    private void shareText(String text) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT,
                text + " в приложении https://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
        startActivity(share);
    }

    @Override
    public void onBackPressed() {

        // The ad is shown only if it has finished loading, and the activity closes either way
        // because super.onBackPressed always runs next.
        if (interstitial != null) if (interstitial.isLoaded()) interstitial.show(); //показать рекламу
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Only the result banner has a handler here, and its share phrase is rebuilt from the same
        // fields onCreate used for the banner.
        switch (v.getId()) {

            case R.id.txt_result: {

                // In both the pass and fail branches, exam takes priority over theme, and theme
                // over paperNumber. For example, paperNumber 7 with an empty theme shares the
                // ticket phrase with 7 appended, while 101 and 102 share the same phrase whether
                // the set was passed or failed.
                if (mistakes < 3)
                    if (exam)
                        shareText("Я сдал(а) экзамен");
                    else if (theme.equals(""))
                        if (paperNumber < 100) shareText("Я прошел(а) билет №" + paperNumber);
                        else if (paperNumber == 100)
                            shareText("Я прошел(а) топ 100");
                        else if (paperNumber == 101)
                            shareText("Я повторил(а) избранное");
                        else if (paperNumber == 102)
                            shareText("Я провел(а) работу над ошибками");
                        else ;
                    else {
                        String[] arr = theme.split("-");
                        shareText("Я прошел(а) тему " + arr[0] + " часть " + arr[1]);
                    }
                else if (exam)
                    shareText("Я провалил(а) экзамен");
                else if (theme.equals(""))
                    if (paperNumber < 100) shareText("Я не сдал(а) билет №" + paperNumber);
                    else if (paperNumber == 100)
                        shareText("Я завалил(а) топ 100");
                    else if (paperNumber == 101)
                        shareText("Я повторил(а) избранное");
                    else if (paperNumber == 102)
                        shareText("Я провел(а) работу над ошибками");
                    else ;
                else {
                    String[] arr = theme.split("-");
                    shareText("Я не сдал(а) тему " + arr[0] + " часть " + arr[1]);
                }
                break;
            }
            default: {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_result);

        // Colors are loaded before any touch can arrive, because onTouch reads these static
        // fields.
        rightColor = ContextCompat.getColor(this, R.color.RIGHT);
        wrongColor = ContextCompat.getColor(this, R.color.WRONG);
        blueColor = ContextCompat.getColor(this, R.color.BLUE);
        orangeColor = ContextCompat.getColor(this, R.color.ORANGE);

        int scoreRight = 0;
        int scoreWrong = 0;
        int scoreNoanswer = 0;
        this.mistakes = 0;

        // Scoring happens only when extras exist; otherwise every count stays zero and mistakes
        // stays 0.
        Bundle extras = getIntent().getExtras();


        if (extras != null) {
            // This is an unchecked cast, so the sender must put a non-null serializable ArrayList
            // of Question under "questions" for the loop below.
            questions = (ArrayList<Question>) extras.getSerializable("questions");

            // Without "paper_number" the first question's paper is used, so the list must not
            // be empty.
            paperNumber = extras.containsKey("paper_number") ?
                    extras.getByte("paper_number") :
                    questions.get(0).getPaper();

            // Absent keys leave exam false and theme empty, which is the ticket mode.
            if (extras.containsKey("exam")) exam = extras.getBoolean("exam");
            if (extras.containsKey("theme")) theme = extras.getString("theme");


            int lastSection = -1;

            // A question is right when its answer equals the correct position, unanswered when the
            // answer is 11, and otherwise wrong. Wrong answers are not counted in the loop; the
            // count is derived after it.
            for (Question question : questions) {

                if (question.getCorrectPosition() == question.getAnswer())
                    ++scoreRight;
                else if (question.getAnswer() == 11)
                    ++scoreNoanswer;

                // in an exam a mistake directly after one with the same value counts twice
                if (exam) if (question.getCorrectPosition() != question.getAnswer()) {

                    // lastSection changes only on mistakes, so "directly after" means the previous
                    // mistake, not the previous question. For example, wrong answers in section
                    // 4, then 4 give 1 + 2 = 3, a fail, even with correct answers between them.
                    // lastSection starts at -1, so the first mistake counts once.
                    if (lastSection == question.getSection()) ++mistakes;
                    ++mistakes;
                    lastSection = question.getSection();

                }
            }
            // For example, 20 questions with 17 right and 1 answer of 11 give 20 - (17 + 1) = 2
            // wrong.
            scoreWrong = questions.size() - (scoreRight + scoreNoanswer);
        }

        // Outside exams the loop never adds to mistakes, so it becomes every answer that is not
        // right. For example, 2 wrong plus 1 unanswered makes 3, a fail.
        if (!exam) mistakes = scoreNoanswer + scoreWrong;

        TextView txt_acorrect = (TextView) findViewById(R.id.txt_acorrect);
        txt_acorrect.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_35sp));
        txt_acorrect.setText(String.valueOf(scoreRight));

        TextView txt_awrong = (TextView) findViewById(R.id.txt_awrong);
        txt_awrong.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_35sp));
        txt_awrong.setText(String.valueOf(scoreWrong));

        // The unanswered row is shown only in exams. Elsewhere unanswered questions are not
        // displayed, yet they still add to mistakes.
        if (exam) {
            ((LinearLayout) findViewById(R.id.row_no_answer)).setVisibility(View.VISIBLE);
            TextView txt_no_answer = (TextView) findViewById(R.id.txt_no_answer);
            txt_no_answer.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_35sp));
            txt_no_answer.setText(String.valueOf(scoreNoanswer));
        }

        TextView txt_result = (TextView) findViewById(R.id.txt_result);
        txt_result.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_16sp));
        // The banner also serves as the share button handled in onClick.
        txt_result.setOnClickListener(this);

        if (mistakes < 3) {
            if (exam) {
                txt_result.setText("ЭКЗАМЕН СДАН");
                // The exam rating dialog is requested only after a passed exam.
                new RateDialogs().showRateExamDialog(this);
                // After a passed exam, mistakes is reset to the plain mistake count so the star
                // images below ignore the double counting.
                mistakes = scoreNoanswer + scoreWrong;
            } else {
                if (!theme.equals("")) {
                    String[] arr = theme.split("-");
                    txt_result.setText("ТЕМА " + arr[0] + " ЧАСТЬ " + arr[1] + " ПРОЙДЕНА");
                } else if (paperNumber < 100) txt_result.setText("БИЛЕТ ПРОЙДЕН");
                else if (paperNumber == 100) txt_result.setText("ТОП 100");
                else if (paperNumber == 101) txt_result.setText("ИЗБРАННОЕ");
                else if (paperNumber == 102) txt_result.setText("РАБОТА НАД ОШИБКАМИ");
                else ;
                // The hint appears only on non-exam passes, although the banner is clickable for
                // exams and fails too.
                Toast.makeText(this,
                        "Вы можете поделиться достижением с друзьями, кликнув по результату",
                        Toast.LENGTH_LONG).show();
            }
            txt_result.setBackgroundColor(rightColor);

            ImageView star_1 = (ImageView) findViewById(R.id.star_1);
            ImageView star_2 = (ImageView) findViewById(R.id.star_2);
            ImageView star_3 = (ImageView) findViewById(R.id.star_3);

            // On a pass the first star always fills, and the others fill by mistakes: for example,
            // 1 mistake fills two stars and 0 fills all three.
            star_1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.full));
            if (mistakes < 2) star_2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.full));
            if (mistakes < 1) star_3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.full));

        } else {
            // Fail labels mirror the pass ones, except that a theme gets a generic label without
            // its parts.
            if (exam) txt_result.setText("ЭКЗАМЕН НЕ СДАН");
            else if (!theme.equals("")) txt_result.setText("ТЕМА НЕ ПРОЙДЕНА");
            else if (paperNumber < 100) txt_result.setText("БИЛЕТ НЕ ПРОЙДЕН");
            else if (paperNumber == 100) txt_result.setText("ТОП 100");
            else if (paperNumber == 101) txt_result.setText("ИЗБРАННОЕ");
            else if (paperNumber == 102) txt_result.setText("РАБОТА НАД ОШИБКАМИ");
            else ;
            txt_result.setBackgroundColor(wrongColor);
        }

        ((TextView) findViewById(R.id.txt_menu)).setOnTouchListener(this);
        ((TextView) findViewById(R.id.txt_answer)).setOnTouchListener(this);

        // Both this label and its target in onTouch depend on whether a theme is set.
        TextView tv = (TextView) findViewById(R.id.txt_paperlist);
        tv.setText(!theme.equals("") ? "Список тем" : "Список билетов");
        tv.setOnTouchListener(this);

        ((TextView) findViewById(R.id.ttl_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_14sp));
        ((TextView) findViewById(R.id.ttl_no_answer)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_20sp));
        ((TextView) findViewById(R.id.ttl_right)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_20sp));
        ((TextView) findViewById(R.id.ttl_wrong)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_20sp));

        // Paid flavors stop here, which leaves interstitial null, so no ad is ever shown.
        if ("paid_ab".equals(BuildConfig.FLAVOR) || "paid_cd".equals(BuildConfig.FLAVOR)) return;

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_page));
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads in the background; isLoaded guards each show, so an early tap simply skips
        // the ad.
        interstitial.loadAd(adRequest);

    }

    /**
     * Acts as the button handler for the three bottom labels: the pressed color is set on touch
     * down and restored on release or cancel. It returns true for every event, so the view
     * consumes the whole gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(orangeColor);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(blueColor);
                break;

            case MotionEvent.ACTION_UP: {

                view.setBackgroundColor(blueColor);

                // The ad is tried on release of any view using this listener, before any
                // navigation.
                if (interstitial != null) if (interstitial.isLoaded()) interstitial.show(); //показать рекламу

                switch (view.getId()) {
                    case R.id.txt_menu: {

                        Intent intent = new Intent(this, act_pdd.class);
                        // CLEAR_TOP plus NEW_TASK returns to the act_pdd activity, and this branch
                        // returns without calling finish.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    }
                    case R.id.txt_answer: {

                        // Exam review reopens act_paper with the same questions and the exam flag,
                        // keeping this screen on the back stack. Outside exams the break falls
                        // through to finish, so the button just closes this screen.
                        if (exam) {
                            Intent intent = new Intent(this, act_paper.class);
                            intent.putExtra("questions", questions);
                            intent.putExtra("exam", true);
                            startActivity(intent);
                            return true;
                        }
                        break;
                    }
                    case R.id.txt_paperlist: {

                        Intent intent;
                        // Theme results go to the theme list and others to the ticket list; this
                        // screen finishes after starting it.
                        if (!theme.equals("")) intent = new Intent(this, act_paperlist_theme.class);
                        else intent = new Intent(this, act_paperlist.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    }
                    // Unknown views are consumed without navigating or finishing.
                    default:
                        return true;
                }
                finish();
                return true;


            }
        }
        return true;
    }
}
