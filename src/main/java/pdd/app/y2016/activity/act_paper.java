/*
 * Runs one ticket, exam or theme set as a swipeable pager with one question fragment per page, a
 * tab strip showing each question's state, and a favourite star for the page in view. The question
 * list, the paper number and the tab strip live in static fields, so every instance of this screen
 * shares them, and onCreate overwrites them from the saved bundle or the caller's extras. Answers
 * and favourites go to QuestionDatabase through recordAnswer and setFavorite. showNextOrResult
 * moves to the next unanswered question; once none are left it opens act_result with the whole
 * list and sets resultShown, which decides whether back asks for confirmation.
 */
package pdd.app.y2016.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import pdd.app.y2016.question.PaperQuestionFragment;
import pdd.app.y2016.support.FontScale;
import pdd.app.y2016.support.QuestionDatabase;

public class act_paper extends AppCompatActivity {
    // Параметры текущего экрана
    private static ArrayList<Question> questions = new ArrayList<>();
    /**
     * Static like the question list above, so both outlive this instance; a fresh start without
     * extras keeps the list the previous screen left here. As a byte it holds -128..127, of which
     * the title logic handles values below 100 and exactly 100, 101 and 102.
     */
    private static byte paperNumber = 0;

    private boolean exam = false; // Признак экзамена
    private String theme = "";

    private ViewPager pager;
    private InterstitialAd interstitial;
    private PaperAdapter adapter;
    /**
     * Static and reassigned in every onCreate, so refreshTab and onRestoreInstanceState draw on
     * the strip of the most recently created screen.
     */
    private static PagerSlidingTabStrip tabs;

    private ImageView favoriteButton;
    private QuestionDatabase questionStore;
    /**
     * True once results have been opened, or from the start in exam mode; while true, back leaves
     * without the confirm dialog. Saved under "is_result".
     */
    private boolean resultShown = false;

    /**
     * Поиск первого неотвеченного вопроса в диапазоне
     *
     * @param intStartIndex Индекс с которого начинается поиск
     * @param intEndIndex   Индекс до которого ищем
     * @return Индекс первого неотвеченного вопроса или -1
     */
    private int findDefaultIndex(int intStartIndex, int intEndIndex) {
        // Half-open range: the start index is checked, the end is not, so callers pass
        // adapter.getCount() or the current item as the end. An empty range returns -1.
        for (int intIndex = intStartIndex; intIndex < intEndIndex; intIndex++) {
            if (questions.get(intIndex).getState() == Question.AnswerState.DEFAULT) {
                return intIndex;
            }
        }
        return -1;
    }

    /**
     * Фиксируем ответ в БД
     *
     * @param intPaper Номер билета
     * @param intNum   Номер вопроса в билете
     * @param intRight 1 за верный ответ, 0 за неверный
     */
    public void recordAnswer(int intPaper, int intNum, int intRight) {
        // The store's saveAnswer takes the 1 or 0 result first, then paper and question number.
        questionStore.saveAnswer(intRight, intPaper, intNum);
    }

    /**
     * Фиксация избранного в БД
     *
     * @param intPaper        Номер билета
     * @param intNum          Номер вопроса в билете
     * @param booleanFavorite Признак избранного
     */
    public void setFavorite(int intPaper, int intNum, boolean booleanFavorite) {
        questionStore.setFavorite(intPaper, intNum, booleanFavorite);
    }

    /**
     * Рисуем звездочку избранного в соответствии с его признаком
     *
     * @param booleanFavorite Признак избранного у вопроса
     */
    public void updateFavoriteIcon(boolean booleanFavorite) {
        if (!booleanFavorite) {
            favoriteButton.setBackgroundResource(R.drawable.ic_favorite_off);
        } else {
            favoriteButton.setBackgroundResource(R.drawable.ic_favorite_on);
        }
    }

    /**
     * Получение вопроса из коллекции
     *
     * @param intQuestionNumber Индекс вопроса
     */
    public Question getQuestion(int intQuestionNumber) {
        return questions.get(intQuestionNumber);
    }

    /**
     * Обновление таб на актуальное состояние вопроса
     *
     * @param intTabIndex Индекс таба (соответствует индексу вопроса)
     */
    public void refreshTab(int intTabIndex)
    {
        // Reads the stored state via getState, while onCreate's first fill uses
        // resolveState(true); both pass the question's section to the tab.
        tabs.setTabState(intTabIndex, this.getQuestion(intTabIndex).getState(), this.getQuestion(intTabIndex).getSection());
    }

    /**
     * Переход на следующий вопрос в билете
     */
    public void showNextOrResult() {
        // ищем первую неотвеченную на вопрос
        int intNextDefaultIndex = this.findDefaultIndex(pager.getCurrentItem() + 1, adapter.getCount());
        // Wraps around: if nothing after the current page is unanswered, the search restarts at 0
        // and stops before the current page, which is never chosen. With 20 questions, current
        // page 5 and only question 2 unanswered, the pass over 6..19 gives -1 and the pass over
        // 0..4 gives 2.
        if (intNextDefaultIndex == -1) {
            intNextDefaultIndex = this.findDefaultIndex(0, pager.getCurrentItem());
        }

        if (intNextDefaultIndex != -1) {
            // false turns off the scroll animation so the pager jumps straight to the page.
            pager.setCurrentItem(intNextDefaultIndex, false);
        } else // нет неотвеченных вопросов
        {
            // Passes the full list and the screen's parameters under the same keys this activity
            // reads, so the results screen sees every answer.
            Intent resultActivity = new Intent(this, act_result.class);
            resultActivity.putExtra("questions", questions);
            resultActivity.putExtra("paper_number", paperNumber);
            resultActivity.putExtra("exam", exam);
            resultActivity.putExtra("theme", theme);
            // Set before starting the result screen so a later back press on this screen skips the
            // exit dialog.
            this.resultShown = true;
            startActivity(resultActivity);

            // Вывод большой рекламы
            if (this.interstitial != null) {
                // Reached only when an interstitial exists; it is null whenever onCreate took the
                // branch without ads.
                if (this.interstitial.isLoaded()){
                    int intWrongAnswers = 0;
                    for (Question question: act_paper.questions) {
                        // A question counts as wrong when its answer is 11 or differs from
                        // getCorrectPosition; the empty branch just skips the correct ones.
                        if (question.getAnswer() != 11 && question.getCorrectPosition() == question.getAnswer()){
                        } else {
                            intWrongAnswers++;
                        }
                    }
                    // The ad needs at least three wrong answers: 2 wrong shows nothing, 3 wrong
                    // shows the loaded ad.
                    if (intWrongAnswers > 2) {
                        this.interstitial.show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog is built on every press but shown only while results have not been reached.
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_exit)
                .setPositiveButton(R.string.dialog_ticket_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // On confirm, a loaded ad is shown before finish closes this screen;
                        // Cancel has no listener and only dismisses.
                        if (interstitial != null && interstitial.isLoaded()){
                            interstitial.show();
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_ticket_cancel, null)
                .setMessage(R.string.dialog_ticket_exit);

        // Exam mode sets resultShown at start, so back leaves an exam at once.
        if (resultShown) {
            super.onBackPressed();
        } else {
            exitDialog.create().show();
        }
    }

    /**
     * Завершение преобразования данных для интерфейса
     *
     * @param savedInstanceState Переданные ссылки на объекты
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the static list and flags are in place when the superclass
        // restores any saved fragments.
        if (savedInstanceState != null) {
            questions = (ArrayList<Question>) savedInstanceState.getSerializable("questions");
            exam = savedInstanceState.getBoolean("exam");
            theme = savedInstanceState.getString("theme");
            paperNumber = savedInstanceState.getByte("paper_number");
            this.resultShown = savedInstanceState.getBoolean("is_result");
        }

        super.onCreate(savedInstanceState);

        Boolean blnQuestionsReceived = false;
        Bundle extras = null;

        // Extras are read only on a fresh start; after a restart the bundle above already supplied
        // the values.
        if (savedInstanceState == null) {
            Intent callerIntent = getIntent();
            extras = callerIntent.getExtras();
            if (extras != null) {
                // Извлечение вопросов из предыдущей активности
                questions = (ArrayList<Question>) extras.getSerializable("questions");
                if (extras.containsKey("exam")) {
                    exam = extras.getBoolean("exam");
                    // Marking the result as shown means the exit dialog never appears for an exam.
                    if (exam) {
                        resultShown = true;
                    }
                }
                if (extras.containsKey("theme")) {
                    theme = extras.getString("theme");
                }
                if (extras.containsKey("paper_number")) {
                    paperNumber = extras.getByte("paper_number");
                } else {
                    // Without a paper_number extra, the number comes from the first question's
                    // paper. An empty list throws here.
                    paperNumber = questions.get(0).getPaper();
                }
                blnQuestionsReceived = true;
            }
        }

        // The database handle is set before any click handler can reach setFavorite or
        // recordAnswer.
        this.questionStore = QuestionDatabase.getInstance(this);
        this.setContentView(R.layout.act_paper); // Активация интерфейса

        // Инициализация объектов интерфейса
        pager = (ViewPager) findViewById(R.id.vpPager);
        // The page count is fixed here from the list size; the adapter is not told of later
        // changes to questions.
        adapter = new PaperAdapter(this.getSupportFragmentManager(), questions.size());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Question currentQuestion = getQuestion(position);
                // Keeps the star in step with the page after swipes and after jumps from
                // showNextOrResult.
                if (currentQuestion != null) {
                    updateFavoriteIcon(currentQuestion.isFlagged());
                }
            }
        });

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager, questions);

        favoriteButton = (ImageView) findViewById(R.id.btn_favorite);
        // Draws the star for the starting page, since onPageSelected fires only on later page
        // changes.
        updateFavoriteIcon(this.getQuestion(pager.getCurrentItem()).isFlagged());
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Question currentQuestion = getQuestion(pager.getCurrentItem());
                // Toggles the flag on the shared Question object, so getQuestion returns the
                // changed flag at once.
                if (!currentQuestion.isFlagged()) {
                    currentQuestion.setFlagged(true);
                    Toast.makeText(act_paper.this, getString(R.string.fav_on), Toast.LENGTH_SHORT).show();
                } else {
                    currentQuestion.setFlagged(false);
                    Toast.makeText(act_paper.this, getString(R.string.fav_off), Toast.LENGTH_SHORT).show();
                }
                // Stores the toggled flag by paper and num, then redraws the star to
                // match.
                setFavorite(currentQuestion.getPaper(), currentQuestion.getNum(), currentQuestion.isFlagged());
                updateFavoriteIcon(currentQuestion.isFlagged());
            }
        });

        boolean modeTicket = false;
        // Tabs are filled here only for lists from the caller; after a restart
        // onRestoreInstanceState redraws them from getState instead.
        if (blnQuestionsReceived) {
            modeTicket = true;
            // Заполняем табы состояниями вопросов
            for (int intQuestionIndex = 0; intQuestionIndex < questions.size(); intQuestionIndex++) {
                tabs.setTabState(intQuestionIndex, questions.get(intQuestionIndex).resolveState(modeTicket), this.getQuestion(intQuestionIndex).getSection());
            }
        }

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(this, R.dimen.txt_14sp));
        String paperTitle;
        // Title order: the exam text first, else a ticket title chosen by paperNumber, else the
        // theme's category and part.
        if (exam) {
            txtTitle.setText(R.string.act_paper_exam);
        } else {
            if (theme.equals("")) {
                // Example: paper 7 gives the numbered ticket title with "7"; 100, 101 and 102 get
                // their own strings; any other value leaves the layout's title text as is.
                if (paperNumber < 100) {
                    paperTitle = getString(R.string.act_paper_ticket, String.valueOf(paperNumber));
                    txtTitle.setText(paperTitle);
                } else if (paperNumber == 100) {
                    paperTitle = getString(R.string.act_paper_100);
                    txtTitle.setText(paperTitle);
                } else if (paperNumber == 101) {
                    paperTitle = getString(R.string.act_paper_101);
                    txtTitle.setText(paperTitle);
                } else if (paperNumber == 102) {
                    paperTitle = getString(R.string.act_paper_102);
                    txtTitle.setText(paperTitle);
                }
            } else {
                // Expects the "category-part" form that act_paperlist_theme puts in its row tags,
                // so "3-2" fills the title with "3" and "2"; a theme without a dash throws here.
                String[] partsTheme = theme.split("-");
                paperTitle = getString(R.string.act_paper_theme, partsTheme[0], partsTheme[1]);
                txtTitle.setText(paperTitle);
            }
        }

        //noinspection ConstantConditions
        if ("paid_ab".equals("paid_ab") || "paid_ab".equals("paid_cd")) {
        } else {
            // Loading starts now; showNextOrResult and onBackPressed show the ad only once
            // isLoaded reports true.
            this.interstitial = new InterstitialAd(this);
            this.interstitial.setAdUnitId(getString(R.string.banner_page));
            AdRequest request = new AdRequest.Builder().build();
            this.interstitial.loadAd(request);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // super runs first so view state is restored before the tabs are repainted from each
        // question's saved state.
        super.onRestoreInstanceState(savedInstanceState);
        // Восстановление табов из переданных данных
        for (int intQuestionIndex = 0; intQuestionIndex < questions.size(); intQuestionIndex++) {
            tabs.setTabState(intQuestionIndex, questions.get(intQuestionIndex).getState(), this.getQuestion(intQuestionIndex).getSection());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Same keys as onCreate reads; the Question elements must be serializable for the list to
        // be written.
        savedInstanceState.putSerializable("questions", questions);
        savedInstanceState.putBoolean("exam", exam);
        savedInstanceState.putString("theme", theme);
        savedInstanceState.putByte("paper_number", paperNumber);
        savedInstanceState.putBoolean("is_result", resultShown);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Класс для генерации страниц экрана по билету
     */
    public class PaperAdapter extends FragmentStatePagerAdapter {
        /**
         * Page count, fixed at construction from the question list size.
         */
        private int count;

        public PaperAdapter(FragmentManager fm, int intCount) {
            super(fm);
            this.count = intCount;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are 1-based: page 0 shows "1".
            return String.valueOf(position + 1);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment told only its position and the exam flag;
            // FragmentStatePagerAdapter drops fragments for pages away from view and asks here
            // again when they return.
            return PaperQuestionFragment.newInstance(position, exam);
        }
    }
}
