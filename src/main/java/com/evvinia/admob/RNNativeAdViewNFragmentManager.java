/*
 * Hosts an NAdFragment inside a React Native FrameLayout. Ad unit, repo and placement props are
 * stored on the manager, and the "create" command copies them into a new fragment. That fragment
 * is tagged with the React view id and added to that view. A per-frame Choreographer loop then
 * measures the view at the styled width and height. "reloadAd" looks the fragment up by the same
 * tag. Dropping the view ends the loop and removes the fragment.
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

public class RNNativeAdViewNFragmentManager extends ViewGroupManager<FrameLayout> {
  private static final String TAG = "NFragmentManager";
  public static final String EVENT_AD_UPGRADE_PRO = "onAdUpgradePro";

  public static final String REACT_CLASS = "RNNativeAdViewNFragmentManager";
  public static final String PROP_NORMAL_AD_UNIT_ID = "adUnitID";
  public static final String PROP_PLACEMENT_ID = "placementID";
  public static final String PROP_AD_REPO = "adRepo";
  /**
   * receiveCommand turns the command id string into one of these numbers; "2" selects
   * COMMAND_RELOAD_AD.
   */
  public final int COMMAND_CREATE = 1;
  public final int COMMAND_RELOAD_AD = 2;
  /**
   * Style width and height, 0 until set. They are applied as exact sizes on every frame.
   */
  private int propWidth;
  private int propHeight;
  /**
   * Shared by all views of this manager and read only when "create" builds a fragment, so the
   * values set last before that command win.
   */
  private String adUnitID;
  private String adRepo;
  private String mPlacementID;
  /** The frame callback that lays out each view, by view id, until the view is dropped. */
  private final Map<Integer, Choreographer.FrameCallback> frameCallbacks = new HashMap<>();
  private ReactApplicationContext reactContext;
  /**
   * Set by each command and read by reloadAd, which has no parameter of its own.
   */
  private int reactNativeViewId;

  public RNNativeAdViewNFragmentManager(ReactApplicationContext reactContext) {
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


  @ReactProp(name = PROP_NORMAL_AD_UNIT_ID)
  public void setAdUnitId(FrameLayout view, String adUnitId) {
    Log.d(TAG, "setNormalAdUnitId: " + adUnitId);
    adUnitID = adUnitId;
  }

  @ReactProp(name = PROP_AD_REPO)
  public void setAdRepo(FrameLayout view, String adRepo) {
    Log.d(TAG, "setAdRepo: " + adRepo);
    this.adRepo = adRepo;
  }

  public void createFragment(FrameLayout frameLayout, int reactNativeViewId) {
    Log.d(TAG, "createFragment");
    try {
      // Matches the frame itself when its id equals the given id, otherwise a descendant. A null
      // result leaves the view without a fragment.
      ViewGroup parentView = frameLayout.findViewById(reactNativeViewId);
      FragmentActivity activity = (FragmentActivity) this.reactContext.getCurrentActivity();
      if (parentView == null || activity == null || activity.isFinishing()) {
        //Do not attach fragment
      } else {
        // Starting a new loop for this id makes any older loop for it stop at its next frame.
        setupLayout(parentView);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        //Drop any fragment previously attached under this view's tag.
        Fragment fragmentToRemove = fragmentManager.findFragmentByTag(String.valueOf(reactNativeViewId));
        if (fragmentToRemove != null) {
          // This commit, like the replace below, is scheduled rather than run at once, and both
          // run in commit order.
          fragmentManager.beginTransaction().remove(fragmentToRemove).commit();
        }

        NAdFragment myFragment = new NAdFragment(reactContext);
        // The placement id is captured here, so a later placementID change does not rename this
        // fragment's event.
        myFragment.setUpgradeProListener(listener(mPlacementID));
        myFragment.setAdUnitId(adUnitID);
        myFragment.setAdRepo(adRepo);

        // Tagged with the view id as text, e.g. 7 becomes "7". reloadAd and onDropViewInstance
        // find the fragment by that tag.
        fragmentManager.beginTransaction().replace(reactNativeViewId, myFragment, String.valueOf(reactNativeViewId)).commit();
      }
    } catch (Exception e) {
      // Any exception, including a failed activity cast, is logged by message and not rethrown.
      Log.d(TAG, "createFragment: " + e.getMessage());
    }
  }

  /**
   * The event name is the placement id joined to ":onAdUpgradePro", e.g. "home:onAdUpgradePro". A
   * null id gives "null:onAdUpgradePro".
   */
  private NAdFragmentContract.NAdFragmentUpgradeProListener listener(final String placementID) {
    return new NAdFragmentContract.NAdFragmentUpgradeProListener() {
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
    // A non-numeric id throws NumberFormatException. Numbers other than 1 and 2 do nothing.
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
      // Looks up the fragment by the tag from the latest command's view id. No match, or no
      // current activity, means nothing is reloaded.
      NAdFragment fragmentToReload = (NAdFragment) fragmentManager.findFragmentByTag(String.valueOf(reactNativeViewId));
      if (fragmentToReload != null) {
        fragmentToReload.reloadAd();
      }
    }
  }

  @Override
  public void onDropViewInstance(FrameLayout view) {
    // Without its map entry the loop returns early on its next frame and does not repost.
    frameCallbacks.remove(view.getId());
    FragmentActivity activity = (FragmentActivity) this.reactContext.getCurrentActivity();
    if (activity != null) {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      // Same tag scheme as createFragment. If no activity is current, the fragment stays.
      Fragment fragmentToRemove = fragmentManager.findFragmentByTag(String.valueOf(view.getId()));
      if (fragmentToRemove != null) {
        fragmentManager.beginTransaction().remove(fragmentToRemove).commit();
      }
    }
  }

  // A cleared width or height arrives as the group's defaultInt, 0.
  @ReactPropGroup(customType = "Style", names = {"width", "height"})
  public void setStyle(FrameLayout view, int index, int value) {
    // Index 0 is width and index 1 is height, matching the names array.
    if (index == 0) {
      propWidth = value;
    }

    if (index == 1) {
      propHeight = value;
    }
  }

  public void setupLayout(View view) {
    // The fragment's view is added natively, outside React Native's layout pass, so it is measured
    // and laid out every frame. The callback reposts itself until the view is dropped or set
    // up again.
    Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameTimeNanos) {
        // A null entry means the view was dropped. A different entry means setupLayout ran again.
        // Either way this callback ends here.
        if (frameCallbacks.get(view.getId()) != this) {
          return;
        }
        manuallyLayoutChildren(view);
        // Tells global layout listeners in the view tree that a layout happened, since this pass
        // runs outside the normal one.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        Choreographer.getInstance().postFrameCallback(this);
      }
    };
    frameCallbacks.put(view.getId(), frameCallback);
    // The first post starts the loop. Each doFrame then posts itself again for the following
    // frame.
    Choreographer.getInstance().postFrameCallback(frameCallback);
  }

  public void manuallyLayoutChildren(View view) {
// propWidth and propHeight coming from react-native props
    int width = propWidth;
    // Every view of this manager is measured with these same manager-wide values. A value of 0
    // gives a zero-size measure.
    int height = propHeight;

    view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

    // Keeps the existing bounds, so React Native's placement stands, while the children are laid
    // out at their new measured sizes.
    view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
  }
}
