// Stand-in for Google Play services' AutocompletePrediction (not available here). The texts come
// back plain; the match style is not applied.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    String getPlaceId();

    /** A copy that outlives the buffer's release. */
    AutocompletePrediction freeze();
}
