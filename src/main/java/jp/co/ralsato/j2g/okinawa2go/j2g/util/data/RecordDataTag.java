/*
 * Maps tag records onto the tag table and keeps each tag's icon in the icon directory. Insert
 * downloads the icon named by tagicon and records in mIsDataUpdated whether the file now exists.
 * Update deletes the old icon first, and delete removes it.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.HttpRequestUtil;

public class RecordDataTag extends AbstractRecordData {

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public RecordDataTag(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] { "id", "tagicon", "lastmodified" };
		mTableName = "tag";
		// Column 1 of the existing row will be tagicon, which deleteContentsFile reads.
		mGetCulumn = ",tagicon";
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #insertContentsFile()
	 */
	@Override
	protected void insertContentsFile() {
		//リソースファイル生存確認を省略（日付が同じでも更新されるため）

		//アイコンファイル名取得
		String filename = getNdValue("tagicon");

		//アイコンファイル取得
		File file = new File(mEnv.getIconFilePath(filename));

		//ファイルをダウンロード
		HttpRequestUtil.getServerFile(mContext, mEnv.getServerIconURL(filename), file);

		//ダウンロードできた場合
		mIsDataUpdated = file.exists();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.co.ralsato.j2g.okinawa2go.j2g.util.data.AbstractRecordData
	 * #updateContentsFile(android.database.Cursor)
	 */
	@Override
	protected void updateContentsFile(Cursor c) {
		//UPDATE時メディアファイルを削除してリソースを取得
		deleteContentsFile(c);
		// The download comes after the delete, so that when the old and new icon names are the
		// same the fresh file is not removed.
		insertContentsFile();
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
	protected void deleteContentsFile(Cursor c) {

		//カーソルは一意なので最初のデータを取得
		c.moveToFirst();

		//ファイルを取得
		String filename = c.getString(1);

		//ファイルを削除
		new File(mEnv.getIconFilePath(filename)).delete();
	}
}
