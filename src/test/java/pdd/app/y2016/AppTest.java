package pdd.app.y2016;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import pdd.app.y2016.activity.act_exam;
import pdd.app.y2016.activity.act_pdd;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.question.BaseQuestionFragment;
import pdd.app.y2016.support.QuestionDatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps the app's static fields from one test to the next, while each test gets a new
 * application with empty files: the database singleton and the double-back clock start anew.
 */
public abstract class AppTest {
    @Before
    public void freshApp() {
        ReflectionHelpers.setStaticField(QuestionDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(act_pdd.class, "lastBackPressTime", 0L);
    }

    /** The intent that from started last, checked to name cls. */
    static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Follows the activity that from started, as the system would. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pressOk() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The view of the question page at position, as the pager holds it. */
    static View page(FragmentActivity activity, int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseQuestionFragment && (int) ReflectionHelpers.getField(f, "position") == position) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** The questions of the exam now running. */
    static List<Question> examQuestions() {
        return ReflectionHelpers.getStaticField(act_exam.class, "questions");
    }

    /** Answers are dated in whole seconds of the real clock: a newer answer waits for the next one. */
    static void nextSecond() throws InterruptedException {
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(20);
    }

    /** Taps the right option of q, or a wrong one. */
    static void answer(View page, Question q, boolean right) {
        int row = right ? q.getCorrectPosition() : q.getCorrectPosition() % q.getOptions().size() + 1;
        page.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
    }
}
