/*
 * Text span that paints its text in the color given to the constructor with no underline; onClick
 * does nothing, so subclasses supply the click behavior.
 */
package com.vallelin.work.custom;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ColorClickableSpan extends ClickableSpan {
	private int color;
	private boolean underlined;
	
	public ColorClickableSpan(int color) {
		this.color = color;
		this.underlined = false;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(underlined);
	}

	@Override
	public void onClick(View widget) {
	}
}
