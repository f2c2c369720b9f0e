/*
 * Forwards debug messages to the Android log under one fixed tag.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.util.Log;

public class LogEx {
	
	private static String tag = "japan2go";
	
    public static void d(String logString) {
    	Log.d(tag, logString);
    }
}
