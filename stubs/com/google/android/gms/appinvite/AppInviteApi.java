// Stand-in for Google Play services' AppInviteApi (not available here). The Play services host
// hands over an invitation that the activity's intent carries (its referral bundle): the answer is
// success with that intent, and with autoLaunchDeepLink the invitation's deep link is opened in
// the app. With none, none is pending.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInviteApi {
    AppInviteApi() {
    }

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                  boolean autoLaunchDeepLink) {
        Intent intent = activity.getIntent();
        String deepLink = AppInviteReferral.getDeepLink(intent);
        if (AppInviteReferral.getInvitationId(intent) == null && deepLink == null) {
            return new PendingResult<>(new AppInviteInvitationResult(new Status(CommonStatusCodes.CANCELED), null));
        }
        if (autoLaunchDeepLink && deepLink != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).setPackage(activity.getPackageName()));
        }
        return new PendingResult<>(new AppInviteInvitationResult(new Status(CommonStatusCodes.SUCCESS), intent));
    }
}
