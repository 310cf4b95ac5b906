// Stand-in for the Kontakt SDK's ActivityCheckConfiguration (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.ble.configuration;

public enum ActivityCheckConfiguration {
    DEFAULT
}
