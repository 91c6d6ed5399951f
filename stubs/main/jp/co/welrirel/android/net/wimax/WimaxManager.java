/*
 * Stand-in for the phone vendor's WiMAX framework, which only the phone has. It holds the WiMAX
 * radio's state: setWimaxEnabled starts a transition (enabling or disabling), and the radio
 * settles a second later on the main looper. It sends no broadcast: the phone (here the test)
 * delivers WIMAX_STATE_CHANGED.
 */
package jp.co.welrirel.android.net.wimax;

import android.os.Handler;
import android.os.Looper;

public class WimaxManager {
	private static WimaxManager sInstance;
	// 0 disabled, 1 disabling, 2 enabled, 3 enabling, 4 unknown
	private int mState = 0;

	public static synchronized WimaxManager getInstance() {
		if (sInstance == null) {
			sInstance = new WimaxManager();
		}
		return sInstance;
	}

	public boolean isWimaxEnabled() {
		return mState == 2;
	}

	public int getWimaxState() {
		return mState;
	}

	public boolean setWimaxEnabled(boolean enabled) {
		final int target = enabled ? 2 : 0;
		mState = enabled ? 3 : 1;
		new Handler(Looper.getMainLooper()).postDelayed(() -> mState = target, 1000);
		return true;
	}
}
