/*
 * Tests GooNative's mesh code directly. mesh() gives setVertexBuffer a direct, native-order buffer
 * of 21 x 21 vertices (x, y, z) for a 20 x 20 grid with the screen and image sizes, and
 * resetEffect lays the vertices out in it. Drags are set with physicsVertexMoveEffect, each
 * physicsApplyEffect step returns how far it moved, and applyEffect follows the last step. All
 * tests share the one gn instance, building a new mesh each time.
 */
package com.torvifen.goo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mesh rules of libGooNative, on a 20 x 20 grid as GooRenderer hands it over. */
@RunWith(RobolectricTestRunner.class)
public class GooNativeTest {
	private final GooNative gn = new GooNative();

	private FloatBuffer mesh(int screenW, int screenH, int imageW, int imageH) {
		// 21 * 21 * 3 floats * 4 bytes = 5292 bytes.
		FloatBuffer b = ByteBuffer.allocateDirect(21 * 21 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		gn.setVertexBuffer(b, 20, 20, screenW, screenH, imageW, imageH);
		gn.resetEffect();
		return b;
	}

	private static float x(FloatBuffer b, int i, int j) {
		return b.get(3 * (i + 21 * j));
	}

	private static float y(FloatBuffer b, int i, int j) {
		return b.get(3 * (i + 21 * j) + 1);
	}

	/** Steps until a step moves less than 1e-4, as the effect thread does; returns the steps. */
	private int relax(int timeSkew) {
		int steps = 1;
		while (gn.physicsApplyEffect(timeSkew) > 0.0001f)
			steps++;
		gn.applyEffect();
		return steps;
	}

	@Test
	public void theGridIsLaidOutEvenlyWithinTheImagesAspect() {
		// Screen 100 x 100, image 400 x 100: the image fills the width, and its height of 0.25 is
		// centred from 0.375 to 0.625. Vertex (3, 7) lands at x 3 / 20 = 0.15, y 0.375 + 0.25 * 7
		// / 20 = 0.4625, z 0.5.
		FloatBuffer wide = mesh(100, 100, 400, 100); // a quarter as high as wide: full width
		gn.reCalculateActualDimensions();
		assertEquals(0f, gn.getMinX(), 1e-6);
		assertEquals(1f, gn.getMaxX(), 1e-6);
		assertEquals(0.375f, gn.getMinY(), 1e-6);
		assertEquals(0.625f, gn.getMaxY(), 1e-6);
		assertEquals(0.15f, x(wide, 3, 7), 1e-6);
		assertEquals(0.375f + 0.25f * 7 / 20, y(wide, 3, 7), 1e-6);
		assertEquals(0.5f, wide.get(3 * (3 + 21 * 7) + 2), 0f);

		// Screen 200 x 100, image 100 x 400: at 100 px high the image is 25 px wide, 0.125 of the
		// width, so x runs from 0.4375 to 0.5625.
		FloatBuffer tall = mesh(200, 100, 100, 400); // on a wide screen: full height
		assertEquals(0.4375f, x(tall, 0, 0), 1e-6);
		assertEquals(0.5625f, x(tall, 20, 20), 1e-6);
		assertEquals(0f, y(tall, 0, 0), 1e-6);
		assertEquals(1f, y(tall, 20, 20), 1e-6);
	}

	@Test
	public void aDragsReachIsLimitedToItsRadiusAndItsMoveToTheLimit() {
		FloatBuffer b = mesh(100, 100, 100, 100);
		gn.physicsSetParams(1, 0.9f);
		// A drag from (0.5, 0.5) to (0.6, 0.5) with radius 0.15 and limit 0.02; vertex (13, 10) at
		// x 0.65 sits on the radius and stays put.
		gn.physicsVertexMoveEffect(0.5f, 0.5f, 0.6f, 0.5f, 0.15f, 0.02f, false, 1.0f);
		relax(1);
		assertEquals(0.52f, x(b, 10, 10), 2e-4); // 0.1 asked, 0.02 allowed
		assertTrue(x(b, 12, 10) > 0.6f && x(b, 12, 10) < 0.6f + 0.02f); // 0.1 away: less
		assertEquals(0.65f, x(b, 13, 10), 0f); // 0.15 away: out of reach
		assertEquals(0.5f, x(b, 10, 13), 0f);
		assertEquals(0.65f, y(b, 10, 13), 0f);
		assertEquals(0.5f, y(b, 10, 10), 0f); // moved along the drag only
	}

	@Test
	public void relaxationConvergesKeepingADragAndSpringsBackInPlay() {
		FloatBuffer b = mesh(100, 100, 100, 100);
		// Strong carry-on (600, 10) must still settle within 300 steps; after switching back to
		// (1, 0.9), relax(0) must return the centre to about 0.5.
		gn.physicsSetParams(600, 10f);
		gn.physicsVertexMoveEffect(0.5f, 0.5f, 0.52f, 0.5f, 0.15f, 0.02f, false, 1.0f);
		assertTrue(relax(1) < 300);
		assertEquals(0.52f, x(b, 10, 10), 3e-4);

		gn.physicsSetParams(1, 0.9f);
		relax(0);
		assertEquals(0.5f, x(b, 10, 10), 2e-3);
	}

	@Test
	public void physicsSetParamsSetsHowLongAndHowStronglyMotionCarriesOn() {
		float[] secondStep = new float[3];
		int[] depth = { 0, 1, 1 };
		float[] coef = { 0.9f, 0.9f, 9f };
		for (int k = 0; k < 3; k++) {
			mesh(100, 100, 100, 100);
			gn.physicsSetParams(depth[k], coef[k]);
			gn.physicsVertexMoveEffect(0.5f, 0.5f, 0.52f, 0.5f, 0.15f, 0.02f, false, 1.0f);
			// Each run's first step moves 0.01. The second is 0.005 with depth 0, 0.005 + 0.01 *
			// 0.9 / 1.9 ≈ 0.00974 with depth 1 and coef 0.9, and 0.014 with coef 9.
			assertEquals(0.01f, gn.physicsApplyEffect(1), 1e-6); // half the way
			secondStep[k] = gn.physicsApplyEffect(1);
		}
		assertEquals(0.005f, secondStep[0], 1e-6); // no inertia: half the rest
		assertEquals(0.005f + 0.01f * 0.9f / 1.9f, secondStep[1], 1e-6);
		assertEquals(0.005f + 0.01f * 0.9f, secondStep[2], 1e-6);
	}
}
