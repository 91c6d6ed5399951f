/*
 * Handles delayed messages from the widget service on the thread that created it: REFRESH redraws
 * the whole widget from live radio states, and AIRPLANE_MODE_TOAST lets the airplane-mode warning
 * toast be shown again.
 */
package jp.co.welrirel.apps.mt2.wimaxcu;

import android.os.Handler;
import android.os.Message;

import jp.co.welrirel.apps.mt2.wimaxcu.WiMaxWidget.WiMaxWidgetService;

final class RefreshHandler extends Handler {
	final static int REFRESH = 0;
	final static int AIRPLANE_MODE_TOAST = 1;
	private WiMaxWidgetService mService;
	
	RefreshHandler(WiMaxWidgetService service) {
		mService = service;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH:
			mService.updateRemoteViews();
			break;
		case AIRPLANE_MODE_TOAST:
			mService.mAirplaneToastIdle = true;
		default:
			break;
		}
	}
}
