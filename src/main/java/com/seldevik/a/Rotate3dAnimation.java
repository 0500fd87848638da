/*
 * An Animation that moves an angle linearly from fromDegrees to toDegrees and applies it through a
 * Camera turned about the X or the Y axis, pivoting on (centerX, centerY). The Camera is created
 * in initialize, so applyTransformation depends on initialize having run first. Each frame
 * rebuilds the transformation matrix from scratch, so no state carries over between frames.
 */
package com.seldevik.a;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotate-in-three-dimensions animation: turns the view about its X or Y axis through a centre
 * point, pushed back by depthZ at the end (reverse) or at the start.
 */
public class Rotate3dAnimation extends Animation {

	public enum Axis {
		X, Y
	}

	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float depthZ;
	private final boolean reverse;
	/**
	 * Y unless setAxis is called before the animation starts.
	 */
	private Axis axis = Axis.Y;
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	public void setAxis(Axis axis) {
		this.axis = axis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		camera.save();
		// The Z offset runs from 0 up to depthZ when reverse is true, and from depthZ down to 0
		// otherwise; with depthZ 300 at time 0.25 that gives 75 and 225.
		camera.translate(0, 0, depthZ * (reverse ? interpolatedTime : 1 - interpolatedTime));
		if (axis == Axis.X) {
			camera.rotateX(degrees);
		} else {
			camera.rotateY(degrees);
		}
		camera.getMatrix(matrix);
		// save and restore undo this frame's translate and rotate, so the next frame starts from
		// an unmoved camera.
		camera.restore();
		// Moving the centre to the origin before the rotation and back after it makes the turn
		// pivot on the centre instead of the view's top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
