/*
 * Overrides the loopback-only networking support with native per-connection TCP statistics calls
 * from a library loaded at construction. Both public methods choose the IPv4 or IPv6 native
 * overload from the socket's local and remote address classes, and return a neutral result when
 * the two differ. setExtendedRemoteReceiverInformationEnabled writes a one-byte enable flag for
 * one statistics type. getRemoteTcpReceiveBufferSize reads the first int of that type's read-only
 * dynamic block.
 */
package com.aldelix.trainer.server;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VistaNetworkingSupport extends WindowsNetworkingSupport
{
    /**
     * Package-private. When the native library cannot be loaded, the constructor throws
     * UnsatisfiedLinkError, which VistaSystem catches to fall back to the parent support.
     */
    VistaNetworkingSupport() {
        System.loadLibrary("WinIpHlp");
    }

    public int getRemoteTcpReceiveBufferSize(Socket socket) throws CodedSystemException {
        // An unconnected socket returns 0 before any address is read.
        if(!socket.isConnected()) {
            return 0;
        }

        InetAddress localaddy = socket.getLocalAddress();
        InetAddress remoteaddy = socket.getInetAddress();

        // The buffer length comes from the native sizeof call, so it follows the size the native
        // library reports.
        byte []rec_stats_rod = new byte[TCP_ESTATS_OBS_REC_ROD_V0_sizeof()];
        if(localaddy instanceof Inet4Address && remoteaddy instanceof Inet4Address)
        {
            // EstatsType is TcpConnectionEstatsObsRec, which the constant chain below makes 6. The
            // read-write and read-only static slots are passed as null with offset 0, so only the
            // read-only dynamic buffer is supplied.
            getPerTcpConnectionEStats(
                /*EstatsType*/                TcpConnectionEstatsObsRec,
                /*LocalAddr*/                 (Inet4Address)localaddy,
                /*LocalPort*/                 socket.getLocalPort(),
                /*RemoteAddr*/                (Inet4Address)remoteaddy,
                /*RemotePort*/                socket.getPort(),
                /*DataType*/                  6,
                /**ReadWriteVersion*/         null, 0,
                /***Buffer*/                  null, 0,
            /*ReadOnlyDynamicBuffer*/     rec_stats_rod,0);
        }
        else if(localaddy instanceof Inet6Address && remoteaddy instanceof Inet6Address)
        {
            getPerTcpConnectionEStats(
                /*EstatsType*/                TcpConnectionEstatsObsRec,
                /*LocalAddr*/                 (Inet6Address)localaddy,
                /*LocalPort*/                 socket.getLocalPort(),
                /*RemoteAddr*/                (Inet6Address)remoteaddy,
                /*RemotePort*/                socket.getPort(),
                /*DataType*/                  6,
                /**ReadWriteVersion*/         null, 0,
                /***Buffer*/                  null, 0,
            /*ReadOnlyDynamicBuffer*/     rec_stats_rod,0);
        }
        else {
            // Mixed families, such as an IPv4 local address with an IPv6 remote one, return 0
            // without a native call.
            return 0;
        }

        ByteBuffer bb = ByteBuffer.wrap(rec_stats_rod);
        // The int at offset 0 is decoded in the platform's native byte order rather than
        // ByteBuffer's default big-endian order.
        bb.order(ByteOrder.nativeOrder());
        return bb.getInt();
    }

    /**
     * Call this to enable extended tracking, and
     * then periodically for socket invoke: getRemoteTcpReceiveBufferSize
     * @param enable true to enable extended tracking, false to disable
     * @returns true if extended tracking is successfully enabled
     * @throws java.io.IOException if error occurs while setting enable state
     */
    public boolean setExtendedRemoteReceiverInformationEnabled(Socket socket, boolean enable) throws IOException {
        // A new byte array is zero, so disabling passes 0 and enabling passes 1.
        byte[] rwbuf = new byte[1];
        if(enable) {
            rwbuf[0] = 1;
        }

        // For an unconnected socket getInetAddress returns null, the instanceof tests fail and the
        // method returns false.
        InetAddress localaddy = socket.getLocalAddress();
        InetAddress remoteaddy = socket.getInetAddress();

        if(localaddy instanceof Inet4Address && remoteaddy instanceof Inet4Address) {
            setPerTcpConnectionEStats(
                /*EstatsType*/ TcpConnectionEstatsObsRec,
                /*LocalAddr*/ (Inet4Address)localaddy,
                /*LocalPort*/ socket.getLocalPort(),
                /*RemoteAddr*/ (Inet4Address)remoteaddy,
                /*RemotePort*/ socket.getPort() ,
                /*DataType*/ 6,
                /*Buffer*/ rwbuf,0 );
        }
        else if(localaddy instanceof Inet6Address && remoteaddy instanceof Inet6Address) {
            setPerTcpConnectionEStats(
                /*EstatsType*/ TcpConnectionEstatsObsRec,
                /*LocalAddr*/ (Inet6Address)localaddy,
                /*LocalPort*/ socket.getLocalPort(),
                /*RemoteAddr*/ (Inet6Address)remoteaddy,
                /*RemotePort*/ socket.getPort() ,
                /*DataType*/ 6,
                /*Buffer*/ rwbuf,0 );
        }
        else {
            return false;
        }

        // True only means the native call returned without throwing.
        return true;
    }

    /**
     * Overloads are chosen by address class, and each byte array argument is followed by an offset
     * argument for that array.
     */
    private static native void getPerTcpConnectionEStats(
        int EstatsType,
        Inet4Address LocalAddr,
        int LocalPort,
        Inet4Address RemoteAddr,
        int RemotePort,
        int DataType,                        //TCP_ESTATS_SYN_OPTS_ROS_V0, ROD, RW_V0
        byte[] ReadWriteVersion, int rw_offset,
        byte[] ReadOnlyStaticVersion,int ros_offset,
        byte[] ReadOnlyDynamicBuffer,int rod_offset) throws CodedSystemException;

    private static native void getPerTcpConnectionEStats(
        int EstatsType,
        Inet6Address LocalAddr,
        int LocalPort,
        Inet6Address RemoteAddr,
        int RemotePort,
        int DataType,                        //TCP_ESTATS_SYN_OPTS_ROS_V0, ROD, RW_V0
        byte[] ReadWriteVersion, int rw_offset,
        byte[] ReadOnlyStaticVersion,int ros_offset,
        byte[] ReadOnlyDynamicBuffer,int rod_offset) throws CodedSystemException;

    private static native void setPerTcpConnectionEStats(
        int EstatsType,
        Inet4Address LocalAddr,
        int LocalPort,
        Inet4Address RemoteAddr,
        int RemotePort,
        int DataType,                        //TCP_ESTATS_SYN_OPTS_ROS_V0, ROD, RW_V0
        byte[] ReadWriteVersion,int rw_offset) throws CodedSystemException;

    private static native void setPerTcpConnectionEStats(
        int EstatsType,
        Inet6Address LocalAddr,
        int LocalPort,
        Inet6Address RemoteAddr,
        int RemotePort,
        int DataType,                        //TCP_ESTATS_SYN_OPTS_ROS_V0, ROD, RW_V0
        byte[] ReadWriteVersion,int rw_offset) throws CodedSystemException;

    private static native int TCP_ESTATS_REC_ROD_V0_sizeof();

    /**
     * Reports the byte size that getRemoteTcpReceiveBufferSize uses for its buffer.
     */
    private static native int TCP_ESTATS_OBS_REC_ROD_V0_sizeof();

    private static final int MIB_TCP_STATE_CLOSED = 1;
    private static final int MIB_TCP_STATE_LISTEN = 2;
    private static final int MIB_TCP_STATE_SYN_SENT = 3;
    private static final int MIB_TCP_STATE_SYN_RCVD = 4;
    private static final int MIB_TCP_STATE_ESTAB = 5;
    private static final int MIB_TCP_STATE_FIN_WAIT1 = 6;
    private static final int MIB_TCP_STATE_FIN_WAIT2 = 7;
    private static final int MIB_TCP_STATE_CLOSE_WAIT = 8;
    private static final int MIB_TCP_STATE_CLOSING = 9;
    private static final int MIB_TCP_STATE_LAST_ACK = 10;
    private static final int MIB_TCP_STATE_TIME_WAIT = 11;
    private static final int MIB_TCP_STATE_DELETE_TCB = 12;

    /**
     * Consecutive values run from 0 (SynOpts) to 9 (Maximum), each the previous plus one.
     * Inserting or reordering a constant shifts every later value, including
     * TcpConnectionEstatsObsRec, which the native calls receive.
     */
    private static final int TcpConnectionEstatsSynOpts = 0 ;
    private static final int TcpConnectionEstatsData = TcpConnectionEstatsSynOpts+1;
    private static final int TcpConnectionEstatsSndCong = TcpConnectionEstatsData+1;
    private static final int TcpConnectionEstatsPath = TcpConnectionEstatsSndCong+1;
    private static final int TcpConnectionEstatsSendBuff = TcpConnectionEstatsPath+1;
    private static final int TcpConnectionEstatsRec = TcpConnectionEstatsSendBuff+1;
    private static final int TcpConnectionEstatsObsRec = TcpConnectionEstatsRec+1;
    private static final int TcpConnectionEstatsBandwidth = TcpConnectionEstatsObsRec+1;
    private static final int TcpConnectionEstatsFineRtt = TcpConnectionEstatsBandwidth+1;
    private static final int TcpConnectionEstatsMaximum = TcpConnectionEstatsFineRtt+1;


}
