package pdd.app.y2016;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import pdd.app.y2016.activity.act_pdd;
import pdd.app.y2016.support.QuestionDatabase;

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
}
