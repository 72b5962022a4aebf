package com.evvinia.admob;

import android.widget.FrameLayout;

import com.google.android.gms.ads.AdLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host, not a test: it starts the module as a React Native app does, through
 * RNNativeAdViewPackage, with ads queued on the ad service stand-in, and prints what each view
 * shows. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  /**
   * Runs under Robolectric so views and the main looper exist; with no assertions it passes unless
   * something throws.
   */
  @Test
  public void run() {
    // A unit serves its queued ads in order, one per load: two each, for the load at create and
    // the one at reloadAd.
    AdLoader.queueStandInAd("high-floor-unit", "Travel light", "Pack for a week in one bag.", "Shop");
    AdLoader.queueStandInAd("high-floor-unit", "Travel lighter", "Now in three colours.", "See more");
    AdLoader.queueStandInAd("normal-unit", "Learn to cook", "Ten recipes a week.", "Start");
    AdLoader.queueStandInAd("normal-unit", "Cook faster", "Dinner in twenty minutes.", "Try it");
    AdLoader.queueStandInAd("themed-unit", "Night sky", "A star map for your phone.", "Install");
    AdLoader.queueStandInAd("themed-unit", "Night sky Pro", "Every planet, every night.", "Install");

    ReactHost host = new ReactHost();
    // Props go as alternating name and value, with sizes given as Double.
    show(host, host.mount("RNNativeAdViewLFragmentManager", "highFloorAdUnitID", "high-floor-unit",
            "normalAdUnitID", "normal-unit", "highFloorAdRepo", "high-floor-repo", "normalAdRepo", "normal-repo",
            "placementID", "home", "width", 320.0, "height", 250.0));
    show(host, host.mount("RNNativeAdViewNFragmentManager", "adUnitID", "normal-unit", "adRepo", "feed-repo",
            "placementID", "feed", "width", 300.0, "height", 120.0));
    show(host, host.mount("RNNativeAdViewOFragmentManager", "adUnitID", "themed-unit", "adRepo", "themed-repo",
            "theme", "dark", "placementID", "settings", "width", 360.0, "height", 200.0));
  }

  private static void show(ReactHost host, FrameLayout view) {
    // command runs five frames, so an ad posted on the main looper is shown before print reads it.
    host.command(view, "1");
    print("create", view);
    ReactHost.tapUpgradePro(view);
    host.command(view, "2");
    print("reloadAd", view);
    host.drop(view);
    System.out.println("dropped view " + view.getId() + ", children left: " + view.getChildCount());
  }

  private static void print(String command, FrameLayout view) {
    System.out.println("view " + view.getId() + " after " + command + " (" + view.getMeasuredWidth() + "x"
            + view.getMeasuredHeight() + "): " + ReactHost.text(view, R.id.ad_headline) + " | "
            + ReactHost.text(view, R.id.ad_body) + " | [" + ReactHost.text(view, R.id.ad_call_to_action) + "]");
  }
}
