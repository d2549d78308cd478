/*
 * Draws a small chart of feeling levels from a summary object for use as a notification picture.
 * Each level supplies a colour, solid lines, dashed joins and filled dots. Each point is placed by
 * its time across the summary's window and by its value up the height. Any missing field or parse
 * error returns null, and the caller then keeps its text style.
 */
package com.syrolio.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import java.time.Instant;

import org.json.JSONObject;

final class FeelingsPicture {
    private FeelingsPicture() {}

    static Bitmap draw(Context context, JSONObject summary) {
        if (summary == null || summary.optJSONArray("levels") == null || summary.optJSONArray("levels").length() == 0) return null;
        try {
            var window = summary.getJSONObject("window");
            var start = Instant.parse(window.getString("start")).toEpochMilli();
            var end = Instant.parse(window.getString("end")).toEpochMilli();
            // The canvas is 720 by 180, and points span x 16 to 704 and y 16 to 164, leaving a 16
            // pixel margin.
            var bitmap = Bitmap.createBitmap(720, 180, Bitmap.Config.ARGB_8888);
            var canvas = new Canvas(bitmap);
            canvas.drawColor(context.getColor(R.color.feelings_background));
            var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(3f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            var levels = summary.getJSONArray("levels");
            for (int i = 0; i < levels.length(); i++) {
                var level = levels.getJSONObject(i);
                paint.setColor(FeelingsGlyph.colour(context, level.isNull("colour") ? null : level.optString("colour")));
                paint.setStyle(Paint.Style.STROKE);
                for (var kind : new String[] { "lines", "joins" }) {
                    // Joins are dashed five pixels on and seven off, while lines are solid.
                    paint.setPathEffect(kind.equals("joins") ? new DashPathEffect(new float[] { 5, 7 }, 0) : null);
                    var paths = level.getJSONArray(kind);
                    for (int p = 0; p < paths.length(); p++) {
                        var points = paths.getJSONArray(p);
                        var path = new Path();
                        for (int q = 0; q < points.length(); q++) {
                            var moment = points.getJSONObject(q);
                            float x = timeToX(moment, start, end), y = valueToY(moment);
                            if (q == 0) path.moveTo(x, y);
                            else path.lineTo(x, y);
                        }
                        canvas.drawPath(path, paint);
                    }
                }
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
                var dots = level.getJSONArray("dots");
                for (int d = 0; d < dots.length(); d++) canvas.drawCircle(timeToX(dots.getJSONObject(d), start, end), valueToY(dots.getJSONObject(d)), 5f, paint);
            }
            return bitmap;
        } catch (Exception error) {
            return null;
        }
    }

    private static float timeToX(JSONObject moment, long start, long end) throws Exception {
        // The time becomes a fraction of the window, clamped to the range 0 to 1. In a one hour
        // window, a point at 30 minutes gives 0.5, so x = 16 + 344 = 360.
        double value = (Instant.parse(moment.getString("at")).toEpochMilli() - start) / (double)(end - start);
        return 16f + (float)(688 * Math.max(0, Math.min(1, value)));
    }

    private static float valueToY(JSONObject moment) throws Exception {
        // A value of 0 maps to y 164 and 100 maps to y 16, since screen y grows downward, so 50
        // gives 164 - 74 = 90. Values are not clamped.
        return 164f - (float)(148 * moment.getDouble("value") / 100);
    }
}
