/*
 * Runs a home-screen widget with toggle buttons for WiMAX, Wi-Fi and Wi-Fi tethering (the soft
 * access point), backed by a service that makes the changes and redraws the icons. Button taps and
 * widget update requests reach the provider's onReceive, which starts the service with the same
 * action. The service's onCreate builds two RemoteViews layouts and registers StateChangeReceiver,
 * so system state broadcasts also end up in onStart. Click actions check the other radios and
 * airplane mode, request a change, show a transitional icon and schedule a refresh. State
 * broadcasts set the final icons and cancel that refresh. Flags kept between calls block
 * conflicting taps while tethering starts or WiMAX is shutting down.
 */
package jp.co.welrirel.apps.mt2.wimaxcu;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import jp.co.welrirel.android.net.wimax.WimaxManager;

public class WiMaxWidget extends AppWidgetProvider {
	
	/**
	 * A single static receiver instance is shared by every service instance: onCreate registers it
	 * and onDestroy unregisters it.
	 */
	static BroadcastReceiver sStateReceiver = new StateChangeReceiver();

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Intent intent = new Intent(context, WiMaxWidgetService.class);
		// onDisabled runs when the last widget instance is removed; stopping the service here lets
		// onDestroy unregister the state receiver.
		context.stopService(intent);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		
		// super.onReceive still dispatches the standard widget callbacks; this check additionally
		// hands update requests and the three click actions to the service, which does all the
		// real work.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) ||
				StateChangeReceiver.ACTION_WIMAX_CLICK.equals(action) ||
				StateChangeReceiver.ACTION_WIFI_CLICK.equals(action) ||
				StateChangeReceiver.ACTION_TETHER_CLICK.equals(action)) {
			Intent widgetService = new Intent(context, WiMaxWidgetService.class);
			widgetService.setAction(intent.getAction());
			context.startService(widgetService);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	
	/**
	 * Lifecycle callbacks and the handler both run on the main thread, so the flags and the two
	 * RemoteViews below are only touched from that thread between start requests.
	 */
	public static class WiMaxWidgetService extends Service {
		// icon arrays are indexed by state:
		// 0 disabled, 1 disabling, 2 enabled, 3 enabling, 4 unknown
		private static final int[] wimaxIcons = {
			R.drawable.wimax_disable,
			R.drawable.wimax_disabling,
			R.drawable.wimax_active,
			R.drawable.wimax_enabling,
			R.drawable.wimax_disable
		};
		
		/**
		 * Uses the same state indices as wimaxIcons, so setWifiView takes these numbers, not
		 * WifiManager constants.
		 */
		private static final int[] wifiIcons = {
			R.drawable.wifi_disable,
			R.drawable.wifi_disabling,
			R.drawable.wifi_active,
			R.drawable.wifi_enabling,
			R.drawable.wifi_disable
		};
		
		/**
		 * Indices 2 and 3 are drawn on the tethering layout, and 0, 1 and 4 on the default layout
		 * (see setTetherView).
		 */
		private static final int[] tetherIcons = {
			R.drawable.tethering_disable,
			R.drawable.tethering_disabling,
			R.drawable.tethering_active,
			R.drawable.tethering_enabling,
			R.drawable.tethering_disable
		};
		
		private AppWidgetManager mWidgetManager;
		private Context mContext;
		/**
		 * The tethering layout gets a click handler only for the tether button in onCreate, so
		 * while it is shown only tethering can be toggled.
		 */
		private RemoteViews mRemoteViewsDefault, mRemoteViewsTethering;
		private WifiManager mWifiManager;
		private WimaxManager mWimaxManager;
		private Toast mAirplaneToast;
		private ComponentName mThisWidget;
		// set while watching transient state of wifi tethering.
		private boolean mEnabDisabTetherFlag = false;
		// set while WiMAX is being turned off from the widget.
		private boolean mWiMaxWatcherOff = false;
		// control display duration of the airplane mode toast.
		boolean mAirplaneToastIdle = true;
		/**
		 * Built with the default Handler constructor during service construction, so its messages
		 * arrive on the main thread.
		 */
		private Handler mHandler = new RefreshHandler(this);
		
		@Override
		public IBinder onBind(Intent intent) {
			// not used
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			
			mWimaxManager = WimaxManager.getInstance();
			mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
			mWidgetManager = AppWidgetManager.getInstance(this);
			mContext = getApplicationContext();
			mThisWidget = new ComponentName(mContext, WiMaxWidget.class);
			// Both layouts are built once and reused: every icon change mutates one of them and
			// pushes the whole object to all instances of this widget through mThisWidget.
			mRemoteViewsDefault =
					new RemoteViews(getPackageName(), R.layout.widget_default);
			mRemoteViewsTethering =
					new RemoteViews(getPackageName(), R.layout.widget_tether_on);
			// register click event
			mRemoteViewsDefault.setOnClickPendingIntent(
					R.id.wimax, createActionIntent(StateChangeReceiver.ACTION_WIMAX_CLICK));
			mRemoteViewsDefault.setOnClickPendingIntent(
					R.id.tether, createActionIntent(StateChangeReceiver.ACTION_TETHER_CLICK));
			mRemoteViewsDefault.setOnClickPendingIntent(
					R.id.wifi, createActionIntent(StateChangeReceiver.ACTION_WIFI_CLICK));
			mRemoteViewsTethering.setOnClickPendingIntent(
					R.id.tether, createActionIntent(StateChangeReceiver.ACTION_TETHER_CLICK));
			// register receiver
			IntentFilter inFilter = new IntentFilter();
			inFilter.addAction("jp.co.welrirel.android.net.wimax.WIMAX_STATE_CHANGED");
			inFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			inFilter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
			inFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// Registered on the application context; onDestroy unregisters through the same
			// context.
			mContext.registerReceiver(WiMaxWidget.sStateReceiver, inFilter);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered with this context, so the error is logged rather than allowed to end
			// shutdown abruptly.
			try {
				mContext.unregisterReceiver(WiMaxWidget.sStateReceiver);
			} catch (IllegalArgumentException iae) {
				Log.e("WiMaxWidget", iae.toString() + " ");
			}
		}
		
		@Override
		public void onStart(Intent intent, int startId) {
			// A null intent leaves action null, which matches no branch, so the call does nothing.
			String action = null;
			if (null != intent) {
				action = intent.getAction();
			}
			
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
				updateRemoteViews();
			} else if (StateChangeReceiver.ACTION_WIMAX_CLICK.equals(action)) {
				boolean enableToggleWimax = false;
				// change state is allowed only on the states below.
				switch (mWifiManager.getWifiApState()) {
				case WifiManager.WIFI_AP_STATE_DISABLED:
				case WifiManager.WIFI_AP_STATE_ENABLED:
				case WifiManager.WIFI_AP_STATE_FAILED:
					if (!mEnabDisabTetherFlag) {
						enableToggleWimax = true;
					}
					break;
				}
				if (enableToggleWimax) {
					if (checkAirplaneMode()) {
						return;
					}
					boolean wimaxEnabled = mWimaxManager.isWimaxEnabled();
					int wimaxState = mWimaxManager.getWimaxState();
					
					if (wimaxEnabled) {
						// if wimax is enabled, request to disable.
						mWimaxManager.setWimaxEnabled(false);
						// Shows the disabling icon at once. mWiMaxWatcherOff then blocks tether
						// taps until the next WiMAX broadcast, and the scheduled refresh redraws
						// the real states after three minutes if no broadcast arrives.
						setWimaxView(1, true);
						mWiMaxWatcherOff = true;
						scheduleRefresh();
					} else {
						// if wimax is disabled, request to enable if it is not in transition.
						switch (wimaxState) {
						case 0:
						case 4:
							mWimaxManager.setWimaxEnabled(true);
							setWimaxView(3, true);
							scheduleRefresh();
							break;
						}
					}
				}
			} else if (StateChangeReceiver.ACTION_WIFI_CLICK.equals(action)) {
				boolean enableToggleWifi = false;
				boolean wimaxEnabled = mWimaxManager.isWimaxEnabled();
				// change state is allowed only on the states below.
				switch (mWifiManager.getWifiApState()) {
				case WifiManager.WIFI_AP_STATE_DISABLED:
				case WifiManager.WIFI_AP_STATE_FAILED:
					if (!mEnabDisabTetherFlag) {
						// if tethering is disabled, Wifi can be changed.
						enableToggleWifi = true;
					}
					break;
				case WifiManager.WIFI_AP_STATE_ENABLED:
					// while tethering is up, Wifi can be changed only if wimax is disabled.
					if (!wimaxEnabled) {
						enableToggleWifi = true;
					}
					break;
				}
				
				if (enableToggleWifi) {
					if (checkAirplaneMode()) {
						return;
					}
					boolean wifiEnabled = mWifiManager.isWifiEnabled();
					int wifiState = mWifiManager.getWifiState();
					
					if (wifiEnabled) {
						// if wifi is enabled, request to disable.
						mWifiManager.setWifiEnabled(false);
						setWifiView(1, true);
						scheduleRefresh();
					} else {
						// if wifi is disabled, request to enable if WiFi is not in transition.
						switch (wifiState) {
						case WifiManager.WIFI_STATE_DISABLED:
						case WifiManager.WIFI_STATE_UNKNOWN:
							// With WiMAX off and the access point still up, the soft AP is stopped
							// before client Wi-Fi is enabled; with WiMAX on, no stop is requested.
							if (!mWimaxManager.isWimaxEnabled()) {
								if (mWifiManager.isWifiApEnabled()) {
									mWifiManager.stopSoftAp();
								}
							}
							mWifiManager.setWifiEnabled(true);
							setWifiView(3, true);
							scheduleRefresh();
							break;
						}
					}
				}
			} else if (StateChangeReceiver.ACTION_TETHER_CLICK.equals(action)) {
				
				boolean enableToggleTether = false;
				// Tether taps are refused while Wi-Fi is enabling, while WiMAX is in state 1
				// (disabling), or while a WiMAX shutdown started from the widget is still
				// unconfirmed.
				int wifiState = mWifiManager.getWifiState();
				int wimaxState = mWimaxManager.getWimaxState();
				// change state is allowed only on the states below.
				switch (wifiState) {
				case WifiManager.WIFI_STATE_ENABLING:
					enableToggleTether = false;
					break;
				default:
					switch (wimaxState) {
					case 1:
						enableToggleTether = false;
						break;
					default:
						if (!mWiMaxWatcherOff) {
							enableToggleTether = true;
						}
						break;
					}
					break;
				}
				
				if (enableToggleTether) {
					if (checkAirplaneMode()) {
						return;
					}
					boolean isWifiApEnabled = mWifiManager.isWifiApEnabled();
					int wifiApState = mWifiManager.getWifiApState();
				
					// With the access point up, the tap either brings WiMAX back, showing the
					// enabling icon on the tethering layout, or turns off both WiMAX and the
					// access point.
					if (isWifiApEnabled) {
						// if Wifi(AP) is enabled, bring wimax up again or disable both.
						if (!mWimaxManager.isWimaxEnabled()) {
							mWimaxManager.setWimaxEnabled(true);
							setTetherView(3, true);
							scheduleRefresh();
						} else {
							mWimaxManager.setWimaxEnabled(false);
							mWifiManager.stopSoftAp();
							setTetherView(1, true);
							scheduleRefresh();
						}
					} else {
						// if Wifi(AP) is disabled, request to enable
						switch (wifiApState) {
						case WifiManager.WIFI_AP_STATE_DISABLED:
						case WifiManager.WIFI_AP_STATE_FAILED:
							// Starting tethering turns client Wi-Fi off and WiMAX on first, then
							// starts the AP with a null configuration.
							if (mWifiManager.isWifiEnabled()) {
								mWifiManager.setWifiEnabled(false);
							}
							if (!mWimaxManager.isWimaxEnabled()) {
								mWimaxManager.setWimaxEnabled(true);
							}
							mWifiManager.startSoftAp(null);
							setTetherView(3, true);
							scheduleRefresh();
							// Set after the tethering layout has been pushed. Until the next
							// access point broadcast clears it, WiMAX and Wi-Fi taps are refused
							// and canUpdateViews stops setWimaxView and setWifiView from pushing
							// the default layout.
							mEnabDisabTetherFlag = true;
							break;
						}
					}
				}
			} else if ("jp.co.welrirel.android.net.wimax.WIMAX_STATE_CHANGED".equals(action)) {
				Bundle extras = intent.getExtras();
				
				if (null != extras) {
					// If the extra is missing, getInt returns 0 and the state is treated as
					// disabled.
					int wimaxState = extras.getInt("wimax_state");
					// register new WiMAX state to view
					switch (wimaxState) {
					case 3: // enabling
						if (mWifiManager.isWifiApEnabled()) {
							setTetherView(3, true);
						} else {
							setWimaxView(3, true);
						}
						break;
					case 2: // enabled
						if (mWifiManager.isWifiApEnabled()) {
							// Example: WiMAX reaches 2 with the AP up, so the WiMAX icon is
							// updated only inside the default layout and the tethering layout is
							// the one pushed.
							setWimaxView(2, false);
							setTetherView(2, true);
						} else {
							setWimaxView(2, true);
						}
						cancelRefresh();
						break;
					case 1: // disabling
						if (mWifiManager.isWifiApEnabled()) {
							// State 1 maps to the default layout, so the tether icon is set there
							// without a push; the setWimaxView call below then pushes that layout
							// with both icons changed.
							setTetherView(1, false);
						}
						setWimaxView(1, true);
						break;
					case 0: // disabled
					case 4: // unknown
						if (mWifiManager.isWifiApEnabled()) {
							setTetherView(0, false);
						}
						setWimaxView(0, true);
						cancelRefresh();
						break;
					default:
						break;
					}
					// Any WiMAX broadcast that has extras clears the shutdown watch, which lets
					// tether taps through again.
					mWiMaxWatcherOff = false;
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				// register new WiFi state to view
				Bundle bundle = intent.getExtras(); 
				if (null != bundle) {
					int wifiState = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
					
					switch (wifiState) {
					case WifiManager.WIFI_STATE_ENABLED:
						setWifiView(2, true);
						cancelRefresh();
						break;
					case WifiManager.WIFI_STATE_DISABLED:
					case WifiManager.WIFI_STATE_UNKNOWN:
						boolean isTetherUp;
						boolean isWiMaxUp;
						
						// WiMAX counts as up in states 2 and 3, and tethering counts as up while
						// the AP is enabling or enabled; both must hold for the tethering layout
						// to be the one on screen.
						switch (mWimaxManager.getWimaxState()) {
						case 2:
						case 3:
							isWiMaxUp = true;
							break;
						default:
							isWiMaxUp = false;
						}
						
						switch (mWifiManager.getWifiApState()) {
						case WifiManager.WIFI_AP_STATE_ENABLING:
						case WifiManager.WIFI_AP_STATE_ENABLED:
							isTetherUp = true;
							break;
						default:
							isTetherUp = false;
						}
						
						if (isTetherUp && isWiMaxUp) {
							// the tethering view is shown, so only the icon is set
							setWifiView(0, false);
						} else {
							setWifiView(0, true);
						}
						cancelRefresh();
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						setWifiView(1, true);
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						setWifiView(3, true);
						break;
					default:
						break;
					}
				}
			} else if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
				// register new Tethering state to view
				Bundle bundle = intent.getExtras(); 
				if (null != bundle) {
					int wifiApState = bundle.getInt(WifiManager.EXTRA_WIFI_AP_STATE);
					
					// With WiMAX off, the tethering layout is never pushed: an enabled AP draws
					// icon 0 on the default layout, and the transitional AP states change nothing.
					switch (wifiApState) {
					case WifiManager.WIFI_AP_STATE_ENABLED:
						if (mWimaxManager.isWimaxEnabled()) {
							setTetherView(2, true);
						} else {
							setTetherView(0, true);
						}
						cancelRefresh();
						break;
					case WifiManager.WIFI_AP_STATE_ENABLING:
						if (mWimaxManager.isWimaxEnabled()) {
							setTetherView(3, true);
						}
						break;
					case WifiManager.WIFI_AP_STATE_DISABLING:
						if (mWimaxManager.isWimaxEnabled()) {
							setTetherView(1, true);
						}
						break;
					case WifiManager.WIFI_AP_STATE_DISABLED:
					case WifiManager.WIFI_AP_STATE_FAILED:
						// tethering is off, show the default view.
						setTetherView(0, true);
						cancelRefresh();
						break;
					}
					// the tethering transition has ended.
					mEnabDisabTetherFlag = false;
				}
			// handle airplane state change
			} else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
				Bundle extras = intent.getExtras();
				boolean isOn = extras.getBoolean("state");
				// Turning airplane mode on needs no work here; turning it off removes a toast that
				// is still showing and makes the next warning possible right away.
				if (!isOn) {
					// remove remaining airplane mode toast
					if (mAirplaneToast != null && !mAirplaneToastIdle) {
						mAirplaneToast.cancel();
					}
					mAirplaneToastIdle = true;
				}
	
			}
			
		}
		
		/**
		 * create PendingIntent for each entry
		 */
		private PendingIntent createActionIntent(String action) {
			// Each button's PendingIntent is a broadcast back to the provider. They share request
			// code 0 and flags 0 but are still distinct, because the action takes part in intent
			// matching.
			Intent intent = new Intent(mContext, WiMaxWidget.class);
			intent.setAction(action);
			return PendingIntent.getBroadcast(mContext, 0, intent, 0);
		}
		
		/**
		 * update RemoteViews
		 */
		final void updateRemoteViews() {
			// Reads the live radio states, sets the Wi-Fi and WiMAX icons on the default layout
			// without pushing, then pushes exactly one layout. It does not check canUpdateViews,
			// so it is called both for widget update requests and by RefreshHandler three minutes
			// after a toggle.
			final boolean isTetherUp = mWifiManager.isWifiApEnabled();
			final boolean isWiFiUp = mWifiManager.isWifiEnabled();
			final boolean isWiMaxUp = mWimaxManager.isWimaxEnabled();
			
			// sets WiFi state first
			if (isWiFiUp) {
				setWifiView(2, false);
			} else {
				setWifiView(0, false);
			}
			
			// next sets WiMAX icon image resource
			if (isWiMaxUp) {
				setWimaxView(2, false);
			} else {
				setWimaxView(0, false);
			}
			
			// next sets Tethering icon image resource and updates the view.
			if (isTetherUp && isWiMaxUp) {
				mRemoteViewsTethering.setImageViewResource(
						R.id.tether, R.drawable.tethering_active);
				mWidgetManager.updateAppWidget(mThisWidget, mRemoteViewsTethering);
			} else {
				mWidgetManager.updateAppWidget(mThisWidget, mRemoteViewsDefault);
			}
		}
		
		/**
		 * update WiMAX icon image resource.
		 */
		private void setWimaxView(int state, boolean updateView) {
			// state must be 0 to 4, or the array lookup throws. The icon is always stored, even
			// when the push is skipped, so it appears on the next push of this layout.
			mRemoteViewsDefault.setImageViewResource(R.id.wimax, wimaxIcons[state]);
			if (updateView && canUpdateViews()) {
				mWidgetManager.updateAppWidget(mThisWidget, mRemoteViewsDefault);
			}
		}
		
		/**
		 * update WiFi icon image resource.
		 */
		private void setWifiView(int state, boolean updateView) {
			mRemoteViewsDefault.setImageViewResource(R.id.wifi, wifiIcons[state]);
			if (updateView && canUpdateViews()) {
				mWidgetManager.updateAppWidget(mThisWidget, mRemoteViewsDefault);
			}
		}
		
		/**
		 * control updating views.
		 */
		private boolean canUpdateViews() {
			// Blocks pushes of the default layout while the AP is enabling or a tether start is
			// flagged, so the tethering layout is not replaced mid-transition.
			boolean apNotEnabling = mWifiManager.getWifiApState() != WifiManager.WIFI_AP_STATE_ENABLING;
			return (apNotEnabling && !mEnabDisabTetherFlag);
		}
		
		/**
		 * update view of tethering.
		 */
		private void setTetherView(int state, boolean updateView) {
			RemoteViews rvs = null;
			// States 2 and 3 draw on the tethering layout, and 0, 1 and 4 on the default one; any
			// other value leaves rvs null and changes nothing. Unlike the other setters, this one
			// pushes without checking canUpdateViews.
			switch (state) {
			case 3:
			case 2:
				rvs = mRemoteViewsTethering;
				break;
			case 1:
			case 0:
			case 4:
				rvs = mRemoteViewsDefault;
				break;
			}
			
			if (null != rvs) {
				rvs.setImageViewResource(R.id.tether, tetherIcons[state]);
				if (updateView) {
					mWidgetManager.updateAppWidget(mThisWidget, rvs);
				}
			}
		}
		
		/**
		 * check airplane mode to determine whether changing Wireless state is allowed or not.
		 * 
		 * @return true:in airplane mode
		 */
		private boolean checkAirplaneMode() {
			// A missing setting reads as 0, which means not in airplane mode.
			boolean isPlaneOn = Settings.System.getInt(
					mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
			
			// The warning is shown at most once per 4000 ms: mAirplaneToastIdle stays false until
			// the delayed AIRPLANE_MODE_TOAST message or airplane mode turning off resets it. The
			// method still returns true meanwhile, so the caller aborts either way.
			if (isPlaneOn && mAirplaneToastIdle) {
				mAirplaneToast =
						Toast.makeText(mContext, R.string.airplanemode_caution, Toast.LENGTH_LONG);
				
				mAirplaneToast.show();
				mAirplaneToastIdle = false;
				mHandler.sendEmptyMessageDelayed(RefreshHandler.AIRPLANE_MODE_TOAST, 4000);
			}
	
			return isPlaneOn;
		}
		
		/**
		 * schedule refreshing widget icons.
		 */
		private void scheduleRefresh() {
			// refresh after three minutes
			mHandler.sendEmptyMessageDelayed(RefreshHandler.REFRESH, 1000 * 60 * 3);
		}
		
		/**
		 * cancel refreshing widget icons.
		 */
		private void cancelRefresh() {
			// Removes every pending REFRESH message, so a state broadcast that confirms a final
			// state cancels all outstanding redraws.
			mHandler.removeMessages(RefreshHandler.REFRESH);
		}
		
	}

}
