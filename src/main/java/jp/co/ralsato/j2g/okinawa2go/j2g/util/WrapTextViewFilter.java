/*
 * Input filter that inserts a line break wherever the incoming text would go beyond the TextView's
 * inner width, measured with the view's own paint.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

public class WrapTextViewFilter implements InputFilter {

    private final TextView textView;

    public WrapTextViewFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        TextPaint paint = textView.getPaint();
        int padding = textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
        // Before layout the width is 0 or less, so the wrapping loop is skipped and the text is
        // returned unbroken.
        int width = textView.getWidth() - padding;

        SpannableStringBuilder b = new SpannableStringBuilder();
        if(width > 0) {
            int allLineStart = start;
            for (int i = start, count = end; i < count; ++i) {

                // Measures from the current line start through character i; when that is too wide,
                // the break goes before i and i starts the next line.
                float widthNeeded = Layout.getDesiredWidth(source, allLineStart, i + 1, paint);
                if (widthNeeded > width) {
                    b.append(source.subSequence(allLineStart, i));
                    b.append("\n");

                    // Changes the view's gravity as a side effect whenever a break is inserted.
                    textView.setGravity(Gravity.START);
                    allLineStart = i;
                }
                else if (source.charAt(i) == '\n') {
                    b.append(source.subSequence(allLineStart, i));
                    // The new line starts at the '\n' itself, so the existing newline is kept as
                    // the first character of the next chunk.
                    allLineStart = i;
                }
            }
            start = allLineStart;
        }
        // Appends whatever remains after the last break, or the whole input when no wrapping ran.
        if (start < end) {
            b.append(source.subSequence(start, end));
        }
        return b;
    }
}
