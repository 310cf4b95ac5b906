// Stand-in for the Kontakt SDK's IEddystoneNamespace (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.common.profile;

public interface IEddystoneNamespace {
    String getNamespace();
}
