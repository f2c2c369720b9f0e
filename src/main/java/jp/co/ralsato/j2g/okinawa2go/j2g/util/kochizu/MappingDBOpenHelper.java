/*
 * Gives the process one shared SQLiteOpenHelper for the mapping data, created by
 * createSharedInstance and read back through getSharedInstnace. Table creation and upgrades go to
 * MappingDBUtils.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.kochizu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class MappingDBOpenHelper extends SQLiteOpenHelper {
    private static String              TAG          = "MappingDBOpenHelper";
    private static MappingDBOpenHelper sHelper;

    private File       mDBPath;
    private Context    mContext;

    private static String DB_NAME     = "mapping.db";
    private static String DB_SRC_NAME = "kochizu/" + DB_NAME;
    private static int    DB_VERSION  = 1;

    public MappingDBOpenHelper(Context context) {
    	// A null name makes SQLiteOpenHelper use an in-memory database, so onCreate runs whenever
    	// this helper first opens it in a process.
    	super(context, null, null, DB_VERSION);
        mContext = context;
        mDBPath = mContext.getDatabasePath(DB_NAME);
    }

	public static void createSharedInstance(Context context) {
    	// Only the first call creates helpers, this one and OriginalMappingDBOpenHelper's; later
    	// calls ignore their context.
    	if (sHelper == null) {
    		sHelper = new MappingDBOpenHelper(context);
    		OriginalMappingDBOpenHelper.createSharedInstance(context);
    	}
    }

    public static MappingDBOpenHelper getSharedInstnace() {
    	// Null until createSharedInstance has run.
    	return sHelper;
    }

	@Override
    public void onCreate(SQLiteDatabase db) {
		MappingDBUtils.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  		MappingDBUtils.onUpdate(db, oldVersion, newVersion);
    }
}
