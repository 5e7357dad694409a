package com.valronix.fastore.decor;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Shows the given icon faded, the look of a disabled control (38% opacity).
 */
public class DisabledDrawable extends LayerDrawable {

    private static final int DISABLED_ALPHA = 97;

    public DisabledDrawable(Drawable drawable) {
        super(new Drawable[]{AccentedDrawable.copy(drawable)});
        setAlpha(DISABLED_ALPHA);
    }
}
