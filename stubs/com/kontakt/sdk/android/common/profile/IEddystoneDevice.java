// Stand-in for the Kontakt SDK's IEddystoneDevice (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.common.profile;

/**
 * The SDK's interface declares more, such as getTxPower.
 */
public interface IEddystoneDevice {
    String getUniqueId();

    String getAddress();

    String getNamespace();

    String getInstanceId();

    int getRssi();

    String getName();
}
