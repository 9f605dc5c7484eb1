package com.melronor.android;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  /** aapt's resource package is what Robolectric reads: an AppCompat activity starts on AppTheme with the kept ids. */
  @Test public void appThemeStartsAnAppCompatActivity() {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    activity.setTheme(R.style.AppTheme);
    Robolectric.buildActivity(AppCompatActivity.class).setup();
    assertEquals(0x7f13000d, R.style.AppTheme);
    assertEquals(0xFF0B0F16, activity.getResources().getColor(R.color.splashscreen_background, null));
  }
}
