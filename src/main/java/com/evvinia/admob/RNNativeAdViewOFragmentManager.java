/*
 * Hosts an OAdFragment inside a React Native FrameLayout. Ad unit, repo, theme and placement props
 * are stored on the manager, and "create" copies them into a fragment. The fragment is tagged with
 * the React view id and placed in that view. A Choreographer callback then measures and lays out
 * the view every frame. "reloadAd" finds the fragment by the tag and reloads it. Dropping the view
 * removes the callback and the fragment.
 */
package com.evvinia.admob;

import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.annotations.ReactPropGroup;

import java.util.HashMap;
import java.util.Map;

public class RNNativeAdViewOFragmentManager extends ViewGroupManager<FrameLayout> {
  private static final String TAG = "OFragmentManager";
  public static final String EVENT_AD_UPGRADE_PRO = "onAdUpgradePro";

  public static final String REACT_CLASS = "RNNativeAdViewOFragmentManager";
  public static final String PROP_AD_UNIT_ID = "adUnitID";
  public static final String PROP_PLACEMENT_ID = "placementID";
  public static final String PROP_AD_REPO = "adRepo";
  public static final String PROP_THEME = "theme";
  /**
   * receiveCommand parses the incoming id string into these values; "1" selects COMMAND_CREATE.
   */
  public final int COMMAND_CREATE = 1;
  public final int COMMAND_RELOAD_AD = 2;
  /**
   * Exact measure sizes taken from the style props. They stay 0 until the style sets them.
   */
  private int propWidth;
  private int propHeight;
  /**
   * Manager fields shared by every view. "create" reads their latest values, so a view picks up
   * changes only when it is created again.
   */
  private String adUnitID;
  private String adRepo;
  private String mTheme;
  private String mPlacementID;
  /** The frame callback that lays out each view, by view id, until the view is dropped. */
  private final Map<Integer, Choreographer.FrameCallback> frameCallbacks = new HashMap<>();
  private ReactApplicationContext reactContext;
  /**
   * Holds the view id from the latest command. reloadAd reads it to choose the fragment.
   */
  private int reactNativeViewId;

  public RNNativeAdViewOFragmentManager(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public FrameLayout createViewInstance(ThemedReactContext themedReactContext) {
    return new FrameLayout(themedReactContext);
  }

  @Override
  public Map<String, Integer> getCommandsMap() {
    return MapBuilder.of(
            "create", COMMAND_CREATE,
            "reloadAd", COMMAND_RELOAD_AD);
  }

  @ReactProp(name = PROP_PLACEMENT_ID)
  public void setPlacementId(FrameLayout view, String placementID) {
    Log.d(TAG, "setPlacementId: " + placementID);
    mPlacementID = placementID;
  }


  @ReactProp(name = PROP_AD_UNIT_ID)
  public void setAdUnitId(FrameLayout view, String adUnitId) {
    Log.d(TAG, "setAdUnitId: " + adUnitId);
    adUnitID = adUnitId;
  }

  @ReactProp(name = PROP_AD_REPO)
  public void setAdRepo(FrameLayout view, String adRepo) {
    Log.d(TAG, "setAdRepo: " + adRepo);
    this.adRepo = adRepo;
  }

  @ReactProp(name = PROP_THEME)
  public void setTheme(FrameLayout view, String theme) {
    Log.d(TAG, "setTheme: " + theme);
    this.mTheme = theme;
  }

  public void createFragment(FrameLayout frameLayout, int reactNativeViewId) {
    Log.d(TAG, "createFragment");
    try {
      // Returns the frame itself when its id equals the given id, otherwise a descendant with that
      // id. On null no fragment is attached.
      ViewGroup parentView = frameLayout.findViewById(reactNativeViewId);
      FragmentActivity activity = (FragmentActivity) this.reactContext.getCurrentActivity();
      if (parentView == null || activity == null || activity.isFinishing()) {
        //Do not attach fragment
      } else {
        // The loop is keyed by this view's id, and a second "create" replaces the first loop
        // instead of adding another.
        setupLayout(parentView);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        //Drop any fragment previously attached under this view's tag.
        Fragment fragmentToRemove = fragmentManager.findFragmentByTag(String.valueOf(reactNativeViewId));
        if (fragmentToRemove != null) {
          // Both commits are queued and run later on the main thread, the removal first.
          fragmentManager.beginTransaction().remove(fragmentToRemove).commit();
        }

        OAdFragment myFragment = new OAdFragment(reactContext);
        // The listener keeps the placement id from this moment, so later prop changes do not alter
        // the event name.
        myFragment.setUpgradeProListener(listener(mPlacementID));
        myFragment.setAdUnitId(adUnitID);
        myFragment.setTheme(mTheme);
        myFragment.setAdRepo(adRepo);

        // The tag is String.valueOf of the view id, so id 12 gives "12". Reload and drop both use
        // that tag to find the fragment.
        fragmentManager.beginTransaction().replace(reactNativeViewId, myFragment, String.valueOf(reactNativeViewId)).commit();
      }
    } catch (Exception e) {
      // Errors, such as an activity that is not a FragmentActivity, end here as a log line only.
      Log.d(TAG, "createFragment: " + e.getMessage());
    }
  }

  /**
   * Sends an event named placement id plus ":onAdUpgradePro", e.g. "home:onAdUpgradePro". A null
   * id produces "null:onAdUpgradePro".
   */
  private OAdFragmentContract.OAdFragmentUpgradeProListener listener(final String placementID) {
    return new OAdFragmentContract.OAdFragmentUpgradeProListener() {
            @Override
            public void onAdUpgradePro() {
              Log.d(TAG, "onAdUpgradePro: ");
              AdEventSender.sendEvent(reactContext, placementID+ ":onAdUpgradePro", null);
            }
          };
  }

  @Override
  public void receiveCommand(
          FrameLayout root,
          String commandId,
          ReadableArray args) {
    super.receiveCommand(root, commandId, args);
    // The first argument is the React view id. reloadAd finds that view's fragment by it.
    reactNativeViewId = args.getInt(0);
    // A non-numeric id throws NumberFormatException. Other numbers reach the empty default.
    int commandIdInt = Integer.parseInt(commandId);

    switch (commandIdInt) {
      case COMMAND_CREATE:
        createFragment(root, reactNativeViewId);
        break;
      case COMMAND_RELOAD_AD:
        reloadAd();
        break;
      default:
    }
  }

  private void reloadAd() {
    FragmentActivity activity = (FragmentActivity) this.reactContext.getCurrentActivity();
    if (activity != null) {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      // Finds the fragment tagged with the latest command's view id. With no match or no activity,
      // nothing happens.
      OAdFragment fragmentToReload = (OAdFragment) fragmentManager.findFragmentByTag(String.valueOf(reactNativeViewId));
      if (fragmentToReload != null) {
        fragmentToReload.reloadAd();
      }
    }
  }

  @Override
  public void onDropViewInstance(FrameLayout view) {
    // Once this entry is removed, the next doFrame sees no callback for the id and stops.
    frameCallbacks.remove(view.getId());
    FragmentActivity activity = (FragmentActivity) this.reactContext.getCurrentActivity();
    if (activity != null) {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      // Matches the tag given in createFragment. With no current activity the fragment is not
      // removed.
      Fragment fragmentToRemove = fragmentManager.findFragmentByTag(String.valueOf(view.getId()));
      if (fragmentToRemove != null) {
        fragmentManager.beginTransaction().remove(fragmentToRemove).commit();
      }
    }
  }

  // A cleared width or height arrives as the group's defaultInt, 0.
  @ReactPropGroup(customType = "Style", names = {"width", "height"})
  public void setStyle(FrameLayout view, int index, int value) {
    // Index 0 is width and index 1 is height, in the order of the names array.
    if (index == 0) {
      propWidth = value;
    }

    if (index == 1) {
      propHeight = value;
    }
  }

  public void setupLayout(View view) {
    // React Native does not lay out the natively added fragment view, so it is measured and laid
    // out every frame. The callback reposts itself until the view is dropped or set up
    // again.
    Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameTimeNanos) {
        // Stops when the map no longer holds this exact callback for the id, because the view was
        // dropped or set up again.
        if (frameCallbacks.get(view.getId()) != this) {
          return;
        }
        manuallyLayoutChildren(view);
        // Fires global layout listeners for this view's tree, because this layout runs outside the
        // normal pass.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        Choreographer.getInstance().postFrameCallback(this);
      }
    };
    // Replacing the entry makes any previous callback for this id stop on its next frame.
    frameCallbacks.put(view.getId(), frameCallback);
    Choreographer.getInstance().postFrameCallback(frameCallback);
  }

  public void manuallyLayoutChildren(View view) {
// propWidth and propHeight coming from react-native props
    int width = propWidth;
    // These manager-wide values apply to every view. For example, width 300 and height 250 measure
    // the view at exactly 300 by 250.
    int height = propHeight;

    view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

    // Keeps the current bounds, so the view stays where React Native put it, and lays out the
    // children at their just-measured sizes.
    view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
  }
}
