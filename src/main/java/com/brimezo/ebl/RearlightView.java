/*
 * Draws a full-screen light: a translucent pulsing colour over the black view background, with a
 * path of stripes on top. Each onDraw reads the clock, so the motion advances only when something
 * redraws the view. ON scrolls chevron bands downward, while OFF shows the same bands still and
 * dim. The blink modes scroll arrows sideways in another base colour until onDraw reverts them to
 * ON after 3 s. setAcceleration keeps a fast and a slow moving average, and in ON their difference
 * sets how bright the stripes are.
 */
package com.brimezo.ebl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class RearlightView extends View {
	
	public enum Mode { OFF, ON, BLINK_LEFT, BLINK_RIGHT };
	
	public RearlightView(Context context, AttributeSet attrs, int def_style_attr) {
		super(context, attrs, def_style_attr);
		setBackgroundColor(Color.BLACK);
	}
	
	public RearlightView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setMode(Mode mode) {
		this.mode = mode;
		if(mode == Mode.BLINK_LEFT || mode == Mode.BLINK_RIGHT)
			blink_start = System.currentTimeMillis();
	}
	public Mode getMode() { return mode; }
	private Mode mode = Mode.OFF;
	private long blink_start = 0;
	
	public void setAcceleration(float acceleration) {
		float accel_pos = Math.max(acceleration, 0.F);
		// The first sample seeds the slow average while the fast one starts from 0; for example,
		// two readings of 10 give acceleration 2 then 3.6, while the average stays at 10.
		if (Float.isNaN(this.acceleration_avg)) {
			this.acceleration_avg = accel_pos;
		} else {
			this.acceleration_avg = 0.15F * accel_pos + this.acceleration_avg * 0.85F;
		}
		this.acceleration = 0.2F * accel_pos + this.acceleration * 0.8F;
	}
	// smoothed acceleration and its slower moving average
	private float acceleration, acceleration_avg = Float.NaN;
	
	@Override
	protected void onDraw(Canvas c) {
		// The mode changes inside drawing, so getMode reports ON only after a redraw more than 3 s
		// in.
		if((mode == Mode.BLINK_LEFT || mode == Mode.BLINK_RIGHT) && System.currentTimeMillis() - blink_start > 3000)
			mode = Mode.ON; // switch off blinking after 3 seconds
		// The black background set in the constructor shows through this colour's alpha, so the
		// alpha sets the brightness.
		c.drawColor(getBackgroundColor());
		updateArrowShapes();
		
		paint.setColor(getForegroundColor());
		c.drawPath(path, paint);
	}
	
	private int getForegroundColor() {
		float accel_diff = acceleration - acceleration_avg;
		float accel_fak;
		switch(mode) {
		case OFF: accel_fak = 0.32F; break;
		case BLINK_LEFT: case BLINK_RIGHT: accel_fak = 1.F; break;
		// A difference of 0 gives 0.1, or alpha 25, and 0.3 or more saturates at 255; before any
		// sample the difference is NaN, and the int cast turns it into alpha 0.
		default: accel_fak = Math.max(3.F * accel_diff, 0.F) + 0.1F; break;
		}
		int fgnd_alpha = Math.max(Math.min((int)(255.F*accel_fak), 255), 0);
		return fgnd_alpha << 24 | getBaseColor() & 0x00ffffff;
	}
	private int getBackgroundColor() {
		int millis = (int)(System.currentTimeMillis()%1000);
		float pulse_fak;
		switch(mode) {
		case OFF: pulse_fak = 0.3F; break;
		// The cosine has a 1 s period and swings between 0.1 and 0.9, giving alpha 229 on each
		// full second and 25 half a second later.
		default: pulse_fak = 0.5F + (float)Math.cos(millis * 2*Math.PI / 1000) * 0.4F; break;
		}
		return (int)(255.F*pulse_fak) << 24 | getBaseColor() & 0x00ffffff;
	}
	private int getBaseColor() {
		switch(mode) {
		case BLINK_LEFT: case BLINK_RIGHT: 
				return 0xffffb000;
		default: 
				return Color.RED;
		}
	}

	private final Path path = new Path();
	private void updateArrowShapes() {
		int millis = (int) (System.currentTimeMillis()%1000);
		int w = getWidth(), h = getHeight();
		// For example, a 480x720 view gives stripeh 100 and stripew 200.
		int stripeh = w/8 + w/12;
		int stripew = h/6 + h/9;
		path.rewind();
		switch(mode) {
		case BLINK_LEFT:
			// The loop runs cnt+1 times; at 480x720 that makes 5 arrows 200 apart, enough to cover
			// the width after a shift of up to one stripe.
			int cnt = w/stripew + 2;
			for(int i = 0; i <= cnt; ++i) {
				path.rMoveTo(h/6,0);
				path.rLineTo(-h/6, h/2);
				path.rLineTo(h/6, h/2);
				path.rLineTo(h/6, 0);
				path.rLineTo(-h/6, -h/2);
				path.rLineTo(h/6, -h/2);
				path.close();
				// After close() a relative move starts from the chevron's first point.
				path.rMoveTo(stripew - h/6, 0);
			}
			// Shifts left by stripew over each second and then jumps back, which looks seamless
			// because the arrows repeat every stripew.
			path.offset(-(millis*stripew/1000),  0);
			break;
		case BLINK_RIGHT:
			cnt = w/stripew + 2;
			for(int i = 0; i <= cnt; ++i) {
				path.rLineTo(h/6, h/2);
				path.rLineTo(-h/6, h/2);
				path.rLineTo(h/6, 0);
				path.rLineTo(h/6, -h/2);
				path.rLineTo(-h/6, -h/2);
				path.close();
				path.rMoveTo(stripew, 0);
			}
			// The shift moves from -2 stripew to -stripew, so the arrows travel right.
			path.offset(millis*stripew/1000 - stripew*2,  0);
			break;
		default:
			cnt = h/stripeh + 2; // repeat over the whole screen
			for(int i = 0; i < cnt; ++i) {
				path.rLineTo(w/2, w/8);
				path.rLineTo(w/2, -w/8);
				path.rLineTo(0, w/8);
				path.rLineTo(-w/2, w/8);
				path.rLineTo(-w/2, -w/8);
				path.close();
				path.rMoveTo(0, stripeh);
			}
			// ON scrolls from -stripeh to 0 each second; the other modes stay fixed three quarters
			// of a stripe up.
			int ofs = millis*stripeh/1000 - stripeh;
			if(mode != Mode.ON)
				ofs = -stripeh*3/4;
			path.offset(0,  ofs );
		}
	}
	
}
