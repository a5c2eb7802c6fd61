// Stand-in for the Unity Ads SDK's UnityMonetization. There is no ad network: after initialize the
// placement "video" is ready at once, with content of type "SHOW_AD".
package com.unity3d.services.monetization;

import android.app.Activity;

import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityMonetization {
    private static final String VIDEO = "video";
    private static boolean initialized;

    /** The listener, of the SDK's own listener type, is not used here; the app passes null. */
    public static void initialize(Activity activity, String gameId, Object listener, boolean testMode) {
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        // Only "video" is ever ready here, and at once; Unity readies the game's placements
        // asynchronously.
        return initialized && VIDEO.equals(placementId);
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return isReady(placementId) ? new ShowAdPlacementContent(placementId) : null;
    }
}
