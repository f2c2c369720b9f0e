/*
 * Reads and writes app settings kept as integers and booleans in default shared preferences,
 * taking defaults and lookup tables from resources. Several settings store an index that selects a
 * value from a resource array. The on/off service flags store 0 for on and 1 for off, except the
 * Facebook check-in flag, which uses 1 for on. Some feature checks also require a build-level
 * boolean resource to be true, and the setters commit synchronously.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * 本アプリの設定をここに集中させる.
 */
public class AppSettingUtil {

    /**
     * 閲覧履歴の保存数を取得する.
     */
    public static int getSaveHistoryNum(Context context) {
        SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(context);

        // The stored value is an index, not a count. With nothing saved, index 1 picks the second
        // array entry, and an index past the end throws ArrayIndexOutOfBoundsException.
        int index = prefs.getInt("keyAppSettingSaveHistory", 
                1);
        int[] savedValues = 
                context.getResources().getIntArray(
                        R.array.array_app_setting_save_history_value);
        return savedValues[index];
    }

    /**
     * トップ画面の背景変更タイマーを有効化しているか？
     */
    public static boolean isTopBackgroundImageAutoChangerEnabled(Context context) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

        int defaultBackgroundImageAutoChangerValue =
            context.getResources().getInteger(R.integer.top_background_image_auto_changer_default);
        // A stored 0 means the timer is on; the default comes from a resource rather than a fixed
        // value.
        return prefs.getInt("keyAppSettingBackgroundImageAutoChanger", 
                defaultBackgroundImageAutoChangerValue) 
            == 0; 
    }
    
    /**
     * GPS登録サービスを利用するか.
     */
    public static boolean isUseServiceGpsNotify(Context context) {
        SharedPreferences prefs = 
            PreferenceManager.getDefaultSharedPreferences(context);
        // A stored 0 means on, matching setUseServiceGpsNotify, which writes 0 for true and 1 for
        // false.
        return prefs.getInt("keyAppSettingGpsNotifyService", 
                context.getResources().getInteger(
                        R.integer.value_init_app_setting_gps_notify_service)) 
                == 0;
    }
    
    public static void setUseServiceGpsNotify(Context context, boolean enabled) {
        SharedPreferences.Editor editor = 
                PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(
                "keyAppSettingGpsNotifyService", enabled ? 0 : 1);
            editor.commit();
    }
    
    /**
     * AccuracyInfoの戻り値用.
     * 
     */
    public static class AccuracyInfo {
        /**
         * Pairs an interval and a distance taken at one level from two parallel resource arrays;
         * the units are whatever those arrays hold.
         */
        public int time;
        public int distance;
    }

    public static AccuracyInfo getGpsNotifyAccuracyInfo(Context context) {
        SharedPreferences prefs = 
                PreferenceManager.getDefaultSharedPreferences(context);
            // The same level indexes both the time and distance arrays, so the two arrays must
            // have matching length and order.
            int level = prefs.getInt(
                    "keyAppSettingGpsNotifyAccuracy", 
                    context.getResources().getInteger(
                            R.integer.value_init_app_setting_gps_notify_accuracy));
            
            int[] times = context.getResources().getIntArray(
                    R.array.array_app_setting_gps_accuracy_time);
            int[] distances = 
                    context.getResources().getIntArray(
                            R.array.array_app_setting_gps_accuracy_distance);
            
            AccuracyInfo ret = new AccuracyInfo();
            ret.time = times[level];
            ret.distance = distances[level];
            return ret;
    }
    
    /**
     * エモーショナル機能を利用するか.
     */
    public static boolean isUseServiceEmotionalExperience(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Needs both the stored flag at 0 and the feature resource set to true; when the resource
        // is false, the stored choice has no effect.
        return
                prefs.getInt("keyAppSettingFootprintService", 
                    context.getResources().getInteger(
                            R.integer.value_init_app_setting_footprint_service))
                    == 0 
                      && context.getResources().getBoolean(
                              R.bool.app_function_emotional_experience);
    }
    
    public static void setUseServiceEmotionalExperience(Context context, boolean enabled) {
        SharedPreferences.Editor editor = 
                PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt(
                    "keyAppSettingFootprintService", enabled ? 0 : 1);
            editor.commit();
    }
    
    public static AccuracyInfo getEmotionalExperienceAccuracyInfo(Context context) {
        SharedPreferences prefs = 
                PreferenceManager.getDefaultSharedPreferences(context);
            // Same lookup as the GPS notification accuracy, but using the footprint key and
            // arrays.
            int level = prefs.getInt(
                    "keyAppSettingFootprintAccuracy", 
                    context.getResources().getInteger(
                            R.integer.value_init_app_setting_footprint_accuracy));
            
            int[] times = context.getResources().getIntArray(
                    R.array.array_app_setting_footprint_accuracy_time);
            int[] distances = 
                    context.getResources().getIntArray(
                            R.array.array_app_setting_footprint_accuracy_distance);
            
            AccuracyInfo ret = new AccuracyInfo();
            ret.time = times[level];
            ret.distance = distances[level];
            return ret;
    }
    
    /**
     * エモーショナル機能-経路描画用GPS取得間隔.
     */
    public static int getEmotionalExperienceRouteDrawGPSAccuracy(Context context) {
        SharedPreferences prefs = 
        		PreferenceManager.getDefaultSharedPreferences(context);
        	// Index into the route-draw array, defaulting to the second entry.
        	int index = prefs.getInt(
        			"keyAppSettingFootprintRouteDrawGPSAccuracy" , 
        			1);
        	int[] savedValues = context.getResources().getIntArray(
                    R.array.array_app_setting_footprint_route_draw_gps_accuracy_value);
        	return savedValues[index] ;
    }
    
    public static int getShowPictureEmotionalExperience(Context context) {
        SharedPreferences prefs = 
        		PreferenceManager.getDefaultSharedPreferences(context);
        // Returned as stored, with a default of 0, rather than used as an array index.
        return prefs.getInt(
        		"keyAppSettingFootprintPictureDisplayed" , 
        		0);
    }
    
    public static boolean isFirstTimeEmotionalExperience(Context context) {
        SharedPreferences pref = 
                PreferenceManager.getDefaultSharedPreferences(context);
        // True until setFirstTimeEmotionalExperience stores false; nothing in this class sets it
        // back.
        return pref.getBoolean("keyEmotionalExperienceFirstTime", true);
    }
    
    public static void setFirstTimeEmotionalExperience(Context context) {
        SharedPreferences pref = 
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("keyEmotionalExperienceFirstTime", false);
        e.commit();
    }
    
    public static boolean isUseEmotionalExperienceFaceBook(Context context) {
    SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        // Reversed from the other flags: 1 means on, so with nothing saved the check-in is on.
        return prefs.getInt("keyAppSettingFootprintFacebookCheckin", 1) == 1;
   }
     
    public static void setUseEmotionalExperienceFaceBook(Context context , boolean value) {
        SharedPreferences prefs = 
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes 1 for true, to match the reader above.
        editor.putInt(
                "keyAppSettingFootprintFacebookCheckin", value  ? 1 : 0);
        editor.commit();
    }
    
    /**
     * マップタイプに応じて地図を表示するとき、アニメーションを有効化するかどうか.
     */
    public static boolean isUseContentsMapAnimation(Context context){
    	SharedPreferences prefs = 
    			PreferenceManager.getDefaultSharedPreferences(context);
    	int defaultContentsMapAnimationValue =
    			context.getResources().getInteger(R.integer.value_init_app_setting_contents_map_animation);
    	// As with the emotional feature, the stored 0 and the build-level resource flag must both
    	// hold.
    	return (prefs.getInt("keyAppSettingContentsMapAnimation", 
    			defaultContentsMapAnimationValue) == 0) 
    			&& context.getResources().getBoolean(R.bool.app_function_contents_map_animation);
	
    }
    
}
