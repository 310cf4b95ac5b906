// Stand-in for the Kontakt SDK's SimpleEddystoneListener (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;
import java.util.List;

/**
 * The SDK's class also has empty onEddystoneDiscovered and onEddystoneLost callbacks, which are
 * missing here.
 */
public class SimpleEddystoneListener {
    /** Called every update interval with the eddystones seen in one configured namespace. */
    public void onEddystonesUpdated(List<IEddystoneDevice> eddystones, IEddystoneNamespace namespace) {
    }
}
