/*
 * Runs a client for a tunnel protocol that carries connect, ping, SIP signalling, audio and VPN
 * data packets over UDP or TCP. A Timer runs PingTimer every 4 s. While not connected it connects;
 * once connected it pings and reconnects after 30 s without a ping reply. Incoming bytes reach
 * dataReceived, which dispatches on the packet type in the 2-byte header and reports results to
 * tunnelReceiver. Outgoing packets are built with ByteUtil and all leave through transport_send.
 * SIP retries are TimerTasks on the same timer, so startConnecting must run before sipInvite or
 * byeCall.
 */
package com.jaltemex.common.Tunnel;

import android.net.VpnService;
import android.util.Log;

import net.iharder.Base64;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives socket callbacks as the DataReceiver of whichever UDP or TCP receiver connect creates,
 * and reports tunnel events to tunnelReceiver.
 */
public class TunnelHandeler implements DataReceiver {

    /**
     * Packet type codes carried in the first header of every tunnel packet; dataReceived
     * dispatches on them.
     */
    static final int PACKET_CONN = 0;
    static final int PACKET_PING = 1;
    static final int PACKET_SIP = 2;
    public static final int PACKET_AUDIO = 3;
    static final int PACKET_DATA = 6;

    /**
     * Chooses the socket in transport_send and connect; with any other value nothing is sent,
     * though byte_out still grows.
     */
    static final int TRANSPORT_TYPE_UDP = 0;
    static final int TRANSPORT_TYPE_TCP = 1;

    /**
     * Method codes carried in the second header, at offset 2, of SIP packets; sipHandler matches
     * replies against them.
     */
    public static final int SIP_METHOD_INVITE = 1;
    static final int SIP_METHOD_REINVITE = 2;
    public static final int SIP_METHOD_BYE = 3;
    public static final int SIP_METHOD_ACK = 4;
    public static final int SIP_METHOD_REGISTER = 7;

    /**
     * Set by sendRtpToTunnel: true when the last audio packet sent was silence, false after any
     * other audio type.
     */
    boolean silenceSend = false;
    int silenceCounter = 0;

    UDPReciver udpReciver;
    TCPReciever tcpReciever;
    InetAddress tunnelIp;
    int tunnelPort;

    public TunnelReceiver tunnelReceiver;
    //credential for register
    String server_ip;
    String userName;
    String password;
    String callerId;
    Timer timer;

    PingTimer pingTask;
    /**
     * Starts at 0 and goes into every connect packet; a connect reply replaces it, so later
     * reconnects carry the id the server last granted.
     */
    long connection_Id;
    /**
     * Address taken from the connect reply; UDP sends with isChannel true go here instead of to
     * the tunnel address.
     */
    InetAddress channelIp;
    int channelPort;

    /**
     * Only a ping reply sets this true; a 30 s ping timeout, socketClosed and disconnect clear it.
     */
    boolean connected = false;
    boolean registerd = false;
    int transport_type;
    String opCode;
    /**
     * Reported in every ping and reset to zero by each sipInvite call.
     */
    long byte_in = 0;
    long byte_out = 0;
    String http_host;
    String balanceUrl;

    /**
     * Audio sub-types carried in the second header of PACKET_AUDIO packets.
     */
    public static final int TUNNEL_TYPE_RTPX = 0;
    public static final int TUNNEL_TYPE_RTP = 1;
    public static final int TUNNEL_TYPE_RTCP = 2;
    public static final int TUNNEL_TYPE_SILENCE = 3;
    public static final int TUNNEL_TYPE_DTMF = 4;
    public static final int TUNNEL_PACKET_BALANCE = 25;

    /**
     * Outgoing RTPX batch state: frames queued so far, next write offset in buffRTPX, and the
     * batch buffer.
     */
    int rtpxCount;
    int rtpxPos;
    byte[] buffRTPX;

    /**
     * Pending SIP retry tasks, kept so sipHandler and byeCall can cancel them when the matching
     * reply arrives.
     */
    InviteTimer inviteTimer;
    AckTimer ackTimer;
    ByeCallTimer byeCallTimer;


    /**
     * Leaves connection details unset. setConnectionDetails and tunnelReceiver must be set before
     * the first timer tick, because connect calls tunnelReceiver unconditionally.
     */
    public TunnelHandeler() {
    }


    public TunnelHandeler(String tunnelIp, int port, String opCode, int transportType, String http_host) {
        System.out.println(" user name as opcode "+opCode);
        setConnectionDetails(tunnelIp, port, opCode, transportType,http_host);
    }

    public void setBalanceUrl(String url)
    {
        balanceUrl = url;
    }

    /**
     * The 4000 ms period and the 3000 ms threshold mean a ping goes out on nearly every tick. For
     * example, a tick 4000 ms after the last send passes 4000 > 3000. lastPingSent starts at 0, so
     * the first tick after connecting always pings.
     */
    class PingTimer extends TimerTask
    {
        long lastPingReceived;
        long lastPingSent;


        @Override
        public void run() {

            Log.e("TunnelHandler","Ping Timer Connected "+connected);
            if(connected == false) {
                {
                    System.out.println("Sending Connect 1");
                    connect();

                }
            }
            else
            {
                System.out.println("onPingTimer 1  ");
                if(System.currentTimeMillis() - lastPingSent > 3000)
                {
                    System.out.println("Sending ping ");
                    sendPing();
                    lastPingSent = System.currentTimeMillis();
                }
                // lastPingReceived is refreshed only by ping replies. After 30 s of silence the
                // link is marked down and rebuilt, and connect reports false to tunnelReceiver.
                if(System.currentTimeMillis() - lastPingReceived > 30000)
                {

                    System.out.println("Sending Connect 2");
                    connected = false;
                    connect();

                }
            }
        }

    }


    /**
     * Each call makes a new Timer whose first tick runs at once and then every 4000 ms. sipInvite
     * and byeCall schedule their retry tasks on this same timer.
     */
    public void startConnecting() {


        timer = new Timer();
        pingTask = new PingTimer();

        Log.e("TunnelHandeler", " Run Response Received ");
        timer.schedule(pingTask, 0, 4000);
    }


    /**
     * A failed host lookup is only printed. tunnelIp keeps its old value, which is null at first,
     * and connect then skips creating a socket.
     */
    public void setConnectionDetails(String tunnelIp, int port, String opCode, int transportType, String http_host) {
        try {
            this.tunnelIp = InetAddress.getByName(tunnelIp);
            System.out.println("\n Tunnel IP "+tunnelIp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        tunnelPort = port;
        this.opCode = opCode;
        transport_type = transportType;
        this.http_host = http_host;
        System.out.println("Opcode  is   "+opCode);


    }

    public void setSipDetails(String ip, String userName, String password, String callerId)
    {

        server_ip = ip;
        this.userName = userName;
        this.password = password;
        this.callerId = callerId;
    }

    /**
     * Over UDP, isChannel picks between the receiver's default destination and the channel address
     * from the connect reply; TCP ignores it.
     */
    void transport_send(byte[] buff, int len, boolean isChannel)
    {
        if(transport_type == TRANSPORT_TYPE_UDP) {
            if(isChannel == false)
                udpReciver.send(buff, len);
            else
                udpReciver.send(buff, len, channelIp, channelPort);
        }
        else if(transport_type == TRANSPORT_TYPE_TCP)
            tcpReciever.send(buff, len);


        byte_out += len;
        System.out.println("Byte out from "+byte_out);
    }



    /**
     * Over UDP an existing receiver is reconnected, otherwise a new one is made and started. Over
     * TCP an existing socket is stopped and started again. registerd is cleared at the end, so
     * register must be sent again after every reconnect.
     */
    private void connect() {
        System.out.println("Opcode  are from "+opCode);
        if(tunnelIp!= null & tunnelPort >0) {

            if (transport_type == TRANSPORT_TYPE_UDP) {
                if (udpReciver != null) {

                    udpReciver.reconnect();
                }
            }

            if (transport_type == TRANSPORT_TYPE_UDP && udpReciver == null) {
                //Start Udp Reciver
                udpReciver = new UDPReciver(tunnelIp, tunnelPort);
                udpReciver.dataReceiver = this;
                udpReciver.start();
            } else if (transport_type == TRANSPORT_TYPE_TCP) {
                Log.i("tcpsocket", "tcp socket is connecting");
                if (tcpReciever == null) {
                        Log.i("tcpsocket", "tcp socket is connecting 1");

                        tcpReciever = new TCPReciever(tunnelIp, tunnelPort);
                        tcpReciever.dataReceiver = this;
                        tcpReciever.setHost(http_host);

                    Log.i("tcpsocket", "tcp socket is connecting 2");
                } else {
                    Log.e("TCPSocket  ", "Socket is stopping, before reconnect");
                    tcpReciever.Stop();
                }
                Log.i("tcpsocket", "tcp socket is connecting 3");

                try {

                    Log.i("tcpsocket", "tcp socket is connecting 4");
                        tcpReciever.Start();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("tcpsocket", "tcp socket is connecting 5");
                }
                Log.i("tcpsocket", "tcp socket is connecting 6");

            }
            Log.e("TunnelHandler", "Socket is connecting");
        }

        // Over TCP the connect packet waits for socketConnected; here it goes out only when a UDP
        // receiver exists.
        if (udpReciver != null)
            sendConnectPacket();

        tunnelReceiver.onTunnelStatusChanged(connected);
        registerd=false;

    }

    /**
     * Dereferences pingTask, so startConnecting must have run. Only the ping task is cancelled;
     * retry tasks already scheduled on the timer keep running.
     */
    public void disconnect(){


        connected = false;

        if(transport_type == TRANSPORT_TYPE_UDP && udpReciver != null) {

            udpReciver.disconnect();

        }
        else if(transport_type == TRANSPORT_TYPE_TCP)
        {
            if(tcpReciever != null)
                tcpReciever.Stop();
        }
        pingTask.cancel();

        Log.i("TunnelHandler", "Disconnecting .....");
    }

    /**
     * VpnService.protect keeps this socket's traffic out of the VPN. The receiver for the current
     * transport must already exist, so call this after connect has run.
     */
    public void protectSocket(VpnService vpnServiceObj) {
        if(transport_type == TRANSPORT_TYPE_TCP) {
            vpnServiceObj.protect(tcpReciever.clientSocket);
        } else if (transport_type == TRANSPORT_TYPE_UDP) {
            vpnServiceObj.protect(udpReciver.clientSocket);
        }
    }

    /**
     * Every packet starts with a 2-byte header of type and length. A connect reply holds a u32
     * connection id at 2, an IP at 6, a u16 channel port at 10, a u8 parameter length at 12 and
     * the parameters from 13.
     */
    @Override
    public void dataReceived(byte[] buff, int len) {
        byte_in += len;


        int packet_type = ByteUtil.header_getpacket_type(buff, 0);
        int packet_len = ByteUtil.header_getpacket_len(buff, 0);
        Log.i("TunnelHandler", "recieved packet type "+packet_type);
        if (packet_type == PACKET_CONN) {
            connection_Id = ByteUtil.byte_read_u32(buff, 2);
            String ipStr = ByteUtil.byte_read_ip(buff, 6);
            channelPort = ByteUtil.byte_read_u16(buff, 10);
            int vpn_param_len = ByteUtil.byte_read_u8(buff, 12);
            System.out.println("Got vpn param len"+vpn_param_len);
            // The parameter bytes must fit both the received length and the array. For example, a
            // parameter length of 20 with len 30 gives 33 > 30 and drops the packet.
            if (13 + vpn_param_len > len || 13 + vpn_param_len > buff.length) {
                Log.e("TunnelHandler", "Invalid connect packet length "+vpn_param_len);
                return;
            }
            byte[] vpn_tunnel_parm = new byte[vpn_param_len];
            System.arraycopy(buff, 13, vpn_tunnel_parm, 0, vpn_param_len);
            tunnelReceiver.onVpnConnected(new String(vpn_tunnel_parm).trim());
            System.out.println("VPN IP ALLOW 3");
            System.out.print("\n Packet conn reply Connection  "+connection_Id+" Channel Ip "+ipStr+" Channel port "+channelPort);
            System.out.print("\n ip Channel IP  "+ipStr+" \n Channel port : "+channelPort+ "Vpn Ip ");
            try {
                channelIp = InetAddress.getByName(ipStr);
                System.out.println("Enter r  channel "+ipStr);
            } catch (UnknownHostException e) {
                System.out.println("Error Packet from Server "+e);
                e.printStackTrace();
            }
            Log.i("TunnelHandler", "Sending ping request");
            // This first ping goes to the channel address, and its reply is what sets connected.
            sendPing();
        } else if (packet_type == PACKET_PING) {

            // A ping reply carries a u8 signal strength at offset 2. Refreshing lastPingReceived
            // here holds off PingTimer's 30 s reconnect.
            Log.e("TunnelHandler", "Got Ping Reply "+new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()));
            connected = true;
            tunnelReceiver.onTunnelStatusChanged(connected);

            pingTask.lastPingReceived = System.currentTimeMillis();
            int strength = ByteUtil.byte_read_u8(buff, 2);
            // send signal strength to application
            tunnelReceiver.onNetworkStrengthChanged(strength);
            System.out.println("Strength of data "+strength);

        } else if (packet_type == PACKET_SIP) {
            sipHandler(buff);
        } else if (packet_type == PACKET_AUDIO) {
            Log.e("res", " RTP Handler Respose");
            rtpHandeler(buff);
        } else if (packet_type == PACKET_DATA) {
            // Hands over the buffer unchanged, header included, with the header's length value
            // rather than the received len.
            tunnelReceiver.onDataRecieved(buff, packet_len);
        }
    }


    @Override
    public void socketClosed() {
        Log.i("tcpsocket", "tcp socket is closed");
        connected = false;
    }

    /**
     * The TCP path sends its connect packet only once the socket reports it is connected.
     */
    @Override
    public void socketConnected() {
        Log.i("connection", "TCP Connect message from EasyConnection ");
        sendConnectPacket();
    }

    /**
     * Layout: header, u32 connection id at 2, u32 opcode at 6, ";vpn=1" at 10, so plen is 16 and
     * the header length is 14. A non-numeric opcode leaves bytes 6 to 9 zero, since a new array is
     * zero-filled.
     */
    private void sendConnectPacket() {
        byte buff[] = new byte[100];
        byte vpn_param[] = ";vpn=1".getBytes();

        ByteUtil.byte_write_u32(connection_Id, buff, 2);
        System.out.println("Opcode here "+opCode);
        try {
            ByteUtil.byte_write_u32(Integer.parseInt(opCode), buff, 6);
        } catch (NumberFormatException e) {
        }
        System.arraycopy(vpn_param, 0, buff, 10, vpn_param.length);
        int plen = 10 + vpn_param.length;
        ByteUtil.byte_write_header(PACKET_CONN, plen-2, buff, 0);
        Log.i("tcpsocket", "sending connect packet opcode "+opCode);
        transport_send(buff, plen, false);
    }


    /**
     * The second header at offset 2 gives the audio type and a length that packs call id and frame
     * count. For example, 773 gives call id 5 and 3 frames. RTPX frames start at offset 6, each a
     * u8 length followed by its bytes. Other audio types are not handled here.
     */
    private void rtpHandeler(byte[] buff) {
        int msgType = ByteUtil.header_getpacket_type(buff, 2);
        int msgLen = ByteUtil.header_getpacket_len(buff, 2);
        System.out.println(" Rtp Length  "+msgLen);

        // the length field carries the call id in its low byte and the rtp count in its high byte
        int callId = msgLen%256 ;
        int rtpCount = msgLen /256;
        if(msgType == TUNNEL_TYPE_RTPX)
        {
            int sequence = ByteUtil.byte_read_u16(buff, 4);
            byte[] arr = null;
            int i=0;
            int pos = 6;
            System.out.println("Call ID "+callId+" RTP Count of RTP "+rtpCount+" ");
            for( i=0; i<rtpCount; i++)
            {
                // Stops early when a length byte or a frame would run past the array, so a short
                // packet delivers only its complete frames.
                if (pos >= buff.length)
                    break;
                int rtplen = ByteUtil.byte_read_u8(buff, pos++);
                if (pos + rtplen > buff.length)
                    break;
                arr = new byte[rtplen];
                System.arraycopy(buff, pos, arr, 0, rtplen);
                pos = pos+rtplen;
                tunnelReceiver.onRtpReceived(arr, rtplen);
            }

        }


    }

    /**
     * Puts the raw packet behind a 2-byte DATA header and sends it to the channel address. The
     * 2048-byte buffer fits packets up to 2046 bytes.
     */
    public  void  sendvpnpacket(byte pkt[], int pkt_len){

        byte[] buff = new byte[2048];
        ByteUtil.byte_write_header(PACKET_DATA, pkt_len, buff, 0);
        System.arraycopy(pkt, 0, buff, 2, pkt_len);
        transport_send(buff, pkt_len+2, true);
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Header length 9 covers a flag byte (0 for a normal ping) and the two u32 counters, so 11
     * bytes are sent.
     */
    public void sendPing() {
        byte[] buff = new byte[15];

        ByteUtil.byte_write_header(PACKET_PING, 9, buff, 0);
        ByteUtil.byte_write_u8(0, buff, 2);

        ByteUtil.byte_write_u32(byte_in, buff, 3);
        ByteUtil.byte_write_u32(byte_out, buff, 7);
        transport_send(buff, 11, true);
        Log.e("Request", "Send  Ping Request");
    }




    /**
     * The same ping type with flag 1 and no counters: header length 1, 3 bytes sent.
     */
    public void sendExitPing() {
        byte[] buff = new byte[6];

        ByteUtil.byte_write_header(PACKET_PING, 1, buff, 0);
        ByteUtil.byte_write_u8(1, buff, 2);

        transport_send(buff, 3, true);

        Log.e("Request", "Send  Ping Request");
    }


    /**
     * The second header holds the SIP method and a status code, which is 0 for requests from the
     * server. A u8 call id sits at offset 4.
     */
    private void sipHandler(byte[] buff) {
        int sip_msg = ByteUtil.header_getpacket_type(buff, 2);
        int stat_code = ByteUtil.header_getpacket_len(buff, 2);
        boolean isStat = stat_code > 0;

        Log.i("SIP RESPONSE", "Got sim message "+sip_msg+" response"+stat_code);
        int callId = ByteUtil.byte_read_u8(buff, 4);

        if(sip_msg == SIP_METHOD_REGISTER)
        {

            Log.e("RESPONSE" ," Sip register Response Got 200 "+stat_code);
            // Registration status for tunnelReceiver: 1 while trying, 2 on success, 0 on failure.
            if (stat_code == 100)
                tunnelReceiver.onShowRegStatus(1,"");
            else if (stat_code == 200) {

                registerd = true;
                // A 200 reply carries a u16 URL length at 5 and UTF-8 bytes from 7. An empty
                // string is passed on when the length is 0 or the URL would not fit the array.
                int balLen = ByteUtil.byte_read_u16(buff, 5);
                System.out.println("Balance URL Len:"+balLen);
                String balanceUrl = "";
                if (balLen >0 && 7 + balLen <= buff.length)
                {
                    byte[] balanceUrlBytes = new byte[balLen];
                    System.arraycopy(buff, 7, balanceUrlBytes, 0, balLen);
                    balanceUrl = new String(balanceUrlBytes, Charset.forName("UTF-8"));
                    System.out.println("Balance URL Len>>>:"+balanceUrl);
                }

                tunnelReceiver.onShowRegStatus(2, balanceUrl);


            }
            else if (stat_code >= 400) {
                registerd = false;
                tunnelReceiver.onShowRegStatus(0,"");
            }
        } else if(sip_msg == SIP_METHOD_INVITE)
        {
            // Any invite response stops the invite retries. Only final codes of 200 or higher are
            // acknowledged.
            if(isStat) {
                System.out.println("Invite Response Sip Code : "+stat_code);
                if(inviteTimer != null)
                {
                    inviteTimer.cancel();
                }
                if(stat_code >= 200)
                    sendAck(stat_code, callId);
            }
        } else if (sip_msg == SIP_METHOD_BYE) {
            // A BYE request from the server is answered with BYE 200, which starts AckTimer. A BYE
            // response ends our own BYE retries and is acknowledged.
            if(isStat==false) {
                byeCall(callId, 200, false);
                tunnelReceiver.onCallBye(callId);
            }
            else
            {
                System.out.println("Bye Bye Call");
                if(byeCallTimer != null)
                    byeCallTimer.cancel();
                sendAck(stat_code, callId);
            }
        } else if (sip_msg == SIP_METHOD_ACK) {
            System.out.println("Ack Response Ok "+callId);
            // Only an ACK for the same call id stops the BYE 200 retries.
            if(ackTimer != null && callId == ackTimer.callId)
                ackTimer.cancel();
        }

        // Every reply with a nonzero code is passed on after the method-specific handling above.
        if(stat_code >0)
            tunnelReceiver.onSipResponseReceived(sip_msg, stat_code, callId);
    }

    /**
     * Header length 3 covers the 2-byte sub-header, which carries the status code in its length
     * slot, plus the call id, so 5 bytes are sent.
     */
    public void sendAck(int statusCode, int callId)
    {
        Log.e("ACK", "ACK Request Ok "+statusCode);
        byte[] buff = new byte[100];

        ByteUtil.byte_write_header(PACKET_SIP, 3, buff, 0);
        ByteUtil.byte_write_header(SIP_METHOD_ACK, statusCode, buff, 2);
        ByteUtil.byte_write_u8(callId, buff, 4);
        transport_send(buff, 5, true);

    }


    /**
     * Returns silently when not connected. Uses the fields from setSipDetails and balanceUrl,
     * which must be set.
     */
    public void register() throws UnsupportedEncodingException {

        if(connected == false)
            return;

        byte buff[] = new byte[1024];

        if(!userName.isEmpty() && !password.isEmpty() && !server_ip.isEmpty()) {

            // Sent base64-encoded after a u16 length at offset 5. Next come a u16 length and the
            // base64 of balanceUrl plus userName, which is the encoding of an empty string when
            // balanceUrl is empty.
            String userDetails = "sip:" + userName+":" + password+"@" + server_ip +"/" + callerId;
            byte[] uDetails = null;
            try {
                uDetails = userDetails.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String encodedUserDetails = Base64.encodeBytes(uDetails, 0, uDetails.length);
            System.out.println(" Encoded Value length "+encodedUserDetails.length());
            byte[] cBytes = null;
            String cUrl = "";
            if(!balanceUrl.isEmpty())
                cUrl = balanceUrl+userName;
            try {

                cBytes = cUrl.getBytes("UTF-8");
            } catch (Exception e) {
                System.out.println("Exception is here "+e);
            }

            System.out.println(" Exception is here "+cUrl);
            String encodedConnUrl = Base64.encodeBytes(cBytes, 0, cBytes.length);
            System.out.println(" Encoded Value of balance Url "+encodedConnUrl);

            byte[] connUrl = encodedConnUrl.getBytes();
             System.out.println(" Len of balance"+encodedConnUrl.length()+"  "+connUrl.length+" ");


             byte[] encodedUser = encodedUserDetails.getBytes();

            ByteUtil.byte_write_header(SIP_METHOD_REGISTER, 0, buff, 2);
            ByteUtil.byte_write_u8(0, buff, 4);
            ByteUtil.byte_write_u16(encodedUserDetails.length(), buff, 5);

            System.arraycopy(encodedUser, 0, buff, 7, encodedUser.length);
            int curPosition = 7+encodedUser.length;

            ByteUtil.byte_write_u16(encodedConnUrl.length(), buff, curPosition);
            curPosition+=2;
            System.arraycopy(connUrl, 0, buff, curPosition, connUrl.length);
            curPosition+=connUrl.length;

             System.out.println(" Total Registration Lenth in >> "+encodedUserDetails.length());

            // For example, a 40-byte encoded user and a 20-byte URL give 7 + 40 + 2 + 20 = 69
            // bytes sent and a header length of 67.
            ByteUtil.byte_write_header(PACKET_SIP, curPosition-2, buff, 0);

            // Cleared before the send, so a fast reply's registration isn't overwritten.
            registerd = false;

            transport_send(buff, curPosition, true);

            // Reports status 100 at once, so the application shows a pending registration before
            // any reply.
            tunnelReceiver.onSipResponseReceived(SIP_METHOD_REGISTER, 100, 0);

            System.out.println("User Name of Registration "+userName+" server Ip"+server_ip+" caller id"+callerId);
        }

    }
    public boolean isRegistered()
    {
        return registerd;
    }



    /**
     * Resends the invite every second, but only while registered, and counts only those resends.
     * After the fifth it gives up and reports a bye with call id 0.
     */
    class InviteTimer extends TimerTask
    {
        String telNo;
        int tryCount = 0;
        public InviteTimer(String telNo)
        {
            this.telNo = telNo;
        }

        @Override
        public void run() {
            if(registerd == false)
                return;
            sipInvite(telNo, true);
            tryCount++;
            if (tryCount >= 5) {
                this.cancel();
                tunnelReceiver.onCallBye(0);
            }
        }

    }

    /**
     * Layout: INVITE sub-header with code 0, call id 0, u16 number length, then the number. Header
     * length is 5+n and 7+n bytes are sent. Numbers up to 93 bytes fit the 100-byte buffer.
     */
    public void sipInvite(String telNo, boolean isTimer) {
        byte[] buff = new byte[100];

        byte[] tBytes = telNo.getBytes();

        ByteUtil.byte_write_header(SIP_METHOD_INVITE, 0, buff, 2);
        ByteUtil.byte_write_u8(0, buff, 4);
        ByteUtil.byte_write_u16(tBytes.length, buff, 5);
        System.arraycopy(tBytes, 0, buff, 7, tBytes.length);

        ByteUtil.byte_write_header(PACKET_SIP, 5+tBytes.length, buff, 0);
        transport_send(buff, 7+tBytes.length, true);

        // Timer resends pass true, so retries never schedule further retry timers.
        if(isTimer == false) {
            inviteTimer = new InviteTimer(telNo);
            timer.schedule(inviteTimer, 1000, 1000);
        }
        // These resets also run on each timed resend, clearing the RTPX batch and the counters
        // sent in pings.
        rtpxCount =0;

        byte_in = 0;
        byte_out = 0;

        System.out.print("Sending invite request to "+telNo);

    }

    /**
     * Resends BYE 200 every second until a matching ACK cancels it. It also stops after its fourth
     * resend, when tryCount reaches 4.
     */
    class AckTimer extends TimerTask
    {
        int callId;
        int tryCount = 0;
        public AckTimer(int callId)
        {
            this.callId = callId;
            tryCount = 0;
        }

        @Override
        public void run() {
            byeCall(callId, 200, true);
            tryCount++;
            if (tryCount > 3) {
                this.cancel();
            }
        }
    }

    /**
     * Status 0 is our own BYE request: ByeCallTimer retries it and invite retries stop. Any other
     * status answers the server's BYE: AckTimer retries it until the ACK arrives. Both use the
     * same 5-byte layout as sendAck.
     */
    public void byeCall(int callId, int statusCode, boolean isTimer) {
        byte[] buff = new byte[100];

        ByteUtil.byte_write_header(SIP_METHOD_BYE, statusCode, buff, 2);
        ByteUtil.byte_write_u8(callId, buff, 4);

        ByteUtil.byte_write_header(PACKET_SIP, 3, buff, 0);
        transport_send(buff, 5, true);

        if(statusCode == 0) {

            if(isTimer == false) {
                byeCallTimer = new ByeCallTimer(callId);
                timer.schedule(byeCallTimer, 1000, 1000);
            }
            if(inviteTimer != null)
                inviteTimer.cancel();
        } else {
            if(isTimer == false) {
                ackTimer = new AckTimer(callId);
                timer.schedule(ackTimer, 1000, 1000);
            }
        }

        System.out.print("Bye  Call  Request "+callId);
    }

    /**
     * Resends our BYE every second while registered, with no retry limit; only a BYE response in
     * sipHandler cancels it.
     */
    class ByeCallTimer extends TimerTask
    {
        int callid;
        public ByeCallTimer(int callid)
        {
            this.callid = callid;
        }

        @Override
        public void run() {
            if(registerd == false)
                return;
            byeCall(callid, 0, true);
        }

    }

    /**
     * The sub-header packs frameCount*256 + callId; for example, 3 frames on call 5 give 773. The
     * header length counts the 2-byte sub-header, and payloadLen+4 bytes are sent from a 512-byte
     * buffer.
     */
    private void sendRtpToTunnel(byte[] payload, int payloadLen, int callId, int frameCount, int tunnelType) {
        byte[] buff = new byte[512];
        ByteUtil.byte_write_header(tunnelType, frameCount*256+callId, buff, 2);

        ByteUtil.byte_write_header(PACKET_AUDIO, payloadLen+2, buff, 0);
        if(payloadLen  > 0)
            System.arraycopy(payload, 0, buff, 4, payloadLen);

        if(tunnelType == TUNNEL_TYPE_SILENCE)
            silenceSend = true;
        else
            silenceSend = false;
        transport_send(buff, payloadLen+4, true);
    }


    /**
     * Each batch starts a new 256-byte buffer with the first frame's u16 sequence, so after the
     * 4-byte headers the sequence lands at offset 4 and frames at 6, as rtpHandeler reads them.
     * For example, three 20-byte frames give rtpxPos 2 + 3*21 = 65 and a 69-byte packet.
     */
    public void sendRtpx(byte[] rtpdata, int len, int callId, int sequence) {
        if (rtpxCount == 0) {
            buffRTPX = new byte[256];
            ByteUtil.byte_write_u16(sequence, buffRTPX, 0);
            rtpxPos = 2;
        }
        ByteUtil.byte_write_u8(len, buffRTPX, rtpxPos);
        rtpxPos++;
        System.arraycopy(rtpdata, 0, buffRTPX, rtpxPos, len);
        rtpxPos += len;
        rtpxCount++;

        if (rtpxCount >= 3) {
            System.out.println("RTPX POSITION ARE  "+rtpxPos+" "+rtpxCount);
            // The call id sent is the one passed with the third frame.
            sendRtpToTunnel(buffRTPX, rtpxPos, callId, rtpxCount, TUNNEL_TYPE_RTPX);
            rtpxCount = 0;
        }
    }



    /**
     * The digit is sent as a single byte, counted as one frame.
     */
    public void sendDTMF(int callId, char dtmf) {
        Log.e("Send DTMF", "Send DTMF From Tunnel Response "+callId +" Digit "+dtmf);
        byte[] buff = new byte[1];
        ByteUtil.byte_write_u8(dtmf, buff, 0);

        sendRtpToTunnel(buff, 1, callId, 1, TUNNEL_TYPE_DTMF);
    }

    public void sendRTPSilence(int callId, int k) {

        // A partial batch of one or two frames is flushed as RTPX in place of silence. Only with
        // no queued frames does an empty 4-byte silence packet go out.
        if (rtpxCount > 0) {
            System.out.println("RTPX POSITION ARE  "+rtpxPos+" "+rtpxCount);
            sendRtpToTunnel(buffRTPX, rtpxPos, callId, rtpxCount, TUNNEL_TYPE_RTPX);
            rtpxCount = 0;
        } else
            sendRtpToTunnel(null, 0, callId, 1, TUNNEL_TYPE_SILENCE);
    }

    class BalanceTimer extends TimerTask
    {
        int opcode;
        String sipIp;
        public BalanceTimer(int opcode, String sipIp)
        {
            this.opcode = opcode;
            this.sipIp = sipIp;
        }

        @Override
        public void run() {
        }
    }

}
