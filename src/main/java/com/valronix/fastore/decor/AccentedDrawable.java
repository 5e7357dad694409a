package com.valronix.fastore.decor;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Shows the given icon recoloured in the accent colour.
 */
public class AccentedDrawable extends LayerDrawable {

    // Same value as @color/accent; a drawable has no context to read it from
    static final int ACCENT = Color.parseColor("#1E88E5");

    public AccentedDrawable(Drawable drawable) {
        super(new Drawable[]{copy(drawable)});
        setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A private copy, so a tint set here does not reach other users of the same resource.
     */
    static Drawable copy(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        return state != null ? state.newDrawable().mutate() : drawable.mutate();
    }
}
