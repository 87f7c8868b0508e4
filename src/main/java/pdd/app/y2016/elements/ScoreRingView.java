/*
 * Shows a numbered ring chart of correct, wrong and unanswered shares out of 20, rendered into an
 * offscreen bitmap that onDraw draws centred. onSizeChanged computes the bounds and the label
 * position and renders, and setProgress stores new counts and renders again. onDraw draws the
 * bitmap from the last render, which first happens once onSizeChanged sees a nonzero width.
 */
package pdd.app.y2016.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

import pdd.app.y2016.R;

public class ScoreRingView extends View
{
	private float correctCount;
	private float wrongCount;

	private Bitmap ringBitmap;

	private static final Xfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	private byte number;

	private final RectF outerBounds = new RectF();
	private final RectF innerBounds = new RectF();

	private final Paint correctPaint = new Paint();
	private final Paint wrongPaint = new Paint();
	private final Paint unansweredPaint = new Paint();
	private final Paint backgroundPaint = new Paint();
	private final Paint clearPaint = new Paint();
	private final Paint textPaint = new Paint();

	private float padding;

	private String text;
	private float textX;
	private float textY;
	private Rect textBounds = new Rect();

	/**
	 * Keeps the number both as label text and as a byte; the text bounds for centring the label
	 * are measured once here.
	 */
	public ScoreRingView(Context context, int number)
	{
		this(context, null);

		text = number + "";
		// Values above 127 wrap negative in the byte that getNumber returns.
		this.number = (byte)number;

		textPaint.getTextBounds("00", 0, text.length(), textBounds);
	}

	public ScoreRingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// 4 dp of padding, converted to pixels with the display density.
		padding = context.getResources().getDisplayMetrics().density * 4;

		correctPaint.setColor(Color.parseColor("#60ff60"));
		correctPaint.setAntiAlias(true);

		wrongPaint.setColor(Color.parseColor("#ff6060"));
		wrongPaint.setAntiAlias(true);

		unansweredPaint.setColor(Color.parseColor("#bbbbbb"));
		unansweredPaint.setAntiAlias(true);

		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setAntiAlias(true);

		clearPaint.setXfermode(clearXfermode);
		clearPaint.setAntiAlias(true);

		textPaint.setColor(Color.parseColor("#2050ff"));
		textPaint.setAntiAlias(true);
		textPaint.setTextSize((int)getResources().getDimension(R.dimen.btn_round_text_size));
		textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "http/fonts/Roboto.ttf"));
	}

	/**
	 * Draws a white disc, then the grey, red and green sectors, clears the centre and draws the
	 * label. Each sweep is count/20 of a turn from 12 o'clock, so 5 correct and 3 wrong give 90°
	 * of green, 54° of red after it and a -216° grey sweep, drawn backwards over the remaining
	 * 216°.
	 */
	private void renderBitmap()
	{
		// There is nothing to render until a size is known.
		if (outerBounds == null || outerBounds.width() == 0)
		{
			return;
		}

		// A new bitmap is made on every render, sized to the padded bounds.
		ringBitmap = Bitmap.createBitmap((int)outerBounds.width(), (int)outerBounds.height(), Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(ringBitmap);
		c.drawArc(outerBounds, -90, 360, true, backgroundPaint);

		float correctRatio = correctCount / 20f;
		float correctSweep = correctRatio * 360f;

		float wrongRatio = wrongCount / 20f;
		float wrongSweep = wrongRatio * 360f;

		// draw unanswered and wrong cards
		c.drawArc(outerBounds, -90, wrongSweep + correctSweep - 360, true, unansweredPaint);
		c.drawArc(outerBounds, -90 + correctSweep, wrongSweep, true, wrongPaint);

		// draw correct cards
		c.drawArc(outerBounds, -90, correctSweep, true, correctPaint);

		// clear center
		c.drawArc(innerBounds, -90, 360, true, clearPaint);

		c.drawText("" + text, textX, textY, textPaint);

		// postInvalidate schedules the redraw and, unlike invalidate, may be called from any
		// thread.
		postInvalidate();
	}

	public synchronized void setProgress(float correct, float wrong)
	{
		correctCount = correct;
		wrongCount = wrong;

		renderBitmap();
	}

	public byte getNumber()
	{
		return number;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int dx = (getWidth() / 2) - (ringBitmap.getWidth() / 2);
		int dy = (getHeight() / 2) - (ringBitmap.getHeight() / 2);

		canvas.drawBitmap(ringBitmap, dx, dy, null);
	}

	/**
	 * Bounds come from the padded size with the origin at 0,0, and onDraw centres the bitmap in
	 * the view. The hole is centred at (x, y) with a radius taken from the shorter side.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		float width = w - padding * 2;
		float height = h - padding * 2;
		float x = width / 2;
		float y = height / 2;
		float r = Math.min(x, y);

		outerBounds.set(0, 0, width, height);
		// The hole radius is 94% of the outer radius, so r 50 gives a 47 px hole and a 3 px ring.
		r = r * .94f;
		innerBounds.set(x - r, y - r, x + r, y + r);

		// Centres the label with the bounds measured in the constructor; half the height is added
		// because text is drawn from its baseline.
		textX = x - (textBounds.width() / 2);
		textY = y + (textBounds.height() / 2);

		renderBitmap();
	}
}
