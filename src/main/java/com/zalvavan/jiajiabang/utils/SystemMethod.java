/*
 * Converts dp to pixels using the display density, adding 0.5 before truncating to round to
 * nearest: 3 dp at 1.5 gives 5.
 */
package com.zalvavan.jiajiabang.utils;

import android.content.Context;

public class SystemMethod {

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, int dp) {
        return dip2px(context, (float) dp);
    }

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
