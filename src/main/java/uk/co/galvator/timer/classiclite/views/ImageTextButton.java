package uk.co.galvator.timer.classiclite.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An ImageButton that draws a word over its image, such as the lap number on the lap button. The
 * first word comes from android:text in the layout; setText replaces it. The word is also the
 * button's content description.
 */
public class ImageTextButton extends ImageButton {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text;

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ImageButton does not use android:text, so it is read here by hand. The TypedArray is
		// recycled once the word is taken.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		CharSequence word = a.getText(0);
		a.recycle();

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// 18 sp is converted to pixels, so the word follows the user's font scale.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics()));
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		// A missing attribute becomes "", so onDraw never hands null to drawText.
		setText(word == null ? "" : word.toString());
	}

	public void setText(String text) {
		this.text = text;
		setContentDescription(text);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Ascent is negative, so this centres the glyphs vertically. For example, height 100,
		// ascent -20 and descent 5 give y = 57.5.
		float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(text, getWidth() / 2f, y, paint);
	}

}
