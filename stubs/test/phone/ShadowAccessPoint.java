/*
 * Stand-in for the phone's Wi-Fi access point, which Robolectric's ShadowWifiManager leaves out.
 * It holds the access point's state: startSoftAp and stopSoftAp start a transition, and the access
 * point settles a second later on the main looper. The phone (here the test) delivers
 * WIFI_AP_STATE_CHANGED_ACTION.
 */
package phone;

import static android.net.wifi.WifiManager.WIFI_AP_STATE_DISABLED;
import static android.net.wifi.WifiManager.WIFI_AP_STATE_DISABLING;
import static android.net.wifi.WifiManager.WIFI_AP_STATE_ENABLED;
import static android.net.wifi.WifiManager.WIFI_AP_STATE_ENABLING;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowAccessPoint extends ShadowWifiManager {
	private int apState = WIFI_AP_STATE_DISABLED;

	@Implementation
	protected int getWifiApState() {
		return apState;
	}

	@Implementation
	protected boolean isWifiApEnabled() {
		return apState == WIFI_AP_STATE_ENABLED;
	}

	@Implementation
	protected boolean startSoftAp(WifiConfiguration config) {
		return switchTo(WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED);
	}

	@Implementation
	protected boolean stopSoftAp() {
		return switchTo(WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED);
	}

	private boolean switchTo(int transition, int target) {
		apState = transition;
		new Handler(Looper.getMainLooper()).postDelayed(() -> apState = target, 1000);
		return true;
	}
}
