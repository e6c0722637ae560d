// Stand-in for com.google.android.gcm.GCMRegistrar of the Google Cloud Messaging client helper
// library (gcm.jar), which no registry serves.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Registration with the push service, done on the device. register() makes a registration id,
 * stores it in the library's shared preferences and hands it to the app by starting the app's
 * &lt;package&gt;.GCMIntentService with the registration intent, which GCMBaseIntentService turns
 * into onRegistered.
 */
public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The service the registration and message intents are delivered to. */
	static ComponentName getServiceComponent(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	/** Nothing to check here: the stand-in needs no Google services on the device. */
	public static void checkDevice(Context context) {
	}

	/** Throws IllegalStateException when the manifest does not declare &lt;package&gt;.GCMIntentService. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(getServiceComponent(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + getServiceComponent(context).getClassName()
					+ " in the manifest");
		}
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		setRegistrationId(context, regId);
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setComponent(getServiceComponent(context));
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** Stores regId and returns the previous one. */
	static String setRegistrationId(Context context, String regId) {
		String old = getRegistrationId(context);
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		return old;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
