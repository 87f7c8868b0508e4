/*
 * Drives the app through its activities under Robolectric, one test per job, each starting from
 * act_pdd's menu and following the intent each screen starts by way of AppTest's started and open
 * helpers. The private helpers build the chain menu, choose screen, ticket list, ticket, so a test
 * reaches its screen the way a user would. The ticket list is kept as an ActivityController so a
 * test can pause and resume it around an open ticket and check that the list refreshes. Screens
 * see each other's work through shared preferences, the question database singleton and act_exam's
 * static question list, and AppTest resets the singleton and the double-back clock before each
 * test.
 */
package pdd.app.y2016;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pdd.app.y2016.activity.act_cfg;
import pdd.app.y2016.activity.act_choose;
import pdd.app.y2016.activity.act_exam;
import pdd.app.y2016.activity.act_imgview;
import pdd.app.y2016.activity.act_paper;
import pdd.app.y2016.activity.act_paperlist;
import pdd.app.y2016.activity.act_paperlist_theme;
import pdd.app.y2016.activity.act_pdd;
import pdd.app.y2016.activity.act_result;
import pdd.app.y2016.activity.act_webview;
import pdd.app.y2016.elements.ProgressLabel;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.elements.ScoreRingView;
import pdd.app.y2016.support.QuestionDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of PROJECT.md, each from act_pdd through the app's own activities. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTest {

    /**
     * Builds the menu through setup(), so it is created, resumed and visible and its entries can
     * be clicked at once.
     */
    private static act_pdd main() {
        return Robolectric.buildActivity(act_pdd.class).setup().get();
    }

    /**
     * Each call builds a new act_choose, and each opening adds one to rate_iter: after this one
     * call the counter is 1 (job02), after three it is 3.
     */
    private static act_choose choose() {
        act_pdd main = main();
        click(main, R.id.txt_paperlist);
        return open(main, act_choose.class);
    }

    /**
     * Returns the controller, not the activity, so a test can pause() the list while a ticket is
     * open and resume() it as if the user came back.
     */
    private static ActivityController<act_paperlist> ticketList() {
        act_choose choose = choose();
        click(choose, R.id.txt_list);
        return Robolectric.buildActivity(act_paperlist.class, started(choose, act_paperlist.class)).setup();
    }

    /**
     * The list gives each ring the id of its ticket number, so clicking id 2 opens ticket 2.
     */
    private static act_paper ticket(act_paperlist list, int number) {
        click(list, number);
        return open(list, act_paper.class);
    }

    /**
     * Reads the two counts the ring draws, as {right, wrong}; one wrong answer on the ticket gives
     * {0, 1}.
     */
    private static float[] ring(act_paperlist list, int number) {
        ScoreRingView ring = (ScoreRingView) list.findViewById(number);
        return new float[]{ReflectionHelpers.<Float>getField(ring, "correctCount"), ReflectionHelpers.<Float>getField(ring, "wrongCount")};
    }

    /**
     * Sends a down and then an up touch event at (0, 0) with zero times, so the view's touch
     * handling sees a whole tap; the tests use it where they do not call performClick.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Answers every question of a ticket right, page after page, as the moves after 300 ms take it. */
    private static void answerAllRight(act_paper paper, int count) {
        ViewPager pager = (ViewPager) paper.findViewById(R.id.vpPager);
        for (int i = 0; i < count; i++) {
            // The position comes from the pager each round, not from i, because after a right
            // answer the pager moves on by itself once the looper has run 300 ms.
            int position = pager.getCurrentItem();
            answer(page(paper, position), paper.getQuestion(position), true);
            idle(300);
        }
    }

    /**
     * The menu shows its entries in layout order, and leaving needs two back presses.
     */
    @Test
    public void job01_startShowsMenuAndFirstBackOnlyWarns() {
        act_pdd main = main();

        assertEquals("ПДД\nABM A1 B1", text(main, R.id.txt_title));
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.buttons_layout);
        List<Integer> shown = new ArrayList<>();
        // Only children that are visible and have a click listener count as shown entries, so
        // hidden or decorative children stay out of the list.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View entry = menu.getChildAt(i);
            if (entry.getVisibility() == View.VISIBLE && entry.hasOnClickListeners()) shown.add(entry.getId());
        }
        assertEquals(Arrays.asList(R.id.txt_exam, R.id.txt_paperlist, R.id.txt_handbook, R.id.txt_cfg), shown);

        // lastBackPressTime starts at 0 (AppTest), so this press only shows the exit toast; the
        // second press comes at once, within the window, and finishes.
        main.onBackPressed();
        assertEquals(main.getString(R.string.navigation_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Each opening of act_choose counts in rate_iter, and the top-100 entry waits for the third
     * opening.
     */
    @Test
    public void job02_chooseOpensListsAndCountsItsOpenings() {
        act_choose choose = choose();
        assertEquals(1, prefs(choose).getInt("rate_iter", 0));
        assertEquals(View.GONE, choose.findViewById(R.id.txt_top100).getVisibility());

        click(choose, R.id.txt_list);
        started(choose, act_paperlist.class);
        click(choose, R.id.txt_theme);
        started(choose, act_paperlist_theme.class);
        // With no wrong answers and no favourites yet, both entries only show a toast;
        // getNextStartedActivity pops intents, so the null below means neither started anything.
        click(choose, R.id.txt_mistakes);
        assertEquals(choose.getString(R.string.no_mis), ShadowToast.getTextOfLatestToast());
        click(choose, R.id.txt_favorite);
        assertEquals(choose.getString(R.string.no_fav), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());

        // Two more openings bring rate_iter to 3, which is when txt_top100 turns visible.
        Robolectric.buildActivity(act_choose.class).setup();
        act_choose third = Robolectric.buildActivity(act_choose.class).setup().get();
        assertEquals(3, prefs(third).getInt("rate_iter", 0));
        assertEquals(View.VISIBLE, third.findViewById(R.id.txt_top100).getVisibility());
    }

    /**
     * A ring counts each question of its ticket once, by its newest answer, and is re-read when
     * the list resumes.
     */
    @Test
    public void job03_ticketRingCountsNewestAnswerAndRefreshesOnReturn() throws Exception {
        ActivityController<act_paperlist> list = ticketList();
        TableLayout table = (TableLayout) list.get().findViewById(R.id.tbl_paperlist);
        int rings = 0;
        // The table's rows may hold different numbers of rings by screen width, so the rings of
        // every row are added up; there are 40 in all.
        for (int r = 0; r < table.getChildCount(); r++) rings += ((TableRow) table.getChildAt(r)).getChildCount();
        assertEquals(40, rings);

        act_paper paper = ticket(list.get(), 2);
        assertEquals("Билет 2", text(paper, R.id.txt_title));
        assertEquals(20, ((ViewPager) paper.findViewById(R.id.vpPager)).getAdapter().getCount());
        // Pausing before the answer and resuming after it stand in for leaving the list and coming
        // back; the ring only changes on resume.
        list.pause();
        answer(page(paper, 0), paper.getQuestion(0), false);
        list.resume();
        assertTrue(Arrays.equals(new float[]{0, 1}, ring(list.get(), 2)));

        list.pause();
        // Answers are dated in whole seconds, so without the wait the right answer could share a
        // second with the wrong one; being newer, it replaces it and the ring reads {1, 0}, not
        // {1, 1}.
        nextSecond();
        paper = ticket(list.get(), 2);
        answer(page(paper, 0), paper.getQuestion(0), true);
        list.resume();
        assertTrue(Arrays.equals(new float[]{1, 0}, ring(list.get(), 2)));
    }

    /**
     * A theme part's label holds two answer counts and the part's size, and refreshes on return.
     */
    @Test
    public void job04_themePartLabelCountsAndRefreshesOnReturn() {
        act_choose choose = choose();
        click(choose, R.id.txt_theme);
        ActivityController<act_paperlist_theme> themes =
                Robolectric.buildActivity(act_paperlist_theme.class, started(choose, act_paperlist_theme.class)).setup();
        // The label with id 12 belongs to the row that opens theme 1, part 2, as the title below
        // shows; id 11 is part 1.
        ProgressLabel label = (ProgressLabel) themes.get().findViewById(12);
        assertEquals("0/0/9", label.getText().toString());

        // The row holding the label takes the tap, not the label itself.
        tap((View) label.getParent());
        act_paper paper = open(themes.get(), act_paper.class);
        assertEquals("Тема 1, часть 2", text(paper, R.id.txt_title));
        assertEquals(9, ((ViewPager) paper.findViewById(R.id.vpPager)).getAdapter().getCount());
        themes.pause();
        answer(page(paper, 0), paper.getQuestion(0), true);
        answer(page(paper, 1), paper.getQuestion(1), false);
        themes.resume();
        // One right and one wrong answer raise each of the two counts by one, from 0/0/9 to 1/1/9,
        // while part 1 stays 0/0/20.
        assertEquals("1/1/9", label.getText().toString());
        assertEquals("0/0/20", ((TextView) themes.get().findViewById(11)).getText().toString());
    }

    /**
     * A whole ticket from the first answer to the result screen.
     */
    @Test
    public void job05_answeringATicketMarksStoresMovesOnAndEndsInTheResult() {
        act_paper paper = ticket(ticketList().get(), 1);
        ViewPager pager = (ViewPager) paper.findViewById(R.id.vpPager);
        View first = page(paper, 0);
        Question q = paper.getQuestion(0);
        assertEquals(q.getText(), ((TextView) first.findViewById(R.id.txt_question)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.img_question)).getDrawable());
        Set<String> options = new HashSet<>(q.getOptions());
        // Options are compared as a set because the page may show them shuffled.
        assertEquals(new HashSet<>(Arrays.asList("Ответ 1", "Ответ 2")), options);

        // Back in the middle of a ticket asks first; the negative button keeps the ticket open.
        paper.onBackPressed();
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(paper.isFinishing());

        View hint = first.findViewById(R.id.txt_webView);
        // A wrong answer shows the hint, stays on the same page even after 300 ms, and is stored
        // at once: the wrong count of ticket 1 (index 0, slot 1) is 1.
        answer(first, q, false);
        idle(300);
        assertEquals(Question.AnswerState.WRONG, q.getState());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, QuestionDatabase.getInstance(paper).getPaperStats()[0][1]);
        // The tab strip keeps a state per question; its first tab now shows WRONG.
        List<?> marks = ReflectionHelpers.getField(paper.findViewById(R.id.tabs), "tabStates");
        assertEquals(Question.AnswerState.WRONG, ReflectionHelpers.getField(marks.get(0), "state"));
        ViewGroup strip = (ViewGroup) paper.findViewById(R.id.tabs);
        // The first tab's view fills the whole height of the strip.
        assertEquals(strip.getHeight(), ((ViewGroup) strip.getChildAt(0)).getChildAt(0).getHeight());

        // The help button shows the hint before any answer is given.
        pager.setCurrentItem(1, false);
        View second = page(paper, 1);
        second.findViewById(R.id.txt_help).performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.txt_webView).getVisibility());
        answer(second, paper.getQuestion(1), true);
        // A right answer does not move the pager at once; the move waits until 300 ms have run.
        assertEquals(1, pager.getCurrentItem());
        idle(300);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Question.AnswerState.CORRECT, ReflectionHelpers.getField(marks.get(1), "state"));

        // Pages 2 to 19 take 18 more right answers; with the one wrong answer on page 0 the result
        // shows 19 right.
        answerAllRight(paper, 18);
        act_result result = open(paper, act_result.class);
        assertEquals("19", text(result, R.id.txt_acorrect));
        // With every question answered, back now finishes at once.
        paper.onBackPressed();
        assertTrue(paper.isFinishing());
    }

    /**
     * Questions starred in a ticket and in an exam both open in the favourites list.
     */
    @Test
    public void job06_starredQuestionsOpenAsFavourites() {
        act_paper paper = ticket(ticketList().get(), 3);
        click(paper, R.id.btn_favorite);
        assertEquals(paper.getString(R.string.fav_on), ShadowToast.getTextOfLatestToast());
        int starred = paper.getQuestion(0).getId();

        act_pdd main = main();
        click(main, R.id.txt_exam);
        act_exam exam = open(main, act_exam.class);
        click(exam, R.id.btn_favorite);
        int examStarred = examQuestions().get(0).getId();

        act_choose choose = choose();
        click(choose, R.id.txt_favorite);
        Intent intent = started(choose, act_paper.class);
        // Favourites open as act_paper with paper_number 101 (mistakes use 102), and the title
        // follows that number.
        assertEquals(101, intent.getByteExtra("paper_number", (byte) 0));
        act_paper favourites = Robolectric.buildActivity(act_paper.class, intent).setup().get();
        assertEquals(favourites.getString(R.string.act_paper_101), text(favourites, R.id.txt_title));
        Set<Integer> ids = new HashSet<>(Arrays.asList(favourites.getQuestion(0).getId(), favourites.getQuestion(1).getId()));
        assertEquals(new HashSet<>(Arrays.asList(starred, examStarred)), ids);
        assertTrue(favourites.getQuestion(0).isFlagged());
    }

    /**
     * The mistakes list holds the questions whose newest answer is wrong and empties once they are
     * answered right.
     */
    @Test
    public void job07_mistakesOpenTheQuestionsWhoseNewestAnswerIsWrong() throws Exception {
        ActivityController<act_paperlist> list = ticketList();
        act_paper paper = ticket(list.get(), 5);
        answer(page(paper, 0), paper.getQuestion(0), false);
        int wrong = paper.getQuestion(0).getId();

        act_choose choose = choose();
        click(choose, R.id.txt_mistakes);
        Intent intent = started(choose, act_paper.class);
        assertEquals(102, intent.getByteExtra("paper_number", (byte) 0));
        act_paper mistakes = Robolectric.buildActivity(act_paper.class, intent).setup().get();
        assertEquals(1, ((ViewPager) mistakes.findViewById(R.id.vpPager)).getAdapter().getCount());
        assertEquals(wrong, mistakes.getQuestion(0).getId());

        // The right answer must fall in a later second than the wrong one to count as newer; then
        // the list is empty and the old choose screen shows the no-mistakes toast again.
        nextSecond();
        answer(page(mistakes, 0), mistakes.getQuestion(0), true);
        click(choose, R.id.txt_mistakes);
        assertEquals(choose.getString(R.string.no_mis), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first tap on top 100 only shows a dialog; the negative button sets rate_ok, and only
     * then does the tap open the 100 questions.
     */
    @Test
    public void job08_top100OpensAfterTheHardTopDialog() {
        act_choose choose = choose();
        click(choose, R.id.txt_top100);
        assertNull(shadowOf(choose).getNextStartedActivity());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs(choose).getBoolean("rate_ok", false));

        click(choose, R.id.txt_top100);
        act_paper top = open(choose, act_paper.class);
        assertEquals(top.getString(R.string.act_paper_100), text(top, R.id.txt_title));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 100; i++) ids.add(top.getQuestion(i).getId());
        // Only a few known ids are checked for membership, since the full set is not listed here.
        assertTrue(ids.contains(8) && ids.contains(800) && !ids.contains(1));
        assertEquals(100, ((ViewPager) top.findViewById(R.id.vpPager)).getAdapter().getCount());
    }

    /**
     * An exam draws 5 questions per section; a mistake adds 5 more from its section and 5 minutes,
     * and the exam ends on the last answer or when time runs out.
     */
    @Test
    public void job09_examAddsABlockForAMistakeAndEndsInTheResult() {
        act_pdd main = main();
        click(main, R.id.txt_exam);
        act_exam exam = open(main, act_exam.class);
        ViewPager pager = (ViewPager) exam.findViewById(R.id.vpPager);
        List<Question> questions = examQuestions();
        assertEquals(20, questions.size());
        // Positions 0 to 4 are section 1, 5 to 9 section 2 and so on, by i / 5 + 1.
        for (int i = 0; i < 20; i++) assertEquals(i / 5 + 1, questions.get(i).getSection());
        assertEquals("19:59", text(exam, R.id.txt_time));

        // An exam answer stays HIDDEN, and a wrong one appends 5 questions of its section, 20 to
        // 25; the clock reads 24:59 once the looper has run.
        answer(page(exam, 0), questions.get(0), false);
        assertEquals(Question.AnswerState.HIDDEN, questions.get(0).getState());
        assertEquals(25, pager.getAdapter().getCount());
        idle(0);
        assertEquals("24:59", text(exam, R.id.txt_time));
        for (int i = 20; i < 25; i++) assertEquals(1, questions.get(i).getSection());
        // In the exam the pager moves on after 200 ms, even after a wrong answer.
        idle(200);
        assertEquals(1, pager.getCurrentItem());

        // Answering the remaining 24 right, page after page, ends the exam on its own: the result
        // starts with exam set and the screen finishes.
        for (int i = 1; i < 25; i++) {
            int position = pager.getCurrentItem();
            answer(page(exam, position), questions.get(position), true);
            idle(200);
        }
        Intent result = started(exam, act_result.class);
        assertTrue(result.getBooleanExtra("exam", false));
        assertTrue(exam.isFinishing());

        // Back in a new exam only asks; after 20 minutes on the looper the timer starts the result
        // even with every question unanswered.
        exam = Robolectric.buildActivity(act_exam.class).setup().get();
        exam.onBackPressed();
        assertTrue(dialog().isShowing());
        assertFalse(exam.isFinishing());
        idle(20 * 60 * 1000);
        started(exam, act_result.class);

        // Turned mid-exam, the screen is made anew: only the new one's timer ends the exam.
        exam = Robolectric.buildActivity(act_exam.class).setup().recreate().get();
        idle(20 * 60 * 1000);
        started(exam, act_result.class);
        // A second result here would mean the destroyed screen's timer still ran.
        assertNull(shadowOf(exam).getNextStartedActivity());
    }

    /**
     * The result screen counts and judges a run, shares it and leads back to the list or the menu.
     */
    @Test
    public void job10_resultCountsJudgesSharesAndLeadsOn() {
        act_paper paper = ticket(ticketList().get(), 1);
        answerAllRight(paper, 20);
        act_result result = open(paper, act_result.class);
        assertEquals("20", text(result, R.id.txt_acorrect));
        assertEquals("0", text(result, R.id.txt_awrong));
        assertEquals("БИЛЕТ ПРОЙДЕН", text(result, R.id.txt_result));
        assertNotNull(((ImageView) result.findViewById(R.id.star_3)).getDrawable());
        assertEquals("Список билетов", text(result, R.id.txt_paperlist));
        click(result, R.id.txt_result);
        Intent share = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Я прошел(а) билет №1"));
        // The two links on the result screen react to a tap.
        tap(result.findViewById(R.id.txt_paperlist));
        started(result, act_paperlist.class);
        tap(result.findViewById(R.id.txt_menu));
        started(result, act_pdd.class);

        // An exam left to time out unanswered fails, shows the no-answer row with 20, and shows no
        // dialog.
        act_exam exam = Robolectric.buildActivity(act_exam.class).setup().get();
        idle(20 * 60 * 1000);
        Intent examResult = started(exam, act_result.class);
        result = Robolectric.buildActivity(act_result.class, examResult).setup().get();
        assertEquals("ЭКЗАМЕН НЕ СДАН", text(result, R.id.txt_result));
        assertEquals(View.VISIBLE, result.findViewById(R.id.row_no_answer).getVisibility());
        assertEquals("20", text(result, R.id.txt_no_answer));
        assertNull(ShadowDialog.getLatestDialog());
        tap(result.findViewById(R.id.txt_answer));
        act_paper answers = open(result, act_paper.class);
        assertEquals(answers.getString(R.string.act_paper_exam), text(answers, R.id.txt_title));

        // examQuestions still holds that exam's questions; giving each its right answer and
        // passing them in the intent turns the same result into a pass.
        List<Question> passed = examQuestions();
        for (Question q : passed) q.setAnswer((byte) q.getCorrectPosition(), true);
        examResult.putExtra("questions", new ArrayList<>(passed));
        result = Robolectric.buildActivity(act_result.class, examResult).setup().get();
        assertEquals("ЭКЗАМЕН СДАН", text(result, R.id.txt_result));
        assertTrue(dialog().isShowing());
        // Building the passed result a second time shows no further dialog: one dialog in all.
        Robolectric.buildActivity(act_result.class, examResult).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The handbook follows the font and night settings and opens from links in hints.
     */
    @Test
    public void job11_handbookOpensAssetPagesScaledNightAndFromHints() {
        // The settings are written before the menu opens so that the web page is set up with them;
        // at scale 1.5 the WebView's default font size comes out as 24.
        prefs(main()).edit().putFloat("font_size", 1.5f).putBoolean("night_mode", true).commit();
        act_pdd main = main();
        click(main, R.id.txt_handbook);
        act_webview web = open(main, act_webview.class);
        assertEquals("file:///android_asset/http/menu.html", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(24, web.webView.getSettings().getDefaultFontSize());
        // When the page has loaded in night mode, the activity loads javascript:night_mode() into
        // it.
        shadowOf(web.webView).getWebViewClient().onPageFinished(web.webView, "file:///android_asset/http/menu.html");
        assertEquals("javascript:night_mode()", shadowOf(web.webView).getLastLoadedUrl());

        prefs(main).edit().putBoolean("night_mode", false).commit();
        act_paper paper = ticket(ticketList().get(), 1);
        ((ViewPager) paper.findViewById(R.id.vpPager)).setCurrentItem(6, false);
        answer(page(paper, 6), paper.getQuestion(6), false);
        TextView hint = (TextView) page(paper, 6).findViewById(R.id.txt_webView);
        URLSpan[] links = ((Spanned) hint.getText()).getSpans(0, hint.getText().length(), URLSpan.class);
        // The link's intent is resolved by the package manager, which shows that the rewritten
        // link reaches act_webview, here at menu.html#r2.
        links[0].onClick(hint);
        Intent link = shadowOf(paper).getNextStartedActivity();
        ResolveInfo target = paper.getPackageManager().resolveActivity(link, 0);
        assertEquals(act_webview.class.getName(), target.activityInfo.name);
        web = Robolectric.buildActivity(act_webview.class, link).setup().get();
        assertEquals("file:///android_asset/http/menu.html#r2", shadowOf(web.webView).getLastLoadedUrl());

        // With two history entries the first back key goes back in the WebView and keeps the
        // screen; once it can't go back, back finishes.
        shadowOf(web.webView).pushEntryToHistory("file:///android_asset/http/menu.html#r2");
        shadowOf(web.webView).pushEntryToHistory("file:///android_asset/http/menu.html#r3");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());

        // A url that climbs out of the asset folder loads nothing at all.
        web = Robolectric.buildActivity(act_webview.class, new Intent().putExtra("url", "../../shared_prefs/x.xml")).setup().get();
        assertNull(shadowOf(web.webView).getLastLoadedUrl());
    }

    /**
     * Tapping the question image opens it full screen, and the error button sends mail through a
     * chooser.
     */
    @Test
    public void job12_questionImageOpensFullScreenAndReportsAnError() {
        act_paper paper = ticket(ticketList().get(), 1);
        page(paper, 0).findViewById(R.id.img_question).performClick();
        act_imgview image = open(paper, act_imgview.class);
        assertNotNull(((ImageView) image.findViewById(R.id.imageView)).getDrawable());

        click(image, R.id.btn_error);
        pressOk();
        Intent chooser = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("(0101)"));
    }

    /**
     * Settings switch night mode, clear statistics and scale fonts, and the other screens follow
     * them.
     */
    @Test
    public void job13_settingsSwitchNightModeClearStatisticsAndScaleFonts() {
        act_pdd main = main();
        click(main, R.id.txt_cfg);
        act_cfg cfg = open(main, act_cfg.class);

        ((SwitchCompat) cfg.findViewById(R.id.switch1)).performClick();
        assertTrue(prefs(cfg).getBoolean("night_mode", false));
        Intent restart = started(cfg, act_pdd.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        click(cfg, R.id.switch2);
        assertEquals("Опция не доступна на данный момент!", ShadowToast.getTextOfLatestToast());

        ActivityController<act_paperlist> list = ticketList();
        act_paper paper = ticket(list.get(), 1);
        answer(page(paper, 0), paper.getQuestion(0), false);
        // The ticket list is open while the statistics are cleared; resuming it re-reads the
        // database and the ring shows {0, 0}.
        click(cfg, R.id.clear_history);
        pressOk();
        assertEquals("Статистика ответов очищена!", ShadowToast.getTextOfLatestToast());
        list.pause().resume();
        assertTrue(Arrays.equals(new float[]{0, 0}, ring(list.get(), 1)));

        float normal = ((TextView) list.get().findViewById(R.id.txt_title)).getTextSize();
        ((SeekBar) cfg.findViewById(R.id.zoomBar)).setProgress(20);
        assertEquals(1.5f, prefs(cfg).getFloat("font_size", 0), 0);
        assertEquals("Размер шрифта: 150.0%", text(cfg, R.id.zoomTxt));
        act_paperlist next = ticketList().get();
        assertEquals(normal * 1.5f, ((TextView) next.findViewById(R.id.txt_title)).getTextSize(), 0.01);
    }

    /**
     * The support dialog needs both three openings and a rate_time at least a day old, and shows
     * only once.
     */
    @Test
    public void job14_supportDialogAfterThreeOpeningsAndADayOnlyOnce() {
        for (int i = 0; i < 3; i++) choose();
        assertNull(ShadowDialog.getLatestDialog());
        SharedPreferences prefs = prefs(main());
        // rate_time is kept in whole seconds; a day and 10 seconds back puts it past the day.
        int dayAgo = (int) (System.currentTimeMillis() / 1000) - 24 * 60 * 60 - 10;
        prefs.edit().putInt("rate_time", dayAgo).commit();

        act_choose choose = choose();
        // The dialog's OK opens the app's store page by a market URL.
        assertTrue(dialog().isShowing());
        pressOk();
        Intent store = shadowOf(choose).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=pdd.app.y2016", store.getDataString());

        // A further opening shows no second dialog.
        choose();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
