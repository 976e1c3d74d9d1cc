package com.belrifen.smartcharge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Voltage curve of one battery slot, drawn from Config.voltageArray: the slot's first arrIndex
 * points, one pixel apart from XPoint, scaled between arrMin (at YPoint) and arrMax.
 */
public class VoltageView extends View {
	/**
	 * The slot is read from Config.detailBid once, when the view is built; SetInfo changes it
	 * after that.
	 */
	private int battery = Config.detailBid;
	private Paint paint = new Paint();

	public VoltageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(2);
	}

	public void SetInfo(int battery) {
		this.battery = battery;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// No voltage data has been stored yet, so nothing is drawn.
		if (Config.voltageArray == null)
			return;
		int[] volts = Config.voltageArray[battery];
		// Never more points than XLength, so the curve stays within the axis width.
		int count = Math.min(Config.arrIndex[battery], Config.XLength);
		// the curve uses the height above YPoint, less a margin of a tenth
		float scale = Config.YPoint * 0.9f
				/ Math.max(1, Config.arrMax[battery] - Config.arrMin[battery]);
		// Each segment joins a point to the one before it, so fewer than two points draw nothing.
		for (int i = 1; i < count; i++) {
			canvas.drawLine(Config.XPoint + i - 1, Config.YPoint - (volts[i - 1] - Config.arrMin[battery]) * scale,
					Config.XPoint + i, Config.YPoint - (volts[i] - Config.arrMin[battery]) * scale, paint);
		}
	}
}
