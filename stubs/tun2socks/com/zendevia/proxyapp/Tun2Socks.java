/*
 * STAND-IN for the binding of the tun2socks packet engine (outside native code that no registry
 * serves). The real engine reads IP packets from the TUN descriptor and carries each flow through
 * the local SOCKS5 server. This stand-in moves no packets: it takes the descriptor and the SOCKS5
 * address, checks that the port answers, and keeps them until stopped.
 */
package com.zendevia.proxyapp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class Tun2Socks {
    private static int tunFd = -1;
    private static String socksAddress = "";

    private Tun2Socks() {
    }

    public static synchronized void start(int fd, String socksHost, int socksPort) throws IOException {
        if (fd < 0) throw new IOException("tun2socks: TUN descriptor không hợp lệ");
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(socksHost, socksPort), 1500);
        }
        tunFd = fd;
        socksAddress = socksHost + ":" + socksPort;
    }

    public static synchronized void stop() {
        tunFd = -1;
        socksAddress = "";
    }
}
