/*
 * Drives WiMaxWidget and its WiMaxWidgetService under Robolectric. place() binds one widget and
 * creates one service. Every later tap, click or broadcast ends in deliver(), which runs the main
 * looper and then hands each queued startService intent to that service, as the phone would. Radio
 * state lives in the WimaxManager singleton and the WifiManager shadows, whose transitions finish
 * only when settle() moves the clock one second, so a test can catch the widget mid-transition.
 * Assertions read the widget back from the launcher shadow: which layout shows and which drawable
 * each button was built from.
 */
package jp.co.welrirel.apps.mt2.wimaxcu;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.welrirel.android.net.wimax.WimaxManager;
import jp.co.welrirel.apps.mt2.wimaxcu.WiMaxWidget.WiMaxWidgetService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The test plays the phone: it places the widget, taps its buttons, delivers the phone's state
 * broadcasts and hands every intent that starts the service to the one running service.
 */
@RunWith(RobolectricTestRunner.class)
public class WiMaxWidgetTest {
	/**
	 * The widget's state receiver handles this action, sent with an int "wimax_state" extra in the
	 * WimaxManager numbering (0 disabled, 1 disabling, 2 enabled, 3 enabling).
	 */
	private static final String WIMAX_STATE_CHANGED =
			"jp.co.welrirel.android.net.wimax.WIMAX_STATE_CHANGED";
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = app.getSystemService(WifiManager.class);
	private final WimaxManager wimax = WimaxManager.getInstance();
	private ShadowAppWidgetManager launcher;
	private ServiceController<WiMaxWidgetService> service;
	private int widget;

	@Before
	public void resetWimax() {
		// The WiMAX stand-in is a singleton that outlives a test; the access point does not.
		wimax.setWimaxEnabled(false);
		// setWimaxEnabled(false) leaves state 1 (disabling), and idling the second lands it on 0,
		// so every test starts with WiMAX disabled whatever the last test left.
		settle();
	}

	private void place() {
		launcher = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget runs the provider for the new id, so startService may already be called
		// here, before the service exists; those intents wait in the application shadow until
		// deliver().
		widget = launcher.createWidget(WiMaxWidget.class, R.layout.widget_default);
		service = Robolectric.buildService(WiMaxWidgetService.class).create();
		deliver();
	}

	private void deliver() {
		// Broadcasts and posted work run first, since they are what call startService.
		ShadowLooper.idleMainLooper();
		// The loop drains until empty, so an intent started while another is handled is delivered
		// too, and each is taken from the queue once.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			service.withIntent(i).startCommand(0, 0);
		}
	}

	private void tap(int id) {
		// The inflated view carries the click intents the widget set, so performClick sends the
		// button's broadcast as a real tap would.
		view(id).performClick();
		deliver();
	}

	/** Sends a button's click action to the widget, as the phone does for a tap. */
	private void click(String action) {
		app.sendBroadcast(new Intent(action).setClass(app, WiMaxWidget.class));
		deliver();
	}

	private void broadcast(String action, String extra, int state) {
		// No class is set, so this implicit broadcast reaches receivers registered at run time,
		// such as WiMaxWidget.sStateReceiver.
		app.sendBroadcast(new Intent(action).putExtra(extra, state));
		deliver();
	}

	/** Lets the radios finish their transitions. */
	private void settle() {
		ShadowLooper.idleMainLooper(1, SECONDS);
	}

	private View view(int id) {
		// Reads the view the launcher shadow last built for this widget; findViewById gives null
		// when the showing layout lacks the id.
		return launcher.getViewFor(widget).findViewById(id);
	}

	private int icon(int id) {
		// Icons compare as the R.drawable id the image was set from; the view must be present and
		// an ImageView.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private boolean tetheringLayout() {
		// Only the default layout has the WiMAX button, so its absence marks the tethering layout.
		return view(R.id.wimax) == null;
	}

	private boolean receiverRegistered() {
		return shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver == WiMaxWidget.sStateReceiver);
	}

	@Test
	public void placingShowsLiveIconsAndRegistersReceiver() {
		wimax.setWimaxEnabled(true);
		settle();
		place();
		assertTrue(receiverRegistered());
		assertFalse(tetheringLayout());
		assertEquals(R.drawable.wimax_active, icon(R.id.wimax));
		assertEquals(R.drawable.wifi_active, icon(R.id.wifi));
		assertEquals(R.drawable.tethering_disable, icon(R.id.tether));
	}

	@Test
	public void placingWhileTetheringWithWimaxShowsTetheringLayout() {
		wimax.setWimaxEnabled(true);
		wifi.startSoftAp(null);
		settle();
		place();
		assertTrue(tetheringLayout());
		assertEquals(R.drawable.tethering_active, icon(R.id.tether));
	}

	@Test
	public void wimaxButtonSwitchesWimax() {
		place();
		// From 0, a tap starts enabling: 3 at once and 2 after settle(). The second tap then
		// starts disabling, giving 1.
		tap(R.id.wimax);
		assertEquals(3, wimax.getWimaxState());
		assertEquals(R.drawable.wimax_enabling, icon(R.id.wimax));
		settle();
		tap(R.id.wimax);
		assertEquals(1, wimax.getWimaxState());
		assertEquals(R.drawable.wimax_disabling, icon(R.id.wimax));
	}

	@Test
	public void wimaxButtonIgnoresTapWhileAccessPointEnablingOrWimaxInTransition() {
		place();
		wifi.startSoftAp(null);
		// The access point is still ENABLING, since settle() has not run, so the tap is ignored
		// and WiMAX stays 0.
		tap(R.id.wimax);
		assertEquals(0, wimax.getWimaxState());
		settle();
		// WiMAX now reads 3 and no broadcast has told the widget, so the tap is ignored and the
		// icon stays the disabled one from placement.
		wimax.setWimaxEnabled(true);
		tap(R.id.wimax);
		assertEquals(R.drawable.wimax_disable, icon(R.id.wimax));
	}

	@Test
	public void wifiButtonSwitchesWifiAndStopsAccessPointWithoutWimax() {
		place();
		tap(R.id.wifi);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.wifi_disabling, icon(R.id.wifi));
		// With the access point on and WiMAX off, turning Wi-Fi on also stops the access point.
		wifi.startSoftAp(null);
		settle();
		tap(R.id.wifi);
		assertTrue(wifi.isWifiEnabled());
		assertEquals(WifiManager.WIFI_AP_STATE_DISABLING, wifi.getWifiApState());
		assertEquals(R.drawable.wifi_enabling, icon(R.id.wifi));
	}

	@Test
	public void wifiButtonRefusedWhileTetheringWithWimax() {
		place();
		wimax.setWimaxEnabled(true);
		wifi.startSoftAp(null);
		settle();
		tap(R.id.wifi);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void tetherButtonFromOffStartsTethering() {
		place();
		// From all off with Wi-Fi on, the tap turns Wi-Fi off, starts both WiMAX and the access
		// point, and swaps to the tethering layout at once.
		tap(R.id.tether);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(3, wimax.getWimaxState());
		assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, wifi.getWifiApState());
		assertTrue(tetheringLayout());
		assertEquals(R.drawable.tethering_enabling, icon(R.id.tether));
		// While the access point is enabling, the default layout is not pushed over it.
		broadcast(WIMAX_STATE_CHANGED, "wimax_state", 3);
		assertTrue(tetheringLayout());
	}

	@Test
	public void tetherButtonWithAccessPointOnBringsWimaxBackOrStopsBoth() {
		wifi.startSoftAp(null);
		settle();
		place();
		// The access point is already on and WiMAX is 0, so the tap only brings WiMAX up; after
		// settle() both are on, and the next tap stops both.
		tap(R.id.tether);
		assertEquals(3, wimax.getWimaxState());
		assertEquals(R.drawable.tethering_enabling, icon(R.id.tether));
		settle();
		tap(R.id.tether);
		assertEquals(1, wimax.getWimaxState());
		assertEquals(WifiManager.WIFI_AP_STATE_DISABLING, wifi.getWifiApState());
		assertFalse(tetheringLayout());
		assertEquals(R.drawable.tethering_disabling, icon(R.id.tether));
	}

	@Test
	public void tetherButtonRefusedWhileWimaxDisablingOrWifiEnabling() {
		wimax.setWimaxEnabled(true);
		settle();
		place();
		// WiMAX reads 1 (disabling), so the tether tap must leave the access point off.
		wimax.setWimaxEnabled(false);
		tap(R.id.tether);
		assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifi.getWifiApState());
		settle();
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
		tap(R.id.tether);
		assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifi.getWifiApState());
	}

	@Test
	public void wimaxBroadcastSetsIconAndEndsWimaxOffWatch() {
		wimax.setWimaxEnabled(true);
		settle();
		place();
		tap(R.id.wimax);
		settle();
		// WiMAX already reads 0, yet the widget keeps refusing tethering until WIMAX_STATE_CHANGED
		// reports 0.
		tap(R.id.tether);
		assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifi.getWifiApState());
		broadcast(WIMAX_STATE_CHANGED, "wimax_state", 0);
		assertEquals(R.drawable.wimax_disable, icon(R.id.wimax));
		tap(R.id.tether);
		assertEquals(WifiManager.WIFI_AP_STATE_ENABLING, wifi.getWifiApState());
	}

	@Test
	public void wifiBroadcastSetsIcon() {
		place();
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_DISABLED);
		assertEquals(R.drawable.wifi_disable, icon(R.id.wifi));
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_ENABLED);
		assertEquals(R.drawable.wifi_active, icon(R.id.wifi));
	}

	@Test
	public void accessPointBroadcastSetsTetherViewAndEndsTetherRequest() {
		place();
		tap(R.id.tether);
		settle();
		click(StateChangeReceiver.ACTION_WIMAX_CLICK);
		assertEquals(2, wimax.getWimaxState());
		broadcast(WifiManager.WIFI_AP_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_AP_STATE,
				WifiManager.WIFI_AP_STATE_ENABLED);
		assertTrue(tetheringLayout());
		assertEquals(R.drawable.tethering_active, icon(R.id.tether));
		click(StateChangeReceiver.ACTION_WIMAX_CLICK);
		assertEquals(1, wimax.getWimaxState());
	}

	@Test
	public void tetheringLayoutStaysWhileDefaultIconsChange() {
		wimax.setWimaxEnabled(true);
		wifi.startSoftAp(null);
		settle();
		place();
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_DISABLED);
		assertTrue(tetheringLayout());
		broadcast(WIMAX_STATE_CHANGED, "wimax_state", 2);
		assertTrue(tetheringLayout());
	}

	@Test
	public void airplaneModeRefusesTapsWithOneToastPerFourSeconds() {
		place();
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		// With airplane mode on, these two taps change nothing and raise only one toast between
		// them.
		tap(R.id.wimax);
		tap(R.id.wifi);
		assertEquals(0, wimax.getWimaxState());
		assertTrue(wifi.isWifiEnabled());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.airplanemode_caution), ShadowToast.getTextOfLatestToast());
		// Four seconds later, the next refused tap toasts again.
		ShadowLooper.idleMainLooper(4, SECONDS);
		tap(R.id.tether);
		assertEquals(2, ShadowToast.shownToastCount());
		Toast toast = ShadowToast.getLatestToast();
		// A "state" of false means airplane mode went off; the widget then cancels the toast it
		// showed.
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		deliver();
		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void refreshRereadsStateAfterThreeMinutesUnlessFinalStateArrives() {
		place();
		tap(R.id.wifi);
		// The Wi-Fi shadow is already off, but with no broadcast the icon stays disabling for 179
		// s; at 180 s the refresh re-reads the state.
		ShadowLooper.idleMainLooper(179, SECONDS);
		assertEquals(R.drawable.wifi_disabling, icon(R.id.wifi));
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertEquals(R.drawable.wifi_disable, icon(R.id.wifi));
		// This time the final ENABLED broadcast arrives and ends the refresh, so Wi-Fi turned off
		// behind the widget is not picked up 180 s later.
		tap(R.id.wifi);
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_ENABLED);
		wifi.setWifiEnabled(false);
		ShadowLooper.idleMainLooper(180, SECONDS);
		assertEquals(R.drawable.wifi_active, icon(R.id.wifi));
	}

	@Test
	public void removingLastWidgetStopsServiceAndUnregistersReceiver() {
		place();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
				.setClass(app, WiMaxWidget.class));
		// Only the looper runs here, not deliver(): the stop request is recorded by the
		// application shadow rather than carried out.
		ShadowLooper.idleMainLooper();
		assertEquals(WiMaxWidgetService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The controller's destroy runs onDestroy, which must unregister sStateReceiver.
		service.destroy();
		assertFalse(receiverRegistered());
		// A second onDestroy finds no receiver: the error is only logged.
		service.get().onDestroy();
	}
}
