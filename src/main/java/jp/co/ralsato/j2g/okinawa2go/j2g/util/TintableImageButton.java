/*
 * Recolours an ImageButton's image through a colour filter each time its drawable state changes.
 * The colour comes from a ColorStateList read from the layout, and setting no tint leaves the
 * image as it is.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import jp.co.ralsato.j2g.okinawa2go.R;

/**
 * An ImageButton whose image is tinted with the colour of its "tint" colour state list for the
 * current state (pressed, disabled, ...).
 */
public class TintableImageButton extends ImageButton {

    private ColorStateList mTint;

    public TintableImageButton(Context context) {
        this(context, null);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public TintableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyleAttr, 0);
        // Stays null when the layout sets no tint, and updateTintColor then does nothing.
        mTint = a.getColorStateList(R.styleable.TintableImageButton_tint);
        a.recycle();
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after super so that getDrawableState already holds the new state, for example
        // pressed.
        updateTintColor();
    }

    private void updateTintColor() {
        if (mTint != null) {
            // A state that the list does not name takes the list's default colour.
            setColorFilter(mTint.getColorForState(getDrawableState(), mTint.getDefaultColor()));
        }
    }
}
