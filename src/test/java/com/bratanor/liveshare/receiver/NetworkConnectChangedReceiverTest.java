/*
 * Checks that Desktop broadcasts REFRESHALLACTION only when connectivity comes back. A sticky
 * broadcast of a connected state at start gives no refresh, and neither does a loss of network;
 * the return of wifi gives one. Broadcasts go through the app and are counted from Robolectric's
 * record of them.
 */
package com.bratanor.liveshare.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.activity.Desktop;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkConnectChangedReceiverTest extends AppTestBase {

	@Test
	public void theAppIsAskedToRefreshWhenTheNetworkReturns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The system keeps the last connectivity broadcast; Desktop's receiver hears it at once.
		app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		openHome();
		// The sticky broadcast heard at start does not count as a return of the network.
		assertEquals(0, refreshes());

		network(cm, null);
		assertEquals(0, refreshes());
		network(cm, wifi);
		assertEquals(1, refreshes());
	}

	private void network(ConnectivityManager cm, NetworkInfo info) {
		shadowOf(cm).setActiveNetworkInfo(info);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Draining the main looper delivers the broadcast to Desktop's receiver before the count.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int refreshes() {
		int n = 0;
		// Robolectric keeps every broadcast sent since start, so the count is a running total.
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if (Desktop.REFRESHALLACTION.equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}
}
