/*
 * Divides metres by 1000 and formats the result with the distance_in_km_format string.
 */
package io.stefan.tata.util;

import android.content.Context;

import io.stefan.tata.R;

public class DistanceConvertUtil {

    /**
     * 米转公里文字，保留两位小数，例如 1534.0 → "1.53km"。
     */
    public static String getDistanceInKm(Context context, double metres) {
        return context.getString(R.string.distance_in_km_format, metres / 1000d);
    }
}
