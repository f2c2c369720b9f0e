/*
 * Fits text into a pixel width by first shrinking the font one pixel at a time down to a minimum,
 * then cutting characters from the end and adding "..." if it is still too wide.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

public class TextViewUtil {

    public static void setTextToTextViewWithResize(
            final TextView tv,
            final String text,
            final float maxwidth,
            final float fontSize,
            final float minFontSize) {

        float size = fontSize;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        Paint paint = new Paint();
        paint.setTextSize(size);
        paint.setTypeface(tv.getTypeface());

        float textsize = paint.measureText(text);

        // Shrinks only while the text is too wide and the size is still above the minimum; with
        // fontSize 20 and minFontSize 14, the loop stops at 14 even if the text still does not
        // fit.
        while (maxwidth < textsize && (size <= minFontSize) == false) {
            --size;
            paint.setTextSize(size);
            textsize = paint.measureText(text);
        }

        String subText = text;
        // Removes one trailing character per step and measures with "..." attached; if every
        // character goes, the view shows just "...".
        while (maxwidth < textsize && subText.length() != 0) {
            subText = subText.substring(0, subText.length() - 1);
            textsize = paint.measureText(subText + "...");
        }

        if (!subText.equals(text)) {
            subText += "...";
        }

        // Applied again because the first loop may have reduced size after the first setTextSize.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tv.setText(subText);
    }

}
