/*
 * Builds the User-Agent header for the Wi-Fi HTTP requests from the OS release, the device brand,
 * manufacturer and model, and the app's package name, version name and version code.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.wifi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class APIUserAgentUtil {
	
	public static String getUserAgentString(Context context) {
		PackageManager pm = context.getPackageManager();
		String value = null;
		try {
			value = String.format(Locale.US,
				"Japan2Go/1.0 (Android %s; %s; %s/%s/%s)",
				Build.VERSION.RELEASE,
				Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL,
				context.getPackageName(),
				pm.getPackageInfo(context.getPackageName(), 0).versionName,
				pm.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
		}
		// Stays null if the package lookup throws, because the catch block leaves value
		// unassigned.
		return value;
	}

}
