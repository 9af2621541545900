/*
 * Resolves theme attributes through single-attribute TypedArrays, each recycled right after its
 * one read. It also derives text and disabled colours from a theme built from a style.
 */
package com.mivorio.dev546104.app988566;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Reads the colours and styles that the audio screens take from their themes. */
public class ThemeUtils {

    /** The colour that the context's theme gives the attribute attr, 0 when it gives none. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // The default 0 is also transparent black, so an unset attribute and a fully transparent
        // colour look the same.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource, such as a style, that the context's theme sets the attribute attr to; 0 when unset. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** A theme made of the style styleRes, such as the toolbar's theme. */
    public static Resources.Theme getThemeFromRes(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts empty, so the style is its only source.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The colour that reads on the theme's background: its primary text colour. */
    public static int getContrastColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Falls back to black when the theme has no primary text colour.
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The colour of a control that is off: color faded to the theme's disabled alpha. */
    public static int getInactiveColor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Example: 0xFF2196F3 with disabledAlpha 0.5 keeps the colour and gets alpha round(255 ×
        // 0.5) = 128, giving 0x802196F3. 0.5 is also used when the theme sets none.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
