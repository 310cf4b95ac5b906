// Stand-in for the Kontakt SDK's EddystoneNamespace (the SDK, for beacon scanning hardware, is not served):
// only the members that BeaconCentral calls.
package com.kontakt.sdk.android.ble.device;

import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

public final class EddystoneNamespace implements IEddystoneNamespace {
    private final String identifier;
    private final String namespace;

    private EddystoneNamespace(String identifier, String namespace) {
        this.identifier = identifier;
        this.namespace = namespace;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public static final class Builder {
        private String identifier;
        private String namespace;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public EddystoneNamespace build() {
            return new EddystoneNamespace(identifier, namespace);
        }
    }
}
