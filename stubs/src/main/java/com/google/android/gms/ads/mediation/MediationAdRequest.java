// Stand-in for the mobile ads SDK's mediation request: the host hands in its targeting.
package com.google.android.gms.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {
    int getGender();

    Date getBirthday();

    Set<String> getKeywords();

    Location getLocation();
}
