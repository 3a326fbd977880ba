/*
 * Reads SVG markup into Android Path geometry. parseSvg2Dom merges every shape into the shared
 * static result. The package-level helpers (parseDocument, readSize, viewBoxMatrix, elementMatrix,
 * elementPath) are also used by Svg, which keeps shapes apart. Matrices flow from the root viewBox
 * down through each group's transform and are applied to a shape's Path once, at the leaf. Path
 * data and every number list are read through the single tokenizer behind numbers.
 */
package com.taldetor.android.photo.svg;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses an SVG document (DOM) into one Path holding every shape of the drawing, in the
 * drawing's own units with the origin at the top left. The result is left in the static fields
 * path, svgWidth and svgHeight; callers that parse on several threads read them inside a
 * synchronized (SvgToPathConverter.class) block around the parse.
 */
public class SvgToPathConverter {

	/**
	 * parseSvg2Dom assigns a new Path here rather than changing the previous one.
	 */
	public static Path path = new Path();
	public static int svgWidth = 0;
	public static int svgHeight = 0;

	public void parseSvg2Dom(InputStream is) {
		// Locking on the class matches the callers' block, so a reader never sees the path from
		// one parse with the size from another.
		synchronized (SvgToPathConverter.class) {
			// Built in a local and published at the end, so the static fields change only under
			// the lock.
			Path result = new Path();
			float[] size = {0, 0};
			try {
				Element root = parseDocument(is);
				size = readSize(root);
				addShapes(root, viewBoxMatrix(root, size), result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			path = result;
			svgWidth = (int) size[0];
			svgHeight = (int) size[1];
		}
	}

	static Element parseDocument(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace-unaware parsing keeps tag names as written, so a prefixed tag such as svg:path
		// does not match "path".
		factory.setNamespaceAware(false);
		try {
			return factory.newDocumentBuilder().parse(is).getDocumentElement();
		} finally {
			// The stream is closed here whether or not parsing succeeds.
			is.close();
		}
	}

	/**
	 * Style is not read here, so shapes with fill none or opacity 0 are merged into the result as
	 * well.
	 */
	private void addShapes(Element parent, Matrix matrix, Path result) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) children.item(i);
			Matrix m = elementMatrix(el, matrix);
			if (el.getTagName().equals("g")) {
				addShapes(el, m, result);
			} else {
				Path p = elementPath(el);
				if (p != null) {
					p.transform(m);
					// addPath copies the already transformed segments into the single result.
					result.addPath(p);
				}
			}
		}
	}

	/**
	 * The drawing's size from width and height, or from the viewBox where they are missing or
	 * given in percent.
	 */
	static float[] readSize(Element root) {
		// An empty or malformed viewBox yields fewer than 4 numbers and is ignored.
		float[] box = numbers(root.getAttribute("viewBox"));
		float w = length(root.getAttribute("width"));
		float h = length(root.getAttribute("height"));
		// For width="200" with viewBox="0 0 100 50" and no height, the size is 200 by 50.
		if (box.length == 4) {
			if (w <= 0) w = box[2];
			if (h <= 0) h = box[3];
		}
		return new float[]{w, h};
	}

	/** Maps the viewBox onto the size that readSize gave. */
	static Matrix viewBoxMatrix(Element root, float[] size) {
		Matrix m = new Matrix();
		float[] box = numbers(root.getAttribute("viewBox"));
		// Zero or negative box sizes would divide by zero, so they leave the identity matrix.
		if (box.length == 4 && box[2] > 0 && box[3] > 0) {
			// x and y are scaled independently. For viewBox "10 20 100 50" at size 200 by 100,
			// (10, 20) maps to (0, 0) and (110, 70) maps to (200, 100).
			m.setScale(size[0] / box[2], size[1] / box[3]);
			m.preTranslate(-box[0], -box[1]);
		}
		return m;
	}

	/** The parent's matrix followed by the element's own transform attribute. */
	static Matrix elementMatrix(Element el, Matrix parent) {
		// A copy, so the parent's matrix stays unchanged for the siblings.
		Matrix m = new Matrix(parent);
		String transform = el.getAttribute("transform");
		int start = 0;
		while (true) {
			// Each pass reads one name(args) item. A missing bracket ends the loop, and a missing
			// attribute reads as an empty string with no items.
			int open = transform.indexOf('(', start);
			int close = transform.indexOf(')', open + 1);
			if (open < 0 || close < 0) break;
			// Commas between items are stripped with the whitespace, so "translate(5),scale(2)"
			// reads the second name as scale.
			String name = transform.substring(start, open).replace(',', ' ').trim();
			float[] v = numbers(transform.substring(open + 1, close));
			// Starts as the identity, so an unknown name or a wrong argument count makes that item
			// a no-op.
			Matrix t = new Matrix();
			if (name.equals("matrix") && v.length == 6) {
				// SVG lists a b c d e f by column, while setValues takes rows, so the first row is
				// a, c, e and the second is b, d, f.
				t.setValues(new float[]{v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1});
			} else if (name.equals("translate") && v.length > 0) {
				// With one argument, ty is 0.
				t.setTranslate(v[0], v.length > 1 ? v[1] : 0);
			} else if (name.equals("scale") && v.length > 0) {
				// scale(2) with one argument scales both axes by 2.
				t.setScale(v[0], v.length > 1 ? v[1] : v[0]);
			} else if (name.equals("rotate") && v.length > 0) {
				// Three arguments rotate about (cx, cy). Angles stay in degrees, which
				// Matrix.setRotate expects.
				if (v.length == 3) t.setRotate(v[0], v[1], v[2]);
				else t.setRotate(v[0]);
			} else if (name.equals("skewX") && v.length > 0) {
				t.setSkew((float) Math.tan(Math.toRadians(v[0])), 0);
			} else if (name.equals("skewY") && v.length > 0) {
				t.setSkew(0, (float) Math.tan(Math.toRadians(v[0])));
			}
			// preConcat makes later items act on points first. In "translate(10) scale(2)", the
			// point (1, 0) is scaled to (2, 0) and then moved to (12, 0).
			m.preConcat(t);
			start = close + 1;
		}
		return m;
	}

	/** The outline of one shape element in its own units, or null for anything else. */
	static Path elementPath(Element el) {
		String tag = el.getTagName();
		Path p = new Path();
		if (tag.equals("path")) {
			// A missing d reads as an empty string, giving an empty Path that is still returned.
			parsePathData(el.getAttribute("d"), p);
		} else if (tag.equals("rect")) {
			float x = length(el.getAttribute("x")), y = length(el.getAttribute("y"));
			float w = length(el.getAttribute("width")), h = length(el.getAttribute("height"));
			float rx = length(el.getAttribute("rx")), ry = length(el.getAttribute("ry"));
			// A lone rx or ry is used for both; for example, rx="5" alone gives ry 5.
			if (!el.hasAttribute("rx")) rx = ry;
			if (!el.hasAttribute("ry")) ry = rx;
			RectF r = new RectF(x, y, x + w, y + h);
			// Radii are capped at half the side, so rx 30 on a 40-wide rect becomes 20.
			if (rx > 0 || ry > 0) p.addRoundRect(r, Math.min(rx, w / 2), Math.min(ry, h / 2), Path.Direction.CW);
			else p.addRect(r, Path.Direction.CW);
		} else if (tag.equals("circle")) {
			// Missing attributes read as 0, so a circle without r has radius 0.
			p.addCircle(length(el.getAttribute("cx")), length(el.getAttribute("cy")), length(el.getAttribute("r")), Path.Direction.CW);
		} else if (tag.equals("ellipse")) {
			float cx = length(el.getAttribute("cx")), cy = length(el.getAttribute("cy"));
			float rx = length(el.getAttribute("rx")), ry = length(el.getAttribute("ry"));
			p.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
		} else if (tag.equals("line")) {
			p.moveTo(length(el.getAttribute("x1")), length(el.getAttribute("y1")));
			// A line encloses no area, so only a stroke can show it.
			p.lineTo(length(el.getAttribute("x2")), length(el.getAttribute("y2")));
		} else if (tag.equals("polygon") || tag.equals("polyline")) {
			float[] v = numbers(el.getAttribute("points"));
			// Points are read in pairs and an odd trailing number is ignored, so "0,0 10,0 10"
			// gives a single segment.
			for (int i = 0; i + 1 < v.length; i += 2) {
				if (i == 0) p.moveTo(v[0], v[1]);
				else p.lineTo(v[i], v[i + 1]);
			}
			// Only polygon closes back to the first point; polyline stays open.
			if (tag.equals("polygon") && v.length >= 2) p.close();
		} else {
			// Containers other than g, such as defs or a nested svg, land here, so their children
			// are never visited.
			return null;
		}
		return p;
	}

	/**
	 * Adds the path data d (commands M, L, H, V, C, S, Q, T, A, Z, upper case absolute and lower
	 * case relative, with implicit repeats) to p.
	 */
	public static void parsePathData(String d, Path p) {
		ArrayList<Object> tokens = tokenize(d);
		// The current point, and the start of the subpath that Z returns to.
		float x = 0, y = 0, startX = 0, startY = 0;
		// The last control point, reflected by S and T.
		float ctrlX = 0, ctrlY = 0;
		char cmd = 'M', prev = ' ';
		int i = 0;
		while (i < tokens.size()) {
			// A number where a letter could stand repeats the previous command, so "L1 1 2 2"
			// draws two lines.
			if (tokens.get(i) instanceof Character) {
				cmd = (Character) tokens.get(i++);
			} else if (prev == 'M') {
				cmd = 'L';
			} else if (prev == 'm') {
				cmd = 'l';
			} else if (prev == ' ' || prev == 'Z' || prev == 'z') {
				break;
			}
			boolean rel = Character.isLowerCase(cmd);
			// Relative commands add the current point; at (10, 10), "l5 0" goes to (15, 10).
			float ox = rel ? x : 0, oy = rel ? y : 0;
			char c = Character.toUpperCase(cmd);
			if (c == 'Z') {
				p.close();
				x = startX;
				y = startY;
				ctrlX = x;
				ctrlY = y;
				prev = cmd;
				continue;
			}
			// Argument counts are 1 for H and V, 2 for M, L and T, 4 for S and Q, 6 for C and 7
			// for A.
			int count = "MLTHV".indexOf(c) >= 0 ? ("HV".indexOf(c) >= 0 ? 1 : 2) : (c == 'A' ? 7 : (c == 'C' ? 6 : 4));
			// If too few tokens remain, the parse ends and the incomplete command is dropped.
			if (i + count > tokens.size()) break;
			float[] v = new float[count];
			for (int k = 0; k < count; k++) {
				// A letter among the arguments also ends the parse at that point.
				if (!(tokens.get(i + k) instanceof Float)) return;
				v[k] = (Float) tokens.get(i + k);
			}
			i += count;
			// Case-folded, so S and T reflect after both the absolute and relative forms of their
			// curve family.
			char last = Character.toUpperCase(prev);
			switch (c) {
			case 'M':
				x = ox + v[0];
				y = oy + v[1];
				p.moveTo(x, y);
				startX = x;
				startY = y;
				break;
			case 'L':
				x = ox + v[0];
				y = oy + v[1];
				p.lineTo(x, y);
				break;
			case 'H':
				x = ox + v[0];
				p.lineTo(x, y);
				break;
			case 'V':
				y = oy + v[0];
				p.lineTo(x, y);
				break;
			case 'C':
				p.cubicTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3], ox + v[4], oy + v[5]);
				ctrlX = ox + v[2];
				ctrlY = oy + v[3];
				x = ox + v[4];
				y = oy + v[5];
				break;
			case 'S': {
				// Reflects the last control point about the current point. At (10, 10), after the
				// control point (8, 6), the first control point becomes (12, 14).
				float x1 = (last == 'C' || last == 'S') ? 2 * x - ctrlX : x;
				float y1 = (last == 'C' || last == 'S') ? 2 * y - ctrlY : y;
				p.cubicTo(x1, y1, ox + v[0], oy + v[1], ox + v[2], oy + v[3]);
				ctrlX = ox + v[0];
				ctrlY = oy + v[1];
				x = ox + v[2];
				y = oy + v[3];
				break;
			}
			case 'Q':
				p.quadTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3]);
				ctrlX = ox + v[0];
				ctrlY = oy + v[1];
				x = ox + v[2];
				y = oy + v[3];
				break;
			case 'T': {
				float x1 = (last == 'Q' || last == 'T') ? 2 * x - ctrlX : x;
				float y1 = (last == 'Q' || last == 'T') ? 2 * y - ctrlY : y;
				p.quadTo(x1, y1, ox + v[0], oy + v[1]);
				// T stores its implied control point so that a chain of T commands keeps
				// reflecting.
				ctrlX = x1;
				ctrlY = y1;
				x = ox + v[0];
				y = oy + v[1];
				break;
			}
			case 'A':
				// The arc starts from x and y before they are moved. Flags count as set when they
				// are nonzero.
				arcTo(p, x, y, v[0], v[1], v[2], v[3] != 0, v[4] != 0, ox + v[5], oy + v[6]);
				x = ox + v[5];
				y = oy + v[6];
				break;
			default:
				return;
			}
			// prev is set only after a command has drawn, which drives the implicit repeats above.
			prev = cmd;
		}
	}

	/**
	 * Numbers and command letters of path data. Numbers may run together ("1-2", "1.5.5") and
	 * arc flags may be single digits with no separator ("a5 5 0 011 1").
	 */
	private static ArrayList<Object> tokenize(String d) {
		ArrayList<Object> tokens = new ArrayList<Object>();
		int i = 0, n = d.length();
		char cmd = ' ';
		int argIndex = 0;
		while (i < n) {
			char ch = d.charAt(i);
			// e and E are left to the number scanner for exponents, so they never become commands.
			if (Character.isLetter(ch) && ch != 'e' && ch != 'E') {
				tokens.add(ch);
				cmd = Character.toUpperCase(ch);
				argIndex = 0;
				i++;
			} else if (Character.isDigit(ch) || ch == '-' || ch == '+' || ch == '.') {
				int start = i;
				// Within each group of 7 arc arguments, indexes 3 and 4 are flags read as one
				// character each, so "011" splits into 0, 1 and 1.
				boolean flag = cmd == 'A' && (argIndex % 7 == 3 || argIndex % 7 == 4);
				if (flag) {
					i++;
				} else {
					boolean dot = false, exp = false;
					// Only a leading sign is taken, so a later '-' starts the next number: "1-2"
					// gives 1 and -2.
					if (ch == '-' || ch == '+') i++;
					while (i < n) {
						char c = d.charAt(i);
						if (Character.isDigit(c)) {
							i++;
						} else if (c == '.' && !dot && !exp) {
							dot = true;
							i++;
						} else if ((c == 'e' || c == 'E') && !exp) {
							exp = true;
							i++;
							// The exponent may carry its own sign, as in "1e-3".
							if (i < n && (d.charAt(i) == '-' || d.charAt(i) == '+')) i++;
						} else {
							break;
						}
					}
				}
				tokens.add(Float.parseFloat(d.substring(start, i)));
				argIndex++;
			} else {
				// Spaces, commas, brackets, percent signs and other symbols only separate tokens.
				i++;
			}
		}
		return tokens;
	}

	/**
	 * An elliptical arc from (x0, y0) to (x, y), converted to the centre form of SVG 1.1 appendix
	 * F.6 and drawn as cubic curves of at most 90 degrees each.
	 */
	private static void arcTo(Path p, float x0, float y0, float rx, float ry, float angle, boolean largeArc, boolean sweep, float x, float y) {
		// Identical endpoints draw nothing. This also keeps den below from being 0.
		if (x0 == x && y0 == y) return;
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		// A zero radius degrades to a straight line.
		if (rx == 0 || ry == 0) {
			p.lineTo(x, y);
			return;
		}
		double phi = Math.toRadians(angle);
		double cos = Math.cos(phi), sin = Math.sin(phi);
		double dx = (x0 - x) / 2.0, dy = (y0 - y) / 2.0;
		// The half-chord rotated into the ellipse's axes.
		double x1 = cos * dx + sin * dy, y1 = -sin * dx + cos * dy;
		double lambda = (x1 * x1) / (rx * rx) + (y1 * y1) / (ry * ry);
		// If lambda is above 1, the radii cannot span the chord, so they grow by sqrt(lambda)
		// until they just fit. For example, radii 1 across a chord of 4 become 2.
		if (lambda > 1) {
			rx *= Math.sqrt(lambda);
			ry *= Math.sqrt(lambda);
		}
		double num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
		double den = rx * rx * y1 * y1 + ry * ry * x1 * x1;
		// max(0, ...) absorbs rounding that can leave num slightly negative after the radii are
		// scaled.
		double coef = Math.sqrt(Math.max(0, num / den));
		// The sign chooses which of the two possible centres matches the requested large-arc and
		// sweep pair.
		if (largeArc == sweep) coef = -coef;
		double cx1 = coef * rx * y1 / ry, cy1 = -coef * ry * x1 / rx;
		double cx = cos * cx1 - sin * cy1 + (x0 + x) / 2.0;
		double cy = sin * cx1 + cos * cy1 + (y0 + y) / 2.0;
		double theta = Math.atan2((y1 - cy1) / ry, (x1 - cx1) / rx);
		double delta = Math.atan2((-y1 - cy1) / ry, (-x1 - cx1) / rx) - theta;
		// A full turn is added or removed so that delta is positive when sweep is set and negative
		// when it is not.
		if (sweep && delta < 0) delta += 2 * Math.PI;
		if (!sweep && delta > 0) delta -= 2 * Math.PI;
		// One cubic per started quarter turn, so a half circle takes 2. The 1e-6 keeps an exact 90
		// degrees from rounding up to two segments.
		int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-6);
		double step = delta / segments;
		// The handle length for a cubic spanning an arc of angle step is 4/3 * tan(step/4), which
		// is about 0.5523 for 90 degrees.
		double k = 4.0 / 3.0 * Math.tan(step / 4);
		for (int s = 0; s < segments; s++) {
			double a1 = theta + s * step, a2 = a1 + step;
			double e1x = Math.cos(a1), e1y = Math.sin(a1), e2x = Math.cos(a2), e2y = Math.sin(a2);
			// Unit-circle control points: each end is pushed along its tangent by k, then scaled
			// by the radii, rotated by phi and moved onto the centre.
			double[] pts = {e1x - k * e1y, e1y + k * e1x, e2x + k * e2y, e2y - k * e2x, e2x, e2y};
			float[] out = new float[6];
			for (int j = 0; j < 6; j += 2) {
				double ux = rx * pts[j], uy = ry * pts[j + 1];
				out[j] = (float) (cos * ux - sin * uy + cx);
				out[j + 1] = (float) (sin * ux + cos * uy + cy);
			}
			if (s == segments - 1) {
				// The last end snaps to the exact target, so rounding leaves no gap before the
				// next command.
				out[4] = x;
				out[5] = y;
			}
			p.cubicTo(out[0], out[1], out[2], out[3], out[4], out[5]);
		}
	}

	/** A length in user units: "12", "12px", "12.5pt" all give their number; "" and "100%" give 0. */
	static float length(String s) {
		// Percentages have no reference size here, so they read as 0, which readSize treats as
		// absent.
		if (s == null || s.length() == 0 || s.endsWith("%")) return 0;
		float[] v = numbers(s);
		return v.length > 0 ? v[0] : 0;
	}

	/** Every number of a list separated by spaces and commas, as in points and viewBox. */
	static float[] numbers(String s) {
		// Letter tokens are dropped, so "10px" gives 10 and "rgb(1, 2, 3)" gives 1, 2 and 3.
		ArrayList<Object> tokens = tokenize(s == null ? "" : s);
		ArrayList<Float> list = new ArrayList<Float>();
		for (Object t : tokens) {
			if (t instanceof Float) list.add((Float) t);
		}
		float[] v = new float[list.size()];
		for (int i = 0; i < v.length; i++) v[i] = list.get(i);
		return v;
	}
}
