package com.zendevia.proxyapp;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host stand-in for the TUN device: records what the service asks of VpnService.Builder and hands
 * out a plain file descriptor as the tunnel (null while "revoked", as Android does then).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static volatile boolean revoked = false;
    static volatile String session = "";
    static final List<String> addresses = new ArrayList<>();
    static final List<String> routes = new ArrayList<>();
    static final List<String> allowed = new ArrayList<>();
    static final List<String> disallowed = new ArrayList<>();
    static volatile ParcelFileDescriptor tun;

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        addresses.clear();
        routes.clear();
        allowed.clear();
        disallowed.clear();
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefix) {
        addresses.add(address.getHostAddress() + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefix) {
        routes.add(address.getHostAddress() + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) {
        allowed.add(pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) {
        disallowed.add(pkg);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (revoked) return null;
        try {
            File dev = File.createTempFile("tun", ".dev");
            dev.deleteOnExit();
            tun = ParcelFileDescriptor.open(dev, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Host.report.accept("tun session=" + session + " addresses=" + addresses + " routes=" + routes
                + " allowed=" + allowed + " disallowed=" + disallowed);
        return tun;
    }
}
