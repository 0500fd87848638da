package com.seldevik.a;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Floor-bounce animation: the view jumps up from where it stands and falls back, bounces times
 * per run, each jump heightRatio times its own height.
 */
public class FloorBounceAnimation extends Animation {

	private final float heightRatio;
	private final int bounces;
	private int height;

	public FloorBounceAnimation(float heightRatio, int bounces) {
		this.heightRatio = heightRatio;
		this.bounces = bounces;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		this.height = height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float phase = interpolatedTime * bounces;
		phase -= (int) phase;
		// a parabola: 0 on the floor at the start and end of a jump, 1 at its top
		float rise = 4 * phase * (1 - phase);
		t.getMatrix().setTranslate(0, -rise * heightRatio * height);
	}
}
