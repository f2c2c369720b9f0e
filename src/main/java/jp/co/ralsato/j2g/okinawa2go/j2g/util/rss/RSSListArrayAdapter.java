/*
 * Supplies list rows for one RSS feed from an RSSParser that the adapter creates and owns. The
 * ArrayAdapter's own array stays empty, because the row count and the rows are read from the
 * parser's item list. Each row's text is wrapped by measured pixel width into at most two lines,
 * and text that overflows ends in an ellipsis.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util.rss;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.ralsato.j2g.okinawa2go.R;

public class RSSListArrayAdapter extends ArrayAdapter<RSSParser.RSSItem> {

    Context context;
    LayoutInflater inflater;
    RSSParser rssParser;
    String channelTitle, rssURL;
    float windowWidth;

    /**
     * The parser is only built here; nothing is fetched until the caller calls fetchRSS on
     * getRSSParser(), and the handler, not this adapter, is told when it ends.
     */
    public RSSListArrayAdapter(Context context, String rssURL, float windowWidth, RSSParser.OnRSSFetchFinishedHandler rssHandler) {
        super(context, 0);
        this.context = context;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.rssURL = rssURL;
        this.windowWidth = windowWidth;

        rssParser = new RSSParser(context, rssURL, rssHandler);
    }

    @Override
    public int getCount() {
        // Read live from the parser's list, so the count is 0 before a fetch and grows as the
        // background task adds items.
        return rssParser.getArrayRSSItem().size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_rss_list_cell, null);
        }

        TextView textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);

        // 表示文字列を構築
        textViewTitle.setMaxLines(2);
        RSSParser.RSSItem rssItem = rssParser.getArrayRSSItem().get(position);

        String title = rssItem.title;
        // A title that is only whitespace falls back to the description with its tags removed; the
        // pattern lets a quoted attribute value hold '>'.
        if (title.trim().length() == 0) {
            title = rssItem.description.replaceAll("<(\"[^\"]*\"|'[^']*'|[^'\">])*>", "");
        }
        textViewTitle.setText(getNewLineAddedString(title, textViewTitle, 2));

        return convertView;
    }

    /**
     * Adds one character at a time and measures the buffer. On overflow that character is taken
     * back, the buffer becomes a finished line and the character starts the next one. With
     * maxLineCount 2 and room for 10 characters, a 25-character title ends line one at character
     * 10. At character 20 the second line is cut until it plus '...' fits, one more character is
     * dropped, and '...' ends it.
     */
    protected String getNewLineAddedString(String title, TextView textViewTitle, int maxLineCount) {
        StringBuffer wordBuffer = new StringBuffer();
        StringBuffer lineBuffer = new StringBuffer();
        String word;
        int lineCount = 0, written, nWrittenLen;
        float maxTextWidth, strWidth;

        written = 0;

        maxTextWidth = getTextViewTitleWidth();

        while (written < title.length()) {
            nWrittenLen = written + 1;
            word = title.substring(written, nWrittenLen);

            wordBuffer.append(word);

            strWidth = getTextWidth(wordBuffer.toString(), textViewTitle);

            if (strWidth > maxTextWidth) {
                wordBuffer.deleteCharAt(wordBuffer.length() - 1);

                if (lineBuffer.length() > 0) lineBuffer.append(System.getProperty("line.separator"));

                lineCount++;

                if (lineCount >= maxLineCount) {
                    while (getTextWidth(wordBuffer.toString() + "...", textViewTitle) > maxTextWidth) {
                        wordBuffer.deleteCharAt(wordBuffer.length() - 1);
                    }

                    if (wordBuffer.length() > 0) wordBuffer.deleteCharAt(wordBuffer.length() - 1);

                    lineBuffer.append(wordBuffer.toString() + "...");
                    return lineBuffer.toString();
                }

                lineBuffer.append(wordBuffer.toString());
                wordBuffer.setLength(0);
                wordBuffer.append(title.substring(written, nWrittenLen));
            }

            written = nWrittenLen;
        }

        // Text that never reached the line limit comes back whole, its last partial line joined
        // with the platform line separator.
        if (lineBuffer.length() > 0) lineBuffer.append(System.getProperty("line.separator"));
        lineBuffer.append(wordBuffer.toString());
        return lineBuffer.toString();
    }

    /**
     * Usable text width: window width less the left margin, the indicator and the indicator margin
     * on both sides.
     */
    protected float getTextViewTitleWidth() {
        return windowWidth - context.getResources().getDimension(R.dimen.rss_list_text_margin_left)
                - context.getResources().getDimension(R.dimen.rss_list_indicator_size)
                - context.getResources().getDimension(R.dimen.rss_list_indicator_margin) * 2;
    }

    /**
     * A fresh Paint with the view's text size and typeface, so widths match how the row draws the
     * text.
     */
    protected float getTextWidth(String text, TextView textView) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(textView.getTextSize());
        textPaint.setTypeface(textView.getTypeface());
        return textPaint.measureText(text);
    }

    public RSSParser getRSSParser() {
        return rssParser;
    }
}
