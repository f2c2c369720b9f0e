package jp.co.ralsato.j2g.okinawa2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build itself: aapt's R, the resources apk and the committed library R ids load together. */
@RunWith(RobolectricTestRunner.class)
public class BuildResourcesTest {
    @Test
    public void appStringsAndCommittedLibraryIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Okinawa2Go", context.getString(R.string.app_name));

        // androidx.cardview.R is committed with aapt2's ids: its style and attrs must be the built ones
        TypedArray card = context.obtainStyledAttributes(androidx.cardview.R.style.CardView, androidx.cardview.R.styleable.CardView);
        assertTrue(card.hasValue(androidx.cardview.R.styleable.CardView_cardCornerRadius));
        assertEquals(context.getResources().getDimension(androidx.cardview.R.dimen.cardview_default_radius),
                card.getDimension(androidx.cardview.R.styleable.CardView_cardCornerRadius, -1f), 0.01f);
        card.recycle();
    }
}
