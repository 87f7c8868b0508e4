/*
 * Timed exam screen: a ViewPager of ExamQuestionFragment pages, one per question in a static list,
 * with a tab strip showing each question's state and a countdown in the header. A wrong answer may
 * add a block of random questions and five extra minutes through refreshPager, limited by the
 * static mistakes state. advanceToNext moves to the next unanswered question, and when none is
 * left it ends the exam. finishExam either opens act_result or, on a timeout with few weighted
 * mistakes, adds blocks and continues. The question list, remaining time and mistakes state are
 * saved to the instance state and restored in onCreate.
 */
package pdd.app.y2016.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import pdd.app.y2016.R;
import pdd.app.y2016.elements.PagerSlidingTabStrip;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.question.ExamQuestionFragment;
import pdd.app.y2016.support.FontScale;
import pdd.app.y2016.support.QuestionDatabase;

public class act_exam extends AppCompatActivity {
    /**
     * Static, so a new instance replaces this reference in onCreate when it finds the strip in its
     * own layout.
     */
    private static PagerSlidingTabStrip tabs;
    /**
     * Static and read by index through getQuestion; every onCreate replaces it, either from saved
     * state or with a fresh exam.
     */
    private static ArrayList<Question> questions = new ArrayList<>();
    private ViewPager pager;
    private FragmentStatePagerAdapter pagerAdapter;
    private CountDownTimer timer;
    /**
     * Milliseconds left, updated on each tick, so a restarted timer or the saved state continues
     * from the current value.
     */
    private long timeLeft;
    private TextView timeText;

    private QuestionDatabase statsStore;
    private ImageView favButton;
    private InterstitialAd interstitial;

    /**
     * Extra-block state: 0 means no block added yet, a section value means one block was added
     * for that section, and 5 means no more blocks are added.
     */
    private static int mistakes;

    /**
     * Scans [start, end) for the first question still in DEFAULT state; it returns -1 when there
     * is none, including when start >= end.
     */
    private int findUnanswered(int start, int end) {
        for (int i = start; i < end; i++) {
            if (questions.get(i).getState() == Question.AnswerState.DEFAULT) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With force, it adds 5 * 60 * 1000 = 300000 ms, restarts the countdown, appends random
     * questions for the section, grows the adapter count and rebuilds every tab. Without force, it
     * first goes through the mistakes state and then calls itself with force.
     */
    private void refreshPager(int section, boolean force) {
        if (force) {
            timeLeft += 5 * 60 * 1000;
            // startTimer cancels the previous timer, so only one countdown runs after the
            // extension.
            startTimer();
            statsStore.addRandomQuestions(questions, section - 1);
            ((QuestionPagerAdapter) pagerAdapter).setCount(questions.size());
            pagerAdapter.notifyDataSetChanged();
            tabs.populateTabs();

            // populateTabs rebuilds the strip, so each tab's state and section are set again from
            // the list.
            for (int i = 0; i < questions.size(); i++) {
                tabs.setTabState(i, questions.get(i).getState(), questions.get(i).getSection());
            }
        } else if (mistakes < 5) {
            // A first mistake records its section and adds a block. Another mistake in that
            // section adds nothing. A mistake in a different section adds one last block.
            if (mistakes == 0) {
                // A first mistake in section 5 also sets the state to 5, so that single block is
                // the last one.
                mistakes = section;
            } else if (mistakes == section) {
                return;
            } else {
                mistakes = 5;
            }
            refreshPager(section, true);
        }
    }

    /**
     * A question counts as wrong when its answer differs from the correct position, which also
     * covers questions never answered. Each wrong question adds its section once, so a section can
     * repeat; wrong questions still in DEFAULT are marked timed out.
     */
    private void collectWrong(ArrayList<Integer> wrongQuestions) {
        for (Question q : questions) {
            if (q.getCorrectPosition() != q.getAnswer()) {
                if (wrongQuestions != null)
                    wrongQuestions.add(q.getSection());
                if (q.getState() == Question.AnswerState.DEFAULT) {
                    q.markTimedOut();
                }
            }
        }
    }

    private void startTimer() {
        if (timer != null) timer.cancel();
        // The tick interval is 1000 ms. onFinish reports a timeout by calling finishExam(true).
        timer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onFinish() {
                finishExam(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                timeLeft = millisUntilFinished;
                int seconds = (int) (timeLeft / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                // For example, 1234000 ms gives 1234 s, which is 20 minutes and 34 seconds and is
                // shown as "20:34".
                timeText.setText(String.format("%d:%02d", minutes, seconds));
            }
        };
        timer.start();
    }

    public void setFavorite(int paper, int num, boolean favorite) {
        statsStore.setFavorite(paper, num, favorite);
    }

    /**
     * A forced call searches from index 0. Otherwise the search runs from after the current page
     * to the end and then wraps to the pages before it, so the current page is never chosen.
     */
    public void advanceToNext(Boolean force) {
        int nextPos;
        if (force) {
            // QuestionPagerAdapter.getCount() returns count, so the forced search covers the whole list.
            nextPos = findUnanswered(0, pagerAdapter.getCount());
        } else {
            nextPos = findUnanswered(pager.getCurrentItem() + 1, pagerAdapter.getCount());
            if (nextPos == -1) {
                nextPos = findUnanswered(0, pager.getCurrentItem());
            }
        }
        if (nextPos != -1) {
            pager.setCurrentItem(nextPos, false);
        } else {
            // The timer is cancelled first so that onFinish cannot call finishExam a second time.
            timer.cancel();
            finishExam(false);

            // The ad is shown only after more than two wrong questions, counted here without the
            // same-section doubling; the local mistakes variable hides the static field.
            if (interstitial != null)
                if (interstitial.isLoaded()) {
                    int mistakes = 0;
                    for (Question q : questions) {
                        if (q.getCorrectPosition() != q.getAnswer()) {
                            mistakes++;
                            if (mistakes > 2) {
                                interstitial.show();
                                break;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Only wrong answers reach refreshPager, and never forced, so the mistakes state decides
     * whether a block is added.
     */
    public void onAnswered(Question question) {
        if (question.getCorrectPosition() != question.getAnswer()) {
            refreshPager(question.getSection(), false);
        }
    }

    public void setFavoriteIcon(boolean favorite) {
        if (!favorite) {
            favButton.setBackgroundResource(R.drawable.ic_favorite_off);
        } else {
            favButton.setBackgroundResource(R.drawable.ic_favorite_on);
        }
    }

    public Question getQuestion(int position) {
        return questions.get(position);
    }

    public void finishExam(boolean timeout) {
        int wrongCount = 0;
        int lastSection = -1;
        ArrayList<Integer> wrongQuestions = new ArrayList<>();
        for (Question q : questions) {
            if (q.getCorrectPosition() != q.getAnswer()) {
                // A wrong answer in the same section as the previous wrong one counts twice. For
                // example, wrong answers in sections 3, 3 and 4 give 1 + 2 + 1 = 4.
                if (lastSection == q.getSection()) {
                    wrongCount++; // extra mistake in same section
                }
                wrongCount++; // mistake
                lastSection = q.getSection();
            }
        }
        // A finish that is not a timeout, or more than 2 weighted mistakes, ends the exam; a
        // timeout with 0 to 2 weighted mistakes goes on to the else branch.
        if (wrongCount > 2 || !timeout) {
            // Marks unanswered questions as timed out before the list is passed to act_result.
            collectWrong(null);
            // exam is over
            Intent nextScreen = new Intent(this, act_result.class);
            nextScreen.putExtra("questions", questions);
            nextScreen.putExtra("exam", true);

            startActivity(nextScreen);
            finish();

        } else {// extra questions may follow
            // on timeout with at most two mistakes
            collectWrong(wrongQuestions);
            // Each wrong section goes through the mistakes state, so repeats of one section add
            // one block and at most two blocks are added per exam. The forced advance then looks
            // for an unanswered question from the start of the list.
            for (Integer section : wrongQuestions) {
                refreshPager(section, false);
            }
            advanceToNext(true);
        }
    }

    public void hideTab(int id) {
        // Tab index id is set to HIDDEN with section 0.
        tabs.setTabState(id, Question.AnswerState.HIDDEN, 0);
    }

    public void goToNext() {
        advanceToNext(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restoring tab state
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getState() != Question.AnswerState.DEFAULT) {
                tabs.setTabState(i, Question.AnswerState.HIDDEN, 0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // These three keys are read back in onCreate when saved state is present.
        out.putSerializable("questions", questions);
        out.putLong("time", timeLeft);
        out.putInt("mistakes", mistakes);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onDestroy() {
        // A recreated screen starts its own timer from the saved time, so this one must not finish.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        statsStore = QuestionDatabase.getInstance(this);
        // The fields are filled before super.onCreate, so the list is in place before any
        // fragments are restored there.
        if (savedInstanceState != null) {
            questions = (ArrayList<Question>) savedInstanceState.getSerializable("questions");
            timeLeft = savedInstanceState.getLong("time");
            mistakes = savedInstanceState.getInt("mistakes");
        } else {
            questions = statsStore.getExamQuestions();
            // 40 * 60 * 1000 / 2 = 1200000 ms, which is twenty minutes.
            timeLeft = 40 * 60 * 1000 / 2;

            mistakes = 0;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_exam);

        pager = (ViewPager) findViewById(R.id.vpPager);
        // The adapter's count is fixed from the list size here; only refreshPager changes it
        // later.
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(), questions.size());

        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Question q = getQuestion(position);
                if (q != null) setFavoriteIcon(q.isFlagged());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager, questions);

        favButton = (ImageView) findViewById(R.id.btn_favorite);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Question q = getQuestion(pager.getCurrentItem());
                if (!q.isFlagged()) {
                    q.setFlagged(true);
                    Toast.makeText(act_exam.this, getString(R.string.fav_on), Toast.LENGTH_SHORT).show();
                } else {
                    q.setFlagged(false);
                    Toast.makeText(act_exam.this, getString(R.string.fav_off), Toast.LENGTH_SHORT).show();
                }
                // The favorite flag is saved by paper and num.
                setFavorite(q.getPaper(), q.getNum(), q.isFlagged());
                setFavoriteIcon(q.isFlagged());
            }
        });
        TextView header_txt = (TextView) findViewById(R.id.txt_title);
        // Header and timer text sizes are given in pixels, as returned by
        // FontScale.getScaledDimension.
        header_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_14sp));
        timeText = (TextView) findViewById(R.id.txt_time);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_14sp));

        startTimer();

        if (!"paid_ab".equals("paid_ab") && !"paid_ab".equals("paid_cd")) {

            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.banner_page));

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }

    @Override
    public void onBackPressed() {

        // Confirming cancels the timer and finishes without opening results; the negative button
        // has no listener, so it only closes the dialog.
        AlertDialog.Builder ad = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_exit)
                .setPositiveButton(R.string.dialog_exam_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        timer.cancel();
                        if (interstitial != null)
                            if (interstitial.isLoaded()) {
                                interstitial.show();
                            }
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_exam_cancel, null)
                .setMessage(R.string.dialog_exam_exit);

        ad.create().show();
    }

    /**
     * The page count is kept apart from the static list and changed through setCount. getItem
     * passes only the position to ExamQuestionFragment.newInstance. Page titles are 1-based, so
     * position 0 is titled "1".
     */
    public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
        private int count;

        public QuestionPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            return ExamQuestionFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "" + (position + 1);
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
