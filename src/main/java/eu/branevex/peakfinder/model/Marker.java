/*
 * Describes one marker icon and renders it to a square ARGB bitmap. The icon is a square or
 * circular background with fill and border colors, a stack of foreground symbols, optional short
 * text, or a custom bitmap that replaces all of these. MarkerSpec splits a colon-separated spec
 * string into color, background, foreground and text parts, using the static name lists to decide
 * what each part is. The Marker(String) constructor then turns those parts into Background and
 * Foreground objects through their own string parsers. render paints the background, passes one
 * shared Path, RectF and Paint to Foreground.drawForeground for each foreground, and finally fits
 * the text. The toJson methods write the same state out, and sameAs and the equals overrides
 * compare it.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import app.json.JsonSerializable;
import app.location.BitmapUtils;
import app.location.ColorUtils;

import eu.branevex.peakfinder.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed or assigned appearance in public mutable fields; render reads them on every
 * call and builds a new bitmap, so changes show on the next render.
 */
public class Marker implements JsonSerializable {

	/**
	 * Fill color, optional border color and outline shape behind the foregrounds; render draws the
	 * fill first and the border over it only when borderColor is not Color.TRANSPARENT.
	 */
	public static class Background {
		/**
		 * value is the integer that toJson writes and fromValue reads back.
		 */
		public enum BackgroundShape {
			SQUARE(1,""),
			CIRCLE(2,"round");

			public int value = 0;
			public String label = "";
			BackgroundShape(int value, String label){
				this.value = value;
				this.label = label;
			}
			/**
			 * Linear search by value; returns null for any number with no constant, such as 0, so
			 * callers must check the result before use.
			 */
			public static BackgroundShape fromValue(int value) {
				for(BackgroundShape s : values()) {
					if (s.value == value)
						return s;
				}
				return null;
			}
			/**
			 * Returns a new modifiable list in declaration order (SQUARE, CIRCLE) on every call,
			 * so callers may change it without affecting the enum.
			 */
			public static ArrayList<BackgroundShape> allShapes(){
				ArrayList<BackgroundShape> shapes = new ArrayList<>(Arrays.asList(values()));
				return shapes;
			}
		}

		/**
		 * These defaults give a plain white square with no border, which is what a Marker without
		 * a background spec renders.
		 */
		public BackgroundShape shape = BackgroundShape.SQUARE;
		public int color = Color.WHITE;  // fill color

		public int borderColor = Color.TRANSPARENT;  // Color.TRANSPARENT draws no border

		public Background(BackgroundShape shape, int color) {
			this.shape = shape;
			this.color = color;
		}

		public Background() {
		}

		/**
		 * Parses names such as "red_round" or "blue_frame": the text after the first "_" picks the
		 * shape, and the whole spec picks fill and border. A null spec keeps the white square
		 * defaults.
		 */
		public Background(String spec) {
			if (spec == null)
				return;

			// Example: "white_circle" splits into color1 "white" and color2 "circle"; a spec
			// without "_" gives color2 "", which selects SQUARE below.
			String[] parts = spec.split("_");
			String color1 = (parts.length > 0)? parts[0] : "";
			String color2 = (parts.length > 1)? parts[1] : "";

			// Any second part other than "", "frame", "round" or "circle" leaves shape at its
			// SQUARE default.
			if (color2.trim().toLowerCase().equals("") || color2.trim().toLowerCase().equals("frame")) {
				shape = BackgroundShape.SQUARE;
			} else {
				if (color2.trim().toLowerCase().equals("round") || color2.trim().toLowerCase().equals("circle")) {
					shape = BackgroundShape.CIRCLE;
				}
			}

			// Only exact names reach a branch; any other spec keeps the white fill and transparent
			// border while still taking the shape chosen above. Plain and "_round" names fill with
			// color1. "_frame" and "_circle" names draw a color1 border around a white fill, or
			// around black for white_frame, white_circle and yellow_circle. Trace "blue_frame":
			// shape SQUARE, color WHITE, borderColor colorByName("blue").
			if (spec.equals("black")) {
				color = ColorUtils.colorByName(color1);
			} else if (spec.equals("black_frame") || spec.equals("black_circle")) {
				color = Color.WHITE;
				borderColor = ColorUtils.colorByName(color1);
			} else if (spec.equals("black_round") || spec.equals("blue")) {
				// A "_round" name is paired with the next plain name because both set color the
				// same way, from color1: "black_round" takes colorByName("black") and "blue" takes
				// colorByName("blue").
				color = ColorUtils.colorByName(color1);
			} else if (spec.equals("blue_frame") || spec.equals("blue_circle")) {
				color = Color.WHITE;
				borderColor = ColorUtils.colorByName(color1);
			} else if (spec.equals("blue_round") || spec.equals("brown") || spec.equals("green")) {
				color = ColorUtils.colorByName(color1);
			} else if (spec.equals("green_frame") || spec.equals("green_circle")) {
				color = Color.WHITE;
				borderColor = ColorUtils.colorByName(color1);
			} else if (spec.equals("green_round") || spec.equals("orange")) {
				color = ColorUtils.colorByName(color1);
			} else if (spec.equals("orange_frame") || spec.equals("orange_circle")) {
				color = Color.WHITE;
				borderColor = ColorUtils.colorByName(color1);
			} else if (spec.equals("orange_round") || spec.equals("purple") || spec.equals("red")) {
				color = ColorUtils.colorByName(color1);
			} else if (spec.equals("red_frame") || spec.equals("red_circle")) {
				color = Color.WHITE;
				borderColor = ColorUtils.colorByName(color1);
			} else if (spec.equals("red_round") || spec.equals("white")) {
				color = ColorUtils.colorByName(color1);
			} else if (spec.equals("white_frame") || spec.equals("white_circle")) {
				color = Color.BLACK;
				borderColor = ColorUtils.colorByName(color1);
			} else if (spec.equals("white_round") || spec.equals("yellow")) {
				color = ColorUtils.colorByName(color1);
			} else if (spec.equals("yellow_round")) {
				color = ColorUtils.colorByName(color1);
			} else if (spec.equals("yellow_circle")) {
				color = Color.BLACK;
				borderColor = ColorUtils.colorByName(color1);
			} else if (spec.equals("yellow_frame")) {
				color = Color.WHITE;
				borderColor = ColorUtils.colorByName(color1);
			}
		}

		/**
		 * Writes shape as its integer value, not its name, plus both colors as packed ARGB ints;
		 * each put has its own try, so a failure on one key still leaves the others in place.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("shape", shape.value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				json.put("color", color);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				json.put("borderColor", borderColor);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		/**
		 * Two backgrounds are equal when shape, fill and border all match; Marker.sameAs relies on
		 * this.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj instanceof Background) {
				Background that = (Background) obj;
				if (this.shape != that.shape) return false;
				if (this.color != that.color) return false;
				if (this.borderColor != that.borderColor) return false;
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Only red, green and blue are printed and alpha is lost, so a Color.TRANSPARENT border
		 * prints as C(0,0,0), the same as black.
		 */
		@Override
		public String toString() {
			return this.shape.name() + ", C(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + ")" +
					" border C(" + Color.red(borderColor) + "," + Color.green(borderColor) + "," + Color.blue(borderColor) + ")";
		}
	}


	/**
	 * One symbol drawn over the background, made of a shape and a color; drawForeground turns it
	 * into canvas operations.
	 */
	public static class Foreground {
		/**
		 * fromValue reads each value back from JSON. fromLabel matches labels exactly against the
		 * text after the color prefix of a foreground name, so labels are case-sensitive, as with
		 * "L" and "turned_T".
		 */
		public enum Shape {
			NONE(0,""),
			AMMONIT(1,"ammonit"),
			ARCH(2,"arch"),
			BACKSLASH(3,"backslash"),
			BAR(4,"bar"),
			BOWL(5,"bowl"),
			BRIDLEWAY(6,"bridleway"),
			CIRCLE(7,"circle"),
			CORNER(8,"corner"),
			CREST(9,"crest"),
			CROSS(10,"cross"),
			DIAMOND(11,"diamond"),
			DIAMOND_CORNER(12,"diamond_corner"),
			DIAMOND_LINE(13,"diamond_line"),
			DIAMOND_RIGHT(14,"diamond_right"),
			DOT(15,"dot"),
			DROP(16,"drop"),
			DROP_LINE(17,"drop_line"),
			FORK(18,"fork"),
			HEART(19,"heart"),
			HEXAGON(20,"hexagon"),
			HIKER(21,"hiker"),
			HORSE(22,"horse"),
			L(23,"L"),
			LOWER(24,"lower"),
			MINE(25,"mine"),
			PLANET(26,"planet"),
			POINTER(27,"pointer"),
			RECTANGLE(28,"rectangle"),
			RECTANGLE_LINE(29,"rectangle_line"),
			RIGHT(30,"right"),
			SHELL(31,"shell"),
			SHELL_MODERN(32,"shell_modern"),
			SLASH(33,"slash"),
			STRIPE(34,"stripe"),
			TOWER(35,"tower"),
			TRIANGLE(36,"triangle"),
			TRIANGLE_LINE(37,"triangle_line"),
			TRIANGLE_TURNED(38,"triangle_turned"),
			TURNED_T(39,"turned_T"),
			UPPER(40,"???"),
			WOLFSHOOK(41,"wolfshook"),
			X(42,"x");
			public int value = 0;
			public String label = "";
			Shape(int value, String label){
				this.value = value;
				this.label = label;
			}
			/**
			 * Same linear search as BackgroundShape.fromValue: unknown numbers give null.
			 */
			public static Shape fromValue(int value) {
				for(Shape s : values()) {
					if (s.value == value)
						return s;
				}
				return null;
			}
			/**
			 * Exact, case-sensitive comparison; a null or unmatched label returns null, and
			 * Foreground(String) then keeps its NONE default.
			 */
			public static Shape fromLabel(String label) {
				if (label == null)
					return null;
				for(Shape s : values()) {
					if (s.label.equals(label))
						return s;
				}
				return null;
			}
			/**
			 * Builds a new list of all constants in declaration order on each call, NONE included.
			 */
			public static ArrayList<Shape> allShapes(){
				ArrayList<Shape> shapes = new ArrayList<>();
				for(Shape s : values()) {
					shapes.add(s);
				}
				return shapes;
			}
			/**
			 * Math.random() lies in [0, 1), so with the 43 constants the index floor(r * 43) falls
			 * in 0..42 and never runs past the end; NONE can be chosen like any other shape.
			 */
			public static Shape randomShape() {
				ArrayList<Shape> shapes = allShapes();
				int rnd = (int)Math.floor(Math.random() * shapes.size());
				return shapes.get(rnd);
			}
		}

		/**
		 * NONE with a transparent color draws nothing; drawForeground returns false for it.
		 */
		public Shape shape = Shape.NONE;
		public int color = Color.TRANSPARENT;

		public Foreground() {
			shape = Shape.NONE;
			color = Color.TRANSPARENT;
		}
		public Foreground(Foreground.Shape shape, int color) {
			this.shape = shape;
			this.color = color;
		}

		/**
		 * Accepts a bare image name such as "hiker", which gets a fixed color, or a "color_shape"
		 * name such as "red_diamond_line". label must not be null: a null skips the first branch
		 * and then fails on split.
		 */
		public Foreground(String label) {
			if (imageForegroundNameList.contains(label)) {
				Shape shape = Shape.fromLabel(label);
				if (shape != null) {
					this.shape = shape;
					// Colors for image shapes are fixed here; for heart, shell and shell_modern,
					// drawForeground ignores the color because those bitmaps are not recolored.
					if (label.trim().toLowerCase().equals("ammonit")) {
						color = Color.BLACK;
					} else if (label.trim().toLowerCase().equals("bridleway")) {
						color = Color.TRANSPARENT;
					} else if (label.trim().toLowerCase().equals("heart")) {
						color = Color.RED;
					} else if (label.trim().toLowerCase().equals("hiker") ||
							label.trim().toLowerCase().equals("mine") ||
							label.trim().toLowerCase().equals("planet")) {
						color = Color.BLACK;
					} else if (label.trim().toLowerCase().equals("shell") ||
							label.trim().toLowerCase().equals("shell_modern")) {
						color = Color.TRANSPARENT;
					} else if (label.trim().toLowerCase().equals("tower")) {
						color = Color.BLACK;
					} else if (label.trim().toLowerCase().equals("wolfshook")) {
						color = Color.WHITE;
					}
				}
			} else {
				// Everything after the first "_" is joined back with "_", so shape labels that
				// contain underscores survive. For example, "blue_diamond_line" splits into [blue,
				// diamond, line]; the color comes from "blue" and the label becomes
				// "diamond_line". A name with no "_" sets only the color and keeps shape NONE.
				String[] parts = label.split("_");
				color = ColorUtils.colorByName(parts[0]);
				if (parts.length > 1) {
					String shapeLabel = "";
					for (int i = 1; i < parts.length; i++) {
						String shapePart = parts[i];
						if (shapeLabel.length() > 0)
							shapeLabel += "_";
						shapeLabel += shapePart;
					}
					// An unknown label leaves shape at NONE, so this entry draws nothing.
					Shape shape = Shape.fromLabel(shapeLabel);
					if (shape != null) {
						this.shape = shape;
					}
				}
			}
		}

		/**
		 * Draws one foreground into an iconSize square at the canvas origin, using the caller's
		 * Path, RectF and Paint as scratch objects that each branch overwrites. Returns false for
		 * null, NONE or an unmatched shape, and true otherwise, even for shapes whose branch draws
		 * nothing. Branches that translate end with canvas.restore(), so the caller must save the
		 * canvas first, as render does.
		 */
		public static boolean drawForeground( Context ctx, Canvas canvas, RectF rect, Path path, Paint paint, Foreground foreground, int iconSize) {
			if (foreground == null)
				return false;

			// All sizes below are fractions of CELL_SIZE; the worked numbers in these comments use
			// iconSize 48, so MIDDLE is 24.
			float CELL_SIZE = (float)iconSize;
			float MIDDLE = CELL_SIZE / 2.0F;

			Marker.Foreground.Shape shape = foreground.shape;

			if (shape == Marker.Foreground.Shape.NONE) {
				return false;

			} else if (shape == Marker.Foreground.Shape.AMMONIT) {
				// The bitmap is scaled toward an area of shapeSize squared (33.6 squared,
				// truncated to 1128 pixels at 48) and drawn with its top-left corner at offset 7.2
				// on both axes.
				float shapeSize = 0.7F * CELL_SIZE;
				Bitmap pic = BitmapUtils.scaleToArea(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_ammonit_ico), (int)(shapeSize * shapeSize), true);
				pic = BitmapUtils.applyColor(pic, foreground.color, true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.ARCH) {
				// At 48 the arch is 33.6 wide with a stroke of 9.33; the stroke's centre line runs
				// at radius 16.8 - 4.67 = 12.13, so the outer edge of the stroke reaches exactly
				// half the width.
				float ARCH_WIDTH = (float)(0.7 * CELL_SIZE);
				float ARCH_HEIGHT = ARCH_WIDTH / 2.0F;
				float ARCH_THICKNESS = ARCH_WIDTH / 3.6F;
				float ARCH_RADIUS = ARCH_WIDTH / 2.0F;

				// Moves the origin to the cell centre so the path can be built symmetrically
				// around (0, 0).
				canvas.translate(MIDDLE, MIDDLE);

				path.rewind();
				// Starts at the bottom of the left leg (positive y points down) and goes up to the
				// centre line.
				path.moveTo(-ARCH_RADIUS + ARCH_THICKNESS / 2.0F, ARCH_HEIGHT);
				path.lineTo(-ARCH_RADIUS + ARCH_THICKNESS / 2.0F, 0.0F);
				rect.set(-ARCH_RADIUS + ARCH_THICKNESS / 2.0F, -ARCH_RADIUS + ARCH_THICKNESS / 2.0F, ARCH_RADIUS - ARCH_THICKNESS / 2.0F, ARCH_RADIUS - ARCH_THICKNESS / 2.0F);
				// Starting at 180 degrees, a 180-degree clockwise sweep passes over the top to the
				// right leg; arcTo joins it to the current point with a straight line.
				path.arcTo(rect, 180.0F, 180.0F);
				path.lineTo(ARCH_RADIUS - ARCH_THICKNESS / 2.0F, ARCH_HEIGHT);

				paint.setColor(foreground.color);
				paint.setStrokeWidth(ARCH_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);

				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.BACKSLASH) {
				// Canvas.drawLine ignores the paint style, so here and in the other line-based
				// branches only the stroke width sets the line's thickness.
				paint.setColor(foreground.color);
				paint.setStrokeWidth(CELL_SIZE / 4.0F);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(0.0F, 0.0F, CELL_SIZE, CELL_SIZE, paint);
				return true;

			} else if (shape == Marker.Foreground.Shape.BAR) {
				paint.setColor(foreground.color);
				paint.setStrokeWidth(CELL_SIZE / 3.0F);
				paint.setStyle(Paint.Style.FILL);
				// A horizontal band CELL_SIZE / 3 thick (16 at 48) across the full width, centred
				// vertically.
				canvas.drawLine(0.0F, MIDDLE, CELL_SIZE, MIDDLE, paint);
				return true;

			} else if (shape == Marker.Foreground.Shape.BOWL) {
				// At 48 the half-disk has radius 16.8, and its centre is raised by 5.04 to y
				// 18.96, so it reaches down to 35.76.
				float BOWL_SIZE = (float)(0.7F * MIDDLE);
				float BOWL_SHIFT = (float)(0.3F * BOWL_SIZE);

				canvas.translate(MIDDLE, MIDDLE - BOWL_SHIFT);
				rect.set(-BOWL_SIZE, -BOWL_SIZE, BOWL_SIZE, BOWL_SIZE);
				path.rewind();
				// Angles 0 to 180 clockwise trace the lower half of the circle; filling the open
				// arc closes it along the diameter, giving a half-disk with its flat edge on top.
				path.addArc(rect, 0.0F, 180.0F);

				paint.setColor(foreground.color);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.BRIDLEWAY) {
				// nothing is drawn for this shape
				return true;

			} else if (shape == Marker.Foreground.Shape.CIRCLE) {
				// The radius subtracts the stroke so the ring's outer edge lands at 0.75 *
				// CELL_SIZE / 2: at 48 the stroke is 9.6, the radius 13.2 and the outer edge 13.2
				// + 4.8 = 18.
				float FRAME_THICKNESS = (float)(0.2F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);

				paint.setColor(foreground.color);
				paint.setStrokeWidth(FRAME_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);

				path.rewind();
				path.addCircle(0.0F, 0.0F, (0.75F * CELL_SIZE - FRAME_THICKNESS) / 2.0F, Path.Direction.CW);
				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.CORNER) {
				// Filled triangle over the upper-right half of the cell, cut along the diagonal
				// from top-left to bottom-right.
				path.rewind();
				path.moveTo(0.0F, 0.0F);
				path.lineTo(CELL_SIZE, CELL_SIZE);
				path.lineTo(CELL_SIZE, 0.0F);
				path.close();

				paint.setColor(foreground.color);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawPath(path, paint);
				return true;

			} else if (shape == Marker.Foreground.Shape.CREST) {
				// At 48: size 33.6, height 16.8, stroke 5.04, radius 8.4, shift 2.52. Coordinates
				// are pulled in by the shift, which is half the stroke, so FILL_AND_STROKE puts
				// the outer edge on the intended outline.
				float CREST_SIZE = (float)(0.7F * CELL_SIZE);
				float CREST_HEIGHT = 0.5F * CREST_SIZE;
				float CREST_THICKNESS = 0.3F * CREST_HEIGHT;
				float CREST_RADIUS = CREST_HEIGHT / 2.0F;
				float CREST_SHIFT = CREST_THICKNESS / 2.0F;

				// Places the origin so that y 0 is where the straight sides meet the rounded
				// bottom.
				canvas.translate(MIDDLE, MIDDLE + CREST_RADIUS - CREST_SHIFT);

				paint.setColor(foreground.color);
				paint.setStrokeWidth(CREST_THICKNESS);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				path.rewind();
				// Goes up the left side, across the top and down the right side; arcTo then sweeps
				// the lower half-circle from right to left, and close joins back to the start.
				path.moveTo(-CREST_HEIGHT / 2 + CREST_SHIFT, 0);
				path.lineTo(-CREST_HEIGHT / 2 + CREST_SHIFT, -CREST_SIZE / 2 + CREST_SHIFT);
				path.lineTo(CREST_RADIUS - CREST_SHIFT, -CREST_SIZE / 2 + CREST_SHIFT);
				path.lineTo(CREST_RADIUS - CREST_SHIFT, 0);
				rect.set(-CREST_HEIGHT / 2 + CREST_SHIFT, -CREST_HEIGHT / 2 + CREST_SHIFT, CREST_RADIUS - CREST_SHIFT, CREST_RADIUS - CREST_SHIFT);
				path.arcTo(rect, 0.0F, 180.0F);
				path.close();
				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.CROSS) {
				paint.setColor(foreground.color);
				paint.setStrokeWidth(CELL_SIZE / 4.0F);
				paint.setStyle(Paint.Style.STROKE);
				// Horizontal and vertical strokes, each CELL_SIZE / 4 thick, crossing at the
				// centre.
				canvas.drawLine(0.0F, MIDDLE, CELL_SIZE, MIDDLE, paint);
				canvas.drawLine(MIDDLE, 0.0F, MIDDLE, CELL_SIZE, paint);
				return true;

			} else if (shape == Marker.Foreground.Shape.DIAMOND) {
				// Filled rhombus with its corners 0.3 * CELL_SIZE from the centre (14.4 at 48).
				float DIAMOND_SIZE = (float)(0.6F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				paint.setColor(foreground.color);
				paint.setStyle(Paint.Style.FILL);

				path.rewind();
				path.moveTo(-DIAMOND_SIZE / 2.0F, 0.0F);
				path.lineTo(0.0F, DIAMOND_SIZE / 2.0F);
				path.lineTo(DIAMOND_SIZE / 2.0F, 0.0F);
				path.lineTo(0.0F, -DIAMOND_SIZE / 2.0F);
				path.close();

				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.DIAMOND_CORNER) {
				// nothing is drawn for this shape
				return true;

			} else if (shape == Marker.Foreground.Shape.DIAMOND_LINE) {
				float DIAMOND_SIZE = (float)(0.6F * CELL_SIZE);
				float DIAMOND_THICKNESS = (float)(0.12F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				paint.setColor(foreground.color);
				paint.setStrokeWidth(DIAMOND_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);

				path.rewind();
				// Corners are pulled in by half the stroke (2.88 at 48) to keep the outline close
				// to the size of the filled diamond.
				path.moveTo(-DIAMOND_SIZE / 2.0F + DIAMOND_THICKNESS / 2.0F, 0.0F);
				path.lineTo(0.0F, DIAMOND_SIZE / 2.0F - DIAMOND_THICKNESS / 2.0F);
				path.lineTo(DIAMOND_SIZE / 2.0F - DIAMOND_THICKNESS / 2.0F, 0.0F);
				path.lineTo(0.0F, -DIAMOND_SIZE / 2.0F + DIAMOND_THICKNESS / 2.0F);
				path.close();

				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.DIAMOND_RIGHT) {
				float DIAMOND_SIZE = (float)(0.6F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				paint.setColor(foreground.color);
				paint.setStyle(Paint.Style.FILL);

				path.rewind();
				// Only the right half: top corner, right corner and bottom corner, closed along
				// the vertical axis.
				path.moveTo(0.0F, -DIAMOND_SIZE / 2.0F);
				path.lineTo(DIAMOND_SIZE / 2.0F, 0.0F);
				path.lineTo(0.0F, DIAMOND_SIZE / 2.0F);
				path.close();

				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.DOT) {
				// The disk's radius is 0.3 * CELL_SIZE (14.4 at 48), because the rect spans plus
				// and minus DOT_SIZE.
				float DOT_SIZE = (float)(MIDDLE * 0.6F);

				canvas.translate(MIDDLE, MIDDLE);
				rect.set(-DOT_SIZE, -DOT_SIZE, DOT_SIZE, DOT_SIZE);
				path.rewind();
				path.addArc(rect, 0.0F, 360.0F);

				paint.setColor(foreground.color);
				paint.setStyle(Paint.Style.FILL);

				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.DROP) {
				// At 48: size 36, stroke 3.6, radius 9, shift 1.8. The acos argument is 16.2 /
				// 25.2 = 0.643, about 50 degrees, so ANGLE_TANGENT is about 40 degrees.
				float DROP_SIZE = (float)(0.75F * CELL_SIZE);
				float canvHalf = DROP_SIZE / 2.0F;
				float DROP_THICKNESS = (float)(canvHalf / 5.0F);
				float DROP_RADIUS = canvHalf / 2.0F;
				float DROP_SHIFT = DROP_THICKNESS / 2.0F;
				float ANGLE_TANGENT = (float)(90.0 - Math.toDegrees(Math.acos(((DROP_SIZE - DROP_THICKNESS) / 2.0F) / (DROP_SIZE - DROP_RADIUS - DROP_SHIFT))));

				// The round end sits on the left: the x origin is 6 + 9 = 15 at 48, so the tip at
				// path x 25.2 lands at 40.2 before the stroke is added.
				canvas.translate((CELL_SIZE - DROP_SIZE) / 2.0F + DROP_RADIUS, MIDDLE);
				path.rewind();
				path.moveTo(DROP_SIZE - DROP_RADIUS - DROP_SHIFT, 0.0F);
				rect.set(-DROP_RADIUS + DROP_SHIFT, -DROP_RADIUS + DROP_SHIFT, DROP_RADIUS - DROP_SHIFT, DROP_RADIUS - DROP_SHIFT);
				// The arc, of radius 9 - 1.8 = 7.2 at 48, begins at 90 - 40 = 50 degrees (lower
				// right) and sweeps 260 degrees clockwise round the left side to 310 degrees.
				// arcTo draws a line from the tip to the arc's start, and lineTo returns to the
				// tip, giving a drop that points right.
				path.arcTo(rect, 90.0F - ANGLE_TANGENT, 180.0F + 2.0F * ANGLE_TANGENT);
				path.lineTo(DROP_SIZE - DROP_RADIUS - DROP_SHIFT, 0.0F);

				paint.setColor(foreground.color);
				paint.setStrokeWidth(DROP_THICKNESS);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.DROP_LINE) {
				// Same geometry as DROP, but stroked instead of filled, giving an outline of the
				// drop.
				float DROP_SIZE = (float)(0.75F * CELL_SIZE);
				float canvHalf = DROP_SIZE / 2.0F;
				float DROP_THICKNESS = (float)(canvHalf / 5.0F);
				float DROP_RADIUS = canvHalf / 2.0F;
				float DROP_SHIFT = DROP_THICKNESS / 2.0F;
				float ANGLE_TANGENT = (float)(90.0 - Math.toDegrees(Math.acos(((DROP_SIZE - DROP_THICKNESS) / 2.0F) / (DROP_SIZE - DROP_RADIUS - DROP_SHIFT))));

				canvas.translate((CELL_SIZE - DROP_SIZE) / 2.0F + DROP_RADIUS, MIDDLE);
				path.rewind();
				path.moveTo(DROP_SIZE - DROP_RADIUS - DROP_SHIFT, 0.0F);
				rect.set(-DROP_RADIUS + DROP_SHIFT, -DROP_RADIUS + DROP_SHIFT, DROP_RADIUS - DROP_SHIFT, DROP_RADIUS - DROP_SHIFT);
				path.arcTo(rect, 90.0F - ANGLE_TANGENT, 180.0F + 2.0F * ANGLE_TANGENT);
				path.lineTo(DROP_SIZE - DROP_RADIUS - DROP_SHIFT, 0.0F);

				paint.setColor(foreground.color);
				paint.setStrokeWidth(DROP_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);

				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.FORK) {
				// At 48: width 36, height 28.8, stroke 7.2.
				float FORK_SIZE = (float)(0.75F * CELL_SIZE);
				float FORK_HEIGHT = (float)(0.8F * FORK_SIZE);
				float FORK_THICKNESS = 0.25F * FORK_HEIGHT;

				canvas.translate(MIDDLE, MIDDLE);
				paint.setColor(foreground.color);
				paint.setStrokeWidth(FORK_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);

				// Two strokes run from the left corners to the centre, inset vertically by half
				// the stroke, and a third runs from the centre to the right edge, giving a fork
				// with its prongs on the left.
				canvas.drawLine(-FORK_SIZE / 2.0F, -FORK_HEIGHT / 2.0F + FORK_THICKNESS / 2.0F, 0.0F, 0.0F, paint);
				canvas.drawLine(-FORK_SIZE / 2.0F, FORK_HEIGHT / 2.0F - FORK_THICKNESS / 2.0F, 0.0F, 0.0F, paint);
				canvas.drawLine(0.0F, 0.0F, FORK_SIZE / 2.0F, 0.0F, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.HEART) {
				float shapeSize = 0.7F * CELL_SIZE;
				// The heart bitmap is scaled and placed like the others but not passed to
				// applyColor, so its own colors show.
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_heart_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.HEXAGON) {
				// At 48: size 36, stroke 5.4, corner radius 15.3. With ALPHA at 60 degrees, the
				// height is 2r sin 60 (about 26.5) and the flat top and bottom edges are 2r cos 60
				// = r long.
				float HEXAGON_SIZE = 0.75F * CELL_SIZE;
				float HEXAGON_THICKNESS = 0.15F * HEXAGON_SIZE;
				float HEXAGON_RADIUS = (HEXAGON_SIZE - HEXAGON_THICKNESS) / 2.0F;

				double ALPHA = Math.PI / 3.0;
				float HEXAGON_HEIGHT = (float)(2.0 * HEXAGON_RADIUS * Math.sin(ALPHA));
				float HEXAGON_WIDTH = (float)(2.0 * HEXAGON_RADIUS * Math.cos(ALPHA));


				canvas.translate(MIDDLE, MIDDLE);

				path.rewind();
				// Six vertices starting at the left corner: the top edge, the right corner and the
				// bottom edge, giving a regular hexagon with flat top and bottom.
				path.moveTo(-HEXAGON_RADIUS, 0.0F);
				path.lineTo(-HEXAGON_WIDTH / 2.0F, -HEXAGON_HEIGHT / 2.0F);
				path.lineTo(HEXAGON_WIDTH / 2.0F, -HEXAGON_HEIGHT / 2.0F);
				path.lineTo(HEXAGON_RADIUS, 0.0F);
				path.lineTo(HEXAGON_WIDTH / 2.0F, HEXAGON_HEIGHT / 2.0F);
				path.lineTo(-HEXAGON_WIDTH / 2.0F, HEXAGON_HEIGHT / 2.0F);
				path.close();

				paint.setColor(foreground.color);
				paint.setStrokeWidth(HEXAGON_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paint);

				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.HIKER) {
				float shapeSize = 0.7F * CELL_SIZE;
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_hiker_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				pic = BitmapUtils.applyColor(pic, foreground.color, true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.HORSE) {
				float shapeSize = 0.7F * CELL_SIZE;
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_horse_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				pic = BitmapUtils.applyColor(pic, foreground.color, true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.L) {
				// At 48: width 24, height 28.8, stroke 8.16.
				float L_WIDTH = (float)(0.5F * CELL_SIZE);
				float L_HEIGHT = (float)(0.6F * CELL_SIZE);
				float L_THICKNESS = (float)(0.17F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				paint.setColor(foreground.color);
				paint.setStrokeWidth(L_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);
				// The upright runs on the left, inset by half the stroke; the foot runs along the
				// bottom, also inset so the stroke stays within the height.
				canvas.drawLine(-L_WIDTH / 2.0F + L_THICKNESS / 2.0F, -L_HEIGHT / 2.0F, -L_WIDTH / 2.0F + L_THICKNESS / 2.0F, L_HEIGHT / 2.0F, paint);
				canvas.drawLine(-L_WIDTH / 2.0F, L_HEIGHT / 2.0F - L_THICKNESS / 2.0F, L_WIDTH / 2.0F, L_HEIGHT / 2.0F - L_THICKNESS / 2.0F, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.LOWER) {
				// The band's centre line sits half a thickness above the bottom, so the band (16
				// at 48) touches the lower edge of the cell.
				float LOWER_THICKNESS = CELL_SIZE / 3.0F;
				paint.setColor(foreground.color);
				paint.setStrokeWidth(LOWER_THICKNESS);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawLine(0.0F, CELL_SIZE - LOWER_THICKNESS / 2.0F, CELL_SIZE, CELL_SIZE - LOWER_THICKNESS / 2.0F, paint);
				return true;

			} else if (shape == Marker.Foreground.Shape.MINE) {
				float shapeSize = 0.7F * CELL_SIZE;
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_mine_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				pic = BitmapUtils.applyColor(pic, foreground.color, true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.PLANET) {
				float shapeSize = 0.7F * CELL_SIZE;
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_planet_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				pic = BitmapUtils.applyColor(pic, foreground.color, true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.POINTER) {
				float POINTER_ARROW_SIZE = (float)(0.6F * CELL_SIZE);
				float POINTER_THICKNESS = (float)(0.17F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				paint.setColor(foreground.color);
				paint.setStrokeWidth(POINTER_THICKNESS);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				path.rewind();
				// A filled triangle pointing right, with its corners pulled in by half the stroke
				// because of FILL_AND_STROKE.
				path.moveTo(-POINTER_ARROW_SIZE / 2.0F + POINTER_THICKNESS / 2.0F, -POINTER_ARROW_SIZE / 2.0F + POINTER_THICKNESS / 2.0F);
				path.lineTo(-POINTER_ARROW_SIZE / 2.0F + POINTER_THICKNESS / 2.0F, POINTER_ARROW_SIZE / 2.0F - POINTER_THICKNESS / 2.0F);
				path.lineTo(POINTER_ARROW_SIZE / 2.0F - POINTER_THICKNESS / 2.0F, 0.0F);
				path.close();
				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.RECTANGLE) {
				// At 48 the square is 28.8 with a stroke of 5.76; its corners sit at plus and
				// minus 11.52, so the stroke's outer edge reaches plus and minus 14.4.
				float RECTANGLE_SIZE = (float)(0.6F * CELL_SIZE);
				float RECTANGLE_THICKNESS = (float)(0.12F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);

				paint.setColor(foreground.color);
				paint.setStrokeWidth(RECTANGLE_THICKNESS);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				path.rewind();
				path.moveTo(-RECTANGLE_SIZE / 2.0F + RECTANGLE_THICKNESS / 2.0F, -RECTANGLE_SIZE / 2.0F + RECTANGLE_THICKNESS / 2.0F);
				path.lineTo(-RECTANGLE_SIZE / 2.0F + RECTANGLE_THICKNESS / 2.0F, RECTANGLE_SIZE / 2.0F - RECTANGLE_THICKNESS / 2.0F);
				path.lineTo(RECTANGLE_SIZE / 2.0F - RECTANGLE_THICKNESS / 2.0F, RECTANGLE_SIZE / 2.0F - RECTANGLE_THICKNESS / 2.0F);
				path.lineTo(RECTANGLE_SIZE / 2.0F - RECTANGLE_THICKNESS / 2.0F, -RECTANGLE_SIZE / 2.0F + RECTANGLE_THICKNESS / 2.0F);
				path.close();
				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.RECTANGLE_LINE) {
				// The same square as RECTANGLE but with STROKE only, leaving an outline.
				float RECTANGLE_SIZE = (float)(0.6F * CELL_SIZE);
				float RECTANGLE_THICKNESS = (float)(0.12F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);

				paint.setColor(foreground.color);
				paint.setStrokeWidth(RECTANGLE_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);

				path.rewind();
				path.moveTo(-RECTANGLE_SIZE / 2.0F + RECTANGLE_THICKNESS / 2.0F, -RECTANGLE_SIZE / 2.0F + RECTANGLE_THICKNESS / 2.0F);
				path.lineTo(-RECTANGLE_SIZE / 2.0F + RECTANGLE_THICKNESS / 2.0F, RECTANGLE_SIZE / 2.0F - RECTANGLE_THICKNESS / 2.0F);
				path.lineTo(RECTANGLE_SIZE / 2.0F - RECTANGLE_THICKNESS / 2.0F, RECTANGLE_SIZE / 2.0F - RECTANGLE_THICKNESS / 2.0F);
				path.lineTo(RECTANGLE_SIZE / 2.0F - RECTANGLE_THICKNESS / 2.0F, -RECTANGLE_SIZE / 2.0F + RECTANGLE_THICKNESS / 2.0F);
				path.close();
				canvas.drawPath(path, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.RIGHT) {
				// nothing is drawn for this shape
				return true;

			} else if (shape == Marker.Foreground.Shape.SHELL) {
				float shapeSize = 0.7F * CELL_SIZE;
				// As with HEART, the shell bitmaps are drawn without applyColor.
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_shell_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.SHELL_MODERN) {
				float shapeSize = 0.7F * CELL_SIZE;
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_shell_modern_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.SLASH) {
				paint.setColor(foreground.color);
				paint.setStrokeWidth(CELL_SIZE / 4.0F);
				paint.setStyle(Paint.Style.STROKE);
				// Runs from bottom-left to top-right, the mirror image of BACKSLASH.
				canvas.drawLine(0.0F, CELL_SIZE, CELL_SIZE, 0.0F, paint);
				return true;

			} else if (shape == Marker.Foreground.Shape.STRIPE) {
				paint.setColor(foreground.color);
				paint.setStrokeWidth(CELL_SIZE / 3.0F);
				paint.setStyle(Paint.Style.FILL);
				// Vertical band CELL_SIZE / 3 wide through the centre.
				canvas.drawLine(MIDDLE, 0.0F, MIDDLE, CELL_SIZE, paint);
				return true;

			} else if (shape == Marker.Foreground.Shape.TOWER) {
				float shapeSize = 0.7F * CELL_SIZE;
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_tower_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				pic = BitmapUtils.applyColor(pic, foreground.color, true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.TRIANGLE) {
				// At 48: width 31.2, height 28.8, stroke 8.16; the vertices are pulled in by half
				// the stroke.
				float TRIANGLE_WIDTH = (float)(0.65F * CELL_SIZE);
				float TRIANGLE_HEIGHT = (float)(0.6F * CELL_SIZE);
				float TRIANGLE_THICKNESS = (float)(0.17F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				path.rewind();
				// Base along the bottom, apex at the top centre.
				path.moveTo(-TRIANGLE_WIDTH / 2.0F + TRIANGLE_THICKNESS / 2.0F, TRIANGLE_HEIGHT / 2.0F - TRIANGLE_THICKNESS / 2.0F);
				path.lineTo(TRIANGLE_WIDTH / 2.0F - TRIANGLE_THICKNESS / 2.0F, TRIANGLE_HEIGHT / 2.0F - TRIANGLE_THICKNESS / 2.0F);
				path.lineTo(0.0F, -TRIANGLE_HEIGHT / 2.0F + TRIANGLE_THICKNESS / 2.0F);
				path.close();

				paint.setColor(foreground.color);
				paint.setStrokeWidth(TRIANGLE_THICKNESS);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawPath(path, paint);

				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.TRIANGLE_LINE) {
				float TRIANGLE_WIDTH = (float)(0.65F * CELL_SIZE);
				float TRIANGLE_HEIGHT = (float)(0.6F * CELL_SIZE);
				// A thinner stroke than TRIANGLE (4.8 at 48) and STROKE only, giving an outline;
				// the vertices use the same formula as TRIANGLE.
				float TRIANGLE_THICKNESS = (float)(0.1F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				path.rewind();
				path.moveTo(-TRIANGLE_WIDTH / 2.0F + TRIANGLE_THICKNESS / 2.0F, TRIANGLE_HEIGHT / 2.0F - TRIANGLE_THICKNESS / 2.0F);
				path.lineTo(TRIANGLE_WIDTH / 2.0F - TRIANGLE_THICKNESS / 2.0F, TRIANGLE_HEIGHT / 2.0F - TRIANGLE_THICKNESS / 2.0F);
				path.lineTo(0.0F, -TRIANGLE_HEIGHT / 2.0F + TRIANGLE_THICKNESS / 2.0F);
				path.close();

				paint.setColor(foreground.color);
				paint.setStrokeWidth(TRIANGLE_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paint);

				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.TRIANGLE_TURNED) {
				float TRIANGLE_WIDTH = (float)(0.65F * CELL_SIZE);
				float TRIANGLE_HEIGHT = (float)(0.6F * CELL_SIZE);
				float TRIANGLE_THICKNESS = (float)(0.17F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				path.rewind();
				// Base along the top, apex at the bottom centre: the TRIANGLE path flipped
				// vertically.
				path.moveTo(-TRIANGLE_WIDTH / 2.0F + TRIANGLE_THICKNESS / 2.0F, -TRIANGLE_HEIGHT / 2.0F + TRIANGLE_THICKNESS / 2.0F);
				path.lineTo(TRIANGLE_WIDTH / 2.0F - TRIANGLE_THICKNESS / 2.0F, -TRIANGLE_HEIGHT / 2.0F + TRIANGLE_THICKNESS / 2.0F);
				path.lineTo(0.0F, TRIANGLE_HEIGHT / 2.0F - TRIANGLE_THICKNESS / 2.0F);
				path.close();

				paint.setColor(foreground.color);
				paint.setStrokeWidth(TRIANGLE_THICKNESS);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawPath(path, paint);

				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.TURNED_T) {
				float TURNED_T_HEIGHT = (float)(0.5F * CELL_SIZE);
				float TURNED_T_BAR = (float)(0.6F * CELL_SIZE);
				float TURNED_T_THICKNESS = (float)(0.17F * CELL_SIZE);

				canvas.translate(MIDDLE, MIDDLE);
				paint.setColor(foreground.color);
				paint.setStrokeWidth(TURNED_T_THICKNESS);
				paint.setStyle(Paint.Style.STROKE);
				// The crossbar runs along the bottom, inset by half the stroke, and the upright
				// runs through the centre for the full bar length, forming an upside-down T.
				canvas.drawLine(-TURNED_T_HEIGHT / 2.0F, TURNED_T_BAR / 2.0F - TURNED_T_THICKNESS / 2.0F, TURNED_T_HEIGHT / 2.0F, TURNED_T_BAR / 2.0F - TURNED_T_THICKNESS / 2.0F, paint);
				canvas.drawLine(0.0F, -TURNED_T_BAR / 2.0F, 0.0F, TURNED_T_BAR / 2.0F, paint);
				canvas.restore();
				return true;

			} else if (shape == Marker.Foreground.Shape.UPPER) {
				float UPPER_THICKNESS = (float)(CELL_SIZE / 3.0F);
				paint.setColor(foreground.color);
				paint.setStrokeWidth(UPPER_THICKNESS);
				paint.setStyle(Paint.Style.FILL);
				// Mirror image of LOWER: the band's centre line sits half a thickness below the
				// top edge.
				canvas.drawLine(0.0F, UPPER_THICKNESS / 2.0F, CELL_SIZE, UPPER_THICKNESS / 2.0F, paint);
				return true;

			} else if (shape == Marker.Foreground.Shape.WOLFSHOOK) {
				float shapeSize = 0.7F * CELL_SIZE;
				Bitmap pic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.osmc_wolfshook_ico);
				pic = BitmapUtils.scaleToArea(pic, (int)(shapeSize * shapeSize), true);
				pic = BitmapUtils.applyColor(pic, foreground.color, true);
				float offset = (CELL_SIZE - shapeSize) / 2.0F;
				canvas.drawBitmap(pic, offset, offset, null);
				return true;

			} else if (shape == Marker.Foreground.Shape.X) {
				paint.setColor(foreground.color);
				paint.setStrokeWidth(CELL_SIZE / 4.0F);
				paint.setStyle(Paint.Style.STROKE);
				// Draws both diagonals, so the result is BACKSLASH and SLASH together.
				canvas.drawLine(0.0F, 0.0F, CELL_SIZE, CELL_SIZE, paint);
				canvas.drawLine(0.0F, CELL_SIZE, CELL_SIZE, 0.0F, paint);
				return true;
			}

			// Reached only by a shape that has no branch above.
			return false;
		}

		/**
		 * Same format as Background.toJson: the shape as its integer value plus the ARGB color.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("shape", shape.value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				json.put("color", color);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		/**
		 * Equal when shape and color both match; sameAs uses this to compare foreground lists
		 * element by element.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj instanceof Marker.Foreground) {
				Marker.Foreground that = (Marker.Foreground) obj;
				if (this.shape != that.shape) return false;
				if (this.color != that.color) return false;
				return true;
			} else {
				return false;
			}
		}

		/**
		 * As in Background.toString, alpha is not printed.
		 */
		@Override
		public String toString() {
			return this.shape.name() + ", C(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + ")";
		}
	}


	/**
	 * Splits a spec such as "blue:white:blue_bar:AB:red" into colorSpec, backgroundSpec,
	 * foreground names, text and text color, taking parts from the front of the list one at a
	 * time.
	 */
	public static class MarkerSpec {
		public ArrayList<String> parts = new ArrayList<>();
		public String backgroundSpec = "";
		public ArrayList<String> imageNames = new ArrayList<>();
		public String text = "";
		public String textColorSpec = "";
		public String colorSpec = "";

		/**
		 * spec must not be null.
		 */
		public MarkerSpec(String spec) {
			// Trace: "blue:white:blue_bar::AB:red" gives [blue, white, blue_bar, "", AB, red]; the
			// empty part is removed below.
			String[] parts = spec.split(":");
			this.parts.addAll(Arrays.asList(parts));
			// After a removal the index steps back, so the next element, which now sits at the
			// same index, is checked too.
			for (int i = 0; i < this.parts.size(); i++) {
				if (this.parts.get(i).trim().equals("")) {
					this.parts.remove(i);
					i--;
				}
			}
			// The first two non-blank parts are taken as color and background, whatever they
			// contain.
			if (this.parts.size() > 0) {
				colorSpec = this.parts.get(0);
				this.parts.remove(0);
			}
			if (this.parts.size() > 0) {
				backgroundSpec = this.parts.get(0);
				this.parts.remove(0);
			}
			// Foreground names are collected until the first part that is neither kind of name,
			// and that part becomes the text. A background-only name such as "red" can therefore
			// never be text, because it is skipped instead.
			while (this.parts.size() > 0) {
				String part = this.parts.get(0);
				// Background names are skipped unless they are also foreground names. A name in
				// both lists, such as "blue_circle", becomes a foreground.
				if (backgroundNameList.contains(part) && !foregroundNameList.contains(part)) {
					this.parts.remove(0);
				} else if (foregroundNameList.contains(part)) {
					imageNames.add(part);
					this.parts.remove(0);
				} else {
					this.text = part;
					this.parts.remove(0);
					break;
				}
			}

			// Parts remain here only when the loop broke on a text part; the next part is then the
			// text color.
			if (this.parts.size() > 0) { // textColorSpec
				this.textColorSpec = this.parts.get(0);
				this.parts.remove(0);
			}

			// Anything after the text color is discarded, leaving parts empty.
			if (this.parts.size() > 0) {
				this.parts.clear();
			}
		}
	}

	public static String[] basicColorNames = new String[]{
			"black",
			"blue",
			"green",
			"red",
			"yellow"
	};
	public static ArrayList<String> basicColorList = new ArrayList<>(Arrays.asList(basicColorNames));

	public static String[] backgroundNames = new String[]{
			"black",
			"black_circle",
			"black_frame",
			"black_round",
			"blue",
			"blue_circle",
			"blue_frame",
			"blue_round",
			"brown",
			"green",
			"green_circle",
			"green_frame",
			"green_round",
			"orange",
			"orange_circle",
			"orange_frame",
			"orange_round",
			"purple",
			"red",
			"red_circle",
			"red_frame",
			"red_round",
			"white",
			"white_circle",
			"white_frame",
			"white_round",
			"yellow",
			"yellow_circle",
			"yellow_frame",
			"yellow_round"
	};
	/**
	 * MarkerSpec skips parts found here unless foregroundNameList also holds them, so editing
	 * either list changes how spec parts are classified.
	 */
	public static ArrayList<String> backgroundNameList = new ArrayList<>(Arrays.asList(backgroundNames));


	public static String[] foregroundNames = new String[]{
			"blue_L",
			"blue_arch",
			"blue_backslash",
			"blue_bar",
			"blue_bowl",
			"blue_circle",
			"blue_corner",
			"blue_cross",
			"blue_diamond",
			"blue_diamond_corner",
			"blue_diamond_line",
			"blue_diamond_right",
			"blue_dot",
			"blue_fork",
			"blue_hiker",
			"blue_lower",
			"blue_pointer",
			"blue_rectangle",
			"blue_rectangle_line",
			"blue_right",
			"blue_slash",
			"blue_stripe",
			"blue_triangle",
			"blue_triangle_line",
			"blue_triangle_turned",
			"blue_turned_T",
			"blue_x",

			"yellow_L",
			"yellow_arch",
			"yellow_backslash",
			"yellow_bar",
			"yellow_bowl",
			"yellow_circle",
			"yellow_corner",
			"yellow_cross",
			"yellow_diamond",
			"yellow_diamond_corner",
			"yellow_diamond_line",
			"yellow_diamond_right",
			"yellow_dot",
			"yellow_fork",
			"yellow_hexagon",
			"yellow_hiker",
			"yellow_lower",
			"yellow_pointer",
			"yellow_rectangle",
			"yellow_rectangle_line",
			"yellow_right",
			"yellow_slash",
			"yellow_stripe",
			"yellow_triangle",
			"yellow_triangle_line",
			"yellow_triangle_turned",
			"yellow_turned_T",
			"yellow_x",

			"green_L",
			"green_arch",
			"green_backslash",
			"green_bar",
			"green_bowl",
			"green_circle",
			"green_corner",
			"green_cross",
			"green_diamond",
			"green_diamond_corner",
			"green_diamond_line",
			"green_dot",
			"green_drop_line",
			"green_fork",
			"green_hiker",
			"green_horse",
			"green_lower",
			"green_pointer",
			"green_rectangle",
			"green_rectangle_line",
			"green_right",
			"green_slash",
			"green_stripe",
			"green_triangle",
			"green_triangle_line",
			"green_triangle_turned",
			"green_turned_T",
			"green_x",

			"red_L",
			"red_arch",
			"red_backslash",
			"red_bar",
			"red_bowl",
			"red_circle",
			"red_corner",
			"red_crest",
			"red_cross",
			"red_diamond",
			"red_diamond_corner",
			"red_diamond_line",
			"red_diamond_right",
			"red_dot",
			"red_drop",
			"red_drop_line",
			"red_fork",
			"red_lower",
			"red_pointer",
			"red_rectangle",
			"red_rectangle_line",
			"red_right",
			"red_slash",
			"red_stripe",
			"red_triangle",
			"red_triangle_line",
			"red_triangle_turned",
			"red_turned_T",
			"red_x",

			"black_L",
			"black_arch",
			"black_backslash",
			"black_bar",
			"black_bowl",
			"black_circle",
			"black_corner",
			"black_crest",
			"black_cross",
			"black_diamond",
			"black_diamond_corner",
			"black_diamond_line",
			"black_diamond_right",
			"black_dot",
			"black_fork",
			"black_hiker",
			"black_horse",
			"black_lower",
			"black_pointer",
			"black_rectangle",
			"black_rectangle_line",
			"black_right",
			"black_slash",
			"black_stripe",
			"black_triangle",
			"black_triangle_line",
			"black_triangle_turned",
			"black_turned_T",
			"black_x",

			"white_L",
			"white_arch",
			"white_backslash",
			"white_bar",
			"white_bowl",
			"white_circle",
			"white_corner",
			"white_cross",
			"white_diamond",
			"white_diamond_corner",
			"white_diamond_line",
			"white_dot",
			"white_fork",
			"white_hiker",
			"white_lower",
			"white_pointer",
			"white_rectangle",
			"white_rectangle_line",
			"white_right",
			"white_slash",
			"white_stripe",
			"white_triangle",
			"white_triangle_line",
			"white_triangle_turned",
			"white_turned_T",
			"white_x",

			"brown_bar",
			"brown_circle",
			"brown_diamond",
			"brown_dot",
			"brown_lower",
			"brown_pointer",
			"brown_rectangle",
			"brown_x",

			"orange_bar",
			"orange_circle",
			"orange_corner",
			"orange_cross",
			"orange_diamond",
			"orange_diamond_line",
			"orange_dot",
			"orange_hiker",
			"orange_lower",
			"orange_pointer",
			"orange_rectangle",
			"orange_right",
			"orange_stripe",
			"orange_triangle",

			"purple_bar",
			"purple_circle",
			"purple_dot",
			"purple_lower",
			"purple_pointer",
			"purple_rectangle",

			"ammonit",
			"bridleway",
			"heart",
			"hiker",
			"mine",
			"planet",
			"shell",
			"shell_modern",
			"tower",
			"wolfshook"
	};
	/**
	 * MarkerSpec collects parts found here as foregrounds, and Foreground(String) parses each one.
	 * Every entry is either a bare image name or a "color_shape" name whose shape label fromLabel
	 * recognizes.
	 */
	public static ArrayList<String> foregroundNameList = new ArrayList<>(Arrays.asList(foregroundNames));


	public static String[] imageForegroundNames = new String[]{
			"ammonit",
			"bridleway",
			"heart",
			"hiker",
			"mine",
			"planet",
			"shell",
			"shell_modern",
			"tower",
			"wolfshook"
	};

	/**
	 * Names that Foreground(String) treats as whole images with fixed colors rather than as
	 * "color_shape" names.
	 */
	public static ArrayList<String> imageForegroundNameList = new ArrayList<>(Arrays.asList(imageForegroundNames));

	public static String[] colorNames = new String[]{
			"black",
			"blue",
			"brown",
			"gray",
			"green",
			"orange",
			"purple",
			"red",
			"white",
			"yellow",
	};

	public static ArrayList<String> colorList = new ArrayList<>(Arrays.asList(colorNames));

	/**
	 * Raw spec kept for getSpec and hasSpec; it is "" for a Marker built with the no-argument
	 * constructor.
	 */
	private String spec = "";
	/**
	 * Set from the spec's first part; toJson writes it, but render does not draw it.
	 */
	public int color = Color.rgb(175, 175, 175); // default value
	public Background background = new Background();
	public ArrayList<Foreground> foregrounds = new ArrayList<>();
	public String text = "";
	public int textColor = Color.BLACK;
	/**
	 * When set, render draws only this bitmap, stretched over the whole icon, and skips the
	 * background, foregrounds and text.
	 */
	public Bitmap customImage = null;

	/**
	 * render reuses these for every customImage draw, so the two fields are shared between calls.
	 */
	private Rect srcRect = new Rect(); // reusable
	private Rect dstRect = new Rect(); // reusable


	/**
	 * Leaves every field at its default: a white square background, no foregrounds, no text and an
	 * empty spec.
	 */
	public Marker() {
	}

	/**
	 * Applies only the parts that MarkerSpec found non-empty, and every missing part keeps the
	 * field default. For example, "red" alone sets color and leaves the white square, no
	 * foregrounds and no text.
	 */
	public Marker(String spec) {
		this.spec = spec;
		MarkerSpec markerSpec = new MarkerSpec(spec);

		if (!Objects.equals(markerSpec.colorSpec, "")) {
			this.color = ColorUtils.colorByName(markerSpec.colorSpec);
		}
		if (!Objects.equals(markerSpec.backgroundSpec, "")) {
			this.background = new Background(markerSpec.backgroundSpec);
		}
		for (String imageName : markerSpec.imageNames) {
			this.foregrounds.add(new Foreground(imageName));
		}
		// Text that is only whitespace is dropped, while other text is kept untrimmed.
		if (!markerSpec.text.trim().equals("")) {
			this.text = markerSpec.text;
		}
		if (!markerSpec.textColorSpec.equals("")) {
			this.textColor = ColorUtils.colorByName(markerSpec.textColorSpec);
		}
	}

	/**
	 * Compares what render draws apart from customImage: the background, the foregrounds in order,
	 * text and textColor; color and spec are ignored. that must not be null.
	 */
	public boolean sameAs(Marker that) {
		// compare background
		if (!this.background.equals(that.background))
			return false;

		// compare foregrounds
		if (this.foregrounds.size() != that.foregrounds.size())
			return false;
		for (int i = 0; i < this.foregrounds.size(); i++) {
			if (!this.foregrounds.get(i).equals(that.foregrounds.get(i)))
				return false;
		}

		// compare strings
		if (!this.text.equals(that.text))
			return false;

		// compare string colors
		if (!(this.textColor == that.textColor))
			return false;

		return true;
	}


	/**
	 * Returns a new iconSize by iconSize ARGB_8888 bitmap on each call. Drawing goes background,
	 * then each foreground, then text, so later layers cover earlier ones.
	 */
	public Bitmap render(Context ctx, int iconSize) {
		float CELL_SIZE = (float) iconSize;
		float MIDDLE = CELL_SIZE / 2.0F;
		// At 48 the border is 4 wide.
		float BACKGROUND_THICKNESS = CELL_SIZE / 12.0F;


		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Path path = new Path();
		RectF rect = new RectF();

		Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		// The translate-based foreground shapes call canvas.restore() to return to the state
		// saved just before each of them is drawn.
		canvas.save();

		if (customImage != null) {
			srcRect.set(0, 0, customImage.getWidth(), customImage.getHeight());
			// srcRect covers the whole custom image and dstRect the whole icon, so an image of any
			// aspect ratio is stretched to a square.
			dstRect.set(0, 0, (int) CELL_SIZE, (int) CELL_SIZE);
			canvas.drawBitmap(customImage, srcRect, dstRect, null);

		} else {
			// draw background
			if (background.shape == Background.BackgroundShape.SQUARE) {
				rect.set(0.0F, 0.0F, CELL_SIZE, CELL_SIZE);

				paint.setColor(background.color);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rect, paint);

				if (background.borderColor != Color.TRANSPARENT) {
					// The stroke is centred on the rect, so insetting by half its width puts the
					// outer edge on the bitmap edge: at 48 the rect runs from 2 to 46.
					float BORDER_WIDTH = BACKGROUND_THICKNESS / 2.0F;
					rect.set(0.0F + BORDER_WIDTH, 0.0F + BORDER_WIDTH, CELL_SIZE - BORDER_WIDTH, CELL_SIZE - BORDER_WIDTH);
					paint.setColor(background.borderColor);
					paint.setStrokeWidth(BACKGROUND_THICKNESS);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(rect, paint);
				}

			} else if (background.shape == Background.BackgroundShape.CIRCLE) {
				path.rewind();
				path.addCircle(MIDDLE, MIDDLE, MIDDLE, Path.Direction.CW);

				paint.setColor(background.color);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path, paint);
				// Clipping to the filled circle keeps the border, foregrounds and text inside the
				// disk. The clip lasts for the rest of this render, because the foreground loop
				// restores only to counts saved after it.
				canvas.clipPath(path);

				if (background.borderColor != Color.TRANSPARENT) {
					path.rewind();
					// At 48 the radius is MIDDLE - 2, which puts the outer edge of the 4-wide ring
					// on the circle.
					path.addCircle(MIDDLE, MIDDLE, MIDDLE - BACKGROUND_THICKNESS / 2.0F, Path.Direction.CW);
					paint.setColor(background.borderColor);
					paint.setStrokeWidth(BACKGROUND_THICKNESS);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawPath(path, paint);
				}
			}

			// draw foregrounds
			for (Foreground foreground : this.foregrounds) {
				// save returns the value to pass to restoreToCount, so this foreground's translate
				// and state are undone whether or not the shape called restore itself.
				int saveCount = canvas.save();
				Foreground.drawForeground(ctx, canvas, rect, path, paint, foreground, iconSize);
				canvas.restoreToCount(saveCount);
			}

			// draw text, shrinking it until it fits into the icon
			if (!Objects.equals(text, "")) {
				float textSize = CELL_SIZE;
				// Resets the stroke width left by the last foreground shape, so the text is not
				// thickened.
				paint.setStrokeWidth(0.0F);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTextSize(textSize);
				paint.setColor(textColor);
				// Shrinks in steps of 4 until the width is at most 0.8 * CELL_SIZE and the size at
				// most 0.65 * CELL_SIZE. At 48, text whose width already fits goes 48, 44, 40, 36,
				// 32, 28 and stops at 28, since 32 > 31.2.
				while (paint.measureText(text) > CELL_SIZE * 0.8 || paint.getTextSize() > CELL_SIZE * 0.65) {
					paint.setTextSize(paint.getTextSize() - 4.0F);
				}
				// charHeight is the text size itself, not the measured glyph bounds.
				float charWidth = paint.measureText(text);
				float charHeight = paint.getTextSize();
				// x centres the measured width, and the baseline sits 0.85 of the text size below
				// the top of a vertically centred box: at 48 with size 28 that is 10 + 23.8 =
				// 33.8.
				canvas.drawText(
						text,
						(CELL_SIZE - charWidth) / 2.0F,
						(CELL_SIZE - charHeight) / 2.0F + charHeight * 0.85F,
						paint
				);
			}

		}


		return bitmap;
	}

	public String getSpec() {
		return spec;
	}

	public boolean hasSpec() {
		// False after the no-argument constructor and for a blank spec.
		return (spec != null) && (spec.trim().length() > 0);
	}

	/**
	 * Each key has its own try, so one failure does not drop the rest. text and textColor are
	 * written only when text is not blank, and customImage only when it is set, as the string from
	 * BitmapUtils.toBase64.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("color", color);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("background", background.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			JSONArray arr = new JSONArray();
			for (Foreground f : this.foregrounds) {
				arr.put(f.toJson());
			}
			json.put("foregrounds", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ((text != null) && (text.trim().length() > 0)) {
			try {
				json.put("text", text);
				json.put("textColor", textColor);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (customImage != null) {
			try {
				json.put("customImage", BitmapUtils.toBase64(customImage));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Replaces all existing foregrounds with this single one.
	 */
	public void setForeground(Foreground value) {
		foregrounds.clear();
		foregrounds.add(value);
	}

	/**
	 * Lists only the background and the foregrounds; text, textColor, color and customImage are
	 * left out.
	 */
	@Override
	public String toString() {
		String foregr = "";
		for (Foreground f : foregrounds) {
			if (foregr.length() > 0) {
				foregr += ", ";
			}
			foregr += f.toString();
		}
		return "Bgr: " + background.toString() + " foregr: " + foregr;
	}


}
