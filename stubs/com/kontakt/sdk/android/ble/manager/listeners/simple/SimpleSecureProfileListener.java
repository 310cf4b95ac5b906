// Stand-in for the Kontakt SDK's SimpleSecureProfileListener (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.ble.manager.listeners.simple;

import com.kontakt.sdk.android.common.profile.ISecureProfile;
import java.util.List;

/**
 * The SDK's class also has onProfileDiscovered and onProfileLost, which are missing here.
 */
public class SimpleSecureProfileListener {
    /** Called every update interval with the secure profiles seen. */
    public void onProfilesUpdated(List<ISecureProfile> profiles) {
    }
}
