// Stand-in for the Kontakt SDK's ISecureProfile (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.common.profile;

/**
 * The SDK's interface declares more, such as getTxPower.
 */
public interface ISecureProfile {
    String getUniqueId();

    String getMacAddress();

    String getName();

    int getRssi();
}
