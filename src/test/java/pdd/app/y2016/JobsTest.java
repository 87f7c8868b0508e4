package pdd.app.y2016;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pdd.app.y2016.activity.act_pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One test a job of PROJECT.md, each from act_pdd through the app's own activities. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTest {

    @Test
    public void job01_startShowsMenuAndFirstBackOnlyWarns() {
        act_pdd main = Robolectric.buildActivity(act_pdd.class).setup().get();

        assertEquals("ПДД\nABM A1 B1", ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.buttons_layout);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View entry = menu.getChildAt(i);
            if (entry.getVisibility() == View.VISIBLE && entry.hasOnClickListeners()) shown.add(entry.getId());
        }
        assertEquals(java.util.Arrays.asList(R.id.txt_exam, R.id.txt_paperlist, R.id.txt_handbook, R.id.txt_cfg), shown);

        main.onBackPressed();
        assertEquals(main.getString(R.string.navigation_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
