/*
 * Hosts the React Native UI and adapts Android activity callbacks for it. It swallows some
 * unhandled keys on newer Android, sends the task to the back instead of finishing on older
 * versions, forwards installer results, holds the launch screen until first draw, and reports
 * picture-in-picture transitions to the shared PipController. PipController's exit-pending flag
 * links onPictureInPictureModeChanged and onStop: leaving PiP while still started sets it, and the
 * next onStop clears it and reports the exit as final.
 */
package com.melronor.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.view.WindowCompat;
import androidx.lifecycle.Lifecycle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.melronor.android.modules.ApkInstallerModule;
import com.melronor.android.modules.MelroNorAppIconModule;
import com.melronor.android.modules.PipController;

public final class MainActivity extends ReactActivity {
    /** The JS root component's name, as the bundle registers it. */
    @Override // com.facebook.react.ReactActivity
    protected String getMainComponentName() {
        return "main";
    }

    @Override // com.facebook.react.ReactActivity
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MainActivity$createReactActivityDelegate$1(this, getMainComponentName());
    }

    @Override // android.app.Activity
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        keyEvent.getClass();
        // Keys already consumed by the views or React stay consumed.
        if (super.dispatchKeyEvent(keyEvent)) {
            return true;
        }
        // From API 31, unhandled KEYCODE_CALL (5), KEYCODE_CAMERA (27) and KEYCODE_SEARCH (84) are
        // reported as consumed, so the system takes no default action for them.
        if (Build.VERSION.SDK_INT >= 31) {
            switch (keyEvent.getKeyCode()) {
                case 5:
                case 27:
                case 84:
                    return true;
            }
        }
        return false;
    }

    @Override // com.facebook.react.ReactActivity
    public final void invokeDefaultOnBackPressed() {
        // Up to API 30, back moves the task to the background instead of destroying the activity;
        // the default handling runs only if that move fails.
        if (Build.VERSION.SDK_INT <= 30) {
            if (moveTaskToBack(false)) {
                return;
            }
            super.invokeDefaultOnBackPressed();
        } else {
            super.invokeDefaultOnBackPressed();
        }
    }

    @Override // android.app.Activity
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only request code 4821 is routed to ApkInstallerModule, with its result code and data.
        if (i == 4821) {
            ApkInstallerModule.Companion.emitInstallResult(i2, intent);
        }
    }

    @Override // com.facebook.react.ReactActivity
    public final void onCreate(Bundle bundle) {
        setTheme(R.style.AppTheme);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Resources system = Resources.getSystem();
        system.getClass();
        // Uses the system configuration: with a smallest width of 600dp or more, orientation
        // becomes unspecified (-1) so the screen can rotate freely; smaller screens keep the
        // manifest setting.
        if (system.getConfiguration().smallestScreenWidthDp >= 600) {
            setRequestedOrientation(-1);
        }
        // Null instead of the saved bundle, so no earlier state is restored into the views.
        super.onCreate(null);
        // Hold the launch screen over the content view until it draws, releasing it after 1.5 s at the latest
        LaunchScreenHold.INSTANCE.install(this);
        // Runs on every create, whether or not the hold was installed.
        MelroNorAppIconModule.Companion.syncSplashIcon(this);
    }

    @Override // android.app.Activity
    public final void onPictureInPictureModeChanged(boolean z, Configuration configuration) {
        configuration.getClass();
        super.onPictureInPictureModeChanged(z, configuration);
        // Entering PiP clears any pending exit and reports the change with the third argument
        // false.
        if (z) {
            PipController pipController = PipController.INSTANCE;
            pipController.setExitPending(false);
            pipController.onModeChanged(this, true, false);
            return;
        }
        // If the lifecycle is already below STARTED when PiP ends, the exit is reported at once
        // with the third argument true and nothing is left pending.
        if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) < 0) {
            PipController pipController2 = PipController.INSTANCE;
            pipController2.setExitPending(false);
            pipController2.onModeChanged(this, false, true);
            return;
        }
        // Otherwise the activity is still started: the exit is reported with false and flagged
        // pending, so onStop can report it again with true.
        PipController pipController3 = PipController.INSTANCE;
        pipController3.setExitPending(true);
        pipController3.onModeChanged(this, false, false);
    }

    @Override // android.app.Activity
    public final void onResume() {
        super.onResume();
        PipController.INSTANCE.onResumed();
    }

    @Override // android.app.Activity
    public final void onSaveInstanceState(Bundle bundle) {
        bundle.getClass();
        super.onSaveInstanceState(bundle);
        // Drops the saved native view hierarchy so Android does not restore view state over
        // React-managed views.
        bundle.remove("android:viewHierarchyState");
    }

    @Override // android.app.Activity
    public final void onStop() {
        super.onStop();
        // Stopping outside PiP tells PipController that PiP was not entered.
        if (!isInPictureInPictureMode()) {
            PipController.INSTANCE.onNotEntered();
        }
        PipController pipController = PipController.INSTANCE;
        // Completes an exit flagged in onPictureInPictureModeChanged; the flag is cleared first so
        // the final report happens once.
        if (pipController.getExitPending()) {
            pipController.setExitPending(false);
            pipController.onModeChanged(this, false, true);
        }
    }

    @Override // android.app.Activity
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // On API 26 to 30 PiP is entered directly when the user leaves and PipController asks for
        // it.
        if (26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 31) {
            PipController pipController = PipController.INSTANCE;
            if (pipController.shouldEnterOnLeave()) {
                pipController.enter(this);
                return;
            }
        }
        // From API 31 PipController is only notified, and only if it asks for PiP on leave and
        // reports the activity as supported.
        if (Build.VERSION.SDK_INT >= 31) {
            PipController pipController2 = PipController.INSTANCE;
            if (pipController2.shouldEnterOnLeave() && pipController2.isSupported(this)) {
                pipController2.onAutoEnter();
            }
        }
    }
}
