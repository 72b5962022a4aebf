/*
 * Shows ads from the single ad unit and repo set on AdFragment, running the given listener on
 * upgrade-to-pro taps.
 */
package com.evvinia.admob;

import com.facebook.react.bridge.ReactApplicationContext;

/** Shows an ad from one ad unit. */
public class NAdFragment extends AdFragment {
  public NAdFragment(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  public void setUpgradeProListener(NAdFragmentContract.NAdFragmentUpgradeProListener listener) {
    setUpgradeProAction(listener::onAdUpgradePro);
  }
}
