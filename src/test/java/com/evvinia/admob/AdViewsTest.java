package com.evvinia.admob;

import static com.evvinia.admob.ReactHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.gms.ads.AdLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
  private static final String L = "RNNativeAdViewLFragmentManager";
  private static final String N = "RNNativeAdViewNFragmentManager";
  private static final String O = "RNNativeAdViewOFragmentManager";

  /**
   * A fresh host per test, but the static ad queues and repos outlive it, so each test uses its
   * own unit and repo names.
   */
  private final ReactHost host = new ReactHost();

  /**
   * Mounts and sends create; the frames that command runs let any load deliver before this
   * returns.
   */
  private FrameLayout created(String managerName, Object... props) {
    FrameLayout view = host.mount(managerName, props);
    host.command(view, "1");
    return view;
  }

  @Test
  public void packageHandsOutTheThreeManagersWithTheirCommands() {
    assertEquals(Arrays.asList(L, N, O), host.managers.stream().map(ViewManager::getName).collect(Collectors.toList()));
    for (ViewManager manager : host.managers) {
      assertEquals(MapBuilder.of("create", 1, "reloadAd", 2), manager.getCommandsMap());
    }
  }

  @Test
  public void lShowsTheHighFloorAdAndTheNormalOneWhenHighFloorDoesNotFill() {
    AdLoader.queueStandInAd("l-high", "High floor", "Body", "Open");
    AdLoader.queueStandInAd("l-normal", "Normal", "Body", "Open");
    // l-high fills at once, so l-normal is never asked and keeps its ad.
    FrameLayout highFloor = created(L, "highFloorAdUnitID", "l-high", "normalAdUnitID", "l-normal");
    assertEquals("High floor", text(highFloor, R.id.ad_headline));
    assertEquals("Open", text(highFloor, R.id.ad_call_to_action));

    // l-empty has no ads and fails, so the next pair is tried and l-normal's ad shows.
    FrameLayout normal = created(L, "highFloorAdUnitID", "l-empty", "normalAdUnitID", "l-normal");
    assertEquals("Normal", text(normal, R.id.ad_headline));
  }

  @Test
  public void createShowsTheKeptAdAndReloadShowsANewOneWhenItFills() {
    AdLoader.queueStandInAd("n-unit", "First", "Body", "Open");
    AdLoader.queueStandInAd("n-unit", "Second", "Body", "Open");
    FrameLayout first = created(N, "adUnitID", "n-unit", "adRepo", "n-repo");
    // Mounted without props, this view is expected to show First from n-repo rather than load.
    FrameLayout second = created(N);
    assertEquals("First", text(second, R.id.ad_headline));

    // Reload takes Second from n-unit and keeps it in n-repo; the first view still shows First,
    // and a view created afterwards picks Second from the repo.
    host.command(second, "2");
    assertEquals("Second", text(second, R.id.ad_headline));
    assertEquals("First", text(first, R.id.ad_headline));
    assertEquals("Second", text(created(N), R.id.ad_headline));
    // n-unit's queue is now empty, so this load fails and Second stays.
    host.command(second, "2");
    assertEquals("Second", text(second, R.id.ad_headline));
  }

  @Test
  public void oDarkThemeGivesLightTextOnDarkAndAnyOtherThemeTheLightLook() {
    FrameLayout dark = created(O, "adUnitID", "o-unit", "theme", "dark");
    // Only "dark" recolours; light is expected to keep the layout's light colours.
    FrameLayout light = created(O, "theme", "light");
    assertThemeColours(dark, R.color.ad_background_dark, R.color.ad_text_dark);
    assertThemeColours(light, R.color.ad_background_light, R.color.ad_text_light);
  }

  private static void assertThemeColours(FrameLayout view, int background, int text) {
    FrameLayout adView = (FrameLayout) view.getChildAt(0);
    assertEquals(ContextCompat.getColor(view.getContext(), background), ((ColorDrawable) adView.getBackground()).getColor());
    int textColour = ((TextView) view.findViewById(R.id.ad_body)).getCurrentTextColor();
    assertEquals(ContextCompat.getColor(view.getContext(), text), textColour);
  }

  @Test
  public void upgradeProTapSendsThePlacementsEvent() {
    FrameLayout view = created(N, "placementID", "feed");
    // A second view with another placement shows the event is sent only for the tapped view's
    // placement.
    created(N, "placementID", "home");
    ReactHost.tapUpgradePro(view);
    assertEquals(Arrays.asList("feed:onAdUpgradePro"), host.events);
  }

  @Test
  public void styleSizesTheHostedViewEveryFrameUntilItIsDropped() {
    FrameLayout view = created(O, "width", 200.0, "height", 100.0);
    assertEquals(200, view.getMeasuredWidth());
    assertEquals(100, view.getChildAt(0).getMeasuredHeight());

    host.command(view, "1");
    host.drop(view);
    FrameLayout other = created(O, "width", 50.0);
    assertEquals(50, other.getMeasuredWidth());
    assertEquals(200, view.getMeasuredWidth());

    // Clearing width takes effect only after the frames run, and gives 0.
    host.update(other, "width", null);
    host.nextFrames();
    assertEquals(0, other.getMeasuredWidth());
  }

  @Test
  public void reloadAndDropActOnTheirOwnViewWithSeveralMounted() {
    AdLoader.queueStandInAd("l-two", "A", "Body", "Open");
    AdLoader.queueStandInAd("l-two", "B", "Body", "Open");
    // l-two's loads come out in order: A to the first view's create, B to the second's, A reloaded
    // to the first's reloadAd.
    AdLoader.queueStandInAd("l-two", "A reloaded", "Body", "Open");
    FrameLayout first = created(L, "highFloorAdUnitID", "l-two");
    FrameLayout second = created(L);

    host.command(first, "2");
    assertEquals("A reloaded", text(first, R.id.ad_headline));
    assertEquals("B", text(second, R.id.ad_headline));

    host.drop(second);
    // After the drop the view holds no ad view, so text gives null.
    assertNull(text(second, R.id.ad_headline));
    assertEquals("A reloaded", text(first, R.id.ad_headline));
  }
}
