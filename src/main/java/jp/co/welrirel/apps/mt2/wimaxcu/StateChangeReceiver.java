/*
 * Forwards each broadcast it receives to the widget service as a start request with the same
 * action, so all state handling happens in the service's onStart.
 */
package jp.co.welrirel.apps.mt2.wimaxcu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import jp.co.welrirel.apps.mt2.wimaxcu.WiMaxWidget.WiMaxWidgetService;

final class StateChangeReceiver extends BroadcastReceiver {
	final static String ACTION_WIMAX_CLICK = "jp.co.welrirel.apps.mt2.wimaxcu.ACTION_WIMAX_CLICK";
	final static String ACTION_WIFI_CLICK = "jp.co.welrirel.apps.mt2.wimaxcu.ACTION_WIFI_CLICK";
	final static String ACTION_TETHER_CLICK = "jp.co.welrirel.apps.mt2.wimaxcu.ACTION_TETHER_CLICK";

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent widgetService = new Intent(context, WiMaxWidgetService.class);
		widgetService.setAction(action);
		// Only these four state broadcasts have their extras copied, because the service reads the
		// new WiMAX, Wi-Fi, access point or airplane state from them; any other action is
		// forwarded with the action alone.
		if ("jp.co.welrirel.android.net.wimax.WIMAX_STATE_CHANGED".equals(action) ||
				WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) ||
				WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(action) ||
				Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
			widgetService.putExtras(intent.getExtras());
		}
		context.startService(widgetService);
	}

}
