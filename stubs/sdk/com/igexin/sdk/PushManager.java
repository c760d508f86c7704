// Stand-in for the igexin (Getui) push SDK's PushManager. There is no push service: the client id
// is made once per install and kept in SharedPreferences, tags go nowhere, and a push is handed to
// the app by deliver(), which sends the broadcast the SDK would send to the app's receiver
// (action "com.igexin.sdk.action.liveshare", extras action=10001 and payload bytes).
package com.igexin.sdk;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PushManager {
	/** The receiver action the app registers for pushes. */
	private static final String ACTION = "com.igexin.sdk.action.liveshare";
	/** The extra "action" value of a pass-through message. */
	private static final int GET_MSG_DATA = 10001;
	private static final String PREFS = "igexin_standin";
	private static final String KEY_CLIENT_ID = "clientid";
	private static PushManager instance;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** Starts the push service; the client id is made here if the install has none yet. */
	public void initialize(Context context) {
		getClientid(context);
	}

	public synchronized String getClientid(Context context) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		String id = sp.getString(KEY_CLIENT_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_CLIENT_ID, id).commit();
		}
		return id;
	}

	/** Groups the device under the tags for pushes sent to a tag; there is no push service. */
	public void setTag(Context context, Tag[] tagArray) {
	}

	/**
	 * Stand-in only: delivers one pass-through push to the app's receiver, as the push service
	 * would.
	 */
	public static void deliver(Context context, String payload) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", GET_MSG_DATA);
		intent.putExtra("payload", payload.getBytes());
		context.sendBroadcast(intent);
	}
}
