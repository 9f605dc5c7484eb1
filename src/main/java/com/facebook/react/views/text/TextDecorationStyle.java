/*
 * Lists five text decoration line styles and holds one shared Companion object.
 */
package com.facebook.react.views.text;

import com.bumptech.glide.util.pool.FactoryPools$1;

public enum TextDecorationStyle {
    SOLID,
    DOUBLE,
    DOTTED,
    DASHED,
    WAVY;

    public static final FactoryPools$1 Companion = new FactoryPools$1(0);
}
