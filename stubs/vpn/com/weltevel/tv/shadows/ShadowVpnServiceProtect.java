/*
 * Stand-in for the host's VPN tunnel: Robolectric's ShadowVpnService shadows protect(Socket) only,
 * and the real protect(DatagramSocket) reads a descriptor through Android's libcore. With no
 * tunnel on this host there is nothing to keep the socket out of, so it reports success.
 */
package com.weltevel.tv.shadows;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Unlike Android, never reports failure.
        return true;
    }
}
