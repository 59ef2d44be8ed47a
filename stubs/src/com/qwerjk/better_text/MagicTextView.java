package com.qwerjk.better_text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the third-party outlined label com.qwerjk.better_text.MagicTextView: a TextView
 * whose text is first drawn as an outline with the stroke that setStroke sets, then filled on top.
 */
public class MagicTextView extends TextView {

	private float strokeWidth;
	private int strokeColor;
	private Paint.Join strokeJoin;
	private float strokeMiter;
	private boolean drawingStroke;

	public MagicTextView(Context context, AttributeSet attrs) {
		// Stroke attributes in the layout XML are ignored; the library reads them here, this takes
		// only setStroke.
		super(context, attrs);
	}

	public void setStroke(float width, int color, Paint.Join join, float miter) {
		strokeWidth = width;
		strokeColor = color;
		strokeJoin = join;
		strokeMiter = miter;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeWidth > 0) {
			// TextView paints with its current text colour, so the stroke colour is swapped in for
			// one pass and the redraw that the swap asks for is held back.
			ColorStateList fill = getTextColors();
			TextPaint paint = getPaint();
			drawingStroke = true;
			setTextColor(strokeColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeJoin(strokeJoin);
			paint.setStrokeMiter(strokeMiter);
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			setTextColor(fill);
			drawingStroke = false;
		}
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		if (!drawingStroke)
			super.invalidate();
	}
}
