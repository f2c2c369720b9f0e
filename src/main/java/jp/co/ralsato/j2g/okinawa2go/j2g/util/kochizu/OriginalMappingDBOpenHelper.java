/*
 * Keeps one shared helper that, on first creation, copies a database file shipped in the app's
 * assets to the app's database path, where SQLiteOpenHelper opens it as is. createSharedInstance
 * must run with a Context before getSharedInstnace returns anything but null. A version upgrade
 * deletes the copied file and copies it again.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.kochizu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class OriginalMappingDBOpenHelper extends SQLiteOpenHelper {
    private static String TAG = "MappingDBOpenHelper";

    private static String DB_NAME = "original_mapping.db";
    /**
     * The asset path read by the copy, while DB_NAME is the target file in the app's database
     * directory.
     */
    private static String DB_SRC_NAME = "kochizu/mapping.db";
    private static int DB_VERSION = 1;

    private Context mContext;
    private File mDBPath;

    private static OriginalMappingDBOpenHelper sHelper;

    /**
     * Only the first call creates and copies; later calls and their Contexts are ignored.
     */
    public static void createSharedInstance(Context context) {
        if (sHelper == null) {
            sHelper = new OriginalMappingDBOpenHelper(context);
            sHelper.createDatabase();
        }
    }
    public static OriginalMappingDBOpenHelper getSharedInstnace() {
        return sHelper;
    }

    public OriginalMappingDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        mDBPath = context.getDatabasePath(DB_NAME);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase();
        super.onOpen(db);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Deleting first is required because createDatabase copies only when the file is missing.
        if(mDBPath.exists()){
            mDBPath.delete();
        }
        createDatabase();
    }
    /**
     * Copies only when the file is missing, so an existing copy is never refreshed. On IOException
     * the error is logged and the partial copy is removed; nothing is rethrown.
     */
    public void createDatabase(){
        if(mDBPath.exists() == false){
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = mContext.getAssets().open(DB_SRC_NAME);
                outputStream = new FileOutputStream(mDBPath);
                byte[] buffer = new byte[1024];
                int resSize;
                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                // asset.
                while ((resSize = inputStream.read(buffer)) > 0){
                    outputStream.write(buffer, 0, resSize);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                OGLogUtility.OGLog(e.toString());
                closeQuietly(outputStream);
                mDBPath.delete();
            } finally {
                // The streams may already be closed on success; closing again here covers the
                // failure paths.
                closeQuietly(outputStream);
                closeQuietly(inputStream);
            }
        }
    }

    /**
     * Accepts null and logs a close failure instead of throwing, so cleanup cannot mask the first
     * error.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                OGLogUtility.OGLog(e.toString());
            }
        }
    }
}
