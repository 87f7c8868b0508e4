/*
 * Checks the rules the jobs rest on directly: the database's statistics, favourites and draws, how
 * Question shuffles options and resolves states, when an exam adds blocks or ends on time-out, how
 * act_result counts and judges, how the ticket table fills a screen, which URLs the handbook loads
 * and how hint links are rewritten, the contrast of answer numbers in night mode, the
 * support-dialog counter and FontScale. Most tests call the database singleton on the Robolectric
 * application, or build one activity from a hand-made intent, instead of walking from the menu.
 * The exam tests read act_exam's static question list, and the result tests build Question objects
 * by hand.
 */
package pdd.app.y2016;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pdd.app.y2016.activity.act_exam;
import pdd.app.y2016.activity.act_paper;
import pdd.app.y2016.activity.act_paperlist;
import pdd.app.y2016.activity.act_pdd;
import pdd.app.y2016.activity.act_result;
import pdd.app.y2016.activity.act_webview;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.question.PaperQuestionFragment;
import pdd.app.y2016.support.FontScale;
import pdd.app.y2016.support.QuestionDatabase;
import pdd.app.y2016.support.RateDialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    /**
     * The singleton on the Robolectric application; AppTest clears it before each test, so each
     * test starts with empty answers and favourites.
     */
    private static QuestionDatabase db() {
        return QuestionDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A set of ids, so lists compare regardless of order, and a duplicate id shows as a smaller
     * size: 25 questions give 25 ids only when none repeats.
     */
    private static Set<Integer> ids(List<Question> questions) {
        Set<Integer> ids = new HashSet<>();
        for (Question q : questions) ids.add(q.getId());
        return ids;
    }

    /**
     * The two answers saved after the wait are newer than the first two for the same questions and
     * replace them, so ticket 1 ends with one answer of each kind, {1, 1}, not two of each.
     */
    @Test
    public void statisticsCountEachQuestionOnceByItsNewestAnswerUntilCleared() throws Exception {
        QuestionDatabase db = db();
        db.saveAnswer(0, 1, 0);
        db.saveAnswer(1, 1, 1);
        nextSecond();
        db.saveAnswer(1, 1, 0);
        db.saveAnswer(0, 1, 1);
        db.saveAnswer(1, 30, 0);

        assertArrayEquals(new int[]{1, 1}, db.getPaperStats()[0]);
        int[][][] themes = db.getCategoryStats();
        assertArrayEquals(new int[]{1, 0}, themes[0][0]);
        assertArrayEquals(new int[]{0, 1}, themes[1][0]);
        // ticket 30, question 1 is the 21st of theme 21: its second part
        assertArrayEquals(new int[]{1, 0}, themes[20][1]);
        assertEquals(new HashSet<>(Arrays.asList(2)), ids(db.getWrongQuestions()));

        db.clearAnswers();
        assertArrayEquals(new int[]{0, 0}, db.getPaperStats()[0]);
        assertArrayEquals(new int[]{0, 0}, db.getCategoryStats()[20][1]);
        assertTrue(db.getWrongQuestions().isEmpty());
    }

    /**
     * Setting the same favourite twice stores it once, and the flag also shows on the question as
     * the ticket loads it.
     */
    @Test
    public void favouritesAreSetOnceAndUnset() {
        QuestionDatabase db = db();
        db.setFavorite(3, 4, true);
        db.setFavorite(3, 4, true);
        List<Question> favourites = db.getFavoriteQuestions();
        assertEquals(1, favourites.size());
        assertEquals(45, favourites.get(0).getId());
        assertTrue(db.getQuestionsByPaper((byte) 3).get(4).isFlagged());

        db.setFavorite(3, 4, false);
        assertTrue(db.getFavoriteQuestions().isEmpty());
        assertFalse(db.getQuestionsByPaper((byte) 3).get(4).isFlagged());
    }

    /**
     * Draws are random, so 40 rounds are run, cycling the extra section through 1 to 4;
     * addRandomQuestions takes the section zero-based.
     */
    @Test
    public void examDrawsFiveOfEachSectionAndExtraBlocksNeverRepeatOne() {
        QuestionDatabase db = db();
        for (int round = 0; round < 40; round++) {
            ArrayList<Question> exam = db.getExamQuestions();
            assertEquals(20, exam.size());
            for (int i = 0; i < 20; i++) assertEquals(i / 5 + 1, exam.get(i).getSection());

            int section = round % 4 + 1;
            db.addRandomQuestions(exam, section - 1);
            assertEquals(25, exam.size());
            // 25 distinct ids show that the added block repeats none of the 20 already drawn.
            assertEquals(25, ids(exam).size());
            for (int i = 20; i < 25; i++) assertEquals(section, exam.get(i).getSection());
        }
    }

    /**
     * Theme and part are passed as strings; part 1 holds 20 questions starting at id 1, part 2
     * holds 9 starting at id 20 * 28 + 1 = 561, and the two share none.
     */
    @Test
    public void themePageIsTwentyRowsFromItsStart() {
        List<Question> first = db().getQuestionsByCategory("1", "1");
        List<Question> second = db().getQuestionsByCategory("1", "2");
        assertEquals(20, first.size());
        assertEquals(9, second.size());
        assertEquals(1, first.get(0).getId());
        assertEquals(20 * 28 + 1, second.get(0).getId());
        Set<Integer> all = ids(first);
        all.addAll(ids(second));
        assertEquals(29, all.size());
    }

    /**
     * The right option keeps its place through every shuffle, and an exam answer stays hidden
     * until it is resolved.
     */
    @Test
    public void shuffledOptionsKeepTheRightOneRightAndHiddenAnswersResolve() {
        Question q = new Question(1, "?", "", 0, 1, 3, (byte) 1, (byte) 0, false);
        q.setOptions(new ArrayList<>(Arrays.asList("a", "b", "right", "d", "e")));
        for (int i = 0; i < 30; i++) {
            q.shuffleOptions();
            assertEquals(5, q.getOptions().size());
            // getCorrectPosition is 1-based, hence the - 1.
            assertEquals("right", q.getOptions().get(q.getCorrectPosition() - 1));
        }

        // position % 5 + 1 is always another of the 5 positions, e.g. 3 gives 4 and 5 gives 1, so
        // this is a wrong answer.
        q.setAnswer((byte) (q.getCorrectPosition() % 5 + 1), true);
        assertEquals(Question.AnswerState.HIDDEN, q.getState());
        assertEquals(Question.AnswerState.HIDDEN, q.resolveState(false));
        assertEquals(Question.AnswerState.WRONG, q.resolveState(true));
        assertEquals(Question.AnswerState.WRONG, q.getState());
        // Without the exam flag the state is shown at once, here CORRECT.
        q.setAnswer((byte) q.getCorrectPosition(), false);
        assertEquals(Question.AnswerState.CORRECT, q.getState());
    }

    /**
     * The pager moves first because it only keeps the pages near the current one, and page() needs
     * the page to exist.
     */
    private static void answerExam(act_exam exam, int position, boolean right) {
        ((ViewPager) exam.findViewById(R.id.vpPager)).setCurrentItem(position, false);
        answer(page(exam, position), examQuestions().get(position), right);
    }

    /**
     * A wrong answer in section 1 adds one block of 5, a second one in the same section adds none,
     * one in section 2 (position 7) adds a last block, and one in section 3 (position 12) adds
     * nothing more.
     */
    @Test
    public void examAddsABlockForTheFirstMistakesSectionAndOneLastForAnother() {
        act_exam exam = Robolectric.buildActivity(act_exam.class).setup().get();
        answerExam(exam, 0, false);
        assertEquals(25, examQuestions().size());
        answerExam(exam, 1, false);
        assertEquals(25, examQuestions().size());
        answerExam(exam, 7, false);
        assertEquals(30, examQuestions().size());
        for (int i = 25; i < 30; i++) assertEquals(2, examQuestions().get(i).getSection());
        answerExam(exam, 12, false);
        assertEquals(30, examQuestions().size());
    }

    /**
     * Answers every question but the given places right, straight on the Question objects, then
     * lets the 20-minute timer run out; the places must be ascending for binarySearch.
     */
    private static act_exam examTimedOutWithUnanswered(int... unanswered) {
        act_exam exam = Robolectric.buildActivity(act_exam.class).setup().get();
        List<Question> questions = examQuestions();
        for (int i = 0; i < 20; i++) {
            Question q = questions.get(i);
            if (Arrays.binarySearch(unanswered, i) < 0) q.setAnswer((byte) q.getCorrectPosition(), true);
        }
        idle(20 * 60 * 1000);
        return exam;
    }

    /**
     * Unanswered places in two sections (4 and 19) keep the exam going with blocks added, to 30,
     * and jump to position 20; two in one section (18 and 19) end it with the 20 questions sent to
     * the result.
     */
    @Test
    public void examTimeOutWeighsMistakesInOneSectionTwice() {
        act_exam exam = examTimedOutWithUnanswered(4, 19);
        assertNull(shadowOf(exam).getNextStartedActivity());
        assertEquals(30, examQuestions().size());
        assertEquals(Question.AnswerState.TIMEOVER, examQuestions().get(19).getState());
        assertEquals(20, ((ViewPager) exam.findViewById(R.id.vpPager)).getCurrentItem());
        assertFalse(exam.isFinishing());

        exam = examTimedOutWithUnanswered(18, 19);
        Intent result = started(exam, act_result.class);
        assertEquals(20, ((List<?>) result.getSerializableExtra("questions")).size());
        assertTrue(exam.isFinishing());
    }

    /** A result of 20 questions, q sections i / 5 + 1, wrong at the given places and unanswered at 0 if noAnswer. */
    private static act_result result(boolean exam, boolean noAnswer, int... wrong) {
        ArrayList<Question> questions = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            Question q = new Question(i + 1, "?", "", 0, i / 5 + 1, 1, (byte) 7, (byte) i, false);
            // Option 1 counts as right and 2 as wrong here, as the counts below show; wrong must
            // be ascending for binarySearch.
            if (!(noAnswer && i == 0)) q.setAnswer((byte) (Arrays.binarySearch(wrong, i) >= 0 ? 2 : 1), exam);
            questions.add(q);
        }
        Intent intent = new Intent().putExtra("questions", questions).putExtra("exam", exam);
        return Robolectric.buildActivity(act_result.class, intent).setup().get();
    }

    /**
     * The unanswered question is counted apart from the wrong ones but weighs in the verdict: 1
     * wrong and 1 unanswered pass with one star, 2 wrong and 1 unanswered fail.
     */
    @Test
    public void resultCountsNoAnswerApartAndPassesBelowThreeMistakes() {
        act_result ticket = result(false, true, 5);
        assertEquals("18", text(ticket, R.id.txt_acorrect));
        assertEquals("1", text(ticket, R.id.txt_awrong));
        assertEquals("БИЛЕТ ПРОЙДЕН", text(ticket, R.id.txt_result));
        assertNotNull(((ImageView) ticket.findViewById(R.id.star_1)).getDrawable());
        assertNull(((ImageView) ticket.findViewById(R.id.star_2)).getDrawable());

        assertEquals("БИЛЕТ НЕ ПРОЙДЕН", text(result(false, true, 5, 9), R.id.txt_result));
    }

    /**
     * In an exam two wrong answers in section 1 (places 1 and 2) fail, while one wrong in section
     * 2 and one unanswered in section 1 still pass.
     */
    @Test
    public void examResultCountsARepeatedSectionMistakeTwice() {
        act_result repeated = result(true, false, 1, 2);
        assertEquals("ЭКЗАМЕН НЕ СДАН", text(repeated, R.id.txt_result));
        assertEquals("2", text(repeated, R.id.txt_awrong));

        act_result apart = result(true, true, 7);
        assertEquals("ЭКЗАМЕН СДАН", text(apart, R.id.txt_result));
        assertEquals("1", text(apart, R.id.txt_no_answer));
        assertNotNull(((ImageView) apart.findViewById(R.id.star_1)).getDrawable());
        assertNull(((ImageView) apart.findViewById(R.id.star_2)).getDrawable());
    }

    /**
     * A narrow screen gets 8 rows of 5 rings and a wide one 5 rows of 8, 40 rings either way.
     */
    @Test
    public void ticketRingsFillWholeRowsOfTheScreen() {
        int[] rows = {8, 5};
        int[] perRow = {5, 8};
        String[] screens = {"w320dp", "w560dp"};
        for (int s = 0; s < 2; s++) {
            RuntimeEnvironment.setQualifiers(screens[s]);
            TableLayout table = (TableLayout) Robolectric.buildActivity(act_paperlist.class).setup().get().findViewById(R.id.tbl_paperlist);
            assertEquals(rows[s], table.getChildCount());
            for (int r = 0; r < rows[s]; r++) assertEquals(perRow[s], ((TableRow) table.getChildAt(r)).getChildCount());
        }
    }

    /**
     * Builds the handbook with the given url extra and returns what it loaded, null when it
     * refused to load anything.
     */
    private static String loaded(String url) {
        act_webview web = Robolectric.buildActivity(act_webview.class, new Intent().putExtra("url", url)).setup().get();
        return shadowOf(web.webView).getLastLoadedUrl();
    }

    /**
     * A plain page name is loaded from the asset folder with its fragment kept; dots written as
     * %2E or with backslashes load nothing.
     */
    @Test
    public void handbookLoadsOnlyAssetPagesAndHintsLinkIntoIt() {
        assertEquals("file:///android_asset/http/menu.html#r4", loaded("menu.html#r4"));
        assertNull(loaded("%2E%2E/%2E%2E/shared_prefs/x.xml"));
        assertNull(loaded("http\\..\\..\\x.html"));

        act_paper paper = Robolectric.buildActivity(act_paper.class,
                new Intent().putExtra("questions", db().getQuestionsByPaper((byte) 1))).setup().get();
        PaperQuestionFragment fragment = null;
        // The loop keeps the last fragment the activity holds.
        for (Fragment f : paper.getSupportFragmentManager().getFragments()) fragment = (PaperQuestionFragment) f;
        Spanned hint = fragment.rewriteLinks((Spanned) Html.fromHtml(
                "<a href=\"https://example.org/a\">a</a> <a href=\"menu.html#r3\">b</a> <a href=\"/menu.html\">c</a>"));
        Set<String> urls = new HashSet<>();
        for (URLSpan span : hint.getSpans(0, hint.length(), URLSpan.class)) urls.add(span.getURL());
        assertEquals(new HashSet<>(Arrays.asList("https://example.org/a",
                "activity-run://handbook?url=menu.html&hash=r3", "activity-run://handbook?url=/menu.html&hash=")), urls);
    }

    /** The solid colour drawn behind view: its own background or the nearest parent's. */
    private static int behind(View view) {
        // A colour that is not fully opaque does not tell what is seen, so the walk goes on to the
        // parent.
        while (!(view.getBackground() instanceof ColorDrawable) || Color.alpha(((ColorDrawable) view.getBackground()).getColor()) < 255) {
            view = (View) view.getParent();
        }
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * In night mode, the numbers of the chosen and the right rows and of the tabs must reach a
     * contrast of at least 3 against what is drawn behind them.
     */
    @Test
    public void answeredNumbersAndNightTabNumbersReadOnWhatIsBehindThem() {
        prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("night_mode", true).commit();
        Robolectric.buildActivity(act_pdd.class).setup();
        act_paper paper = Robolectric.buildActivity(act_paper.class,
                new Intent().putExtra("questions", db().getQuestionsByPaper((byte) 1))).setup().get();
        Question q = paper.getQuestion(0);
        answer(page(paper, 0), q, false);
        // The rows carry the option positions as ids, so the given answer and the right position
        // find the two marked rows.
        for (int row : new int[]{q.getAnswer(), q.getCorrectPosition()}) {
            TextView number = (TextView) page(paper, 0).findViewById(row).findViewById(R.id.txt_number);
            assertTrue(ColorUtils.calculateContrast(number.getCurrentTextColor(), behind(number)) >= 3);
        }
        TextView tab = (TextView) ((ViewGroup) ((ViewGroup) paper.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1);
        assertTrue(ColorUtils.calculateContrast(tab.getCurrentTextColor(), behind(tab)) >= 3);
    }

    /**
     * Without a day since rate_time, five checks leave the counter at 3, show nothing and leave
     * rate_showed unset.
     */
    @Test
    public void supportDialogWaitsADayAfterThreeOpenings() {
        act_pdd activity = Robolectric.buildActivity(act_pdd.class).setup().get();
        for (int i = 0; i < 5; i++) new RateDialogs().checkRateDialog(activity);
        assertEquals(3, prefs(activity).getInt("rate_iter", 0));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prefs(activity).getBoolean("rate_showed", false));
    }

    @Test
    public void fontScaleFollowsTheFontSizeSetting() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // With no setting the scale is 1, so 14sp stays 14; at 1.3 it becomes 18.2, and the pixel
        // size of themePrg_TextSize comes out as 15.
        assertEquals(14f, FontScale.getScaledDimension(context, R.dimen.txt_14sp), 0.001);
        prefs(context).edit().putFloat("font_size", 1.3f).commit();
        assertEquals(1.3f, FontScale.getFontScale(context), 0);
        assertEquals(18.2f, FontScale.getScaledDimension(context, R.dimen.txt_14sp), 0.001);
        assertEquals(15, FontScale.getScaledPixelSize(context, R.dimen.themePrg_TextSize));
    }
}
