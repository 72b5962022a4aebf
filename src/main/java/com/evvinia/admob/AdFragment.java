package com.evvinia.admob;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.HashMap;
import java.util.Map;

/**
 * What LAdFragment, NAdFragment and OAdFragment share: the native ad view with its upgrade-to-pro
 * button, and showing ads from their ad units and repos.
 */
public abstract class AdFragment extends Fragment {
  private static final String TAG = "AdFragment";
  /**
   * The ad repos by name: each keeps the latest ad loaded for it, shared by every fragment that
   * names it, for the app's life. A null repo keeps nothing.
   */
  private static final Map<String, NativeAd> AD_REPOS = new HashMap<>();

  private final ReactApplicationContext reactContext;
  private Runnable upgradeProAction;
  protected String adUnitId;
  protected String adRepo;

  protected AdFragment(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  /** The ad units to try, in order, each followed by the name of its repo. */
  protected String[] adUnitsAndRepos() {
    return new String[] {adUnitId, adRepo};
  }

  protected void setUpgradeProAction(Runnable action) {
    upgradeProAction = action;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdRepo(String adRepo) {
    this.adRepo = adRepo;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.ad_fragment, container, false);
    adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
    adView.setBodyView(adView.findViewById(R.id.ad_body));
    adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    adView.findViewById(R.id.ad_upgrade_pro).setOnClickListener(button -> {
      if (upgradeProAction != null) {
        upgradeProAction.run();
      }
    });
    return adView;
  }

  /** Shows the first ad kept in the repos, in order, and requests one only when none is kept. */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    String[] unitsAndRepos = adUnitsAndRepos();
    for (int i = 1; i < unitsAndRepos.length; i += 2) {
      NativeAd keptAd = AD_REPOS.get(unitsAndRepos[i]);
      if (keptAd != null) {
        showAd(keptAd);
        return;
      }
    }
    requestAd(0);
  }

  /** Requests a new ad, from the first ad unit on; the ad shown stays when none fills. */
  public void reloadAd() {
    requestAd(0);
  }

  private void requestAd(int index) {
    String[] unitsAndRepos = adUnitsAndRepos();
    if (index >= unitsAndRepos.length) {
      return;
    }
    String adRepo = unitsAndRepos[index + 1];
    new AdLoader.Builder(reactContext, unitsAndRepos[index])
            .forNativeAd(ad -> {
              if (adRepo != null) {
                AD_REPOS.put(adRepo, ad);
              }
              showAd(ad);
            })
            .withAdListener(new AdListener() {
              @Override
              public void onAdFailedToLoad(LoadAdError error) {
                Log.d(TAG, "onAdFailedToLoad: " + error.getCode() + " " + error.getMessage());
                requestAd(index + 2);
              }
            })
            .build()
            .loadAd(new AdRequest.Builder().build());
  }

  private void showAd(NativeAd ad) {
    NativeAdView adView = (NativeAdView) getView();
    if (adView == null) {
      return;
    }
    ((TextView) adView.findViewById(R.id.ad_headline)).setText(ad.getHeadline());
    ((TextView) adView.findViewById(R.id.ad_body)).setText(ad.getBody());
    ((TextView) adView.findViewById(R.id.ad_call_to_action)).setText(ad.getCallToAction());
    adView.setNativeAd(ad);
  }
}
