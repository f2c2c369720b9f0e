/*
 * Provides file maintenance and image export helpers. It can delete a directory's contents
 * recursively, either all of them or only the files older than a given age. It can also write a
 * Bitmap as a JPEG into DCIM/MyPhoto, register it with MediaStore and return the new row's numeric
 * ID. Failures while saving are logged through OGLogUtility and then rethrown to the caller.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.ralsato.j2g.okinawa2go.j2g.util.logger.OGLogUtility;

public class FileUtil {

    /**
     * 再帰的にファイルを削除するメソッド
     * @param filePath
     */
    public static void deleteFilesRecursive(File filePath) {

        if(!filePath.exists())
            return;

        // Only the contents are deleted, never the directory passed in. Each subdirectory is
        // emptied before its own delete, because File.delete does not remove a non-empty
        // directory.
        for (File file : filePath.listFiles()) {
            if (file.isFile()) {
                file.delete();
            } else {
                deleteFilesRecursive(file);
                file.delete();
            }
        }
    }

    /**
     * 再帰的に指定時間より前のファイルを削除するメソッド
     * @param filePath
     * @param offsetMillSec 削除するまでのミリ秒数 例えば30分前を指定する場合は mSec で指定。
     */
    public static void deleteFilesRecursive(File filePath, long offsetMillSec) {

        if(!filePath.exists())
            return;

        // With now at 10,000,000 ms and an offset of 1,800,000, the limit is 8,200,000. A file
        // modified at 8,000,000 is deleted, one modified at 9,000,000 is kept, and one at exactly
        // the limit is deleted.
        long limitTime = Calendar.getInstance().getTimeInMillis() - offsetMillSec;
        File[] fileList = filePath.listFiles();
        for (File file : fileList) {
            if (file.isFile()) {
                // ファイルの場合は削除
                if (file.lastModified() <= limitTime) {
                    file.delete();
                }
            } else {
                //　ディレクトリの場合は再帰的に、中身がなければディレクトリを削除
                deleteFilesRecursive(file, offsetMillSec);
                // Reassigning fileList does not affect the loop, which still iterates over the
                // array it captured at the start. A subdirectory is removed only if the recursive
                // pass left it empty.
                fileList = file.listFiles();
                if(fileList.length == 0) {
                    file.delete();
                }
            }
        }
    }

    // Bitmap を jpeg で保存し MediaStore に登録、登録したIDを返す
    public static long saveBitmap(Context context, Bitmap saveImage, String title) throws IOException {

        // The target folder is MyPhoto under the public DCIM directory. The same relative path is
        // written to MediaStore below.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/MyPhoto/");

        try {
            // 保存先ディレクトリの作成
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (SecurityException ex) {
            OGLogUtility.OGLog(ex.toString());
            // A SecurityException raised while creating the folder is logged and rethrown
            // unchanged.
            throw ex;
        }

        // ファイル名、日付から
        Date now = new Date();
        SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // The file name is the current time as year, month and day, an underscore, then hour,
        // minute and second, with a .jpg suffix. Locale.US keeps the digits ASCII.
        String fileName = fileNameDate.format(now) + ".jpg";

        String attachName = dir.getAbsolutePath() + "/" + fileName;

        // Bitmap を jpeg形式にし指定したストリームに対して圧縮かける
        try {
            FileOutputStream out = new FileOutputStream(attachName);
            try {
                // Quality 100 is the highest JPEG quality. The stream is closed in the finally
                // block even if compress or flush throws.
                saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            OGLogUtility.OGLog(e.toString());
            throw e;
        }

        ContentValues values = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        if(title == null) {
            // A null title falls back to the generated file name.
            title = fileName;
        }
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/MyPhoto");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);

        // MediaStore に登録
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri from insert is turned into an IOException that carries the file path.
        if (uri == null) {
            throw new IOException("MediaStore insert failed: " + attachName);
        }

        // id取得
        return Long.valueOf(uri.getLastPathSegment());
    }
}
