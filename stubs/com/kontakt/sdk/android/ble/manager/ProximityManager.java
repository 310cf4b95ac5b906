// Stand-in for the Kontakt SDK's ProximityManager (the SDK, for beacon scanning hardware, is not
// served): only the members that BeaconCentral calls. Nearby devices are advertisements sent as
// broadcasts with ACTION_ADVERTISEMENT, taken while connected and scanning through a receiver
// registered with BroadcastReceiverUtils. Every deviceUpdateCallbackInterval the eddystone
// listener gets the eddystones seen in each configured namespace, and the secure-profile listener
// the profiles seen; disconnect stops all of it and forgets what was seen.
package com.kontakt.sdk.android.ble.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleEddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleSecureProfileListener;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;
import com.kontakt.sdk.android.common.profile.ISecureProfile;
import com.kontakt.sdk.android.common.util.BroadcastReceiverUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's manager scans Bluetooth LE itself, while this class hears only advertisements that the
 * app broadcasts with ACTION_ADVERTISEMENT.
 */
public class ProximityManager {
    public static final String ACTION_ADVERTISEMENT = "com.kontakt.sdk.android.ble.ADVERTISEMENT";
    /** The advertising device's address: a later advertisement from it replaces the earlier. */
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_UNIQUE_ID = "uniqueId";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_RSSI = "rssi";
    /** An eddystone's namespace; an advertisement without one comes from a secure profile. */
    public static final String EXTRA_NAMESPACE = "namespace";
    public static final String EXTRA_INSTANCE = "instance";

    public interface OnServiceReadyListener {
        void onServiceReady();
    }

    /**
     * Only deviceUpdateCallbackInterval is ever read; the other settings are stored and ignored,
     * unlike the SDK, which applies them to its scan.
     */
    public static final class Configuration {
        private boolean monitoringEnabled;
        private ScanMode scanMode;
        private ForceScanConfiguration forceScanConfiguration;
        private ActivityCheckConfiguration activityCheckConfiguration;
        private ScanPeriod scanPeriod;
        private long deviceUpdateCallbackInterval;

        public Configuration monitoringEnabled(boolean monitoringEnabled) {
            this.monitoringEnabled = monitoringEnabled;
            return this;
        }

        public Configuration scanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Configuration forceScanConfiguration(ForceScanConfiguration forceScanConfiguration) {
            this.forceScanConfiguration = forceScanConfiguration;
            return this;
        }

        public Configuration activityCheckConfiguration(ActivityCheckConfiguration activityCheckConfiguration) {
            this.activityCheckConfiguration = activityCheckConfiguration;
            return this;
        }

        public Configuration scanPeriod(ScanPeriod scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        public Configuration deviceUpdateCallbackInterval(long milliseconds) {
            this.deviceUpdateCallbackInterval = milliseconds;
            return this;
        }
    }

    public static final class Spaces {
        private final List<IEddystoneNamespace> eddystoneNamespaces = new ArrayList<>();

        public Spaces eddystoneNamespaces(Collection<? extends IEddystoneNamespace> namespaces) {
            eddystoneNamespaces.clear();
            eddystoneNamespaces.addAll(namespaces);
            return this;
        }
    }

    private final Context context;
    private final Configuration configuration = new Configuration();
    private final Spaces spaces = new Spaces();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Advertisement> seen = new LinkedHashMap<>();
    private SimpleEddystoneListener eddystoneListener;
    private SimpleSecureProfileListener secureProfileListener;
    private boolean connected;
    private boolean scanning;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Advertisement advertisement = new Advertisement(intent);
            // An entry stays until disconnect, unlike the SDK, whose activity check drops a device
            // that has not been heard from for a while.
            seen.put(advertisement.address, advertisement);
        }
    };

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            deliver();
            handler.postDelayed(this, configuration.deviceUpdateCallbackInterval);
        }
    };

    ProximityManager(Context context) {
        this.context = context;
    }

    public Configuration configuration() {
        return configuration;
    }

    public Spaces spaces() {
        return spaces;
    }

    public void setEddystoneListener(SimpleEddystoneListener listener) {
        eddystoneListener = listener;
    }

    public void setSecureProfileListener(SimpleSecureProfileListener listener) {
        secureProfileListener = listener;
    }

    /** Connects to the (stand-in) scanning service, which is ready at once. */
    public void connect(OnServiceReadyListener listener) {
        connected = true;
        listener.onServiceReady();
    }

    public boolean isConnected() {
        return connected;
    }

    public void startScanning() {
        if (!connected || scanning) {
            return;
        }
        scanning = true;
        BroadcastReceiverUtils.registerReceiver(context, receiver, new IntentFilter(ACTION_ADVERTISEMENT));
        handler.postDelayed(update, configuration.deviceUpdateCallbackInterval);
    }

    public void disconnect() {
        if (scanning) {
            context.unregisterReceiver(receiver);
            handler.removeCallbacks(update);
            scanning = false;
        }
        connected = false;
        seen.clear();
    }

    private void deliver() {
        if (eddystoneListener != null) {
            for (IEddystoneNamespace namespace : spaces.eddystoneNamespaces) {
                List<IEddystoneDevice> eddystones = new ArrayList<>();
                for (Advertisement advertisement : seen.values()) {
                    if (namespace.getNamespace().equals(advertisement.namespace)) {
                        eddystones.add(advertisement);
                    }
                }
                // The SDK also reports discovery and loss of single eddystones, and this class
                // never does.
                eddystoneListener.onEddystonesUpdated(eddystones, namespace);
            }
        }
        if (secureProfileListener != null) {
            List<ISecureProfile> profiles = new ArrayList<>();
            for (Advertisement advertisement : seen.values()) {
                if (advertisement.namespace == null) {
                    profiles.add(advertisement);
                }
            }
            secureProfileListener.onProfilesUpdated(profiles);
        }
    }

    private static final class Advertisement implements IEddystoneDevice, ISecureProfile {
        final String address;
        final String uniqueId;
        final String name;
        final int rssi;
        final String namespace;
        final String instance;

        Advertisement(Intent intent) {
            address = intent.getStringExtra(EXTRA_ADDRESS);
            uniqueId = intent.getStringExtra(EXTRA_UNIQUE_ID);
            name = intent.getStringExtra(EXTRA_NAME);
            rssi = intent.getIntExtra(EXTRA_RSSI, 0);
            namespace = intent.getStringExtra(EXTRA_NAMESPACE);
            instance = intent.getStringExtra(EXTRA_INSTANCE);
        }

        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public String getMacAddress() {
            return address;
        }

        @Override
        public String getNamespace() {
            return namespace;
        }

        @Override
        public String getInstanceId() {
            return instance;
        }

        @Override
        public int getRssi() {
            return rssi;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
