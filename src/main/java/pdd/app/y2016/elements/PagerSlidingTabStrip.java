/*
 * Draws a horizontally scrolling row of tabs, one per page of a ViewPager, with a coloured status
 * bar under each tab and an indicator under the current page. setViewPager must be called first.
 * It stores the pager and the question list, installs the internal page listener and calls
 * populateTabs, which builds text or icon tab views and one Mark per page from each question's
 * section. setTabState later replaces a Mark and redraws, and onDraw reads tabStates and
 * currentPage to paint the bars and recolour the tab text. Pager scroll events update currentPage
 * and scroll the strip, and are then forwarded to pageChangeListener if one is set.
 */
package pdd.app.y2016.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import pdd.app.y2016.R;
import pdd.app.y2016.elements.Question.AnswerState;
import pdd.app.y2016.support.FontScale;

public class PagerSlidingTabStrip extends HorizontalScrollView
{
	/**
	 * When the pager's adapter implements this, populateTabs builds image tabs from the returned
	 * drawable resource ids instead of text tabs from page titles.
	 */
	public interface TabIconProvider
	{
		public abstract int iconResIdAt(int position);
	}

	/**
	 * Number of tabs built by populateTabs; the loops over tab children and onDraw's early return
	 * rely on it matching the container's child count.
	 */
	private int tabCount;
	/**
	 * Index of the tab that gets the indicator and the active text colour; set by scrolling, by
	 * the first layout after populateTabs and by state restore.
	 */
	private int currentPage = 0;
	private int indicatorHeight;
	private int underlineHeight;
	private int tabMinWidth;
	private int tabPadding;
	private int tabTextSize;
	private int dividerWidth;
	private int statusHeight;

	private int indicatorColor;
	private int underlineColor;
	private int wrongColor;
	private int correctColor;
	private int hiddenColor;
	private int section1Color;
	private int section2Color;
	private int section3Color;
	private int section4Color;
	private int tabTextColor;
	private int activeTextColor;
	private int timeoverColor;

	private int tabBackgroundRes = R.drawable.background_tab;

	private boolean equalWidthTabs = false;
	private boolean allCaps = true;

	private Typeface tabTypeface = null;
	private int tabTypefaceStyle = Typeface.BOLD;

	/**
	 * Starts from a dimension resource, but scrollToChild overwrites it with half the view width
	 * on every call.
	 */
	private int scrollOffset;
	/**
	 * Last x passed to scrollTo, so repeated scroll events at the same position skip the call.
	 */
	private int lastScrollX = 0;

	private Paint indicatorPaint;
	private Paint statusPaint;

	private LinearLayout tabsContainer;
	private ViewPager viewPager;

	private ArrayList<Question> questions;
	/**
	 * One Mark per tab in tab order; rebuilt by populateTabs and indexed by setTabState and
	 * onDraw.
	 */
	private ArrayList<Question.Mark> tabStates;

	private LinearLayout.LayoutParams wrapTabParams;
	private LinearLayout.LayoutParams equalTabParams;

	/**
	 * Receives the pager's callbacks, keeps this strip in step, then passes each one on to
	 * pageChangeListener.
	 */
	private final InternalPageListener internalPageListener = new InternalPageListener();
	/**
	 * Optional outside listener; while it is null, events are only handled internally.
	 */
	public ViewPager.OnPageChangeListener pageChangeListener;
	private Locale locale;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		indicatorColor = ContextCompat.getColor(context, R.color.indicatorColor);
		underlineColor = ContextCompat.getColor(context, R.color.underlineColor);

		wrongColor = ContextCompat.getColor(context, R.color.statusWrongColor);
		correctColor = ContextCompat.getColor(context, R.color.statusCorrectColor);
		hiddenColor = ContextCompat.getColor(context, R.color.statusHiddenColor);
		timeoverColor = ContextCompat.getColor(context, R.color.statusTimeoverColor);

		section1Color = ContextCompat.getColor(context, R.color.statusSection1Color);
		section2Color = ContextCompat.getColor(context, R.color.statusSection2Color);
		section3Color = ContextCompat.getColor(context, R.color.statusSection3Color);
		section4Color = ContextCompat.getColor(context, R.color.statusSection4Color);

		tabTextColor = ContextCompat.getColor(context, R.color.tabDefaultTextColor);
		activeTextColor = ContextCompat.getColor(context, R.color.tabActiveTextColor);

		// Fill viewport stretches the tab row to at least the strip's width; setWillNotDraw(false)
		// is needed because a ViewGroup skips onDraw by default, and all bars are painted there.
		setFillViewport(true);
		setWillNotDraw(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		tabStates = new ArrayList<Question.Mark>();

		scrollOffset = FontScale.getScaledPixelSize(context, R.dimen.tab_scrollOffset);
		indicatorHeight = FontScale.getScaledPixelSize(context, R.dimen.tab_indicatorHeight);
		underlineHeight = FontScale.getScaledPixelSize(context, R.dimen.tab_underlineHeight);
		tabPadding = FontScale.getScaledPixelSize(context, R.dimen.tab_Padding);
		tabMinWidth = FontScale.getScaledPixelSize(context, R.dimen.tab_MinWidth);

		dividerWidth = FontScale.getScaledPixelSize(context, R.dimen.tab_dividerWidth);
		tabTextSize = (int)FontScale.getScaledDimension(context, R.dimen.tab_TextSize);
		statusHeight = FontScale.getScaledPixelSize(context, R.dimen.tab_statusHeight);

		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(false);
		indicatorPaint.setStyle(Paint.Style.FILL);

		statusPaint = new Paint();
		statusPaint.setAntiAlias(false);
		statusPaint.setStyle(Paint.Style.FILL);

		// Wrapped tabs are as wide as their title and as tall as the strip.
		wrapTabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Equal tabs share the width through weight 1 with a zero base width; addTab picks one of
		// the two parameter sets from equalWidthTabs when each tab is added.
		equalTabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		// Locale used for the manual upper-casing on platforms older than API 14.
		if (locale == null)
			locale = getResources().getConfiguration().locale;
	}

	private void addIconTab(final int position, int resId)
	{
		ImageButton imageButton = new ImageButton(getContext());
		imageButton.setImageResource(resId);

		addTab(position, imageButton);
	}

	/**
	 * Makes the tab focusable and clickable, so a click jumps the pager to position without
	 * animation, then inserts the tab at that position in the row; viewPager is read at click
	 * time.
	 */
	private void addTab(final int position, View tabView)
	{
		tabView.setFocusable(true);
		tabView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewPager.setCurrentItem(position, false);
			}
		});

		// Padding goes only on the right edge of each tab.
		tabView.setPadding(0, 0, tabPadding, 0);
		tabView.setMinimumWidth(tabMinWidth);

		tabsContainer.addView(tabView, position, equalWidthTabs ? equalTabParams : wrapTabParams);
	}

	private void addTextTab(final int position, String title)
	{
		TextView tabView = new TextView(getContext());
		tabView.setText(title);
		tabView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		tabView.setSingleLine();

		addTab(position, tabView);
	}

	/**
	 * Applies the background to every tab, and text size in pixels, typeface and default colour to
	 * text tabs only. It indexes children up to tabCount, so it runs after populateTabs has added
	 * them all.
	 */
	private void updateTabStyles()
	{
		for (int i = 0; i < tabCount; i++)
		{
			View v = tabsContainer.getChildAt(i);

			v.setBackgroundResource(tabBackgroundRes);

			if (v instanceof TextView)
			{
				TextView tab = (TextView)v;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
				tab.setTypeface(tabTypeface, tabTypefaceStyle);
				tab.setTextColor(tabTextColor);

				// setAllCaps() is only available from API 14, so the upper case is made manually if we are on a
				// pre-ICS-build
				if (allCaps)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						tab.setAllCaps(true);
					}
					else
					{
						tab.setText(tab.getText().toString().toUpperCase(locale));
					}
				}
			}
		}
	}

	/**
	 * Scrolls so that the tab at position, shifted by scrollOffset pixels of an in-progress swipe,
	 * sits centred. Example: width 400, tab left 600, offset 0, position 3 gives 600 - 200 = 400.
	 * At position 0 with offset 0 nothing is subtracted, so the row rests at its left edge. The
	 * parameter shadows the field of the same name.
	 */
	private void scrollToChild(int position, int scrollOffset)
	{
		// With no tabs, getChildAt would return null.
		if (tabCount == 0) return;

		int newScrollX = tabsContainer.getChildAt(position).getLeft() + scrollOffset;

		this.scrollOffset = getWidth() / 2;

		if (position > 0 || scrollOffset > 0)
		{
			newScrollX -= this.scrollOffset;
		}

		// Skip scrollTo when the target has not moved since the last call.
		if (newScrollX != lastScrollX)
		{
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	/**
	 * Rebuilds every tab from the adapter and resets all tab states to DEFAULT. It needs viewPager
	 * with an adapter, and a questions list with at least as many entries as there are pages,
	 * because it reads questions.get(i) for each page.
	 */
	public void populateTabs()
	{
		tabsContainer.removeAllViews();
		tabStates.clear();

		tabCount = viewPager.getAdapter().getCount();

		for (int i = 0; i < tabCount; i++)
		{
			// An icon-provider adapter makes icon tabs; otherwise the page title is used, and it
			// must not be null because toString is called on it.
			if (viewPager.getAdapter() instanceof TabIconProvider)
			{
				addIconTab(i, ((TabIconProvider)viewPager.getAdapter()).iconResIdAt(i));
			}
			else
			{
				addTextTab(i, viewPager.getAdapter().getPageTitle(i).toString());
			}

			// Each new Mark starts with the question's section as its colorIndex, which onDraw maps
			// to a section color.
			tabStates.add(new Question.Mark(AnswerState.DEFAULT, questions.get(i).getSection()));
		}

		updateTabStyles();

		// Tab positions are unknown until layout, so the first scroll to the current page waits
		// for the next global layout.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout()
			{
				// The listener removes itself so it fires only once; the older method name is used
				// below API 16.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else
				{
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				currentPage = viewPager.getCurrentItem();
				scrollToChild(currentPage, 0);
			}
		});
	}

	/**
	 * Replaces the Mark at index, which must be within the built tabs, and requests a redraw.
	 * colorIndex only matters when state is DEFAULT, where 1 to 4 pick a section colour.
	 */
	public void setTabState(int index, AnswerState state, int colorIndex)
	{
		tabStates.set(index, new Question.Mark(state, colorIndex));

		invalidate();
	}

	/**
	 * Binds the pager and questions and builds the tabs. Throws IllegalStateException if the pager
	 * has no adapter, after both fields have already been assigned.
	 */
	public void setViewPager(ViewPager pager, ArrayList<Question> questions)
	{
		this.viewPager = pager;
		// Stored before populateTabs, which reads sections from it.
		this.questions = questions;

		if (pager.getAdapter() == null)
		{
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}

		// Replaces any listener set earlier on the pager through this method.
		pager.setOnPageChangeListener(internalPageListener);
		populateTabs();
	}

	/**
	 * Paints a full-width underline at the top, then a status bar of statusHeight below it for
	 * each tab, then the indicator along the bottom of the current tab. Tab text colours are also
	 * reset on every draw, so a state change shows only after invalidate.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (isInEditMode() || tabCount == 0)
		{
			return;
		}

		indicatorPaint.setColor(underlineColor);
		canvas.drawRect(0, 0, tabsContainer.getWidth(), underlineHeight, indicatorPaint);

		final int height = getHeight();

		indicatorPaint.setColor(indicatorColor);

		View currentTab = tabsContainer.getChildAt(currentPage);

		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();

		// The divider width is trimmed from the right so adjacent bars do not touch.
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight - dividerWidth, height, indicatorPaint);

		for (int i = 0; i < tabCount; i++)
		{
			// Icon tabs are image buttons, which have no text to colour.
			TextView tab = tabsContainer.getChildAt(i) instanceof TextView ? (TextView)tabsContainer.getChildAt(i) : null;

			switch (tabStates.get(i).state)
			{
			case DEFAULT:
			{
				// A colorIndex outside 1..4 sets no colour, so the bar keeps whatever colour the
				// previous tab left in statusPaint.
				switch (tabStates.get(i).colorIndex)
				{
				case 1:
					statusPaint.setColor(section1Color);
					break;
				case 2:
					statusPaint.setColor(section2Color);
					break;
				case 3:
					statusPaint.setColor(section3Color);
					break;
				case 4:
					statusPaint.setColor(section4Color);
					break;
				}

				if (tab != null) tab.setTextColor(tabTextColor);
			}
			break;

			case WRONG:
				statusPaint.setColor(wrongColor);
				if (tab != null) tab.setTextColor(wrongColor);
				break;

			case CORRECT:
				statusPaint.setColor(correctColor);
				if (tab != null) tab.setTextColor(correctColor);
				break;

			case HIDDEN:
				statusPaint.setColor(hiddenColor);
				if (tab != null) tab.setTextColor(hiddenColor);
				break;

			// Timed-out tabs get their own bar colour but the hidden colour for their text.
			case TIMEOVER:
				statusPaint.setColor(timeoverColor);
				if (tab != null) tab.setTextColor(hiddenColor);
				break;
			}

			// This is applied after the state colour, so the current tab's text always uses the
			// active colour.
			if (i == currentPage)
			{
				if (tab != null) tab.setTextColor(activeTextColor);
			}

			final View tabView = tabsContainer.getChildAt(i);

			lineLeft = tabView.getLeft();
			lineRight = tabView.getRight() - dividerWidth;

			canvas.drawRect(lineLeft, underlineHeight, lineRight, underlineHeight + statusHeight, statusPaint);
		}
	}

	/**
	 * Expects the SavedState made by onSaveInstanceState; only the current page is restored, not
	 * the tab states.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		SavedState savedState = (SavedState)state;

		super.onRestoreInstanceState(savedState.getSuperState());

		currentPage = savedState.currentPage;

		requestLayout();
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();

		SavedState savedState = new SavedState(superState);
		savedState.currentPage = currentPage;

		return savedState;
	}

	/**
	 * Carries currentPage across state save and restore; it is written and read in the same order,
	 * after the superclass state.
	 */
	static class SavedState extends BaseSavedState
	{
		int currentPage;

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		private SavedState(Parcel in)
		{
			super(in);

			currentPage = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(currentPage);
		}

		/**
		 * Parcelable requires this so the framework can rebuild the state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}

	private class InternalPageListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageSelected(int position)
		{
			if (pageChangeListener != null)
			{
				pageChangeListener.onPageSelected(position);
			}
		}

		/**
		 * Fires repeatedly during a swipe, with position as the left page and positionOffset going
		 * from 0 to 1. The strip scrolls by that fraction of the tab's width, so 0.5 over a 120 px
		 * tab shifts it 60 px.
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			currentPage = position;

			scrollToChild(position, (int)(positionOffset * tabsContainer.getChildAt(position).getWidth()));

			PagerSlidingTabStrip.this.invalidate();

			if (pageChangeListener != null)
			{
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			// When the swipe settles, snap to the pager's final page with no offset.
			if (state == ViewPager.SCROLL_STATE_IDLE)
			{
				scrollToChild(viewPager.getCurrentItem(), 0);
			}

			if (pageChangeListener != null)
			{
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

	}
}
