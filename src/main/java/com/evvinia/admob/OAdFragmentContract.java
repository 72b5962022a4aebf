/*
 * Declares the callback OAdFragment runs when its upgrade-to-pro button is tapped.
 */
package com.evvinia.admob;

public interface OAdFragmentContract {
  interface OAdFragmentUpgradeProListener {
    void onAdUpgradePro();
  }
}
