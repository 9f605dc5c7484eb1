/*
 * Sets up the app process at start. Outside a trailer process it registers the bundled Figtree
 * font, sizes Glide's memory cache from device RAM, points SoLoader at the merged library mapping,
 * applies React Native feature-flag overrides for the release level, then loads native libraries,
 * installs native crash reporting and notifies Expo lifecycle listeners, in that order. The React
 * host is not built during onCreate; it is created lazily the first time getReactHost is called.
 * Configuration changes are forwarded to Expo's dispatcher as well.
 */
package com.melronor.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.GeneratedAppGlideModule;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.alnerio.UnmeteredNetworkGate$$ExternalSyntheticLambda1;
import com.facebook.react.ReactHost;
import com.facebook.react.common.ReleaseLevel;
import com.facebook.react.common.assets.ReactFontManager;
import com.facebook.react.defaults.DefaultSoLoader;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.melronor.android.modules.NativeCrashReporter;
import com.melronor.android.modules.TrailerProcess;

import expo.modules.ApplicationLifecycleDispatcher;

import java.io.IOException;
import java.util.Locale;

import kotlin.SynchronizedLazyImpl;

import okhttp3.internal._UtilJvmKt$$ExternalSyntheticLambda0;

public final class MainApplication extends Application {
    public static final int $r8$clinit = 0;
    /**
     * Kotlin lazy holder: the host is built once, under a lock, on first access, by a lambda that
     * receives this application.
     */
    public final SynchronizedLazyImpl reactHost$delegate = new SynchronizedLazyImpl(new UnmeteredNetworkGate$$ExternalSyntheticLambda1(5, this));

    public final ReactHost getReactHost() {
        return (ReactHost) this.reactHost$delegate.getValue();
    }

    @Override // android.app.Application, android.content.ComponentCallbacks
    public final void onConfigurationChanged(Configuration configuration) {
        configuration.getClass();
        super.onConfigurationChanged(configuration);
        ApplicationLifecycleDispatcher.onConfigurationChanged(this, configuration);
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // A trailer process returns here and skips every step below, including fonts, Glide,
        // SoLoader and Expo.
        if (TrailerProcess.INSTANCE.isTrailerProcess()) {
            return;
        }
        ReactFontManager fontManager = ReactFontManager._instance;
        fontManager.getClass();
        ThreadLocal tempTypedValue = ResourcesCompat.sTempTypedValue;
        Typeface typeface;
        // A restricted context loads no font; when no typeface results, Figtree is simply not
        // registered.
        if (isRestricted()) {
            typeface = null;
        } else {
            typeface = ResourcesCompat.loadFont(this, R.font.figtree, new TypedValue(), 0, null, false, false);
        }
        if (typeface != null) {
            // Stored under the family name "Figtree" in React's custom typeface cache, so text
            // styles naming that family use it.
            fontManager.customTypefaceCache.put("Figtree", typeface);
        }
        try {
            Object systemService = getSystemService("activity");
            systemService.getClass();
            ActivityManager activityManager = (ActivityManager) systemService;
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long j = 1048576;
            // Total device RAM in MiB (bytes divided by 1048576).
            long j2 = memoryInfo.totalMem / j;
            // Smaller share of the app heap on low-RAM devices or below 2 GB total memory
            double d = (activityManager.isLowRamDevice() || j2 < 2048) ? 0.16d : 0.33d;
            // Cache bytes are memory class in MiB times 1048576 times the share, truncated to
            // long; a 256 MiB memory class gives 88583700 bytes (about 84.5 MiB) at 0.33 and
            // 42949672 bytes (about 41 MiB) at 0.16.
            long memoryClass = (long) (activityManager.getMemoryClass() * j * d);
            GlideBuilder glideBuilder = new GlideBuilder();
            glideBuilder.memoryCache = new LruResourceCache(memoryClass);
            GeneratedAppGlideModule annotationGeneratedGlideModules = Glide.getAnnotationGeneratedGlideModules(this);
            // Under Glide's class lock, any instance already built is torn down so the new builder
            // with the sized cache takes effect.
            synchronized (Glide.class) {
                if (Glide.glide != null) {
                    Glide.tearDown();
                }
                Glide.initializeGlide(this, glideBuilder, annotationGeneratedGlideModules);
            }
        } catch (Throwable th) {
            // Any failure while sizing only logs a warning; startup continues without the custom
            // cache.
            Log.w("MelroNorGlide", "could not size Glide memory cache, using stock: " + th.getMessage());
        }
        ReleaseLevel releaseLevel;
        try {
            // Upper-cased with Locale.ROOT so the enum lookup does not depend on the device
            // locale; a name that matches no constant falls back to STABLE.
            String upperCase = "stable".toUpperCase(Locale.ROOT);
            upperCase.getClass();
            releaseLevel = ReleaseLevel.valueOf(upperCase);
        } catch (IllegalArgumentException unused) {
            releaseLevel = ReleaseLevel.STABLE;
        }
        releaseLevel.getClass();
        DefaultSoLoader.releaseLevel = releaseLevel;
        try {
            if (false) {
                throw ((IOException) null);
            }
            OpenSourceMergedSoMapping openSourceMergedSoMapping = OpenSourceMergedSoMapping.INSTANCE;
            boolean systraceLibraryLoading = SoLoader.SYSTRACE_LIBRARY_LOADING;
            // The merged library mapping is set under SoLoader's lock before init, so init sees
            // it.
            synchronized (SoLoader.class) {
                SoLoader.externalSoMapping = openSourceMergedSoMapping;
            }
            SoLoader.init(this, 0);
        } catch (IOException e) {
            _UtilJvmKt$$ExternalSyntheticLambda0.m(e);
            return;
        }
        // Ordinal 0 installs the experimental overrides, 1 the canary overrides, and 2 the canary
        // class built with argument 1; any other ordinal returns early, skipping native library
        // loading, crash reporting and Expo notification.
        int ordinal = DefaultSoLoader.releaseLevel.ordinal();
        if (ordinal == 0) {
            ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android reactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android = new ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android(0);
            ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android.accessor.getClass();
            ReactNativeFeatureFlagsCxxInterop.override(reactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android);
        } else if (ordinal == 1) {
            ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android reactNativeFeatureFlagsOverrides_RNOSS_Canary_Android = new ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android(0);
            ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android.accessor.getClass();
            ReactNativeFeatureFlagsCxxInterop.override(reactNativeFeatureFlagsOverrides_RNOSS_Canary_Android);
        } else {
            if (ordinal != 2) {
                _UtilJvmKt$$ExternalSyntheticLambda0.m();
                return;
            }
            ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android reactNativeFeatureFlagsOverrides_RNOSS_Canary_Android2 = new ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android(1);
            ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android.accessor.getClass();
            ReactNativeFeatureFlagsCxxInterop.override(reactNativeFeatureFlagsOverrides_RNOSS_Canary_Android2);
        }
        // Native libraries load only after the feature-flag overrides are in place.
        DefaultSoLoader.maybeLoadSoLibrary();
        // Crash reporting and Expo's create notification run last, after native setup has
        // succeeded.
        NativeCrashReporter.INSTANCE.install(this);
        ApplicationLifecycleDispatcher.onApplicationCreate(this);
    }
}
