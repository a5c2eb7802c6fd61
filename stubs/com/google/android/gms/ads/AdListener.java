// Stand-in for the AdMob SDK's AdListener: the one event the app listens to.
package com.google.android.gms.ads;

/**
 * Only onAdClosed exists here, while the SDK's class has more empty callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
