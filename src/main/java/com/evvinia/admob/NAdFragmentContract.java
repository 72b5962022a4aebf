/*
 * Declares the callback NAdFragment runs when its upgrade-to-pro button is tapped.
 */
package com.evvinia.admob;

public interface NAdFragmentContract {
  interface NAdFragmentUpgradeProListener {
    void onAdUpgradePro();
  }
}
