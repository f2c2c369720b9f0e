/*
 * Downloads one RSS feed, following redirects by hand, and reads the channel title. For each item
 * it reads the title, description, link and first content url into an RSSItem, added to a list
 * that the adapter reads directly. fetchRSS runs the blocking parseRSSData on an AsyncTask and
 * hands the result to the handler on the UI thread, and the activity reads the list only in that
 * callback. parseRSSData adds to the list without clearing it. getImageURL looks in the first
 * item's description for an image address.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.rss;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jp.co.ralsato.j2g.okinawa2go.R;
import jp.co.ralsato.j2g.okinawa2go.j2g.util.HttpRequestUtil;

import org.xmlpull.v1.XmlPullParser;

public class RSSParser {
    Context context;
    LayoutInflater inflater;
    String channelTitle, rssURL;
    /**
     * Filled by parseRSSData and returned as is by getArrayRSSItem, so callers share this one live
     * list.
     */
    ArrayList<RSSItem> arrayRSSItem;
    OnRSSFetchFinishedHandler rssHandler;

    // RSS取得完了ハンドラ
    public interface OnRSSFetchFinishedHandler {
        public void onRSSFetchFinished(Exception e, RSSParser rssParser);
    }

    public RSSParser(Context context, String rssURL, OnRSSFetchFinishedHandler rssHandler) {
        this.context = context;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.rssURL = rssURL;
        this.rssHandler = rssHandler;

        channelTitle = null;
        arrayRSSItem = new ArrayList<RSSItem>();
    }

    public void fetchRSS() {
        fetchRSS(false);
    }

    /**
     * The work runs on a background thread and onPostExecute on the UI thread; the flag is copied
     * into a final local for the anonymous task.
     */
    public void fetchRSS(boolean firstOneOnly) {
        final boolean isFirstItemOnly = firstOneOnly;
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                // The handler receives the failure parseRSSData caught, or null on success.
                return parseRSSData(isFirstItemOnly);
            }

            @Override
            protected void onPostExecute(final Exception e) {
                super.onPostExecute(e);

                // With no handler the result, including any exception, is dropped.
                if (rssHandler != null) {
                    rssHandler.onRSSFetchFinished(e, RSSParser.this);
                }
            }
        }.execute((Void) null);
    }

    public void parseRSSData() {
        parseRSSData(false);
    }

    /**
     * Does blocking network I/O. With firstOneOnly, parsing stops at the end of the first item
     * that closes after the channel title has been read. Any failure is logged and returned (null
     * on success), and items added before it stay in the list.
     */
    public Exception parseRSSData(boolean firstOneOnly) {
        boolean isFirstItemOnly = firstOneOnly;
        HttpURLConnection conn = null;

        try {
            URL feedUrl = null;

            int resReponseCode;
            boolean redirect = false;
            int redirectCount = 0;
            XmlPullParser parser;

            parser = Xml.newPullParser();

            // Each pass connects to rssURL. A 3xx reply replaces rssURL with its Location header
            // and loops, so after success rssURL holds the final address. Once redirectCount
            // passes HttpRequestUtil.MAX_REDIRECT_COUNT, a ProtocolException ends the fetch.
            do {
                feedUrl = new URL(rssURL);
                redirect = false;
                // httpsかどうかでレスポンスコードの取得方法を分ける
                boolean isProtSSL = (feedUrl.getProtocol().indexOf("https") == 0) ? true : false;

                // Connection初期設定
                conn = (HttpURLConnection) feedUrl.openConnection();
                conn.setDoInput( true );
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(false);
                conn.setReadTimeout(context.getResources().getInteger(R.integer.contents_connection_timeout));
                conn.setConnectTimeout(context.getResources().getInteger(R.integer.contents_connection_timeout));

                conn.connect();

                // Httpレスポンスコード取得
                resReponseCode = (isProtSSL ?
                        ((HttpsURLConnection) conn).getResponseCode() : conn.getResponseCode());

                // リダイレクトの場合はループ
                if(300 <= resReponseCode && resReponseCode <= 399){
                    rssURL = conn.getHeaderField("Location");
                    redirect = true;
                    conn.disconnect();
                    if (++redirectCount > HttpRequestUtil.MAX_REDIRECT_COUNT) {
                        throw new ProtocolException("Server redirected too many times");
                    }
                    continue;
                }
            } while (redirect);

            // A null encoding lets the pull parser take the encoding from the XML itself.
            parser.setInput(conn.getInputStream(), null);

            // パーサーの準備
            int eventType = parser.getEventType();
            // tag holds the latest start tag's name and is reset at every end tag, so text after a
            // closing tag, such as whitespace between elements, is not stored.
            boolean inChannel = false, inItem = false; // currently in <channel> or <item> tag
            String tag = null;
            RSSItem rssItem = null;
            channelTitle = null;

            // XML解析
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // 新しく現れたタグ
                    tag = parser.getName();

                    if (!inChannel && tag.equals("channel")) {
                        inChannel = true;
                    }

                    if (!inItem && tag.equals("item")) {
                        inItem = true;
                        rssItem = new RSSItem();
                    }

                    // Only the url attribute of an item's first content tag is kept; outside an
                    // item rssItem is null and the tag is ignored.
                    if (tag.equals("content") && rssItem != null && rssItem.contentUrl == null) {
                        rssItem.contentUrl = parser.getAttributeValue(null, "url");
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = parser.getName();

                    if (inChannel && endTag.equals("channel")) {
                        inChannel = false;
                    }

                    if (inItem && endTag.equals("item")) {
                        inItem = false;

                        // 取得したRSSを配列に格納
                        arrayRSSItem.add(rssItem);

                        if (isFirstItemOnly) {
                            // Stops only once the channel title is known; otherwise reading goes
                            // on until an item closes after the title. The finally block still
                            // disconnects.
                            if (channelTitle != null) break;
                        }

                        rssItem = null;
                    }

                    tag = null;

                } else if (eventType == XmlPullParser.TEXT) {
                    if (tag != null) {
                        // The channel title is the first text of a title tag inside channel and
                        // outside any item.
                        if (inChannel && !inItem && tag.equals("title")) {
                            if (channelTitle == null) {
                                channelTitle = parser.getText();
                            }
                        }

                        if (inItem) {
                            if (tag.equals("title") && rssItem.title == null) {
                                String xmlText = parser.getText();
                                // Titles holding hex character references as literal text are
                                // decoded by hand; others are kept as read.
                                if (xmlText.indexOf("&#x") == -1) {
                                    rssItem.title = xmlText;
                                } else {
                                    // Splitting on ';' leaves each reference at the end of its
                                    // chunk. For example, "x&#x41;y" gives "x&#x41" and "y", and
                                    // decodes to "xAy".
                                    String chunk[] = xmlText.split(";", -1);
                                    int nEncodeIndex;

                                    StringBuffer heldString = new StringBuffer();
                                    // Each reference takes at least four characters and yields two
                                    // bytes, so a buffer of the text's length has room for all of
                                    // them.
                                    ByteBuffer utf16bytes = ByteBuffer.allocate(xmlText.length());

                                    // Consecutive references gather as UTF-16 code units so a
                                    // surrogate pair decodes as one character; plain text between
                                    // them flushes the buffer into heldString.
                                    for (int index = 0; index < chunk.length; index++) {
                                        nEncodeIndex = chunk[index].indexOf("&#x");

                                        if (nEncodeIndex != -1) {
                                            if (nEncodeIndex != 0) {
                                                // &#x以外の文字列
                                                String text = chunk[index].substring(0, nEncodeIndex);

                                                //これまでにバイトバッファに保留されていた文字列を結合
                                                if (utf16bytes.position() > 0) {
                                                    // UTF16 without a byte order mark reads big-endian,
                                                    // matching ByteBuffer's default order used by
                                                    // putChar.
                                                    heldString.append(
                                                            new String(
                                                                    utf16bytes.array(),
                                                                    0,
                                                                    utf16bytes.position(),
                                                                    "UTF16"));
                                                    utf16bytes.clear();
                                                }

                                                // One leading space is dropped only while nothing
                                                // has been written yet; text is non-empty here since
                                                // the reference does not start the chunk.
                                                if (heldString.length() == 0
                                                        && text.substring(0, 1).equals(" ")) {
                                                    text = text.substring(1);
                                                }

                                                heldString.append(text);
                                                chunk[index] = chunk[index].substring(nEncodeIndex);
                                            }

                                            //バイトバッファにバイトを格納
                                            int unicodeLetter = Integer.decode(chunk[index].replaceFirst("&#x", "0x"));
                                            // For example '&#x41' is read as '0x41', decodes to 65
                                            // and is stored as one code unit; the cast keeps only
                                            // the low 16 bits.
                                            utf16bytes.putChar((char) unicodeLetter);
                                        } else {
                                            // &#xを含まない場合
                                            if (utf16bytes.position() > 0) {
                                                heldString.append(
                                                        new String(
                                                                utf16bytes.array(),
                                                                0,
                                                                utf16bytes.position(),
                                                                "UTF16"));
                                                utf16bytes.clear();
                                            }
                                            heldString.append(chunk[index]);
                                            // Puts back the ';' that split removed, except after
                                            // the last chunk. For example 'a;b&#x41;' splits into
                                            // 'a', 'b&#x41' and '', giving 'a;bA'.
                                            if (index < chunk.length - 1) {
                                                heldString.append(";");
                                            }
                                        }
                                    }

                                    //ループ終了後もバイトバッファが残っている場合は文字列を結合
                                    if (utf16bytes.position() > 0) {
                                        heldString.append(
                                                new String(
                                                        utf16bytes.array(),
                                                        0,
                                                        utf16bytes.position(),
                                                        "UTF16"));
                                    }
                                    rssItem.title = heldString.toString();
                                }
                            }

                            // Description and link keep only the first text seen inside their tag.
                            if (tag.equals("description") && rssItem.description == null) {
                                rssItem.description = parser.getText();
                            } else if (tag.equals("link") && rssItem.link == null) {
                                rssItem.link = parser.getText();
                            }
                        }
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            // Every failure, parse and runtime errors included, is logged and returned instead of
            // thrown; items already added stay in the list.
            Log.v("RSS_Exception", String.valueOf(e.getMessage()));
            return e;
        } finally {
            // Runs after a return, the break or an exception; a redirected connection was already
            // disconnected in the loop.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Null until a parse reads a channel title, and stays null if the feed has none or parsing
     * failed first.
     */
    public String getChannelTitle() {
        return channelTitle;
    }

    public ArrayList<RSSItem> getArrayRSSItem() {
        return arrayRSSItem;
    }

    // RSSに含まれるimgタグの画像URLを取得
    public String getImageURL() {
        // Looks only at the first item's description and takes the first img tag's src value
        // between the first pair of quotes after '='.
        String strImageURL = null;

        if (arrayRSSItem == null || arrayRSSItem.size() <= 0) return strImageURL;

        RSSItem rssItem = arrayRSSItem.get(0);

        String rssLink = rssItem.link;
        String htmlString = rssItem.description;

        // htmlStringにimgタグが含まれているかを検索するための正規表現
        if (htmlString == null) return strImageURL;
        Pattern pattern = Pattern.compile("<\\s*?[Ii][Mm][Gg].*? [Ss][Rr][Cc].*?=.*?[\"'](.*?)[\"'].*?>");
        Matcher matcher = pattern.matcher(htmlString);
        if (matcher.find()) strImageURL = matcher.group(1);

        if (strImageURL != null) {
            if (!strImageURL.startsWith("http://") && !strImageURL.startsWith("https://")) {
                // 相対パスを絶対パスに変換
                try {
                    URL urlRSSLink = new URL(rssLink);
                    strImageURL = new URL(urlRSSLink, strImageURL).toString();
                } catch (Exception e) { /*変換できない場合は相対パスのまま進む*/ }
            }

            strImageURL = strImageURL.replace("&amp;", "&");
        }

        return strImageURL;
    }

    // 個々のRSSデータ
    public static class RSSItem {
        /**
         * Each field stays null when its tag is absent from the item.
         */
        public String title, description, link, contentUrl;

        public RSSItem() {
            title = description = link = contentUrl = null;
        }
    }
}
