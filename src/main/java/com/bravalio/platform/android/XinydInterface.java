/*
 * Declares a listener with one no-argument callback for a successful share.
 */
package com.bravalio.platform.android;

public class XinydInterface {
    public interface onThirdPartyShareListener {
        void onSuccessed();
    }
}
