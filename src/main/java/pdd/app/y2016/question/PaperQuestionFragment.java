package pdd.app.y2016.question;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pdd.app.y2016.R;
import pdd.app.y2016.activity.act_paper;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.support.FontScale;

/**
 * Fragment used to display/refresh paper question states.
 */

public class PaperQuestionFragment extends BaseQuestionFragment {

	/**
	 * Options style settings cache
	 */
	private static int rightColor, wrongColor;

	/**
	 * Owner activity accessor.
	 */
	private act_paper paperActivity;

	/**
	 * Local exam state marker.
	 */
	private boolean examMode;

	/**
	 * Help view reference.
	 */
	private TextView contentView;

	/**
	 * Use fragment static method to create a new fragment instance with question position.
	 */
	public static PaperQuestionFragment newInstance(int position, boolean examMode) {
		PaperQuestionFragment f = new PaperQuestionFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putBoolean("exam", examMode);
		f.setArguments(args);

		return f;
	}

	/**
	 * Set up resources after object created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rightColor = ContextCompat.getColor(getActivity(), R.color.RIGHT);
		wrongColor = ContextCompat.getColor(getActivity(), R.color.WRONG);

		// get question position info
		Bundle args = getArguments();
		position = args.getInt("position");
		// When true, the solution shows at once and the next button is hidden.
		examMode = args.getBoolean("exam");

		// init paper activity accessor
		paperActivity = (act_paper) getActivity();

		// get the question
		question = paperActivity.getQuestion(position);

		// init image pointers
		imageGroup = question.getPaper();
		imageIndex = question.getNum();
	}

	/**
	 * Main fragment layout inflate method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setupViews(inflater, container);

		// setup help button
		helpButton.setOnClickListener(this);

		// setup next button
		nextButton.setText(R.string.frg_paper_next);

		// get help view reference
		contentView = (TextView) rootView.findViewById(R.id.txt_webView);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(getContext(), R.dimen.txt_12sp));

		// setup help html text
		Spanned spanText = Html.fromHtml(question.getHint());
		contentView.setLinksClickable(true);
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		// Non-http links are rewritten before the text is set, so taps open the activity-run
		// scheme.
		contentView.setText(rewriteLinks(spanText));

		// highlight answer states
		showAnswerState();

		// check if we should display help
		if (question.isLocked() || examMode) {
			// A locked question reopens with its solution shown, since showSolution locks it on
			// first display.
			showSolution();
		}

		return rootView;
	}

	/**
	 * Click listener method.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();

		// allow answering once only
		if (id >= 10 || question.getState() == Question.AnswerState.DEFAULT) {

			// Help only reveals the solution; next moves on.
			if (id >= 10) {

				if (id == R.id.txt_help) {
					// display solution
					showSolution();
				} else if (id == R.id.txt_next) {
					paperActivity.showNextOrResult();
				}

				return;
			}

			// allow selecting DEFAULT question
			if(question.getState() == Question.AnswerState.DEFAULT){
				// The answer is stored before showAnswerState reads the new state.
				question.setAnswer((byte) id, false);

				// show answered state
				showAnswerState();

				// decide to move to next question
				if (question.getState() == Question.AnswerState.CORRECT) {
					// A correct answer records 1 and moves on after 300 ms. A wrong one records 0
					// and stays, and showAnswerState shows the solution.
					paperActivity.recordAnswer(question.getPaper(), question.getNum(), 1);

					// set up delayed runnable to launch next question
					final Runnable toNextRunnable = new Runnable() {
						@Override
						public void run() {
							paperActivity.showNextOrResult();
						}
					};

					new Handler().postDelayed(toNextRunnable, 300);
				} else {
					paperActivity.recordAnswer(question.getPaper(), question.getNum(), 0);
				}
			}
		}
	}

	/**
	 * Rewrite inner hrefs of a text spanned.
	 * @param sText Given span
	 * @return Updated span
	 */
	public Spanned rewriteLinks(Spanned sText) {
		// Scan through all spans in the text
		for (Object o: sText.getSpans(0, sText.length(), Object.class)) {

			// Get location of span
			int start = sText.getSpanStart(o);
			int end = sText.getSpanEnd(o);
			int flags = sText.getSpanFlags(o);

			// Get span if it's a URLSpan
			if (o instanceof URLSpan) {

				URLSpan span = (URLSpan) o;
				// http and https links keep their span, which is still removed and set again over
				// the same range with the same flags.
				URLSpan newSpan = span;

				// Modify URLSpan URL-String
				if (!span.getURL().startsWith("http")) {

					// split off hash if any
					String tmp_hash;
					String tmp_url;
					// Only the first two '#' parts are used: "/rules/3#p2" gives url=/rules/3 and
					// hash=p2. Without '#' the hash is empty.
					String[] tmp = span.getURL().split("#");

					if (tmp.length > 1) {
						tmp_url = tmp[0];
						tmp_hash = tmp[1];
					} else {
						tmp_url = span.getURL();
						tmp_hash = "";
					}

					// compose a new span
					String webViewHost = getString(R.string.webViewHost);

					if (span.getURL().startsWith("/")) {
						newSpan = new URLSpan("activity-run://" + webViewHost + "?url=" + tmp_url + "&hash=" + tmp_hash);
					} else {
						newSpan = new URLSpan("activity-run://" + webViewHost + "?url=" + tmp_url + "&hash=" + tmp_hash);
					}
				}

				// Remove old span & add the new one instead
				Spannable sStr = (Spannable) sText;
				// The span is replaced in place, so sText must be mutable and the same object is
				// returned.
				sStr.removeSpan(o);
				sStr.setSpan(newSpan, start, end, flags);
			}
		}

		return sText;
	}

	private void showAnswerState() {

		if (question.getState() != Question.AnswerState.DEFAULT) {

			paperActivity.refreshTab(position);

			// set default background
			for (int i = 1; i <= question.getOptions().size(); i++) {
				View answerRow = rootView.findViewById(i);

				if (answerRow != null) {
					answerRow.setBackgroundColor(whiteColor);
				}
			}

			// A timed-out question has no chosen answer: rows stay white and no solution is
			// forced.
			if (question.getState() == Question.AnswerState.TIMEOVER) {
				// highlight nothing
				return;
			}

			// highlight marked answer
			View answerRow = rootView.findViewById(question.getAnswer());
			// getAnswer and getCorrectPosition are row numbers 1..n, matching the ids set in
			// addAnswerRow.
			TextView number = (TextView) answerRow.findViewById(R.id.txt_number);
			TextView option = (TextView) answerRow.findViewById(R.id.txt_answer);

			number.setTextColor(whiteColor);
			option.setTextColor(whiteColor);

			if (question.getState() == Question.AnswerState.CORRECT) {

				answerRow.setBackgroundColor(rightColor);

			} else {

				// highlight correct answer
				View correctRow = rootView.findViewById(question.getCorrectPosition());
				TextView correctNum = (TextView) correctRow.findViewById(R.id.txt_number);
				TextView correctOpt = (TextView) correctRow.findViewById(R.id.txt_answer);

				// On a wrong answer the chosen row turns wrong and the correct row right, both
				// with white text.
				answerRow.setBackgroundColor(wrongColor);

				correctRow.setBackgroundColor(rightColor);
				correctNum.setTextColor(whiteColor);
				correctOpt.setTextColor(whiteColor);

				// display details
				showSolution();
			}
		}
	}

	private void showSolution() {

		question.setLocked(true);

		helpButton.setVisibility(View.GONE);
		// In exam mode next is INVISIBLE rather than GONE, so it keeps its space while taking no
		// clicks.
		nextButton.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.VISIBLE);

		// prevent clicks on next button
		if (examMode)
			nextButton.setVisibility(View.INVISIBLE);
	}
}
