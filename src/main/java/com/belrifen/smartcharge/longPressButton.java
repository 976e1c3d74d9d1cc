package com.belrifen.smartcharge;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A Button whose tap is a normal click; held down, it calls its RepeatListener every interval
 * with the time held and the repeat count until it is released.
 */
public class longPressButton extends Button {
	private RepeatListener mListener;
	/**
	 * Default repeat interval in ms, used until setRepeatListener sets another.
	 */
	private long mInterval = 500;
	private long mStartTime;
	private int mRepeatCount;

	public longPressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
	}

	public void setRepeatListener(RepeatListener l, long interval) {
		mListener = l;
		// A new interval takes effect at the next repost.
		mInterval = interval;
	}

	@Override
	public boolean performLongClick() {
		// a long press starts the repeats and stops the tap from counting as a click
		mStartTime = SystemClock.elapsedRealtime();
		mRepeatCount = 0;
		// The first call runs at once. Example: with 500 ms, held 1.6 s past the long press, it
		// calls at 0, 500, 1000 and 1500 ms with counts 0 to 3.
		post(mRepeater);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Without this, the repeats go on after the finger is lifted.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			removeCallbacks(mRepeater);
		return super.onTouchEvent(event);
	}

	private Runnable mRepeater = new Runnable() {
		public void run() {
			if (mListener != null)
				mListener.onRepeat(longPressButton.this,
						SystemClock.elapsedRealtime() - mStartTime, mRepeatCount++);
			postDelayed(this, mInterval);
		}
	};
}
