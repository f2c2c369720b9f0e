package jp.co.ralsato.j2g.okinawa2go.j2g.util.toplauncher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AppEnvironment;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.AsyncDownloadItem;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.BitmapResizeDecodeUtil;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.LogEx;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.rss.RSSParser;

/**
 * LauncherItemユーティリティクラス.<br>
 */
public class LauncherItemIconUtil {
    /**
     * LauncherItemの情報をアイコンに反映.<br>
     * @param activity Activity
     * @param launcherItem LauncherItemのデータ
     * @param viewItemIcon アイコンの表示エリアであるView
     */
    public static void applyLauncherItemToIcon(final Activity activity, final LauncherItem launcherItem,
            View viewItemIcon) {
        // アイコン名作成
        TextView txtTitle = (TextView)viewItemIcon.findViewById(R.id.tool_text);
        // Title is set synchronously; the icon below may arrive later through callbacks.
        txtTitle.setText(launcherItem.getTopicname());

        // アイコン画像取得
        final ImageView imageViewIcon = (ImageView)viewItemIcon.findViewById(R.id.tool_image);
        // The placeholder stays visible until an icon file decodes or the no-image resource is
        // set.
        imageViewIcon.setImageResource(R.drawable.loading);

        final AppEnvironment appEnv = new AppEnvironment(activity);
        // The cache file is keyed by the internal id, not by itemid or the icon name.
        final File iconFile = new File(appEnv.getTopicsFilePath(Integer.toString(launcherItem.getId())));

        if (iconFile.exists()) {
            setIconFileToImageView(iconFile, imageViewIcon, activity);
        } else {
            // The prefix checks ignore case. A null rssurl fails the first check and goes to the
            // server-icon branch.
            if ((launcherItem.getRssurl() != null)
                    && (!launcherItem.getRssurl().toLowerCase().startsWith("ogapp://"))
                    && (!launcherItem.getRssurl().toLowerCase().startsWith("url:"))) {
                // rssから画像を取得する。
                RSSParser parser = new RSSParser(activity, launcherItem.getRssurl(),
                        new RSSParser.OnRSSFetchFinishedHandler() {
                            @Override
                            public void onRSSFetchFinished(Exception e, RSSParser rssParser) {

                                // The RSS callback can arrive after the screen is closing;
                                // returning here avoids starting a download for a finishing
                                // activity.
                                if (activity.isFinishing()) {
                                    // すでに終了している場合処理しない
                                    return;
                                }

                                // A null result means the feed has no image, and the server icon
                                // is used instead (see below).
                                String imageUrl = rssParser.getImageURL();
                                LogEx.d("ImageURL: " + imageUrl);
                                AsyncDownloadItem adi =
                                        new AsyncDownloadItem(activity, iconFile);

                                AsyncDownloadItem.CallBackTask cbtask =
                                        new AsyncDownloadItem.CallBackTask() {
                                            @Override
                                            public void downloaded(boolean isOK) {
                                                super.downloaded(isOK);
                                                if (isOK && iconFile.exists()) {
                                                    Bitmap bmp = BitmapFactory
                                                            .decodeFile(iconFile.getPath());
                                                    // This bitmap is decoded only to check its size. A
                                                    // 1x1 image, for example, triggers a second download
                                                    // from the server icon into the same file, which
                                                    // overwrites it.
                                                    if (bmp == null || bmp.getHeight() < 5
                                                            || bmp.getWidth() < 5) {
                                                        // デコードできないか5px未満の画像の場合、サーバのアイコンを再度ダウンロード
                                                        AsyncDownloadItem retryDownload =
                                                                new AsyncDownloadItem(
                                                                        activity, iconFile);
                                                        AsyncDownloadItem.CallBackTask retryCallback =
                                                                new AsyncDownloadItem.CallBackTask() {
                                                                    @Override
                                                                    public void downloaded(
                                                                            boolean isOK) {
                                                                        super.downloaded(isOK);
                                                                        // If this retry fails, nothing else is set, so the
                                                                        // loading placeholder remains.
                                                                        if (isOK && iconFile.exists()) {
                                                                            setIconFileToImageView(
                                                                                    iconFile,
                                                                                    imageViewIcon,
                                                                                    activity);
                                                                        }
                                                                    }
                                                                };
                                                        retryDownload.setOnCallBack(retryCallback);
                                                        retryDownload.executeEx(appEnv.getServerIconURL(
                                                                launcherItem.getTopicicon()));
                                                    } else {
                                                        setIconFileToImageView(iconFile,
                                                                imageViewIcon, activity);
                                                    }

                                                    // Freed here because the view receives a separately
                                                    // decoded thumbnail from setIconFileToImageView.
                                                    if (bmp != null) {
                                                        bmp.recycle();
                                                    }
                                                } else {
                                                    // 画像の取得に失敗した場合は no image 画像を設定する。
                                                    setIconResorceToImageView(activity,
                                                            R.drawable.icon_tools_noimage,
                                                            imageViewIcon);
                                                }
                                            }
                                        };
                                adi.setOnCallBack(cbtask);
                                if (imageUrl == null) {
                                    // RSSに画像が無い場合はサーバのアイコンを使う
                                    adi.executeEx(appEnv.getServerIconURL(launcherItem
                                            .getTopicicon()));
                                } else {
                                    adi.executeEx(imageUrl);
                                }
                            }
                        });
                parser.fetchRSS(true);

            } else {
                // In this branch the finishing check happens once, before the download starts,
                // rather than inside the callback.
                if (activity.isFinishing()) {
                    // すでに終了している場合処理しない
                    return;
                }
                AsyncDownloadItem adi =
                        new AsyncDownloadItem(activity, iconFile);

                AsyncDownloadItem.CallBackTask cbtask =
                        new AsyncDownloadItem.CallBackTask() {
                            @Override
                            public void downloaded(boolean isOK) {
                                super.downloaded(isOK);
                                // A successful download with no resulting file leaves the
                                // placeholder in place; only a failed download shows the no-image
                                // icon.
                                if (isOK) {
                                    if (iconFile.exists()) {
                                        setIconFileToImageView(iconFile, imageViewIcon, activity);
                                    }
                                } else {
                                    // 画像の取得に失敗した場合は no image 画像を設定する。
                                    setIconResorceToImageView(activity,
                                            R.drawable.icon_tools_noimage, imageViewIcon);
                                }
                            }
                        };
                adi.setOnCallBack(cbtask);
                adi.executeEx(appEnv.getServerIconURL(launcherItem
                        .getTopicicon()));
            }
        }
    }

    /**
     * Decodes the file as a thumbnail bounded by a 60 dp square. At density 2.0, for example, the
     * target is 120 x 120 px. If decoding returns null, the view keeps whatever image it already
     * shows.
     */
    protected static void setIconFileToImageView(File iconFile,
            final ImageView imageViewIcon, final Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        Point size = new Point();
        size.set((int) (60 * density), (int) (60 * density));

        Bitmap bmp = BitmapResizeDecodeUtil.getResizeThumbnailImageFromFile(
                iconFile.getAbsolutePath(), size);
        if (bmp != null) {

            float aw = bmp.getWidth();
            float ah = bmp.getHeight();
            float ratio = aw / ah;

            // The ratio is width over height. A 200 x 100 image (2.0) or a 100 x 150 image (0.67)
            // is cropped to fill the view; a 100 x 110 image (0.91) is fitted whole.
            if (ratio > 1.25f) {
                // 横長すぎ
                imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (ratio < 0.85f) {
                // 縦長すぎ
                imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageViewIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            imageViewIcon.setImageBitmap(bmp);
        }
    }

    /**
     * リソースにある画像を設定.<br>
     * @param activity Activity
     * @param id リソースID
     * @param imageView 設定先のImageView
     */
    protected static void setIconResorceToImageView(Activity activity, int id, ImageView imageView) {

        // RGB_565 stores no alpha and uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        // inJustDecodeBounds false makes the call decode pixels and not just dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), id, options);

        if (bmp != null) {

            float aw = bmp.getWidth();
            float ah = bmp.getHeight();
            float ratio = aw / ah;

            // Same ratio thresholds as setIconFileToImageView, so resource images and downloaded
            // icons scale alike.
            if (ratio > 1.25f) {
                // 横長すぎ
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (ratio < 0.85f) {
                // 縦長すぎ
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            imageView.setImageBitmap(bmp);
        }
    }

    /**
     * Bitmap画像を丸くみせる.
     * @param bitmap 画像
     * @return 丸くした画像
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        // First cuts a centered square whose side is the shorter edge. A 300 x 200 image, for
        // example, takes x from 50 to 250, at a full height of 200. It then masks that square to a
        // circle on a new bitmap.
        int width = 0;
        int height = 0;
        if (bitmap.getWidth() != bitmap.getHeight()) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // 横長い画像
                bitmap = Bitmap.createBitmap(bitmap,
                    (bitmap.getWidth() / 2) - (bitmap.getHeight() / 2), 0, bitmap.getHeight(),
                    bitmap.getHeight());
            } else {
                // The tall-image case: the square is taken from the vertical middle, using the
                // full width.
                bitmap = Bitmap.createBitmap(bitmap, 0,
                    (bitmap.getHeight() / 2) - (bitmap.getWidth() / 2), bitmap.getWidth(),
                    bitmap.getWidth());
            }

            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            // 縦と横が同じ比率
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }


        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(0f, 0f, width, height);
        // ARGB_8888 keeps the corners outside the circle transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Corner radii of half the width and half the height turn the square into a full circle.
        canvas.drawRoundRect(rectF, width / 2, height / 2, paint);
        // SRC_IN draws the image only where the circle was painted, leaving everything else
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
