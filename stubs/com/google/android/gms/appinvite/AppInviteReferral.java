// Stand-in for Google Play services' AppInviteReferral (not available here): reads an
// invitation's deep link and id from the referral bundle of an intent (the real extra names).
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.os.Bundle;

public final class AppInviteReferral {
    private static final String REFERRAL_BUNDLE = "com.google.android.gms.appinvite.REFERRAL_BUNDLE";
    private static final String DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    private static final String INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";

    private AppInviteReferral() {
    }

    public static String getDeepLink(Intent intent) {
        Bundle referral = intent == null ? null : intent.getBundleExtra(REFERRAL_BUNDLE);
        return referral == null ? null : referral.getString(DEEP_LINK);
    }

    public static String getInvitationId(Intent intent) {
        Bundle referral = intent == null ? null : intent.getBundleExtra(REFERRAL_BUNDLE);
        return referral == null ? null : referral.getString(INVITATION_ID);
    }
}
