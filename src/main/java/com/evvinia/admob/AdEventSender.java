/*
 * Emits a named event with its params to JavaScript through React Native's device event emitter
 * module.
 */
package com.evvinia.admob;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/** Sends device events to JavaScript. */
public class AdEventSender {
  /**
   * Static, so callers need only a context.
   */
  public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }
}
