/*
 * Stand-in for the host's VPN tunnel, a device that Robolectric does not provide: a shadow of
 * VpnService.Builder for the members DNSVpnService calls. The real builder parses addresses with
 * Android's libcore, absent from the JVM. This one keeps what it was given so a test can read it,
 * and establish() opens no tunnel, so it returns no descriptor.
 */
package com.weltevel.tv.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder realBuilder;

    public String session;

    public final List<String> addresses = new ArrayList<>();

    public final List<String> dnsServers = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Accepts any address unchecked; Android's builder throws IllegalArgumentException on
        // invalid ones.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        return null;
    }
}
