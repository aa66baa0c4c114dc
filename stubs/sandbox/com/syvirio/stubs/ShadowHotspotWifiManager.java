// Robolectric shadow of WifiManager that adds startLocalOnlyHotspot (a no-op in Robolectric 4.18.1
// on SDK 35), a plain stand-in for the phone's Wi-Fi radio: it starts a reservation with an SSID and
// passphrase of the kind a phone makes, on top of the stock ShadowWifiManager.
package com.syvirio.stubs;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import java.security.SecureRandom;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    private static final String CHARS = "abcdefghijkmnpqrstuvwxyz23456789";
    @RealObject private WifiManager realWifi;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        SecureRandom random = new SecureRandom();
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < 12; i++) pass.append(CHARS.charAt(random.nextInt(CHARS.length())));
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid(String.format("AndroidShare_%04d", random.nextInt(10_000)))
                .setPassphrase(pass.toString(), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        WifiManager.LocalOnlyHotspotReservation reservation = realWifi.new LocalOnlyHotspotReservation(config);
        new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.onStarted(reservation));
    }
}
