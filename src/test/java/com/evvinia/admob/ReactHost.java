package com.evvinia.admob;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays React Native's part, for the tests and the example host, and no more: a FragmentActivity
 * under Robolectric, a ReactApplicationContext resumed with it, and a CatalystInstance stand-in
 * whose device event emitter prints and records each event. It mounts views, applies props and
 * dispatches commands as React Native does.
 */
public class ReactHost {
  public final List<String> events = new ArrayList<>();
  public final List<ViewManager> managers;
  private final ThemedReactContext themedContext;
  private final ReactViewGroup root;
  private final Map<View, ViewManager> managerOfView = new HashMap<>();
  private int nextTag = 2;

  public ReactHost() {
    SoLoader.setInTestMode();
    ShadowChoreographer.setPaused(true);
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    ReactApplicationContext reactContext = new ReactApplicationContext(activity);
    reactContext.initializeWithInstance(standIn(CatalystInstance.class));
    reactContext.onHostResume(activity);
    themedContext = new ThemedReactContext(reactContext, activity, null, -1);
    root = new ReactViewGroup(activity);
    activity.setContentView(root);
    managers = new RNNativeAdViewPackage().createViewManagers(reactContext);
  }

  /** Creates a view of the named manager and applies the props, given as name, value, ... */
  public FrameLayout mount(String managerName, Object... props) {
    ViewManager manager = managers.stream().filter(m -> m.getName().equals(managerName)).findFirst().get();
    FrameLayout view = (FrameLayout) manager.createView(nextTag++, themedContext, null, null, null);
    root.addView(view);
    managerOfView.put(view, manager);
    update(view, props);
    return view;
  }

  /** Applies props to a mounted view, given as name, value, ...; a null value clears the prop. */
  public void update(FrameLayout view, Object... props) {
    managerOfView.get(view).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
  }

  /** Dispatches command "1" (create) or "2" (reloadAd) with the view's id, then runs what it posted. */
  public void command(FrameLayout view, String commandId) {
    managerOfView.get(view).receiveCommand(view, commandId, JavaOnlyArray.of(view.getId()));
    nextFrames();
  }

  public void drop(FrameLayout view) {
    root.removeView(view);
    managerOfView.get(view).onDropViewInstance(view);
    nextFrames();
  }

  /**
   * Runs five frames and what was posted between them. A view that asks for layout holds back
   * posted work until the next frame, and Robolectric's paused Choreographer runs one frame each
   * time the clock is advanced.
   */
  public void nextFrames() {
    for (int frame = 0; frame < 5; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
  }

  /** The text of one of the view's ad views (R.id.ad_headline, ...), or null without a fragment. */
  public static String text(FrameLayout view, int id) {
    TextView textView = view.findViewById(id);
    return textView == null ? null : textView.getText().toString();
  }

  public static void tapUpgradePro(FrameLayout view) {
    view.findViewById(R.id.ad_upgrade_pro).performClick();
  }

  /** Answers each call of React Native's bridge interfaces as a running instance would. */
  private <T> T standIn(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "runOnQueue":
          ((Runnable) args[0]).run();
          return true;
        case "isOnThread":
          return true;
        case "getJSModule":
          return standIn((Class<?>) args[0]);
        case "emit":
          System.out.println("event to JavaScript: " + args[0] + " " + args[1]);
          events.add((String) args[0]);
          return null;
        default:
          Class<?> returnType = method.getReturnType();
          return returnType.isInterface() ? standIn(returnType) : returnType == boolean.class ? false : null;
      }
    }));
  }
}
