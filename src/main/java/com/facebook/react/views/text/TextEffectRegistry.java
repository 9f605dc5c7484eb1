/*
 * Keeps a concurrent map of factories keyed by string, consulted when a span is requested for a
 * name.
 */
package com.facebook.react.views.text;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import java.util.concurrent.ConcurrentHashMap;

public final class TextEffectRegistry {
    public final ConcurrentHashMap factories = new ConcurrentHashMap();

    public final void createSpan$ReactAndroid(String str) {
        // A null name throws NullPointerException here, before any lookup.
        str.getClass();
        if (this.factories.get(str) == null) {
            return;
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m();
    }
}
