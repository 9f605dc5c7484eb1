/*
 * The autolinked package list. React Native's Gradle plugin generates this class into an app from
 * the native libraries that JS depends on; the project holds it, listing what this build has:
 * React Native's own MainReactPackage.
 */
package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  private final Application application;
  private final MainPackageConfig config;

  public PackageList(Application application) {
    this(application, null);
  }

  public PackageList(Application application, MainPackageConfig config) {
    this.application = application;
    this.config = config;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage(config)));
  }
}
