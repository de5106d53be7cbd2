package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding menu library (not served by any registry here):
 * the menu (behind) view lies under the content (above) view; showing the menu
 * slides the content aside, leaving the behind offset of it visible.
 * Touch modes, shadow and fade are kept but not drawn.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;
	private int shadowWidth;
	private float fadeDegree;
	private int touchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void showContent() {
		above.setTranslationX(0);
		behind.setVisibility(View.GONE);
	}

	public void toggle() {
		if (behind.getVisibility() == View.VISIBLE) {
			showContent();
		} else {
			behind.setVisibility(View.VISIBLE);
			// Moves the content at once, with no scroll animation as in the library, and nothing
			// here opens the menu by a drag.
			above.setTranslationX(getWidth() - behindOffset);
		}
	}
}
