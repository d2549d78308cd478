/*
 * Draws square medicine icons on a 24-unit grid: a tinted rounded tile with the medicine's form,
 * a capsule for "capsule" and a round tablet for any other form, in one of eight palette colours.
 */
package com.syrolio.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

final class MedicineGlyph {
	private static final int[] PALETTE = { 0xFF3F51B5, 0xFFD32F2F, 0xFF388E3C, 0xFF795548, 0xFF7B1FA2,
			0xFFF57C00, 0xFF0288D1, 0xFFC2185B };

	private MedicineGlyph() {
	}

	/** The ARGB colour of a palette index; indexes wrap around the eight colours. */
	static int color(int index) {
		return PALETTE[Math.floorMod(index, PALETTE.length)];
	}

	static Bitmap draw(int px, int ink, String form) {
		var bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		var cv = new Canvas(bmp);
		var scale = px / 24f;
		cv.scale(scale, scale);
		var p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(ink);
		p.setAlpha(64);
		cv.drawRoundRect(new RectF(0, 0, 24, 24), 6, 6, p);
		p.setAlpha(255);
		if ("capsule".equals(form))
			cv.drawRoundRect(new RectF(4, 9, 20, 15), 3, 3, p);
		else
			cv.drawCircle(12, 12, 6, p);
		return bmp;
	}

	static Bitmap draw(Context c, MedicinePlan.Medicine m, int dp) {
		return draw(Math.round(dp * c.getResources().getDisplayMetrics().density), color(m.color()), m.form());
	}

	/** The notification's large icon. */
	static Bitmap notification(Context c, MedicinePlan.Medicine m, int dp) {
		return draw(c, m, dp);
	}
}
