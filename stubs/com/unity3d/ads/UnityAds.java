// Stand-in for the Unity Ads SDK (not served here; ad services are not rebuilt): how a shown ad ended.
package com.unity3d.ads;

public class UnityAds {
    public enum FinishState {
        /**
         * Only COMPLETED here; Unity also has SKIPPED and ERROR.
         */
        COMPLETED
    }
}
