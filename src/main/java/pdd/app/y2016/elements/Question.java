/*
 * Holds one quiz question with its options, the 1-based position of the correct option, its
 * section and the user's answer state. setAnswer records an answer as CORRECT, WRONG or HIDDEN,
 * and resolveState can later reveal a hidden one. shuffleOptions reorders the options list given
 * to setOptions and moves correctPosition to follow the correct text.
 */
package pdd.app.y2016.elements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class Question implements Serializable
{
	public static final Random random = new Random();

	public enum AnswerState
	{
		DEFAULT,
		CORRECT,
		WRONG,
		HIDDEN,
		TIMEOVER
	};

	/**
	 * Pairs an answer state with a colour index; the tab strip uses the index to pick a section
	 * colour for DEFAULT.
	 */
	public static class Mark
	{
		AnswerState state;
		int colorIndex;

		Mark(AnswerState state, int colorIndex)
		{
			this.state = state;
			this.colorIndex = colorIndex;
		}
	}

	private int id;
	private String text;
	private String hint;
	private int correctPosition;
	private int section;
	private int category;
	private byte paper;
	private byte num;
	/**
	 * The user's chosen position; it keeps this initial value until setAnswer.
	 */
	private byte answer = 11;
	private boolean locked = false;

	private boolean flagged;
	private AnswerState state;

	public Question(int id, String text, String hint, int category, int section, int correctPosition, byte paper, byte num, boolean flagged)
	{
		this.id = id;
		this.text = text;
		this.hint = hint;
		this.category = category;
		this.section = section;
		this.correctPosition = correctPosition;
		this.paper = paper;
		this.state = AnswerState.DEFAULT;
		this.num = num;
		this.flagged = flagged;
	}

	public void setAnswer(byte answer, boolean hide)
	{
		this.answer = answer;
		// hide takes precedence: a hidden answer is stored but not judged until resolveState.
		this.state = hide ? AnswerState.HIDDEN : answer == correctPosition ? AnswerState.CORRECT : AnswerState.WRONG;
	}

	public void setOptions(ArrayList<String> options)
	{
		this.options = options;
	}

	public void setLocked(boolean lock)
	{
		locked = lock;
	}

	public boolean isLocked()
	{
		return locked;
	}

	/**
	 * With markAlways true, a HIDDEN state is permanently replaced by CORRECT or WRONG by
	 * comparing the stored answer; otherwise the state is returned unchanged.
	 */
	public AnswerState resolveState(boolean markAlways)
	{
		if (markAlways && state == AnswerState.HIDDEN)
		{
			state = (answer == correctPosition) ? AnswerState.CORRECT : AnswerState.WRONG;
		}

		return state;
	}

	public void markTimedOut()
	{
		state = AnswerState.TIMEOVER;
	}

	public byte getAnswer()
	{
		return answer;
	}

	public void setFlagged(boolean marked)
	{
		this.flagged = marked;
	}

	public AnswerState getState()
	{
		return resolveState(false);
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	public int getId()
	{
		return id;
	}

	public int getSection()
	{
		return section;
	}

	public String getText()
	{
		return text;
	}

	public String getHint()
	{
		return hint;
	}

	public int getCorrectPosition()
	{
		return correctPosition;
	}

	public byte getPaper()
	{
		return paper;
	}

	public byte getNum()
	{
		return num;
	}

	private class Option
	{
		public String text;
		public boolean correct;

		public Option(String text, boolean correct)
		{
			this.text = text;
			this.correct = correct;
		}
	}

	private ArrayList<String> options;

	public ArrayList<String> getOptions()
	{
		return options;
	}

	/**
	 * Draws the remaining options one at a time at random, refills the same list in that order and
	 * sets correctPosition to the new 1-based index of the option flagged correct. With A,B,C,
	 * correctPosition 2 and draw order B,A,C, correctPosition becomes 1. correctPosition must be
	 * between 1 and the option count beforehand.
	 */
	public void shuffleOptions()
	{
		ArrayList<Option> pool = new ArrayList<Option>();
		ArrayList<Option> selectedItems = new ArrayList<Option>();

		for (String option : options)
		{
			pool.add(new Option(option, false));
		}

		pool.get(correctPosition - 1).correct = true;

		int poolSize = pool.size();

		while (poolSize > 0)
		{
			// Decrementing after use keeps the bound equal to the current pool size.
			int index = random.nextInt(poolSize--);
			Option item = pool.get(index);
			pool.remove(index);
			selectedItems.add(item);
		}

		options.clear();

		for (Option item : selectedItems)
		{
			options.add(item.text);

			if (item.correct)
			{
				correctPosition = options.size();
			}
		}

		pool.clear();
		selectedItems.clear();
	}
}
