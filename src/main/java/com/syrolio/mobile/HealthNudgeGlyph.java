/*
 * Draws a 48dp square nudge icon. Remedy and stock kinds reuse MedicineGlyph's capsule. Other
 * kinds get a tinted rounded tile with a stroked coffee cup, water drop or zigzag shape drawn on a
 * 24-unit grid.
 */
package com.syrolio.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class HealthNudgeGlyph {
	private HealthNudgeGlyph() {
	}

	/**
	 * Maps a kind to an index for MedicineGlyph.color. Kinds not listed, including remedy and
	 * stock, use index 0.
	 */
	static int color(String k) {
		return MedicineGlyph.color(switch (k) {
			case "water" -> 6;
			case "episode", "episode_daily" -> 7;
			case "coffee" -> 3;
			default -> 0;
		});
	}

	static Bitmap draw(Context c, HealthNudge n) {
		// Converts 48dp to pixels, e.g. a density of 2.0 gives 96 px.
		var px = Math.round(48 * c.getResources().getDisplayMetrics().density);
		var ink = color(n.kind());
		if (n.kind().equals("remedy") || n.kind().equals("stock") || n.kind().equals("stock_count"))
			return MedicineGlyph.draw(px, ink, "capsule");
		var bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		var cv = new Canvas(bmp);
		// Scales the canvas so all shapes below use 0–24 coordinates; at 96 px the scale is 4.
		var scale = px / 24f;
		cv.scale(scale, scale);
		var p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(ink);
		// Background tile is drawn at alpha 64 of 255, about a quarter opacity, before
		// full-opacity strokes.
		p.setAlpha(64);
		cv.drawRoundRect(new RectF(0, 0, 24, 24), 6, 6, p);
		p.setAlpha(255);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.6f);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		var path = new Path();
		switch (n.kind()) {
			case "coffee" -> {
				cv.drawRoundRect(new RectF(5, 9, 16, 19), 3, 3, p);
				// Handle arc sweeps 180° from -90°, covering the right half of its oval.
				cv.drawArc(new RectF(13, 10, 20, 16), -90, 180, false, p);
				for (var x : new int[] { 7, 11, 15 })
					cv.drawLine(x, 4, x, 6, p);
			}
			case "water" -> {
				path.moveTo(12, 4);
				path.cubicTo(10, 8, 6, 11, 6, 14);
				path.cubicTo(6, 21, 18, 21, 18, 14);
				path.cubicTo(18, 11, 14, 8, 12, 4);
				path.close();
			}
			// Every kind not matched above, including episode and episode_daily, gets this closed
			// zigzag polygon.
			default -> {
				path.moveTo(13, 3);
				path.lineTo(6, 13);
				path.lineTo(11, 13);
				path.lineTo(10, 21);
				path.lineTo(18, 10);
				path.lineTo(13, 10);
				path.close();
			}
		}
		// For coffee the path is empty, so this draws nothing extra.
		cv.drawPath(path, p);
		return bmp;
	}
}
