/*
 * Mutable holder for one content image entry: id, title, file names for the top and topic images
 * and their thumbnails, a modification stamp, and loaded and download flags. The one-argument
 * constructor makes an entry with empty names whose flags are both true. The five-argument one
 * starts both flags false and copies the image names into the thumbnail names. Getters and setters
 * read and write the fields directly.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.data;

/**
 * インストール/アップデート後のバックグラウンドでのコンテンツ画像ファイル
 * 保存状態管理用
 *
 */
public final class BackgroundImageData {

    private String imageId;
    private String imageTitle;
    private String topImageName;
    private String topicImageName;
    private String topThumbnailName;
    private String topicThumbnailName;
    private String lastModified;
    private boolean isLoaded;
    private boolean isDownload;

    /**
     * Only the title is kept; both flags start true, so nothing is marked pending.
     */
    public BackgroundImageData(String title) {
        imageId = "";
        topImageName = "";
        topicImageName = "";
        topThumbnailName = "";
        topicThumbnailName = "";
        lastModified = "";
        isLoaded = true;
        isDownload = true;
        imageTitle = title;
    }

    /**
     * Thumbnail names equal the image file names until setTopThumbnailName or
     * setTopicThumbnailName changes them.
     */
    public BackgroundImageData(String id, String title, String topImageFileName,
                               String topicImageFileName, String modified) {
        isLoaded = false;
        isDownload = false;
        imageId = id;
        imageTitle = title;

        topImageName = topImageFileName;
        topicImageName = topicImageFileName;

        topThumbnailName = topImageFileName;
        topicThumbnailName = topicImageFileName;

        lastModified = modified;
    }

    public void setImageId(String id) {
        imageId = id;
    }

    public void setImageTitle(String title) {
        imageTitle = title;
    }

    public void setTopImageName(String name) {
        topImageName = name;
    }

    public void setTopicImageName(String name) {
        topicImageName = name;
    }

    public void setTopThumbnailName(String name) {
        topThumbnailName = name;
    }

    public void setTopicThumbnailName(String name) {
        topicThumbnailName = name;
    }

    public void setLastModified(String last) {
        lastModified = last;
    }

    public void setIsLoaded(boolean flag) {
        isLoaded = flag;
    }

    /**
     * The Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setIsDownload(Boolean flag) {
        isDownload = flag;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageTitle() {
        return imageTitle;
    }

    public String getTopImageName() {
        return topImageName;
    }

    public String getTopicImageName() {
        return topicImageName;
    }

    public String getTopThumbnailName() {
        return topThumbnailName;
    }

    public String getTopicThumbnailName() {
        return topicThumbnailName;
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * Returns the primitive flag boxed as a Boolean.
     */
    public Boolean isLoaded() {
        return isLoaded;
    }

    public boolean isDownload() {
        return isDownload;
    }
}
