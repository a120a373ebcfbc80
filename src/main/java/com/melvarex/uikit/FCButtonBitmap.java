/*
 * Draws one drawable resource across the whole view and keeps it in step with the view's drawable
 * state; being clickable lets presses change that state.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A clickable view showing a drawable resource stretched to its bounds. A state list drawable
 * follows the pressed state.
 */
public class FCButtonBitmap extends View {

	private Drawable m_oDrawable;

	public FCButtonBitmap(Context a_oContext, int a_nResID) {
		super(a_oContext);
		m_oDrawable = a_oContext.getResources().getDrawable(a_nResID);
		setClickable(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (m_oDrawable.isStateful()) {
			m_oDrawable.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas a_oCanvas) {
		// Bounds are set at each draw, so a size change needs no extra hook.
		m_oDrawable.setBounds(0, 0, getWidth(), getHeight());
		m_oDrawable.draw(a_oCanvas);
	}
}
