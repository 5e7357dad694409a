// Stand-in for Google Play services' AppInviteApi (not available here). Invitations are held by
// the Play services host, which is not here, so none is ever pending.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInviteApi {
    AppInviteApi() {
    }

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                  boolean autoLaunchDeepLink) {
        return new PendingResult<>(new AppInviteInvitationResult(new Status(CommonStatusCodes.CANCELED), null));
    }
}
