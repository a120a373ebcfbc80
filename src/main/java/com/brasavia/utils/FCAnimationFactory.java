/*
 * Builds a two-part 3D flip between two views. flipAnimation makes one FlipAnimation that turns
 * the outgoing view to edge-on, and one that starts half the duration later and turns the incoming
 * view from edge-on to flat. Each FlipAnimation interpolates an angle and applies it through a
 * Camera around the view's centre.
 */
package com.brasavia.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class FCAnimationFactory {

	/**
	 * Direction of a flip around the vertical axis: the degrees the outgoing view turns to, and
	 * the degrees the incoming view turns from.
	 */
	public enum FlipDirection {
		/**
		 * At 90 and -90 degrees both views are edge-on at the switch, so the swap is not visible.
		 */
		LEFT_RIGHT(90, -90);

		private final float outEndDegrees;
		private final float inStartDegrees;

		FlipDirection(float outEndDegrees, float inStartDegrees) {
			this.outEndDegrees = outEndDegrees;
			this.inStartDegrees = inStartDegrees;
		}
	}

	/**
	 * The two halves of a 3D flip from fromView to toView. [0] turns fromView from flat to edge-on
	 * in the first half of the duration; [1] turns toView from edge-on to flat in the second half
	 * (it starts at once, held edge-on, so its onAnimationStart comes at the beginning). The
	 * caller starts [0] on fromView and [1] on toView, and handles the visibilities.
	 */
	public static Animation[] flipAnimation(View fromView, View toView, FlipDirection dir, long duration, Interpolator interpolator) {
		Animation[] result = new Animation[2];

		Animation outFlip = new FlipAnimation(0, dir.outEndDegrees);
		// Halves use integer milliseconds: 501 ms gives 250 each, and the second half starts at
		// 250.
		outFlip.setDuration(duration / 2);
		outFlip.setFillAfter(true);
		outFlip.setInterpolator(interpolator);
		result[0] = outFlip;

		Animation inFlip = new FlipAnimation(dir.inStartDegrees, 0);
		inFlip.setDuration(duration / 2);
		inFlip.setStartOffset(duration / 2);
		inFlip.setFillBefore(true);
		inFlip.setFillAfter(true);
		inFlip.setInterpolator(interpolator);
		result[1] = inFlip;

		return result;
	}

	/**
	 * Turns a view around its vertical centre line, in perspective.
	 */
	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private float centerX;
		private float centerY;
		private Camera camera;

		public FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
			camera = new Camera();
			// The camera stays farther than half the width (the default is 8 inches of 72 px), so
			// the near edge of a wide view never passes it while turning.
			camera.setLocation(0, 0, -Math.max(8f, width / 72f));
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// interpolatedTime has already passed through the interpolator; going from -90 to 0, a
			// value of 0.5 gives -45.
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();

			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// Camera rotates around the origin, so the centre is moved there first and back
			// afterwards: preTranslate acts before the rotation, postTranslate after it.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
