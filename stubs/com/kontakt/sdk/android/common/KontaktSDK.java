// Stand-in for the Kontakt SDK's KontaktSDK (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.common;

public final class KontaktSDK {
    private static String apiKey;

    private KontaktSDK() {
    }

    /** Keeps the API key; the stand-in talks to no cloud with it. */
    public static void initialize(String apiKey) {
        KontaktSDK.apiKey = apiKey;
    }
}
