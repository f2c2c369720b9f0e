/*
 * Appends timestamped debug lines to <filesDir>/oglog/errorLog.txt and echoes each to LogEx.
 * initializeApplicationInstance must run first to store the context; until then OGLog only reports
 * that initialization has not ended and drops the message. When the logRestrictForGDPR resource is
 * true and RestrictLogsForGDPR blocks logging, nothing is written. saveFile creates the directory
 * if needed and appends in UTF-8, and deleteLogFile removes a file at a given path.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.logger;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;

/**
 * OG ロギングクラス
 *   エラーログかどうかの判別はしない
 *
 * 使い方
 *　1. OGLogUtility.initializeApplicationInstance( <ApplicationInstance> )を呼び出す。
 *　    通常はApplicationクラス内のonCreate()でよい。
 *　2.  OGLogUtility.OGLog( <充足するログ文字列> ) を呼び出す
 *
 */
public class OGLogUtility {

        /**
         * Shared by every method; getLogDir dereferences it, so saveFile and getLogDir need it set
         * first.
         */
        private static Context mContext = null;

        private static final String TAG = "OGLogUtility: ";

        public static void initializeApplicationInstance(Context context) {
                mContext = context;
        }
        public static void OGLog(String str){
                if(mContext == null){
                        LogEx.d(TAG + "Initialization has not ended");
                        return;
                }

                if(mContext.getResources().getBoolean(R.bool.logRestrictForGDPR)){
                        if(RestrictLogsForGDPR.restrictLogsForGDPR(mContext)){
                                // 「サーバに送信しない」場合
                                // ログを書き込まない
                                return;
                        }
                }

                StringBuilder stringbuilder = new StringBuilder();
                stringbuilder.append(DateFormat.format("yyyy-MM-dd HH:mm:ss", Calendar.getInstance()));
                stringbuilder.append(" ");
                // Element 0 of a fresh stack trace is OGLog itself and element 1 is its caller, so
                // each line names the calling method, file and line, e.g. "<timestamp> onCreate
                // [Main.java:42] message".
                StackTraceElement[] elements = new Throwable().getStackTrace();
                StackTraceElement element = elements[1];
                // %n ends each entry with the platform line separator, so appended entries stay on
                // separate lines.
                stringbuilder.append(String.format("%s [%s:%s] %s%n", element.getMethodName(), element.getFileName(), element.getLineNumber(), str));

                String logText = stringbuilder.toString();
                LogEx.d(logText);

                //ファイル保存
                if(saveFile(logText)){
                        LogEx.d(TAG + "Succeed to save file");
                }else{
                        LogEx.d(TAG + "Failed to save file");
                }
        }
        /**
         * ログファイル出力先を決定する
         *
         * アプリデータ領域を返却する。
         * @return String ログ出力先ディレクトリ
         */
        protected static String getLogDir() {
                return mContext.getFilesDir() + "/oglog/";
        }

        /**
         * ログファイル名を決定する
         *
         * @return String ログファイルのフルパス
         */
        private static String getLogFile() {
                return getLogDir() + "errorLog.txt";
        }

        /* ログ保存処理
                ログファイルあれば追記、なければ新規作成
                ログファイル名: errorLog.txt
                出力先: <アプリのfilesディレクトリ>/oglog/errorLog.txt
        */
        public static boolean saveFile(String err) {
                // 書き込みファイル
                File dir = new File( getLogDir() );
                // mkdirs also creates missing parents; a path that exists but is a plain file
                // makes the save fail below.
                if (!dir.exists()) {
                        if( !dir.mkdirs() ){
                                LogEx.d(TAG + "Failed to create directory");
                                return false;
                        }
                }
                else if (!dir.isDirectory()) {
                        LogEx.d(TAG + "Cannot create path. " + dir.toString() + " already exists and is not a directory.");
                        return false;
                }

                // The true flag opens in append mode, so existing entries are kept; the streams
                // are closed automatically, and any exception while opening or writing returns
                // false.
                try(FileOutputStream fileOutputStream =
                            new FileOutputStream(new File(getLogFile()), true);
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(fileOutputStream, "UTF-8"))) {
                        // ログ文字列を追記書き込み
                        writer.write(err);
                        return true;
                } catch (Exception e) {
                        LogEx.d(TAG + "Exception: " + e.toString());
                }
                return false;
        }

        /* ログ保存処理
                ログファイル削除
        */
        public static boolean deleteLogFile(String LogFilePath) {
                File deleteFile = new File(LogFilePath);

                // A file that does not exist counts as deleted and returns true; failures are
                // reported through OGLog, so they are appended to the log file too.
                if( deleteFile.exists() ){
                        try{
                                if( !deleteFile.delete()){
                                        OGLog(TAG + "Failed to delete File");
                                        return false;
                                }
                        }catch (SecurityException e ){
                                OGLog(e.toString());
                                return false;
                        }
                }
                return true;
        }
}
