/*
 * Maps model-course records onto the modelcourse table and keeps its child table modelcourse_spot
 * in step with it. Tags in the check list are stored through the base class, and the tag-to-column
 * pairs rename some of them. Every spot value is queued in mSpotData instead of being stored in
 * the row. After the base class inserts or updates the course row, all spot rows for that item id
 * are deleted and the queued spots are written back with sortid counting from 1; deleting a course
 * removes its spot rows too. On update or delete, the photo and local map image files named in the
 * existing row are removed from disk.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;

/**
 * モデルコーステーブルの処理クラス
 *
 */
public class RecordDataModelCourse extends AbstractRecordData {

	/** スポット情報保持 XMLのspot要素を処理時にリストに保持し、DB処理時に使用 */
	protected ArrayList<String> mSpotData;

	/** スポットデータのDB登録用 */
	protected RecordDataSpot mDataSpot;

	static final boolean MODEL_COURSE_ROUTE_SPOT_INCLUDED = false;

	//-------------------------
	// public
	//-------------------------

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public RecordDataModelCourse(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "id", "appid", "seqid", "language",
				"sortid", "title", "description", "photo1", "photo2", "photo3",
				"photo4", "photo5", "spot", "localmap", "topleft_latitude",
				"topleft_longitude", "bottomright_latitude",
				"bottomright_longitude", "mapimage", "lastmodified",
				"stamprallyflg", "stamprally_span_fr", "stamprally_span_to" };
		// Each pair renames an incoming tag to its table column, for example a title value is
		// stored in coursename.
		mTagToColumns = new String[][] {
				{ "title", "coursename" },
				{ "description", "modelcourseexplain" },
				{ "localmap", "mapmode" },
				{ "topleft_latitude", "localmap_topleft_latitude" },
				{ "topleft_longitude", "localmap_topleft_longitude" },
				{ "bottomright_latitude", "localmap_bottomright_latitude" },
				{ "bottomright_longitude", "localmap_bottomright_longitude" },
				{ "mapimage", "localmapphoto" } };
		mTableName = "modelcourse";
		// These are the extra columns read for the existing row; deleteContentsFile reads them
		// back by position, at indices 1 to 6 in this order.
		mGetCulumn = ",photo1,photo2,photo3,photo4,photo5,localmapphoto";

		mSpotData = new ArrayList<String>();

		// スポットデータ用のDBデータを準備
		mDataSpot = new RecordDataSpot(context, env);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #setData(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean setData(String name, String value) {

		boolean ret = false;

		// A course may carry several spot elements, so each value is appended in arrival order
		// rather than stored as one column value; that order becomes the sortid later.
		if (name.equals("spot")) {

			// spotはそのまま保持
			mSpotData.add(value);
			ret = true;

		} else {
			ret = super.setData(name, value);
		}

		return ret;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #insertDBData(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected void insertDBData(SQLiteDatabase db) {

		super.insertDBData(db);

		// The delete runs before the insert so a repeated import replaces the course's spot list
		// instead of adding duplicate rows.
		deleteModelCourseSpot(db, getItemId());
		insertModelCourseSpot(db);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #updateDBData(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	protected void updateDBData(SQLiteDatabase db) {

		super.updateDBData(db);

		deleteModelCourseSpot(db, getItemId());
		insertModelCourseSpot(db);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #execDeleteData(android.database.sqlite.SQLiteDatabase, java.lang.String)
	 */
	@Override
	public void execDeleteData(SQLiteDatabase db, String itemId) {

		super.execDeleteData(db, itemId);

		deleteModelCourseSpot(db, itemId);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #updateContentsFile
	 * (android.database.Cursor)
	 */
	@Override
	protected void updateContentsFile(Cursor cursor) {
		// UPDATE時メディアファイル削除
		deleteContentsFile(cursor);

	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #deleteContentsFile
	 * (android.database.Cursor)
	 */
	@Override
	protected void deleteContentsFile(Cursor cursor) {

		// カーソルは一意なので最初のデータを取得
		cursor.moveToFirst();

		// 各写真ファイルを削除
		int columncnt = 7;
		String delfilename = "";
		File deletefile;
		// Indices 1 to 6 are photo1 to photo5 and localmapphoto; an empty name means no file was
		// stored for that slot.
		for (int index = 1; index < columncnt; index++) {

			// 既存ファイル名取得
			delfilename = cursor.getString(index);

			if (delfilename.length() > 0) {
				// ファイル名から削除用ファイルオブジェクトを作成
				deletefile = new File(mEnv.getImageFilePath(delfilename));
				// 写真ファイル削除
				deletefile.delete();
				// 空ディレクトリのため親ディレクトリ削除
				deletefile.getParentFile().delete();
			}
		}
	}

	/**
	 * モデルコーススポットテーブルを削除
	 *
	 * @param db
	 */
	private void deleteModelCourseSpot(SQLiteDatabase db, String modelcourseitemid) {

		String sql = "";
		sql = "DELETE FROM modelcourse_spot WHERE modelcourseitemid = ?";
		db.execSQL(sql, new Object[] { modelcourseitemid });
	}

	/**
	 * モデルコーススポットテーブルを挿入
	 *
	 * @param db
	 */
	private void insertModelCourseSpot(SQLiteDatabase db) {

		// モデルコーススポットテーブルに
		String sql = "";

		// XMLの日時を取得
		String nowDate = getNdValue("lastmodified");

		// カウント用
		String cnt = "";
		// Rows get sortid 1..n from list position, so spots A, B, C become sortids 1, 2, 3, each
		// stamped with the course's own lastmodified value.
		for (int index = 0; index < mSpotData.size(); index++) {
			// カウントを最初からつける
			cnt = String.valueOf(index + 1);

			// SQL文の準備
			sql = "INSERT INTO modelcourse_spot"
					+ "(modelcourseitemid, spotitemid, sortid, lastmodified) "
					+ "Values(?,?," + cnt + ",?)";

			// 1件ずつデータを挿入していく
			db.execSQL(sql, new Object[] { getItemId(), mSpotData.get(index), nowDate });
		}

	}
}
