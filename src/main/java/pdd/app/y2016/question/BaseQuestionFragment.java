/*
 * Builds the screen for one question: setupViews inflates the layout, sets the question text,
 * loads a picture from the assets and sizes it to the screen width, then adds one numbered answer
 * row per option. Subclasses must set question, imageGroup and imageIndex before setupViews runs,
 * since it reads all three. Answer rows carry ids 1 to n, so subclasses can find a row by option
 * number, and all clicks are routed to onClick, which does nothing here. The two colors are
 * static, so they are shared by every instance.
 */
package pdd.app.y2016.question;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import pdd.app.y2016.R;
import pdd.app.y2016.activity.act_imgview;
import pdd.app.y2016.elements.Question;
import pdd.app.y2016.support.FontScale;

/**
 * Fragment displays question and allows user to choose from list of possible answers.
 */
public class BaseQuestionFragment extends Fragment implements View.OnClickListener {

	/**
	 * Options style settings cache
	 */
	protected static int whiteColor, greyColor;

	protected View rootView;
	protected ImageView questionImage;
	protected TextView questionText, helpButton, nextButton;

	/**
	 * Question element accessor.
	 */
	protected Question question;

	/**
	 * Question position in the owner activity
	 */
	protected int position;

	/**
	 * Image group accessor
	 */
	protected byte imageGroup;

	/**
	 * Image index accessor
	 */
	protected byte imageIndex;

	/**
	 * Set up resources after object created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These fields are static, so each onCreate overwrites the same shared values, and
		// subclasses can read them only after this call.
		whiteColor = ContextCompat.getColor(getActivity(), R.color.WHITE);
		greyColor = ContextCompat.getColor(getActivity(), R.color.GREY);
	}

	protected void setupViews(LayoutInflater inflater, ViewGroup container) {

		rootView = inflater.inflate(R.layout.frg_base, container, false);
		questionText = (TextView) rootView.findViewById(R.id.txt_question);
		questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(getContext(), R.dimen.txt_14sp));
		questionText.setText(question.getText());

		// create image link
		questionImage = (ImageView) rootView.findViewById(R.id.img_question);

		// The "##00" pattern pads to at least two digits, and the index is shifted by one. For
		// example, group 3 and index 4 give "pdd/0305.jpg".
		DecimalFormat formatter = new DecimalFormat("##00");
		final String imagePath = "pdd" + "/" + formatter.format(imageGroup) + formatter.format(imageIndex+1) + ".jpg";

		// set click listener
		questionImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch full scale view activity
				Intent intent = new Intent(getActivity(), act_imgview.class);
				// The path is final so the anonymous listener can capture it, and the image viewer
				// activity receives it as the "file" extra.
				intent.putExtra("file", imagePath);
				startActivity(intent);
			}
		});

		AssetManager assets = getActivity().getAssets();

		try {
			// set picture visible dimensions
			int paddingH = (int) getResources().getDimension(R.dimen.line_padding);
			int paddingV = (int) getResources().getDimension(R.dimen.layout_padding);
			int paddingA = (int) getResources().getDimension(R.dimen.small_padding);

			// open asset as stream
			InputStream is = assets.open(imagePath);

			// draw picture
			Drawable drw = Drawable.createFromStream(is, null);
			// If opening the asset throws, the catch below skips all the sizing, and the image
			// view keeps its inflated layout params.
			is.close();

			// apply drawable & layout settings to Image View
			questionImage.setImageDrawable(drw);
			questionImage.setPadding(0, paddingH, 0, 0);

			// The width is the display width minus two horizontal paddings on each side, all in
			// pixels. For example, 1080 - (16 + 8) * 2 gives 1032.
			int width = getActivity().getWindowManager().getDefaultDisplay().getWidth() - (paddingV + paddingA) * 2;
			int height;

			// get dimension from resources
			TypedValue ratio = new TypedValue();
			getResources().getValue(R.dimen.pic_ratio, ratio, true);

			// reserve space for picture
			height = (int) (width * ratio.getFloat()) + paddingH;
			// build layout params
			questionImage.getLayoutParams().width = width;
			questionImage.getLayoutParams().height = height;
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// get a list of answers
		LinearLayout lstAnswers = (LinearLayout) rootView.findViewById(R.id.lst_answers);

		// create answer rows
		int i = 0;
		for (String answer : question.getOptions()) {
			// get a new row instance
			View answerRow = inflater.inflate(R.layout.row_answer, null);
			// The pre-increment numbers rows from 1, which matches the subclasses' loops from 1 to
			// getOptions().size() and their use of the answer as a view id.
			addAnswerRow(answerRow, lstAnswers, ++i, answer);
		}

		// setup next button
		nextButton = (TextView) rootView.findViewById(R.id.txt_next);
		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(getContext(), R.dimen.txt_18sp));
		nextButton.setOnClickListener(this);

		// setup help button
		helpButton = (TextView) rootView.findViewById(R.id.txt_help);
		helpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(getContext(), R.dimen.txt_18sp));
	}

	/**
	 * The id becomes both the row's view id and its visible number, so a click reports the chosen
	 * option through v.getId() in onClick.
	 */
	protected void addAnswerRow(View answerRow, LinearLayout lstAnswers, int id, String answer) {
		RelativeLayout row = (RelativeLayout) answerRow.findViewById(R.id.row_answer);
		row.setMinimumHeight(FontScale.getScaledPixelSize(getContext(), R.dimen.txt_number_size));
		row.setBackgroundDrawable(getResources().getDrawable(R.drawable.answ_state));
		row.setId(id);
		row.setOnClickListener(this);

		final TextView tv1 = (TextView) answerRow.findViewById(R.id.txt_number);
		tv1.setWidth(FontScale.getScaledPixelSize(getContext(), R.dimen.txt_number_size));
		tv1.setMinimumHeight(FontScale.getScaledPixelSize(getContext(), R.dimen.txt_number_size));
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(getContext(), R.dimen.txt_18sp));
		tv1.setText(id + "");

		final TextView tv2 = (TextView) answerRow.findViewById(R.id.txt_answer);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(getContext(), R.dimen.txt_12sp));
		tv2.setMinimumHeight(FontScale.getScaledPixelSize(getContext(), R.dimen.txt_number_size));
		tv2.setText(answer);

		// add a listener to ensure numbers are equal to text height
		tv2.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi") @Override
					public void onGlobalLayout() {
						// After layout, this copies the answer text height to the number cell so
						// both match, then removes itself so it runs only once. The JELLY_BEAN
						// check picks the non-deprecated removal method where it exists.
						int h = tv2.getHeight();
						tv1.setHeight(h);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							tv2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						else
							tv2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});

		lstAnswers.addView(answerRow);
	}

	/**
	 * Click listener method.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Release the question image.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// questionImage is only assigned in setupViews, so this relies on onCreateView having
		// called it.
		questionImage.setImageDrawable(null);
	}
}
