// Robolectric shadow of NsdManager, a plain replacement for mDNS on this machine: it browses and
// resolves the services that the stand-in servers (PhoneServer) advertise while they run. Like the
// real NsdManager it calls its listeners back on a thread of its own.
package com.syvirio.stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class ShadowMdnsNsdManager extends ShadowNsdManager {
    private static final Map<String, NsdServiceInfo> advertised = new ConcurrentHashMap<>();
    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mdns-stub");
        t.setDaemon(true);
        return t;
    });
    private final Map<NsdManager.DiscoveryListener, String> browsing = new ConcurrentHashMap<>();

    public static void advertise(String name, String type, InetAddress host, int port, Map<String, String> attributes) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(host);
        info.setPort(port);
        attributes.forEach(info::setAttribute);
        advertised.put(name, info);
    }

    public static void withdraw(String name) {
        advertised.remove(name);
    }

    private static String bare(String type) {
        return type.endsWith(".") ? type.substring(0, type.length() - 1) : type;
    }

    @Implementation
    @Override
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        // The protocol argument is ignored and a listener that is already browsing is silently
        // replaced, where NsdManager throws IllegalArgumentException for both.
        browsing.put(listener, type);
        callbacks.execute(() -> {
            listener.onDiscoveryStarted(type);
            // Only services advertised when browsing starts are reported, and later advertisements
            // or withdrawals never reach the listener, unlike a real browse.
            for (NsdServiceInfo s : advertised.values()) {
                if (!bare(s.getServiceType()).equals(bare(type))) continue;
                NsdServiceInfo found = new NsdServiceInfo();
                found.setServiceName(s.getServiceName());
                found.setServiceType(s.getServiceType());
                listener.onServiceFound(found);
            }
        });
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        // An unregistered listener is silently ignored here, while NsdManager throws
        // IllegalArgumentException.
        String type = browsing.remove(listener);
        if (type != null) callbacks.execute(() -> listener.onDiscoveryStopped(type));
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        callbacks.execute(() -> {
            NsdServiceInfo s = advertised.get(service.getServiceName());
            if (s == null) listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            else listener.onServiceResolved(s);
        });
    }

    @Resetter
    public static void reset() {
        advertised.clear();
        ShadowNsdManager.reset();
    }
}
