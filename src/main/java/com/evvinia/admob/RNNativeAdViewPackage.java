package com.evvinia.admob;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The module's start: an app adds this package to its getPackages() to use the three ad views. */
public class RNNativeAdViewPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.asList(
            new RNNativeAdViewLFragmentManager(reactContext),
            new RNNativeAdViewNFragmentManager(reactContext),
            new RNNativeAdViewOFragmentManager(reactContext));
  }
}
