/*
 * Saves a crash report before the process's earlier default handler deals with the crash. The
 * constructor records whatever default handler exists at that moment, and uncaughtException first
 * stores the report and then passes the same thread and throwable to that recorded handler.
 * saveStackTraceToPreference turns the throwable into text, adds a header with the app name,
 * package name and version name, and logs it. It then stores the result under EX_STACK_TRACE in
 * the private "CrashLog" shared preferences, which is the only state this class leaves for other
 * code to read.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.clashlog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String CONFIRMATION_MESSAGE = "前回強制終了したときのエラー情報を送信します。\nよろしいですか？";
    public static final String EX_STACK_TRACE = "exStackTrace";
    public static final String MAIL_ADDLESS = "crash-report@mail.example";
    public static final String MAIL_SUBJECT = "不具合の報告";
    public static final String NEGATIVE_BUTTON_CAPTION = "キャンセル";
    public static final String POSITIVE_BUTTON_CAPTION = "OK";
    public static final String PREF_NAME_SAMPLE = "CrashLog";
    public static final String THANKS_MESSAGE = "ご協力ありがとうございました。";

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    //
    // コンストラクタ
    //
    public CustomUncaughtExceptionHandler(Context context) {
        mContext = context;
        // The default handler is read once, here, so any handler installed as default after
        // construction is never called from this object.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    //
    // 未処理例外発生時に動作させるメソッド
    //
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // デフォルトの例外処理より前にスタックトレースを保存する
        saveStackTraceToPreference(mContext, ex);

        // 例外処理を委譲
        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    //
    // スタックトレースの内容からアプリケーション情報を付加して
    // 共通領域に文字列として保存する
    //
    public static void saveStackTraceToPreference(Context context, Throwable ex) {
        // 例外からスタックトレースを取得
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // printStackTrace writes the full trace, including any "Caused by" sections, into the
        // StringWriter, so one string holds the whole chain.
        ex.printStackTrace(printWriter);
        String exStackTrace = stringWriter.toString();

        // This first log line has only the raw trace; the version with the header is logged
        // further down.
        LogEx.d(exStackTrace);

        final PackageManager pm = context.getPackageManager();
        // The null start is always replaced: by the installed version name on success, or by
        // "Unknown" when the package lookup fails.
        String versionName = null;

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OGLogUtility.OGLog(e.toString());
            versionName = "Unknown";
        }

        // The stored text is four header lines followed by the trace: app name, package name,
        // version (say "1.2"), an empty line, then the trace.
        exStackTrace = context.getResources().getString(R.string.app_name) + "\n"
                + context.getPackageName() + "\n"
                + versionName + "\n" + "\n"
                + exStackTrace;

        // The preference write that follows uses commit(), which writes to storage before
        // returning, so the report is saved before control goes on to the default handler that
        // normally ends the process.
        OGLogUtility.OGLog(exStackTrace);

        // 例外(に付加情報をつけたも)のを共通領域に保存
        context.getSharedPreferences(PREF_NAME_SAMPLE, Context.MODE_PRIVATE).edit()
                .putString(EX_STACK_TRACE, exStackTrace)
                .commit();
    }

}
