// Stand-in for the Kontakt SDK's ProximityManagerFactory (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

public final class ProximityManagerFactory {
    private ProximityManagerFactory() {
    }

    public static ProximityManager create(Context context) {
        return new ProximityManager(context);
    }
}
