package com.aldelix.trainer.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Fallback support with no per-connection statistics.
 */
public class WindowsNetworkingSupport {

    public int getRemoteTcpReceiveBufferSize(Socket socket) throws IOException {
        InetAddress address = socket.getInetAddress();
        // Only loopback peers get 65535. An unconnected socket, which has a null address, and any
        // other peer get 0.
        if(address == null || !address.isLoopbackAddress()) {
            return 0;
        }
        else {
            return 65535;
        }
    }

    /**
     * Call this to enable extended tracking, and
     * then periodically for socket invoke: getRemoteTcpReceiveBufferSize
     * @param enable true to enable extended tracking, false to disable
     * @returns true if extended tracking is successfully enabled
     */
    public boolean setExtendedRemoteReceiverInformationEnabled(Socket socket, boolean enable) throws IOException {
        // Extended tracking is never available here.
        return false;
    }
}
