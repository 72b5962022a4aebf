package com.evvinia.admob;

import com.facebook.react.bridge.ReactApplicationContext;

/** Shows an ad from the high-floor ad unit, and from the normal one when the high-floor one does not fill. */
public class LAdFragment extends AdFragment {
  private String highFloorAdUnitId;
  private String highFloorAdRepo;

  public LAdFragment(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  protected String[] adUnitsAndRepos() {
    return new String[] {highFloorAdUnitId, highFloorAdRepo, adUnitId, adRepo};
  }

  public void setUpgradeProListener(LAdFragmentContract.LAdFragmentUpgradeProListener listener) {
    setUpgradeProAction(listener::onAdUpgradePro);
  }

  public void setHighFloorAdUnitId(String adUnitId) {
    highFloorAdUnitId = adUnitId;
  }

  public void setHighFloorAdRepo(String adRepo) {
    highFloorAdRepo = adRepo;
  }

  public void setNormalAdUnitId(String adUnitId) {
    setAdUnitId(adUnitId);
  }

  public void setNormalAdRepo(String adRepo) {
    setAdRepo(adRepo);
  }
}
