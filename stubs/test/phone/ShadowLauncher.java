/*
 * Stand-in for the launcher's widget service: Robolectric's ShadowAppWidgetManager drops
 * updateAppWidget(ComponentName, RemoteViews), so this hands it on to every widget bound to that
 * provider.
 */
package phone;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowLauncher extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
