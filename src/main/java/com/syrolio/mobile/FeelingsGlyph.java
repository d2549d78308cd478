/*
 * Produces the bitmaps used by the Feelings widgets: a tinted feeling icon, a dashed placeholder
 * ring and a card frame. Colour names "0" to "7" pick category colours, and any other name,
 * including null, picks neutral. draw tints the custom icon stored under the feeling's icon ref.
 * When no icon is stored, it draws a plain neutral ring instead.
 */
package com.syrolio.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

final class FeelingsGlyph {
    private FeelingsGlyph() {
    }

    static int colour(Context context, String name) {
        int id = switch (name == null ? "neutral" : name) {
            case "0" -> R.color.feelings_category0;
            case "1" -> R.color.feelings_category1;
            case "2" -> R.color.feelings_category2;
            case "3" -> R.color.feelings_category3;
            case "4" -> R.color.feelings_category4;
            case "5" -> R.color.feelings_category5;
            case "6" -> R.color.feelings_category6;
            case "7" -> R.color.feelings_category7;
            default -> R.color.feelings_neutral;
        };
        return context.getColor(id);
    }

    static Bitmap draw(Context context, FeelingsPlan.Feeling feeling) {
        return draw(context, feeling, colour(context, feeling.colour()));
    }

    static Bitmap draw(
        Context context, FeelingsPlan.Feeling feeling, int colour
    ) {
        // The icon is 48 dp square. At density 2.0 that is 96 px, and the scale of 96/24 = 4 lets
        // the drawing below use a 24-unit box.
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        // These stroke settings only shape the fallback ring; the stored icon is drawn as a
        // bitmap.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.75f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Bitmap custom = FeelingsIcons.read(new FeelingsStore(context), feeling.icon());
        if (custom == null) {
            // The fallback ring ignores the passed colour and uses the neutral one.
            paint.setColor(context.getColor(R.color.feelings_neutral));
            canvas.drawCircle(12f, 12f, 7f, paint);
            return bitmap;
        }
        // SRC_IN keeps the icon's alpha and paints the given colour wherever the icon has pixels,
        // so one stored icon can show in any category colour.
        paint.setColorFilter(new PorterDuffColorFilter(
            colour, PorterDuff.Mode.SRC_IN
        ));
        canvas.drawBitmap(
            custom, null, new RectF(0f, 0f, 24f, 24f), paint
        );
        return bitmap;
    }

    static Bitmap empty(Context context) {
        // Fixed at 96 px with no density scaling: a dashed circle of radius 36 centred in the
        // square.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(context.getColor(R.color.feelings_muted));
        paint.setPathEffect(new DashPathEffect(new float[]{3, 6}, 0));
        new Canvas(bitmap).drawCircle(48, 48, 36, paint);
        return bitmap;
    }

    static Bitmap border(Context context, String colour, boolean solid) {
        Bitmap bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A solid frame is filled with the category colour and any other frame with the background
        // colour; the outline is drawn on top.
        paint.setColor(solid
            ? colour(context, colour)
            : context.getColor(R.color.feelings_background));
        // The 2 px inset keeps the 2 px stroke, which is centred on the rectangle's edge, inside
        // the 240 by 180 bitmap.
        canvas.drawRoundRect(new RectF(2, 2, 238, 178), 18, 18, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(colour(context, colour));
        // Only a frame that is not solid gets a dashed outline.
        if (!solid) paint.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
        canvas.drawRoundRect(new RectF(2, 2, 238, 178), 18, 18, paint);
        return bitmap;
    }
}
