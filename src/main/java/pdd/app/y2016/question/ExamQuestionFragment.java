package pdd.app.y2016.question;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pdd.app.y2016.R;
import pdd.app.y2016.activity.act_exam;
import pdd.app.y2016.elements.Question;

/**
 * Fragment used to display/refresh exam question states.
 */

public class ExamQuestionFragment extends BaseQuestionFragment {

	/**
	 * Options style settings cache
	 */
	private static int hiddenColor;

	/**
	 * Owner activity accessor.
	 */
	private act_exam examActivity;

	/**
	 * Use fragment static method to create a new fragment instance with question position.
	 */
	public static ExamQuestionFragment newInstance(int position) {
		ExamQuestionFragment f = new ExamQuestionFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);

		return f;
	}

	/**
	 * Set up resources after object created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hiddenColor = ContextCompat.getColor(getActivity(), R.color.HIDDEN);

		// get question position info
		Bundle args = getArguments();
		// Arguments must come from newInstance; position selects the question in act_exam.
		position = args.getInt("position");

		// init exam activity accessor
		examActivity = (act_exam) getActivity();

		// get the question
		question = examActivity.getQuestion(position);

		// init image pointers
		imageGroup = question.getPaper();
		// Question and image pointers must be set here, before onCreateView calls setupViews.
		imageIndex = question.getNum();
	}

	/**
	 * Main fragment layout inflate method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setupViews(inflater, container);

		helpButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setText(R.string.frg_exam_next);

		highlightAnswers();

		return rootView;
	}

	/**
	 * Click listener method.
	 */
	@Override
	public void onClick(View v) {

		// Rows use ids 1..n and buttons ids of at least 10, so once the question is answered a row
		// click does nothing.
		int id = v.getId();

		// allow answering once only
		if (id >= 10 || question.getState() == Question.AnswerState.DEFAULT) {

			if (id >= 10) {
				if (id == R.id.txt_next) {
					examActivity.goToNext();
				}
				return;
			}

			// allow selecting DEFAULT question
			if(question.getState() == Question.AnswerState.DEFAULT){
				// The state leaves DEFAULT here, so later row clicks are ignored.
				question.setAnswer((byte) id, true);

				examActivity.onAnswered(question);
				highlightAnswers();

				// set up delayed runnable to launch next question
				final Runnable toNextRunnable = new Runnable() {
					@Override
					public void run() {
						examActivity.goToNext();
					}
				};

				// The 200 ms delay keeps the highlight visible before moving on.
				new Handler().postDelayed(toNextRunnable, 200);
			}
		}
	}

	private void highlightAnswers() {

		// Unanswered and timed-out questions get no marking.
		if (question.getState() != Question.AnswerState.DEFAULT && question.getState() != Question.AnswerState.TIMEOVER) {

			examActivity.hideTab(position);

			// set default background
			for (int i = 1; i <= question.getOptions().size(); i++) {
				// All rows go back to white before the chosen row is marked; getAnswer must be a
				// row number 1..n.
				View answerRow = rootView.findViewById(i);

				if (answerRow != null) {
					answerRow.setBackgroundColor(whiteColor);
				}
			}

			// highlight marked answer
			rootView.findViewById(question.getAnswer()).setBackgroundColor(hiddenColor);
		}
	}
}
