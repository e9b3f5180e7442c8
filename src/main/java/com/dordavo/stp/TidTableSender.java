package com.dordavo.stp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to send embedded TIDTableEntries to listeners with a specific IP or hostname.
 */
public class TidTableSender {
    private boolean debug;
    private List<InetAddress> tidEntryListeners;
	private DatagramSocket udpSocket;

    public TidTableSender() throws IOException {
    	this.debug = false;
        this.tidEntryListeners = new ArrayList<InetAddress>();
 		// Binding the local port Device.PORT fails if that port is already in use. The timeout
 		// affects only receives, not sends.
 		this.udpSocket = new DatagramSocket(Device.PORT);
 		this.udpSocket.setSoTimeout(1000);
    }

    /**
     * Add an IP address that should receive TIDTableEntries.
     * @param ipOrHost Host or IP address.
     * @throws UnknownHostException 
     */
    public void addTidTableListener(String ipOrHost) throws UnknownHostException {
    	// The name is resolved once, here. Duplicates are not filtered, so a repeated address
    	// receives each packet twice.
    	this.tidEntryListeners.add(InetAddress.getByName(ipOrHost));
    }
    
    /**
     * Add TIDTableEntries to listening readers.
     * @param table_entries TIDTableEntries to send
     * @throws IOException 
     */
    public void addTidTableEntries(StpApi.TIDTableEntries table_entries) throws IOException {
        // With no listeners, no packet is built and nothing is sent.
        if (this.tidEntryListeners.size() == 0) {
            return;
        }
        StpApi.Packet packet = StpApi.Packet
            .newBuilder()
            .setUpdate(StpApi.Update
                       .newBuilder()
                       .setAddTidTableEntries(
                           StpApi.AddTIDTableEntriesCommand
                           .newBuilder()
                           .setTableEntries(table_entries)))
            .build();

        if (this.debug) {
            System.out.println("Update: " + packet.getUpdate());
        }

 		// One framed buffer is built and reused for every listener.
 		byte[] packetBuf = Device.buildPayloadBuffer(packet.toByteArray());

        try {
        	// Only UnknownHostException is caught here. Any other IOException ends the loop and
        	// reaches the caller, so later listeners are skipped.
        	for (InetAddress tidListener : this.tidEntryListeners) {
        		this.udpSend(packetBuf, tidListener);
        	}
        }
		catch (UnknownHostException e) {
			e.printStackTrace();
		}
    }

    /**
     * udpSend
     * @param buf	Buffer to send.
     * @param ip	Inet address of entity.
     * @throws IOException
     */
    void udpSend(byte[] buf, InetAddress ip) throws IOException {
    	// The destination port equals the local bound port, Device.PORT.
    	DatagramPacket dp = new DatagramPacket(buf, buf.length, ip, Device.PORT);
    	//Send the packet
    	this.udpSocket.send(dp);
    }

    /**
     * Closes the UDP socket, so the port is free for another TidTableSender.
     */
    public void close() {
        this.udpSocket.close();
    }

    /**
     * setDebug
     * @param debug		Set debug flag (used for printing).
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
