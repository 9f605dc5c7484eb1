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
import android.content.pm.ActivityInfo;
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
    @Override
    protected String getMainComponentName() {
        return "main";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MainActivityDelegate(this, getMainComponentName());
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Keys already consumed by the views or React stay consumed.
        if (super.dispatchKeyEvent(keyEvent)) {
            return true;
        }
        // From API 31, unhandled KEYCODE_CALL, KEYCODE_CAMERA and KEYCODE_SEARCH are
        // reported as consumed, so the system takes no default action for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
            }
        }
        return false;
    }

    @Override
    public final void invokeDefaultOnBackPressed() {
        // Up to API 30, back moves the task to the background instead of destroying the activity;
        // the default handling runs only if that move fails.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (moveTaskToBack(false)) {
                return;
            }
            super.invokeDefaultOnBackPressed();
        } else {
            super.invokeDefaultOnBackPressed();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4821 is routed to ApkInstallerModule, with its result code and data.
        if (requestCode == ApkInstallerModule.INSTALL_REQUEST_CODE) {
            ApkInstallerModule.Companion.emitInstallResult(resultCode, data);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        setTheme(R.style.AppTheme);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Uses the system configuration: with a smallest width of 600dp or more, orientation
        // becomes unspecified so the screen can rotate freely; smaller screens keep the
        // manifest setting.
        if (Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // Null instead of the saved bundle, so no earlier state is restored into the views.
        super.onCreate(null);
        // Hold the launch screen over the content view until it draws, releasing it after 1.5 s at the latest
        LaunchScreenHold.INSTANCE.install(this);
        // Runs on every create, whether or not the hold was installed.
        MelroNorAppIconModule.Companion.syncSplashIcon(this);
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Entering PiP clears any pending exit and reports the change with the third argument
        // false.
        if (isInPictureInPictureMode) {
            PipController.INSTANCE.setExitPending(false);
            PipController.INSTANCE.onModeChanged(this, true, false);
            return;
        }
        // If the lifecycle is already below STARTED when PiP ends, the exit is reported at once
        // with the third argument true and nothing is left pending.
        if (getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) < 0) {
            PipController.INSTANCE.setExitPending(false);
            PipController.INSTANCE.onModeChanged(this, false, true);
            return;
        }
        // Otherwise the activity is still started: the exit is reported with false and flagged
        // pending, so onStop can report it again with true.
        PipController.INSTANCE.setExitPending(true);
        PipController.INSTANCE.onModeChanged(this, false, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        PipController.INSTANCE.onResumed();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Drops the saved native view hierarchy so Android does not restore view state over
        // React-managed views.
        bundle.remove("android:viewHierarchyState");
    }

    @Override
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

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // On API 26 to 30 PiP is entered directly when the user leaves and PipController asks for
        // it.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (PipController.INSTANCE.shouldEnterOnLeave()) {
                PipController.INSTANCE.enter(this);
                return;
            }
        }
        // From API 31 PipController is only notified, and only if it asks for PiP on leave and
        // reports the activity as supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PipController pipController = PipController.INSTANCE;
            if (pipController.shouldEnterOnLeave() && pipController.isSupported(this)) {
                pipController.onAutoEnter();
            }
        }
    }
}
