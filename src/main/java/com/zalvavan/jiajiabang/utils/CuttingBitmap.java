/*
 * Makes new ARGB bitmaps in which only a masked shape of the source stays visible: a centred
 * circle, or a rectangle with rounded corners. Both methods draw the opaque mask first, then draw
 * the source with SRC_IN, so source pixels survive only where the mask is. The source bitmap is
 * left as it is.
 */
package com.zalvavan.jiajiabang.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 头像、缩略图的圆形和圆角裁剪。
 */
public class CuttingBitmap {

    /** 四个角都是圆角 */
    public static final int ALL = 347120;
    /** 只有上面两个角 */
    public static final int TOP = 547120;
    /** 只有下面两个角 */
    public static final int BOTTOM = 847120;

    /**
     * 裁成圆形: 取中间的正方形, 边长为宽高中较小的一个。
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A 200 x 100 source gives size 100, left 50 and top 0, so the middle square becomes the
        // circle.
        int size = Math.min(width, height);
        int left = (width - size) / 2;
        int top = (height - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect src = new Rect(left, top, left + size, top + size);
        Rect dst = new Rect(0, 0, size, size);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /**
     * 圆角: type 为 ALL、TOP 或 BOTTOM, radius 以 dp 为单位。
     */
    public static Bitmap fillet(Context context, int type, Bitmap bitmap, float radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The radius is in dp: 8 at density 2 gives 16 pixels.
        float px = radius * context.getResources().getDisplayMetrics().density;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(0, 0, width, height), px, px, paint);
        // 不要圆角的一边用直角矩形盖住
        if (type == TOP) {
            // For TOP the lower half is filled square, which removes the bottom rounding; any type
            // other than TOP or BOTTOM keeps all four corners round.
            canvas.drawRect(0, height / 2f, width, height, paint);
        } else if (type == BOTTOM) {
            canvas.drawRect(0, 0, width, height / 2f, paint);
        }

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
