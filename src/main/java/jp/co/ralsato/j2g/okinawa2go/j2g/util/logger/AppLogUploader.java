/*
 * Packages the accumulated error log into a zip and uploads pending zips to a fixed WebDAV-style
 * URL with HTTP PUT. sendErrorLog may stop early behind a resource flag plus a GDPR check;
 * otherwise sendLogFile writes a device attribute record through OGLogUtility.saveFile, renames
 * errorLog.txt to a timestamped .log name, zips it and deletes the .log. failSafe then zips any
 * other matching .log files, and sendLog hands every matching zip to a background task. The task
 * deletes a zip and its same-named .log only after a 2xx response, so failed uploads stay on disk
 * for the next call.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.logger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ActivityTaskStackUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.Connectivity;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.InAppLocaleUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.ServerURLUtil;

public class AppLogUploader {

    private static final String TAG = "AppLogUploader: ";
    /**
     * Concatenated directly with file names below, so every path here relies on this value already
     * ending in a separator.
     */
    private static final String LOGDIR = OGLogUtility.getLogDir();


    /**
     * Entry point; the GDPR check runs only when the logRestrictForGDPR resource is true, and a
     * true result from it skips both packaging and uploading.
     */
    public void sendErrorLog(final Context ctx) {
        if(ctx.getResources().getBoolean(R.bool.logRestrictForGDPR)){
            LogEx.d("AppLogger: log: RestrictLogsForGDPR: <=============");
            boolean restrictFlag = RestrictLogsForGDPR.restrictLogsForGDPR(ctx);
            if(restrictFlag) {
                return;
            }
        }
        LogEx.d("AppLogger: sendErrorLog Start");
        final String logName = "errorLog.txt";
        sendLogFile(ctx, logName);
    }


    private void sendLogFile (final Context ctx, final String logName) {

        // If errorLog.txt is absent nothing further runs, so zips left from earlier failed uploads
        // are not retried on this call either.
        File logPath = new File(LOGDIR + logName);
        if (!logPath.exists()) {
            LogEx.d(TAG+"No file: " + logPath);
            return;
        }
        // Packaging aborts if the attribute record cannot be saved, leaving errorLog.txt
        // untouched.
        String logAttribute = createAttributeLog(ctx);
        boolean isSuccess = OGLogUtility.saveFile(logAttribute);
        if (!isSuccess){
            OGLogUtility.OGLog(TAG+"Failed to createAttributeLog");
            return;
        }

        // install ID without dashes, used in the file name
        String deviceID =
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getString("keyAppLoggerInstallID", "")
                        .replace("-", "");

        String areaId = String.valueOf(ServerURLUtil.getAreaId(ctx));
        // Second-resolution timestamp; two calls within the same second would build the same
        // destination name.
        String dateTime = (String)DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance());
        // "errorLog.txt" becomes "errorLog", giving names like
        // error_5_android_<id>_errorLog_<yyyyMMddHHmmss>.log for area 5.
        String logNameWithoutExt = getFileNameWithoutExtension(logName);

        // destination file
        String destRenamedLogFilePath = String.format(LOGDIR + "error_%s_android_%s_%s_%s.log",
                areaId, deviceID, logNameWithoutExt, dateTime);
        LogEx.d(TAG+"destRenamedLogFilePath: " + destRenamedLogFilePath);


        final File destRenamedLogFile = new File(destRenamedLogFilePath);

        // rename to destination File
        String tempRenamedLogFilePath = renameLogFile(logPath, destRenamedLogFile);
        // A null result means the rename failed, so the original file is left in place for a later
        // attempt.
        if (tempRenamedLogFilePath == null){
            OGLogUtility.OGLog(TAG+"No Logfile: ");
            return;
        }

        // The zip shares the .log base name, which lets the upload task rebuild the .log path by
        // swapping the extension.
        String tmpZippedFileName = String.format(LOGDIR + "error_%s_android_%s_%s_%s.zip",
                areaId, deviceID, logNameWithoutExt, dateTime);
        LogEx.d(TAG+"destZipFilePath: " + tmpZippedFileName);

        if (!createZipLogFile(tempRenamedLogFilePath, tmpZippedFileName)) {
            return;
        }

        // A failed delete is only logged; the leftover .log is picked up and re-zipped by
        // failSafe.
        if (!OGLogUtility.deleteLogFile(tempRenamedLogFilePath)) {
            OGLogUtility.OGLog(TAG+"Failed to deleteLogFile");
        }

        // failSafe runs before sendLog so leftover .log files become zips in time for this same
        // upload pass.
        failSafe(ctx, LOGDIR);
        sendLog(ctx, LOGDIR);

    }

    /**
     * Builds one line of device context framed by two blank lines and a separator; buildNumber
     * stays empty if the package lookup fails, and locale is always the Locale.JAPAN string.
     */
    private String createAttributeLog(Context ctx){

        int areaId = ServerURLUtil.getAreaId(ctx);
        String buildNumber = "";

        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            buildNumber = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
        }
        String androidVersion = Build.VERSION.RELEASE;
        String brand = Build.BRAND;

        String hwLang = AppLogger.getInstance(ctx).getHWLanguage();
        String localeName = Locale.JAPAN.toString();
        Locale loc = InAppLocaleUtil.getLocaleFromPreference(ctx);
        String appLang = AppLogger.getInstance(ctx).getLogLocaleFromNativeLocale(loc);

        String device = Build.MODEL;

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky battery broadcast without registering
        // anything; if it is null, level 0 and UNKNOWN are reported.
        Intent battery = ctx.registerReceiver(null, iFilter, Context.RECEIVER_NOT_EXPORTED);
        int level = 0;
        String status = "UNKNOWN";
        if (battery != null) {
            // Raw EXTRA_LEVEL, not divided by EXTRA_SCALE; printed with %3d, a level of 57 appears
            // as " 57%:CHARGING".
            level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int batteryStatus = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            // Any status value not listed keeps the UNKNOWN default.
            switch (batteryStatus){
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    status = "UNKNOWN";
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    status = "CHARGING";
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    status = "DISCHARGING";
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    status = "NOT CHARGING";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    status = "FULL";
                    break;
            }
        }
        // Locale.US keeps the %d digits ASCII regardless of the device locale.
        return String.format(Locale.US,
                "%n%n" +
                "====================%n" +
                "AreaID:%d,AppVersion:%s,AndroidVersion:%s,%s,systemLanguage:%s,locale:%s,appLanguage:%s,device:%s,batteryLevel:%3d%%:%s%n",
                Integer.valueOf(areaId),buildNumber,androidVersion,brand,hwLang,localeName,appLang,device,Integer.valueOf(level),status);
    }


    /**
     * Returns the destination path on success, or null when either file is null, renameTo reports
     * false or it throws.
     */
    private String renameLogFile(File srcFile, File destFile) {
        if (srcFile == null || destFile == null) {
            return null;
        }
        try {
            if (!srcFile.renameTo(destFile)) {
                return null;
            }
        } catch (Exception e) {
            OGLogUtility.OGLog(e.toString());
            return null;
        }
        return destFile.toString();
    }


    /**
     * Writes one entry named after the source file's base name, without directories; returns false
     * on null arguments or any I/O error.
     */
    private boolean createZipLogFile(String path, String tmpZippedFileName) {
        if(path == null || tmpZippedFileName == null){
            return false;
        }
        File file = new File(path);

        try (InputStream inputStream = new FileInputStream(file);
            ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(tmpZippedFileName));
        ){
            ZipEntry ze = new ZipEntry(file.getName());
            ze.setSize(file.length());

            outputStream.putNextEntry(ze);

            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 only at end of stream, so every positive chunk is copied.
            while((len = inputStream.read(buffer)) > -1){
                outputStream.write(buffer, 0, len);
            }

            outputStream.closeEntry();

        } catch (IOException e) {
            OGLogUtility.OGLog(e.toString());
            return false;
        }
        return true;
    }


    /**
     * Zips each matching .log beside itself, overwriting any zip of the same name; the .log is
     * kept and only removed by the upload task after a successful PUT.
     */
    private void failSafe (Context ctx, String logDirPath) {
        String fileExtension = ".log";
        File[] logFiles = searchFiles(ctx, logDirPath, fileExtension);
        if(logFiles == null) {
            return;
        }

        if(logFiles.length <= 0) return;
        String temporaryZippedFileName = "";
        for(File file : logFiles) {
            String path = file.toString();
            temporaryZippedFileName = String.format("%s.zip", getFileNameWithoutExtension(path));
            LogEx.d(TAG+"failSafe: tempZipPath: " + temporaryZippedFileName);
            // The result is ignored, so one failing file does not stop the others.
            createZipLogFile(path, temporaryZippedFileName);
        }
    }


    /**
     * Returns null for null arguments, a missing directory or a SecurityException, and listFiles
     * can also yield null; callers check for null.
     */
    private File[] searchFiles (Context ctx, String logDirPath, final String fileExtension) {

        if (logDirPath == null || fileExtension == null) {
            return null;
        }
        File[] matchedFiles = null;

        File f = new File(logDirPath);
        String areaId = String.valueOf(ServerURLUtil.getAreaId(ctx));
        // Only files for the current area id match, e.g. "error_5_android_" for area 5, so files
        // named for another area are neither zipped nor uploaded.
        final String startFileName = String.format("error_%s_android_", areaId);

        if (!f.exists()) {
            return matchedFiles;
        }
        FilenameFilter errorLogFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The zip search passes "zip" without a dot, so any name merely ending in those
                // letters also matches.
                return name.startsWith(startFileName) && name.endsWith(fileExtension);
            }
        };

        try{
            matchedFiles = f.listFiles(errorLogFilter);
        } catch (SecurityException e) {
            OGLogUtility.OGLog(e.toString());
        }

        return matchedFiles;
    }

    /**
     * Cuts at the last dot in the whole string: "errorLog.txt" gives "errorLog", a name without a
     * dot is returned unchanged and null gives "".
     */
    private static String getFileNameWithoutExtension(String fileName) {
        if(fileName == null){
            return "";
        }
        int lastIndexOf = fileName.lastIndexOf('.');
        if (lastIndexOf < 0) {
            return fileName;
        }
        return fileName.substring(0, lastIndexOf);
    }


    /**
     * When offline, zips stay on disk and are retried on a later call that reaches this point.
     */
    private void sendLog (Context ctx, String logDirPath) {
        if (!Connectivity.isOnline(ctx)) {
            return;
        }

        File[] zipFiles = searchFiles(ctx, logDirPath, "zip");
        if (zipFiles == null || zipFiles.length == 0){
            LogEx.d(TAG+"No error logs");
            return;
        }
        SendLogAsyncTask sendLogTask = new SendLogAsyncTask(ctx);
        // All zips go to one task on the shared thread pool, so tasks from separate calls can run
        // at the same time over the same files.
        sendLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipFiles);
    }

    private static class SendLogAsyncTask extends AsyncTask<File, Void, Void> {
        /**
         * Reused across loop iterations; each iteration assigns a fresh connection and the finally
         * block disconnects it.
         */
        HttpURLConnection conn = null;
        String encodeAuthorization;
        int timeoutInterval;

        private SendLogAsyncTask (Context ctx){

            // create header
            String serverUserName = ctx.getString(R.string.server_basicauth_user_webdav);
            String serverPassword = ctx.getString(R.string.server_basicauth_password_webdav);
            String unencodedString = serverUserName + ":" + serverPassword;
            // NO_WRAP keeps the Base64 value free of line breaks, which would corrupt the header.
            encodeAuthorization = Base64.encodeToString( unencodedString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP );

            // Short 3-second timeouts while the app is in the foreground, 60 seconds otherwise;
            // the same value is used for connect and read.
            if(ActivityTaskStackUtil.isAppForeground(ctx)) {
                timeoutInterval = 3000;
            } else {
                timeoutInterval = 60000;
            }
        }

        @Override
        protected Void doInBackground(File... params) {

            int responseCode = -1;

            for (File file : params) {
                // The remote name is the zip file name, so an existing remote file with that name
                // is overwritten by the PUT.
                String filePath = String.format( "%s%s", "https://logs.example/test_dav/", file.getName());
                String contentLength = String.valueOf(file.length());

                try {
                    conn = (HttpURLConnection)new URL(filePath).openConnection();

                    conn.setRequestProperty("Authorization", "Basic " + encodeAuthorization);
                    conn.setRequestMethod("PUT");
                    conn.setUseCaches(false);
                    // With redirects off, a 3xx reply fails the 2xx check below and the files are
                    // kept.
                    conn.setInstanceFollowRedirects( false );
                    conn.setDoInput(true);
                    conn.setDoOutput(true);


                    conn.setReadTimeout(timeoutInterval);
                    conn.setConnectTimeout(timeoutInterval);
                    conn.setRequestProperty( "User-Agent", "Android" );


                    conn.setRequestProperty("Content-Type","application/zip; charset=UTF-8");
                    // Length is taken before streaming, so the body must match the file size at
                    // this moment.
                    conn.setRequestProperty("Content-Length", contentLength);
                    conn.setRequestProperty("Translate", "f");

                    // OUT -> request body set
                    conn.connect();

                    try (InputStream inputStream = new FileInputStream(file);
                         DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) > -1) {
                            out.write(buffer, 0, len);
                        }
                    }

                    responseCode = conn.getResponseCode();
                    if(responseCode < 200 || responseCode >= 300){
                        OGLogUtility.OGLog(String.format("%s error log upload error (%s)", TAG, responseCode));
                        // Skips deletion so the zip is retried later; the finally block still
                        // disconnects.
                        continue;
                    }

                    LogEx.d(TAG+"responseConde: " + responseCode);

                    // delete the uploaded zip and its source log
                    String zipFilePath = file.getAbsolutePath();
                    // Deletion results are ignored; for zips produced by sendLogFile the matching
                    // .log is already gone, so the second delete finds nothing.
                    OGLogUtility.deleteLogFile(zipFilePath);
                    String logNameWithoutExt = getFileNameWithoutExtension(zipFilePath);
                    String sourceLogFilePath = String.format("%s.log", logNameWithoutExt);
                    OGLogUtility.deleteLogFile(sourceLogFilePath);

                } catch (IOException e){
                    // An I/O error on one file is logged and the loop moves on to the next file.
                    OGLogUtility.OGLog(e.toString());
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }

            return null;
        }

    }
}
