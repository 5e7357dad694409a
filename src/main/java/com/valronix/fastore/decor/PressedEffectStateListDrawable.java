package com.valronix.fastore.decor;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * A tappable icon: drawn as given, and in the accent colour while pressed.
 */
public class PressedEffectStateListDrawable extends StateListDrawable {

    public PressedEffectStateListDrawable(Drawable drawable) {
        Drawable pressed = AccentedDrawable.copy(drawable);
        pressed.setColorFilter(AccentedDrawable.ACCENT, PorterDuff.Mode.SRC_IN);
        addState(new int[]{android.R.attr.state_pressed}, pressed);
        addState(new int[]{}, AccentedDrawable.copy(drawable));
    }
}
