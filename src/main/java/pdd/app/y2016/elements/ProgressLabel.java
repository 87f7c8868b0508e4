/*
 * A white, centred text label whose layered background works as a two-band progress bar.
 * setProgress writes "correct/wrong/total" and sets the clip levels of the wrong and correct
 * layers, using the total that setCount stored earlier.
 */
package pdd.app.y2016.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;

import pdd.app.y2016.R;
import pdd.app.y2016.support.FontScale;

public class ProgressLabel extends AppCompatTextView
{
	private int total = 0;
	private int count = 0;
	private int extra = 0;

	Paint paint;
	Rect bounds;

	public ProgressLabel(Context context)
	{
		super(context);
		setup();
	}

	private void setup()
	{
		setTextColor(Color.parseColor("#ffffff"));
		setGravity(Gravity.CENTER);
		setWidth(FontScale.getScaledPixelSize(getContext(), R.dimen.themePrg_Width));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, FontScale.getScaledDimension(getContext(), R.dimen.themePrg_TextSize));

		paint = new Paint();
		bounds = new Rect();
	}

	/**
	 * The background must be a LayerDrawable with ClipDrawables at indices 1 and 2. Clip levels
	 * run from 0 to 10000: correct 3, wrong 2 and total 20 give layer 1 the level 2500 (the
	 * answered share) and layer 2 the level 1500 (the correct share), so the wrong part shows as
	 * the band between them.
	 */
	public synchronized void setProgress(int correct, int wrong)
	{
		setText(Integer.toString(correct) + "/" + Integer.toString(wrong) + "/" + Integer.toString(total));

		LayerDrawable progressDrawable = (LayerDrawable)getBackground();
		ClipDrawable wrongProgressDrawable = (ClipDrawable)progressDrawable.getDrawable(1);
		ClipDrawable progress = (ClipDrawable)progressDrawable.getDrawable(2);

		wrongProgressDrawable.setLevel(((correct + wrong) * 10000 / total));
		progress.setLevel((correct * 10000) / total);

		drawableStateChanged();
	}

	/**
	 * This sets the divisor for setProgress and must be nonzero before that is called.
	 */
	public void setCount(int count)
	{
		this.total = count;
	}

}
