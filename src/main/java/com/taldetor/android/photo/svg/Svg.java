/*
 * Turns an SVG file into separate drawable shapes, each kept with the paints it needs. The
 * constructor uses SvgToPathConverter's helpers to parse the file and size. It then walks the DOM
 * once, passing down a matrix, a style map and an opacity factor, and bakes each shape's transform
 * into its Path. drawSvg only replays the stored paths. A failure is printed, leaving whatever was
 * read before it, or an empty 0 by 0 drawing.
 */
package com.taldetor.android.photo.svg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A downloaded SVG clip art, drawn at the origin in its own units with the fill and stroke colours
 * of each shape. Presentation attributes and style="" declarations are inherited from groups.
 */
public class Svg {

	private int origWidth = 0;
	private int origHeight = 0;
	// Parallel lists: each shape's path and its fill and stroke paints (null when "none").
	private ArrayList<Path> paths = new ArrayList<Path>();
	private ArrayList<Paint> fills = new ArrayList<Paint>();
	private ArrayList<Paint> strokes = new ArrayList<Paint>();

	public Svg(Context context, File svgFile) {
		try {
			Element root = SvgToPathConverter.parseDocument(new FileInputStream(svgFile));
			float[] size = SvgToPathConverter.readSize(root);
			origWidth = (int) size[0];
			origHeight = (int) size[1];
			// These are SVG's initial values: shapes fill black and have no stroke unless told
			// otherwise.
			HashMap<String, String> style = new HashMap<String, String>();
			style.put("fill", "black");
			style.put("stroke", "none");
			addShapes(root, SvgToPathConverter.viewBoxMatrix(root, size), readStyle(root, style), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getOrigWidth() {
		return origWidth;
	}

	public int getOrigHeight() {
		return origHeight;
	}

	public void drawSvg(Canvas canvas) {
		// Shapes are drawn in document order with fill before stroke. Later shapes therefore cover
		// earlier ones, and each stroke sits on top of its own fill.
		for (int i = 0; i < paths.size(); i++) {
			if (fills.get(i) != null) canvas.drawPath(paths.get(i), fills.get(i));
			if (strokes.get(i) != null) canvas.drawPath(paths.get(i), strokes.get(i));
		}
	}

	private void addShapes(Element parent, Matrix matrix, HashMap<String, String> style, float opacity) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element el = (Element) children.item(i);
			Matrix m = SvgToPathConverter.elementMatrix(el, matrix);
			HashMap<String, String> s = readStyle(el, style);
			// opacity is not inherited: it multiplies down the tree.
			float o = opacity * number(s.remove("opacity"), 1);
			// Groups draw nothing themselves. For example, opacity 0.5 on a group and 0.5 on its
			// child gives the child 0.25.
			if (el.getTagName().equals("g")) {
				addShapes(el, m, s, o);
				continue;
			}
			Path p = SvgToPathConverter.elementPath(el);
			if (p == null) continue;
			if ("evenodd".equals(s.get("fill-rule"))) p.setFillType(Path.FillType.EVEN_ODD);
			// Baking the full matrix into the path means drawSvg needs no per-shape canvas
			// transform.
			p.transform(m);
			// paths, fills and strokes are appended together, nulls included, so index i names the
			// same shape in all three lists.
			paths.add(p);
			fills.add(paint(s.get("fill"), o * number(s.get("fill-opacity"), 1), Paint.Style.FILL, 0));
			// The stroke width scales with the shape.
			float w = number(s.get("stroke-width"), 1) * m.mapRadius(1);
			// Under scale(2) with stroke-width 3, mapRadius(1) returns 2, so the stroke is 6 wide.
			// A non-uniform scale uses the mean radius.
			strokes.add(paint(s.get("stroke"), o * number(s.get("stroke-opacity"), 1), Paint.Style.STROKE, w));
		}
	}

	/** The parent's style with the element's attributes and then its style="" declarations. */
	private HashMap<String, String> readStyle(Element el, HashMap<String, String> parent) {
		HashMap<String, String> s = new HashMap<String, String>(parent);
		// The inherited copy drops opacity so each element sees only its own value. The running
		// factor travels separately through addShapes.
		s.remove("opacity");
		String[] names = {"fill", "stroke", "stroke-width", "fill-opacity", "stroke-opacity", "opacity", "fill-rule"};
		for (String name : names) {
			if (el.hasAttribute(name)) s.put(name, el.getAttribute(name).trim());
		}
		// Style declarations are applied after the attributes, so they win over them. A missing
		// style attribute reads as an empty string with no colon, so nothing is added.
		for (String decl : el.getAttribute("style").split(";")) {
			int colon = decl.indexOf(':');
			if (colon > 0) s.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
		}
		return s;
	}

	private Paint paint(String color, float alpha, Paint.Style style, float width) {
		if (color == null || color.equals("none") || color.equals("transparent")) return null;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(style);
		paint.setStrokeWidth(width);
		paint.setColor(parseColor(color));
		// Alpha is clamped to the range 0..1 and then scales the colour's own alpha; for example,
		// 255 * 0.4 rounds to 102.
		paint.setAlpha(Math.round(paint.getAlpha() * Math.max(0, Math.min(1, alpha))));
		return paint;
	}

	/** #rgb, #rrggbb, rgb(r, g, b) and colour names; black for anything else (e.g. url(#...)). */
	private int parseColor(String color) {
		try {
			if (color.startsWith("#") && color.length() == 4) {
				// Expands #abc to #aabbcc, a form that Color.parseColor accepts.
				color = "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3);
			}
			if (color.startsWith("rgb(")) {
				float[] v = SvgToPathConverter.numbers(color);
				// Percentages are scaled by 2.55, so rgb(100%, 0%, 20%) gives 255, 0 and 51.
				if (color.indexOf('%') > 0) return Color.rgb(Math.round(v[0] * 2.55f), Math.round(v[1] * 2.55f), Math.round(v[2] * 2.55f));
				return Color.rgb((int) v[0], (int) v[1], (int) v[2]);
			}
			return Color.parseColor(color);
		} catch (Exception e) {
			// Anything Color.parseColor rejects ends up black, as does a short list such as rgb(1,
			// 2) that fails on v[2].
			return Color.BLACK;
		}
	}

	private float number(String s, float def) {
		// Takes the first number found, so "2px" reads 2, while null or text without digits gives
		// def.
		float[] v = SvgToPathConverter.numbers(s);
		return v.length > 0 ? v[0] : def;
	}
}
