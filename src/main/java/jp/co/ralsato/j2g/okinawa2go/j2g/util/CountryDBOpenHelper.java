/*
 * Gives the app one shared SQLiteOpenHelper over a country database that ships as an asset and is
 * copied into the app's database directory. createSharedInstance must run before
 * getSharedInstnace, which otherwise returns null. createSharedInstance builds the helper once and
 * copies the asset if the target file is missing. A version bump triggers onUpgrade, which deletes
 * the file and copies the asset afresh.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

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

public class CountryDBOpenHelper extends SQLiteOpenHelper {

    private static CountryDBOpenHelper sHelper;
    /**
     * Resolved with getDatabasePath for DB_NAME, which is the same file the helper opens, so the
     * copied asset is the database it reads.
     */
    private File mDBPath;
    private Context mContext;
    
    /** DB のバージョン */
    private static int DB_VERSION = 1;

    /** コピー元 DB ファイル名 */
    private static String DB_SRC_NAME = "initialData/country/country.db";
    
    /** DB ファイル名 */
    private static String DB_NAME = "original_country.db";
    
    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public CountryDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        mDBPath = context.getDatabasePath(DB_NAME);
    }
    /**
     * インスタンス生成
     * @param context コンテキスト
     */
    public static void createSharedInstance(Context context){
        // Later calls return at once and ignore the context they are given.
        if (null == sHelper) {
            sHelper = new CountryDBOpenHelper(context);
            sHelper.createDatabase();
        }
    }

    /**
     * ヘルパの取得
     * @return DbOpenHelper
     */
    public static CountryDBOpenHelper getSharedInstnace() {
        return sHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase();
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ファイルが存在する場合は削除して作り直す
        if (mDBPath.exists()) {
            // Deleting first is required because createDatabase copies only when the file is
            // absent.
            mDBPath.delete();
        }
        createDatabase();
    }

    /**
     * データベースの作成
     */
    public void createDatabase() {
        // An existing file, even one from an older copy, is left as is, and only a missing file
        // triggers the copy.
        if (!mDBPath.exists()) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = mContext.getAssets().open(DB_SRC_NAME);
                os = new FileOutputStream(mDBPath);
                byte[] buffer = new byte[1024];
                int size;
                // read returns -1 at the end of the asset, which ends the loop after the last
                // chunk.
                while ((size = is.read(buffer)) > 0) {
                    os.write(buffer, 0, size);
                }
                os.flush();
                os.close();
                is.close();
            } catch (IOException e) {
                OGLogUtility.OGLog(e.toString());
                // A partial copy is removed so the next call copies again.
                closeQuietly(os);
                mDBPath.delete();
            } finally {
                closeQuietly(os);
                closeQuietly(is);
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            OGLogUtility.OGLog(e.toString());
        }
    }
}
