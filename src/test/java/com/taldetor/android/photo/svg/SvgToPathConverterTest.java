/*
 * Checks SvgToPathConverter's path-data parser and document reader by outline geometry, not by the
 * path's command list. Each path is flattened with Path.approximate. It is then compared by its
 * tight bounds, or point by point against an equivalent spelling, and Region fills test which side
 * of an edge is inside. The document tests read the converter's static svgWidth, svgHeight and
 * path fields, so those hold the result of the latest parseSvg2Dom. The last tests go through
 * CollageCropShape and Svg.
 */
package com.taldetor.android.photo.svg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Environment;

import com.taldetor.android.photo.collage.CollageCropShape;
import com.taldetor.android.photo.collage.CollageRes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SvgToPathConverterTest {

	/**
	 * A fresh Path per string keeps each outline separate from the others.
	 */
	private static Path path(String d) {
		Path p = new Path();
		SvgToPathConverter.parsePathData(d, p);
		return p;
	}

	/** Tight bounds of the outline (computeBounds would include the control points). */
	private static RectF bounds(Path p) {
		// approximate returns triples of (fraction, x, y), so x and y sit at offsets 1 and 2; an
		// error of 0.01 keeps curve extremes well inside the 0.05 tolerance used below.
		float[] points = p.approximate(0.01f);
		// Seeded from the first point rather than an empty RectF, whose union would always take in
		// the origin.
		RectF r = new RectF(points[1], points[2], points[1], points[2]);
		for (int i = 0; i < points.length; i += 3) r.union(points[i + 1], points[i + 2]);
		return r;
	}

	private static void assertBounds(float l, float t, float r, float b, Path p) {
		RectF bounds = bounds(p);
		assertArrayEquals(new float[]{l, t, r, b}, new float[]{bounds.left, bounds.top, bounds.right, bounds.bottom}, 0.05f);
	}

	/** The same outline written absolute and relative gives the same points. */
	private static void assertSameOutline(String absolute, String relative) {
		// Both paths must flatten to the same number of points, so the relative spelling has to
		// produce segments of the same kind and order, not just the same shape.
		assertArrayEquals(path(absolute).approximate(0.1f), path(relative).approximate(0.1f), 0.001f);
	}

	@Test
	public void linesAbsoluteRelativeAndImplicit() {
		// V and H take one coordinate and keep the other from the current point: V90 runs from
		// (90,10) to (90,90), H10 from there to (10,90).
		assertBounds(10, 10, 90, 90, path("M10 10 L90 10 V90 H10 Z"));
		assertSameOutline("M10 10 L90 10 V90 H10 Z", "m10 10 l80 0 v80 h-80 z");
		// Pairs after M are lines; numbers may run together.
		assertSameOutline("M0,0 L10,-5.5 L0.5,20", "M0 0 10-5.5.5 20");
	}

	@Test
	public void curvesAndTheirSmoothForms() {
		// A cubic from 0 to 100 with both controls at 100 peaks at 3/4 of them.
		assertBounds(0, 0, 100, 75, path("M0 0 C0 100 100 100 100 0"));
		assertSameOutline("M0 0 C0 100 100 100 100 0", "m0 0 c0 100 100 100 100 0");
		// S reflects the previous control point: the second hump is mirrored.
		assertBounds(0, -37.5f, 100, 37.5f, path("M0 0 C0 50 50 50 50 0 S100 -50 100 0"));
		// The relative s50 -50 50 0 is measured from (50,0), the end of the first cubic, which
		// gives the absolute S100 -50 100 0.
		assertSameOutline("M0 0 C0 50 50 50 50 0 S100 -50 100 0", "M0 0 c0 50 50 50 50 0 s50 -50 50 0");
		// A quadratic peaks at half its control's height: a control at y 100 gives a top of 50.
		assertBounds(0, 0, 100, 50, path("M0 0 Q50 100 100 0"));
		// T reflects the quadratic control likewise.
		assertBounds(0, -25, 100, 25, path("M0 0 Q25 50 50 0 T100 0"));
		// t50 0 from (50,0) ends at (100,0); the reflected control is (75,-50), so the second hump
		// reaches -25.
		assertSameOutline("M0 0 Q25 50 50 0 T100 0", "m0 0 q25 50 50 0 t50 0");
	}

	@Test
	public void arcsTakeFlagsAndRadiiAsWritten() {
		// Sweep 1 from left to right runs over the top, sweep 0 under the bottom.
		assertBounds(0, 0, 100, 50, path("M0 50 A50 50 0 0 1 100 50"));
		// Only the sweep flag differs from the line above, which puts the half circle below the
		// chord at y 50.
		assertBounds(0, 50, 100, 100, path("M0 50 A50 50 0 0 0 100 50"));
		// The large arc goes three quarters round.
		assertBounds(0, 0, 100, 100, path("M50 0 A50 50 0 1 1 0 50"));
		assertSameOutline("M0 50 A50 50 0 0 1 100 50", "m0 50 a50 50 0 0 1 100 0");
		// Flags written without separators; radii too small are scaled up to reach the end.
		assertBounds(0, 0, 50, 50, path("M0 50a50 50 0 0150 -50"));
		// Radius 10 cannot span the 100-wide chord, so it grows to 50, giving the same half circle
		// as the first arc.
		assertBounds(0, 0, 100, 50, path("M0 50 A10 10 0 0 1 100 50"));
		// A rotated ellipse: its long axis along the diagonal.
		RectF rotated = bounds(path("M0 0 A50 20 45 1 1 0 0.01 Z"));
		// The end lies 0.01 from the start, so the large arc is nearly the whole ellipse; tilted
		// 45 degrees, its bounds come out square within half a unit.
		assertEquals(rotated.width(), rotated.height(), 0.5f);
	}

	@Test
	public void closeReturnsToTheSubpathStart() {
		// After z the relative line starts from (10,10), not from (10,90).
		assertBounds(0, 0, 90, 90, path("M10 10 h80 v80 z l-10 -10"));
		Region region = new Region();
		// The triangle (10,10), (90,10), (90,90) closed by Z lies above the diagonal, so (80,30)
		// is inside and (30,80) is not; the trailing M0 0 draws nothing.
		region.setPath(path("M10 10 H90 V90 Z M0 0"), new Region(0, 0, 100, 100));
		assertTrue(region.contains(80, 30));
		assertFalse(region.contains(30, 80));
	}

	@Test
	public void documentSizeViewBoxShapesAndGroupTransforms() {
		// The viewBox of 50 is drawn at 100px, a scale of 2: the rect shifted 10 right ends at x
		// 30, which becomes 60, and the circle's bottom at 45 becomes 90.
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 50 50' width='100px' height='100px'>"
				+ "<g transform='translate(10 0)'><rect x='0' y='0' width='20' height='10'/></g>"
				+ "<circle cx='25' cy='40' r='5'/><polygon points='0,20 5,20 5,25'/></svg>";
		new SvgToPathConverter().parseSvg2Dom(new ByteArrayInputStream(svg.getBytes()));
		// The document size comes from width and height with the px unit dropped, not from the
		// viewBox.
		assertEquals(100, SvgToPathConverter.svgWidth);
		assertEquals(100, SvgToPathConverter.svgHeight);
		assertBounds(0, 0, 60, 90, SvgToPathConverter.path);
		Region region = new Region();
		region.setPath(SvgToPathConverter.path, new Region(0, 0, 100, 100));
		// (40,10) lies in the scaled rect and (50,80) is the circle's scaled centre; (30,60), at
		// (15,30) in the drawing, falls between the shapes.
		assertTrue(region.contains(40, 10));
		assertTrue(region.contains(50, 80));
		assertFalse(region.contains(30, 60));
	}

	@Test
	public void cropShapeHasTheOutlineAndSizeOfItsFile() {
		// crop_shape_6 is the diamond m50 0 l50 50 -50 50 -50 -50 z in a 100x100 drawing.
		new SvgToPathConverter().parseSvg2Dom(RuntimeEnvironment.getApplication().getResources().openRawResource(CollageRes.shape[5]));
		assertEquals(100, SvgToPathConverter.svgWidth);
		assertEquals(100, SvgToPathConverter.svgHeight);
		assertBounds(0, 0, 100, 100, SvgToPathConverter.path);

		// As the collage crop uses it: 200 px square centred on (200,200).
		CollageCropShape shape = new CollageCropShape(RuntimeEnvironment.getApplication(), CollageRes.shape[5], new Rect(0, 0, 400, 400), 200, 200, 200, true);
		// As the comment above says, the 100-unit drawing is scaled to 200 px and centred, so it
		// spans 100 to 300 on both axes.
		assertBounds(100, 100, 300, 300, shape.mainPath);
		Region region = new Region();
		region.setPath(shape.mainPath, new Region(0, 0, 400, 400));
		assertTrue(region.contains(200, 200));
		// With corners at (100,200), (200,100), (300,200) and (200,300), the point (110,200) lies
		// just inside the left corner; (110,110) is 180 from the centre in x plus y, past the
		// diamond's 100.
		assertTrue(region.contains(110, 200));
		assertFalse(region.contains(110, 110));
	}

	@Test
	public void svgClipArtDrawsFillsAndStrokesInTheirColours() throws Exception {
		// Svg reads from a File, so the drawing is first written to the emulated external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "clipart.svg");
		FileWriter writer = new FileWriter(file);
		// The group's red fill reaches the first rect; the second rect's style replaces it with no
		// fill and a 4-wide blue stroke; the circle is lime at half opacity over the red.
		writer.write("<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
				+ "<g fill='#f00'><rect width='20' height='20'/>"
				+ "<rect x='20' width='20' height='20' style='fill:none;stroke:rgb(0,0,255);stroke-width:4'/></g>"
				+ "<circle cx='10' cy='10' r='5' fill='lime' opacity='0.5'/></svg>");
		writer.close();
		Svg svg = new Svg(RuntimeEnvironment.getApplication(), file);
		assertEquals(40, svg.getOrigWidth());
		assertEquals(20, svg.getOrigHeight());
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		svg.drawSvg(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel(2, 2));
		// A 4-wide stroke is centred on the rect's edge, so y 1 lies in its inner half, while the
		// unfilled middle at (30,10) stays transparent.
		assertEquals(Color.BLUE, bitmap.getPixel(30, 1));
		assertEquals(0, bitmap.getPixel(30, 10));
		int half = bitmap.getPixel(10, 10);
		// Lime at 0.5 over red gives about 0x80 in both red and green; 2 is allowed for rounding.
		assertEquals(0x80, Color.red(half), 2);
		assertEquals(0x80, Color.green(half), 2);
	}
}
