/*
 * Declares the callback LAdFragment runs when its upgrade-to-pro button is tapped.
 */
package com.evvinia.admob;

public interface LAdFragmentContract {
  interface LAdFragmentUpgradeProListener {
    void onAdUpgradePro();
  }
}
