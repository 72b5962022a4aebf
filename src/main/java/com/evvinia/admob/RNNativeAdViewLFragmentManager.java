/*
 * Connects a React Native FrameLayout to an LAdFragment that shows an ad. The "create" command
 * builds the fragment, tags it with the React view id, places it in that view and starts a
 * per-frame layout loop for it. "reloadAd" finds the fragment by that tag and reloads it. Dropping
 * the view stops the loop and removes the fragment. The fragment's upgrade request is sent to
 * React as an event named after the placement id.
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

/**
 * Hosts an LAdFragment inside a React Native FrameLayout. Props only store values on this manager.
 * The "create" command builds the fragment from whatever was set last, and "reloadAd" reloads the
 * fragment of the view that the command is for.
 */
public class RNNativeAdViewLFragmentManager extends ViewGroupManager<FrameLayout> {
  public static final String EVENT_AD_UPGRADE_PRO = "onAdUpgradePro";
  private static final String TAG = "LFragmentManager";

  public static final String REACT_CLASS = "RNNativeAdViewLFragmentManager";
  public static final String PROP_NORMAL_AD_UNIT_ID = "normalAdUnitID";
  public static final String PROP_HIGH_FLOOR_AD_UNIT_ID = "highFloorAdUnitID";
  public static final String PROP_PLACEMENT_ID = "placementID";
  public static final String PROP_HIGH_FLOOR_AD_REPO = "highFloorAdRepo";
  public static final String PROP_NORMAL_AD_REPO = "normalAdRepo";
  /**
   * receiveCommand parses the command id string back into these numbers, so "1" selects
   * COMMAND_CREATE and "2" selects COMMAND_RELOAD_AD.
   */
  public final int COMMAND_CREATE = 1;
  public final int COMMAND_RELOAD_AD = 2;
  /**
   * Width and height from the style group, used as exact measure sizes on every frame. Both stay 0
   * until a style value arrives.
   */
  private int propWidth;
  private int propHeight;
  /**
   * The props below are stored on the manager, so every view of this manager shares them. They are
   * read only when a fragment is created, so a later change reaches a view only on its next
   * "create".
   */
  private String propNormalAdUnitID;
  private String propHighFloorAdUnitID;
  private String propHighFloorAdRepo;
  private String propNormalAdRepo;
  private String mPlacementID;
  /** The frame callback that lays out each view, by view id, until the view is dropped. */
  private final Map<Integer, Choreographer.FrameCallback> frameCallbacks = new HashMap<>();
  private ReactApplicationContext reactContext;
  /**
   * Set from the first argument of the latest command, whichever view that command was for.
   */
  private int reactNativeViewId;

  private LAdFragment myFragment;

  public RNNativeAdViewLFragmentManager(ReactApplicationContext reactContext) {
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

  @ReactProp(name = PROP_HIGH_FLOOR_AD_UNIT_ID)
  public void setHighFloorAdUnitId(FrameLayout view, String adUnitId) {
    Log.d(TAG, "setHighFloorAdUnitId: " + adUnitId);
    propHighFloorAdUnitID = adUnitId;
  }

  @ReactProp(name = PROP_PLACEMENT_ID)
  public void setPlacementId(FrameLayout view, String placementID) {
    Log.d(TAG, "setPlacementId: " + placementID);
    mPlacementID = placementID;
  }


  @ReactProp(name = PROP_NORMAL_AD_UNIT_ID)
  public void setNormalAdUnitId(FrameLayout view, String adUnitId) {
    Log.d(TAG, "setNormalAdUnitId: " + adUnitId);
    propNormalAdUnitID = adUnitId;
  }

  @ReactProp(name = PROP_HIGH_FLOOR_AD_REPO)
  public void setHighFloorAdRepo(FrameLayout view, String adRepo) {
    Log.d(TAG, "setHighFloorAdUnitId: " + adRepo);
    propHighFloorAdRepo = adRepo;
  }

  @ReactProp(name = PROP_NORMAL_AD_REPO)
  public void setNormalAdRepo(FrameLayout view, String adRepo) {
    Log.d(TAG, "setHighFloorAdUnitId: " + adRepo);
    propNormalAdRepo = adRepo;
  }

  public void createFragment(FrameLayout frameLayout, int reactNativeViewId) {
    Log.d(TAG, "createFragment");
    try {
      // findViewById also matches the frame itself, so this is the frame when its id equals the
      // given id, otherwise a descendant with that id. A null result attaches nothing.
      ViewGroup parentView = frameLayout.findViewById(reactNativeViewId);
      // A current activity that is not a FragmentActivity throws ClassCastException here, which
      // the catch below logs.
      FragmentActivity activity = (FragmentActivity) this.reactContext.getCurrentActivity();
      if (parentView == null || activity == null || activity.isFinishing()) {
        //Do not attach fragment
      } else {
        // setupLayout replaces any earlier loop for this view id, so repeated "create" commands
        // still leave one loop running.
        setupLayout(parentView);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        //Drop any fragment previously attached under this view's tag.
        Fragment fragmentToRemove = fragmentManager.findFragmentByTag(String.valueOf(reactNativeViewId));
        if (fragmentToRemove != null) {
          // commit only schedules the transaction, so this removal and the replace below run later
          // on the main thread, in that order.
          fragmentManager.beginTransaction().remove(fragmentToRemove).commit();
        }

        myFragment = new LAdFragment(reactContext);
        // The listener captures the placement id now, so a later placementID change does not
        // rename the event for this fragment.
        myFragment.setUpgradeProListener(listener(mPlacementID));
        myFragment.setNormalAdUnitId(propNormalAdUnitID);
        myFragment.setHighFloorAdUnitId(propHighFloorAdUnitID);
        myFragment.setHighFloorAdRepo(propHighFloorAdRepo);
        myFragment.setNormalAdRepo(propNormalAdRepo);

        // The tag is the view id as text; view id 42 gives tag "42", which reloadAd and
        // onDropViewInstance look up. replace also clears any other fragment held in that
        // container.
        fragmentManager.beginTransaction().replace(reactNativeViewId, myFragment, String.valueOf(reactNativeViewId)).commit();
      }
    } catch (Exception e) {
      // Failures are logged by message only and are not rethrown to React Native.
      Log.d(TAG, "createFragment: " + e.getMessage());
    }
  }

  /**
   * Builds the callback that sends a React event named placement id plus ":onAdUpgradePro", e.g.
   * "home:onAdUpgradePro". A null id yields "null:onAdUpgradePro" through string concatenation.
   */
  private LAdFragmentContract.LAdFragmentUpgradeProListener listener(final String placementID) {
    return new LAdFragmentContract.LAdFragmentUpgradeProListener() {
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
    // The first argument is the React view id, the one createFragment tags the fragment with.
    reactNativeViewId = args.getInt(0);
    // A non-numeric command id throws NumberFormatException here. An unknown number falls to the
    // empty default.
    int commandIdInt = Integer.parseInt(commandId);

    switch (commandIdInt) {
      case COMMAND_CREATE:
        createFragment(root, reactNativeViewId);
        break;
      case COMMAND_RELOAD_AD:
        // Reloads the fragment tagged with this command's view id, if there is one.
        FragmentActivity activity = (FragmentActivity) this.reactContext.getCurrentActivity();
        Fragment fragmentToReload = activity == null ? null : activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(reactNativeViewId));
        if (fragmentToReload != null) {
          ((LAdFragment) fragmentToReload).reloadAd();
        }
        break;
      default:
    }
  }

  @Override
  public void onDropViewInstance(FrameLayout view) {
    // With the entry gone, the loop's next doFrame finds no callback for this id and stops
    // reposting.
    frameCallbacks.remove(view.getId());
    FragmentActivity activity = (FragmentActivity) this.reactContext.getCurrentActivity();
    if (activity != null) {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      // Uses the same tag scheme as createFragment. With no current activity the fragment is not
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
    // The index follows the names array: 0 is width and 1 is height.
    if (index == 0) {
      propWidth = value;
    }

    if (index == 1) {
      propHeight = value;
    }
  }

  public void setupLayout(View view) {
    // React Native does not lay out natively added children such as the fragment's view, so this
    // measures and lays them out every frame. The callback reposts itself until the view is dropped
    // or set up again.
    Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameTimeNanos) {
        // A missing entry, or a newer one for this id, ends this loop, because returning here
        // skips the repost below.
        if (frameCallbacks.get(view.getId()) != this) {
          return;
        }
        manuallyLayoutChildren(view);
        // Notifies global layout listeners in this view's tree, because this layout runs outside
        // the normal layout pass.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        Choreographer.getInstance().postFrameCallback(this);
      }
    };
    // Putting a callback replaces any earlier one for the same id, and that earlier callback stops
    // at its next frame.
    frameCallbacks.put(view.getId(), frameCallback);
    Choreographer.getInstance().postFrameCallback(frameCallback);
  }

  public void manuallyLayoutChildren(View view) {
// propWidth and propHeight coming from react-native props
    int width = propWidth;
    // These are the manager-wide style values, so every view laid out here uses the last width and
    // height set. A value of 0 measures the view at zero size.
    int height = propHeight;

    view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

    // Reuses the view's current bounds, so the position React Native gave it stands. The call lays
    // out the children at the sizes just measured.
    view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
  }
}
