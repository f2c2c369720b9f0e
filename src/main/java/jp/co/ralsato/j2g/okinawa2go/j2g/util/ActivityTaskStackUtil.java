package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * アプリのプロセス・タスクの状態を調べる
 */
public class ActivityTaskStackUtil {

    /**
     * True when this app's process is the one the user is looking at.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (context.getPackageName().equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * The class name of the activity at the top of this app's task, or "" when there is none.
     */
    public static String getTopClassName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        if (tasks != null) {
            for (ActivityManager.AppTask task : tasks) {
                ComponentName top = task.getTaskInfo().topActivity;
                if (top != null) {
                    return top.getClassName();
                }
            }
        }
        return "";
    }
}
