/*
 * Draws a vertical column of index letters and reports which letter is under a touch.
 * useAreaAlphabet swaps in a shorter letter set with wider spacing. onDraw stores the row text
 * size in singleHeight, and dispatchTouchEvent divides the touch y by that size to find the row.
 * Moving onto a new valid row notifies the listener, fills the bound tip view and highlights the
 * row; lifting the finger clears the highlight and the tip.
 */
package io.stefan.tata.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.stefan.tata.R;

public class AlphabetSideBar extends View {
	private static String ALPHABET_ALL[] = {"↑", "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
	private static String ALPHABET_AREA[] = {"A", "B", "C", "F", "G", "H", "J", "L", "N", "Q", "S", "T", "X", "Y", "Z"};
	/**
	 * The active set and its length must change together, as useAreaAlphabet keeps them.
	 */
	private String alphabetArray[] = ALPHABET_ALL;
	private int arrayLength = ALPHABET_ALL.length;
	//字母间隔高度与字母高度的比率
	private float singleHeightRate = 1.5f;
	//第一个字母高度与单个字母高度的比率
	private float firstHeightRate = 1.382f;
	//相对高度的比率
	private float entireHeightRate = 1.5f;

	private float singleHeight;
	private int choose = -1;
	private Paint mPaint = new Paint();

	private TextView tvAlphabetTip;
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public AlphabetSideBar(Context context) {
		super(context);
	}

	public AlphabetSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphabetSideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Passing false keeps the current set and rates; it does not switch back to the full set.
	 */
	public void useAreaAlphabet(boolean useAreaAlphabet) {
		if (useAreaAlphabet) {
			alphabetArray = ALPHABET_AREA;
			singleHeightRate = entireHeightRate = 2.5f;
			firstHeightRate = 1.618f;
		}
		arrayLength = alphabetArray.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getMeasuredHeight();
		int width = getMeasuredWidth();
		// With 29 letters, a rate of 1.5 and a height of 870 px, each row is 870 / 43.5 = 20 px.
		singleHeight = height / (arrayLength * entireHeightRate);

		for (int i = 0; i < arrayLength; i++) {
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.GRAY);
			mPaint.setTextSize(singleHeight);
			mPaint.setTypeface(Typeface.DEFAULT);

			if (i == choose) {
				mPaint.setColor(Color.WHITE);
				mPaint.setFakeBoldText(true);
			}

			float xPos = width / 2 - mPaint.measureText(alphabetArray[i]) / 2;
			float yPos;
			// The first baseline is singleHeight × firstHeightRate, and each later one is
			// singleHeight × (i × rate + 1); with 20 px rows and a rate of 1.5, row 2 sits at 80.
			if (i == 0) {
				yPos = singleHeight * firstHeightRate;
			} else {
				yPos = singleHeight * (i * singleHeightRate + 1);
			}
			canvas.drawText(alphabetArray[i], xPos, yPos, mPaint);
			// The reset clears fake bold, which the loop does not set again, so the chosen row's
			// bold style does not carry into the next row.
			mPaint.reset();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		// Row index from touch y. For example, y = 95 with a row pitch of 20 × 1.5 = 30 gives
		// index 3. singleHeight comes from onDraw.
		final int index = (int) (y / (singleHeight * singleHeightRate));
		switch (action) {
			// Only a lift clears the selection; ACTION_CANCEL falls into the default branch.
			case MotionEvent.ACTION_UP:
				setBackgroundResource(R.drawable.transparent);
				choose = -1;
				invalidate();
				if (tvAlphabetTip != null) {
					tvAlphabetTip.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				setBackgroundResource(R.drawable.alphabet_sidebar_bg);
				// The listener fires only when the row changes, so sliding within one letter
				// reports it once; rows out of range keep the old choice.
				if (oldChoose != index) {
					if (index >= 0 && index < arrayLength) {
						if (onTouchingLetterChangedListener != null) {
							onTouchingLetterChangedListener.onTouchingLetterChanged(alphabetArray[index]);
						}
						if (tvAlphabetTip != null) {
							tvAlphabetTip.setText(alphabetArray[index]);
							tvAlphabetTip.setVisibility(View.VISIBLE);
						}
						choose = index;
						invalidate();
					}
				}
				break;
		}
		// Always consumes the event, so the view receives the whole gesture.
		return true;
	}

	public void bindTipTextView(TextView tv) {
		tvAlphabetTip = tv;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		onTouchingLetterChangedListener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
