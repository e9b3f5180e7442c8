/*
 * Connects to a device over TCP and exchanges protobuf Packets with it, each wrapped in a frame
 * that carries a marker, a version byte, a checksummed length and a CRC. A caller thread sends one
 * Command and blocks on a shared lock until the DeviceReader thread parses a Response of the same
 * kind and wakes it. The same reader puts Reports on a bounded queue, and the ReportsConsumer
 * thread hands them to the registered listeners. Both threads start in the constructor, and
 * stpClose interrupts the consumer before closing the connection.
 */
package com.dordavo.stp;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Device {

	/**
	 * Kept so stpClose can interrupt and join it; it stays null in JUnit test mode, where no
	 * thread is started.
	 */
	private Thread reportsThread; // consumes asynchronous reports for clients
	/**
	 * Written by the DeviceReader thread and read and cleared by the waiting command thread,
	 * always while holding lock.
	 */
	private StpApi.Response response = null; // single set of Responses - only
											// one command in progress at a time
	private final Object lock = new Object(); // lock to get wait and notifyAll
												// right
	private final int MAX_READER_WAIT_MS = 5 * 1000; // bail out if we never get
														// a response within 5
														// sec
	private final int BLOCKING_QUEUE_SIZE = 2048;
	/**
	 * Read by the reader and consumer threads to decide whether to print each Response and Report.
	 */
	private boolean debug = false;

	/**
	 * Bounded hand-off from the reader thread to the consumer thread; null in JUnit test mode.
	 */
	private BlockingQueue<StpApi.Report> reportsQueue;
	private TcpIpCommunication comm;
	
	// Allows test cases to instantiate Device object without launching threads
	public static final String JUNIT_TEST_TAG = "_JUNIT_TEST_TAG";

	// Protocol constants
	protected static int PORT = 49370;
	/**
	 * Every frame starts with these four bytes, and getNextToHost rejects a frame unless all four
	 * match in order.
	 */
	protected static byte[] FRAME_MARKER_BYTES = { 0x69, 0x6d, 0x70, 0x21 }; // imp!
	protected static byte VERSION_BYTE = 0x01;
	/**
	 * 4 marker bytes + 1 version byte + 4 length bytes + 1 length checksum + 2 CRC bytes = 12.
	 */
	protected static byte FORMATTING_LENGTH = 12; // number of all non-payload bytes
	/**
	 * 65536 bytes; a received length above this is rejected before any payload is read.
	 */
	protected static int MAX_SENSIBLE_FRAME_LENGTH = 64 * 1024; // no messages
																// should be
																// larger than
																// this, it is
																// likely an
																// error on our
																// part.
	
	final String API_VERSION_STR = "1"; // reported by getVersions()
	
	/**
	 * One list per report kind; ReportsConsumer iterates these while add and remove calls can come
	 * from other threads.
	 */
	private List<OperationSummaryReportListener> operationSummaryReportListeners;
	private List<TagOperationReportListener> tagOperationReportListeners;
	private List<DeviceEventReportListener> deviceEventReportListeners;
	private List<CartonContentsReportListener> cartonContentsReportListeners;

	// Constructor - connects to the device
	public Device(final String ipOrHost, final int timeoutMS) throws IOException  {
		
		// Opens the connection first, so a failed connection throws before any list or thread is
		// created.
		try {
			comm = new TcpIpCommunication(ipOrHost, timeoutMS);
			
			// These must be turned into synchronized lists 
			// otherwise we get concurrent modification exceptions
			// They are made before the threads start, as a report can arrive at once.
			operationSummaryReportListeners = Collections
					.synchronizedList(new ArrayList<OperationSummaryReportListener>());
			tagOperationReportListeners = Collections
					.synchronizedList(new ArrayList<TagOperationReportListener>());
			deviceEventReportListeners = Collections
					.synchronizedList(new ArrayList<DeviceEventReportListener>());
			cartonContentsReportListeners = Collections
					.synchronizedList(new ArrayList<CartonContentsReportListener>());
			
			// Make sure we are not in junit test mode. If we are, the reportsQueue will be null and the threads won't
			// be started. This allows us to run some Device tests without initializing the threads.
			if (!comm.isjUnitTest()) { 
				// Capacity 2048; once it is full, the reader blocks in put until the consumer
				// takes a report.
				reportsQueue = new ArrayBlockingQueue<StpApi.Report>(BLOCKING_QUEUE_SIZE);
				
				// The consumer is started before the reader, so the queue already has a taker when
				// the first report arrives.
				reportsThread = new Thread(new ReportsConsumer());
				reportsThread.start();
				// The reader thread is not kept in a field, so stpClose has no handle to interrupt
				// it.
				new Thread(new DeviceReader()).start();
			}
			
			
		} catch (IOException e) {
			// The exception is printed and then rethrown unchanged to the caller.
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Uses a 1000 ms timeout for the connection.
	 */
	public Device(final String ipOrHost) throws IOException  {
		this(ipOrHost, 1000);
	}
	

	
	/**
	 * Builds a whole frame, not just the payload: marker, version, 4-byte big-endian length,
	 * length checksum, the payload itself, and a 2-byte big-endian CRC. For a 300-byte payload the
	 * length bytes are 00 00 01 2C and the frame is 312 bytes long.
	 */
	public static byte[] buildPayloadBuffer(byte[] payloadBytes) {
		// calculate payload length first 4 bytes of payload is length of payload
		int payloadLength = payloadBytes.length;
		byte[] lengthBytes = new byte[4];
		lengthBytes[0] = (byte) (0xff & (payloadLength >> 24));
		lengthBytes[1] = (byte) (0xff & (payloadLength >> 16));
		lengthBytes[2] = (byte) (0xff & (payloadLength >> 8));
		lengthBytes[3] = (byte) (0xff & (payloadLength & 0xFF));

		// The checksum covers only the four length bytes, so the receiver can check the length
		// before it reads the payload.
		byte lengthChecksumByte = Helpers.calculateChecksum(lengthBytes); // store this in payload

		// calculate CRC of protobuf Payload, separate out into 2 bytes (big endian)
		int crc = Helpers.calculateCrc(payloadBytes);

		// Only the low 16 bits of the CRC are sent, high byte first; getNextToHost rebuilds the
		// value the same way.
		byte[] crcBytes = new byte[2];
		crcBytes[0] = (byte) (0xff & (crc >> 8));
		crcBytes[1] = (byte) (0xff & (crc & 0xFF));
		
		// Sized to hold exactly the twelve formatting bytes plus the payload, so index ends at
		// frame.length.
		byte[] frame = new byte[payloadBytes.length + FORMATTING_LENGTH];

		int index = 0;

		for (int i = 0; i < FRAME_MARKER_BYTES.length; i++)
			frame[index++] = FRAME_MARKER_BYTES[i];
		frame[index++] = VERSION_BYTE;
		for (int i = 0; i < lengthBytes.length; i++)
			frame[index++] = lengthBytes[i];
		frame[index++] = lengthChecksumByte;
		for (int i = 0; i < payloadBytes.length; i++)
			frame[index++] = payloadBytes[i];
		for (int i = 0; i < crcBytes.length; i++)
			frame[index++] = crcBytes[i];
		
		return frame;
	}

	
	/**
	 * The Command is wrapped in a Packet because the reader parses every incoming frame as a
	 * Packet too.
	 */
	protected void txToReader(StpApi.Command command) throws IOException {

		// wrap in a Packet for the wire
		StpApi.Packet packet = StpApi.Packet.newBuilder().setCommand(command).build();
		byte[] packetBytes = packet.toByteArray();
		
		// build the payload bytes
		byte[] payload = buildPayloadBuffer(packetBytes);

		comm.write(payload);
	}

	// blocking receive format errors, CRC errors, etc = bad bytes
	protected byte[] getNextToHost() throws BadBytesReceivedException, IOException {

		// Reads the frame fields strictly in wire order and throws BadBytesReceivedException at
		// the first field that does not check out. Nothing is resynchronised, so the bytes read so
		// far are consumed.
		byte[] markerBytes = comm.read(FRAME_MARKER_BYTES.length);
		for (int i = 0; i < FRAME_MARKER_BYTES.length; i++)
			if (markerBytes[i] != FRAME_MARKER_BYTES[i])
				throw new BadBytesReceivedException("GetNextToHost: FRAME_MARKER_BYTES error");
		
		byte[] versionByte = comm.read(1);
		if (versionByte[0] != VERSION_BYTE)
			throw new BadBytesReceivedException("GetNextToHost: VERSION_BYTE error");

		byte[] lengthBytes = comm.read(4);
		// Big-endian decode of the length. For example, bytes 00 00 01 2C give 0*16777216 +
		// 0*65536 + 1*256 + 44 = 300.
		int length = (lengthBytes[0]&0xFF) * 256 * 256 * 256 + (lengthBytes[1]&0xFF) * 256 * 256
				+ (lengthBytes[2]&0xFF) * 256 + (lengthBytes[3]&0xFF);
		
		// The size limit is checked before the checksum, so an oversized length is rejected
		// without reading the checksum byte.
		if (length > MAX_SENSIBLE_FRAME_LENGTH) {
			throw new BadBytesReceivedException("GetNextToHost: MAX_SENSIBLE_FRAME_LENGTH error");
		}

		byte lengthChecksum[] = comm.read(1);

		// The checksum is recomputed over the same four raw length bytes the sender used in
		// buildPayloadBuffer.
		if (lengthChecksum[0] != Helpers.calculateChecksum(lengthBytes)) {
			throw new BadBytesReceivedException("GetNextToHost: Checksum error");
		}

		// The payload is read only after the length has passed both checks.
		byte[] payloadBytes = comm.read(length);

		byte crcBytes[] = comm.read(2);
		// Rebuilds the 16-bit CRC from its two big-endian bytes, so bytes 12 34 give 0x1234.
		int crc = (crcBytes[0]&0xFF) * 256 + (crcBytes[1]&0xFF);
		
		if (crc != Helpers.calculateCrc(payloadBytes))  {
			throw new BadBytesReceivedException("GetNextToHost: CRC Error");
		}
		
		return(payloadBytes);
	}
	
	
	/**
	 * Sends one command and blocks up to MAX_READER_WAIT_MS for its Response. Throws
	 * DeviceException when the command cannot be sent, on timeout, or when the reply carries a
	 * non-success error code.
	 */
	private StpApi.Response sendCommandWaitForResponse(StpApi.Command command) throws DeviceException  {
	
		// Stays null unless a matching reply arrives in time; a null value after the wait becomes
		// a DeviceException.
		StpApi.Response ret = null;	
		
		// lock.wait releases lock while waiting, which lets the reader enter its own synchronized
		// block, store the reply and call notifyAll.
		synchronized(lock) {
			// A reply stored after an earlier command timed out is not this command's.
			response = null;
			// Sends the commands to the device.
			try {
				this.txToReader(command);
			} catch (IOException e) {
				throw new DeviceException(e.toString(), command.toString());
			}
			// Waits until a response of this command's kind is received. One of another kind
			// answers an earlier command that timed out, and is dropped.
			try {
				// The deadline is fixed once, and each pass waits only for the time left. For
				// example, if a reply of the wrong kind arrives after 1200 ms, it is dropped and
				// the next wait is about 3800 ms. The loop also absorbs wakeups that bring no
				// reply.
				long waitMS = MAX_READER_WAIT_MS;
				long endMS = System.currentTimeMillis() + waitMS;
				while (ret == null && waitMS > 0) {
					lock.wait(waitMS);
					if (response != null && isReplyTo(response, command))
						ret = response;
					// Cleared on every pass, so a rejected reply cannot be matched on a later
					// pass.
					response = null;
					waitMS = endMS - System.currentTimeMillis();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Covers a timeout, an interrupt while waiting, and a send that brought no reply of the
		// right kind.
		if (ret == null) {
			throw new DeviceException("Error: Command repsonse is null.", command.toString());
		}
		
		// Check the ret value for errors and throw an exception if one occurs.
		if (ret.hasConnect() && ret.getConnect().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getConnect().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasGetVersionsReader() && ret.getGetVersionsReader().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getGetVersionsReader().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasStart() && ret.getStart().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getStart().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasStop() && ret.getStop().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getStop().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasSetDeviceConfig() && ret.getSetDeviceConfig().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getSetDeviceConfig().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasGetDeviceConfig() && ret.getGetDeviceConfig().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getGetDeviceConfig().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasSetAntennaConfig() && ret.getSetAntennaConfig().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getSetAntennaConfig().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasGetAntennaConfig() && ret.getGetAntennaConfig().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getGetAntennaConfig().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasEngage() && ret.getEngage().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getEngage().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasDisengage() && ret.getDisengage().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getDisengage().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasSetOperationResultGpo() && ret.getSetOperationResultGpo().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getSetOperationResultGpo().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasAddSerializationJob() && ret.getAddSerializationJob().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getAddSerializationJob().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasRemoveSerializationJob() && ret.getRemoveSerializationJob().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getRemoveSerializationJob().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasAddTidTableEntries() && ret.getAddTidTableEntries().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getAddTidTableEntries().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasAddOrderedListEntries() && ret.getAddOrderedListEntries().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getAddOrderedListEntries().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasSetInventoryJob() && ret.getSetInventoryJob().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getSetInventoryJob().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasSetCartonContentsJob() && ret.getSetCartonContentsJob().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getSetCartonContentsJob().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasGetOperationData() && ret.getGetOperationData().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getGetOperationData().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasAddLicenseKey() && ret.getAddLicenseKey().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getAddLicenseKey().getReply().getErrorString(), command.toString());
		}
		else if (ret.hasGetDeviceState() && ret.getGetDeviceState().getReply().getErrorCode() != StpApi.ErrorCode.ERROR_CODE_SUCCESS) {
			throw new DeviceException(ret.getGetDeviceState().getReply().getErrorString(), command.toString());
		}
		
		// The chain above inspects only the first reply kind it finds set, and throws with that
		// kind's error string when its code is not success. Reaching this line means that check
		// passed or no listed kind was present.
		return ret;
	}
	
	/**
	 * A reply answers a command when it holds the field of the command's kind, as the
	 * run...Command methods read it.
	 */
	private static boolean isReplyTo(StpApi.Response reply, StpApi.Command command) {
		// Loops over the fields set in the Command and looks up the Response field with the same
		// name. For example, a Command with start set matches only a reply that has start. A
		// Command with no field set makes the loop empty, so any reply matches.
		for (FieldDescriptor kind : command.getAllFields().keySet())
			if (!reply.hasField(StpApi.Response.getDescriptor().findFieldByName(kind.getName())))
				return false;
		return true;
	}
	
	
	// Turns debug output on or off.
	public void setDebug(boolean on) 
	{
		// Takes effect on the next Response or Report that the worker threads print.
		this.debug = on;
	}
	
	
	// Closes the connection and any other clean up. 
	public void stpClose () {
		
		// Stops only the report consumer. Reports still queued are not dispatched, because the
		// interrupt makes the next take() throw at once.
		// JUnit test mode has no consumer.
		if (reportsThread != null) {
			// Interrupting makes take() throw InterruptedException, which ends the consumer's
			// loop.
			reportsThread.interrupt();
			try {
				// Waits until the consumer has finished any listener call in progress before the
				// connection is closed.
				reportsThread.join();
			} catch (InterruptedException e) {
				// swallow
			}
		}
		
		// Gives any last bytes a short time to go out before the socket is closed.
		Helpers.sleepMS(200); // let buffers flush and any possible last bytes go out
		
		// Closing the connection is the only step here that reaches the reader thread, through a
		// failure of its next read.
		comm.Close();
	     
	}

	// Reads frames from the device; responses wake the waiting command, reports are queued
	private class DeviceReader implements Runnable {
		public DeviceReader() {
		}

		/**
		 * Loops while the thread is not interrupted. A frame that fails to parse as a Packet is
		 * logged and skipped. A bad frame ends the loop and stops the thread, and after that no
		 * response or report is delivered. An IOException also ends the thread, and is logged only
		 * while the socket is still set.
		 */
		@Override
		public void run() {

			try {
				try {
					while(!Thread.currentThread().isInterrupted()) 	// first order of business
					{
						// Blocks until a full frame has arrived and passed the marker, version,
						// length and CRC checks.
						byte buffer[] = getNextToHost();
						
						StpApi.Packet packet = null;

							try {
								// parsePartialFrom does not check that required fields are set, so
								// a partly filled Packet is still routed.
								packet = StpApi.Packet.getDefaultInstance().getParserForType()
										.parsePartialFrom(buffer); // throws InvalidProtocolBufferException
								if(packet.hasResponse()) {
									// Setting response and calling notifyAll inside lock means the
									// notify cannot fall between the waiter's check and its call
									// to wait.
									synchronized (lock) { 	// to avoid "notify" that doesn't wake up waiting thread
										// This overwrites any reply not yet taken; the waiting
										// command then checks it with isReplyTo.
										response = packet.getResponse();
										lock.notifyAll();
									
										if (debug) {
											System.out.println("Response: " + response);
										}
									}
								} else if(packet.hasReport()) {
									try {
										// If listeners are slow and the queue fills, this put
										// blocks the reader, so Responses wait as well and a
										// pending command can time out.
										reportsQueue.put(packet.getReport()); // blocks until space to add (ArrayBlockingQueue)
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									// The frame is logged and skipped, and reading continues with
									// the next frame.
									System.out.println("ERROR: neither response nor report received!");
								}
							} catch (InvalidProtocolBufferException e)
							{
								// Only a protobuf parse error lets the loop continue; the frame
								// was already checked at byte level.
								System.out.println("DeviceReader InvalidProtocolBufferException: " + e.getMessage());
							} // we only eat this one
					}
				} catch (BadBytesReceivedException e)  {
					// The loop is left and the thread ends without further reads.
					System.out.println("Fatal Error BadBytesReceivedException: " + e.getMessage());
				}
			} catch ( IOException e) {
				
				// A null socket is taken to mean the connection was closed on purpose, so nothing
				// is printed.
				if(comm.getSocket() != null) // error when this is null means socket has been closed already, fine
					System.out.println("DeviceReader IOException: " + e.getMessage());
			}
			
		}
	}

	/**
	 * Runs every listener callback on its own single thread, one report at a time, in queue order.
	 * A listener that blocks holds up every later report.
	 */
	private class ReportsConsumer implements Runnable {
		public ReportsConsumer() {
		}

		public void run() {
			try {
				while (true) {
					// take() blocks while the queue is empty, and its InterruptedException from
					// stpClose is the only way out of the loop.
					consume(reportsQueue.take());
				}
			} catch (InterruptedException ex) {
			}
		}

		/**
		 * Each kind is tested separately rather than with else-if, so one Report carrying several
		 * kinds reaches each set of listeners. A listener added twice is called twice.
		 */
		void consume(StpApi.Report report) {
			if (debug) {
				System.out.println("Report: " + report);
			}
			if(report.hasOperationSummaryReport()) {
				// Iterating a synchronized list needs its own lock held. Holding it makes add and
				// remove calls from other threads wait until this dispatch ends.
				synchronized(operationSummaryReportListeners){
					for (OperationSummaryReportListener listener : operationSummaryReportListeners)
						listener.reportEvent(report.getOperationSummaryReport());
				}
			}
			if(report.hasTagOperationReport()) {
				synchronized(tagOperationReportListeners) {
					for (TagOperationReportListener listener : tagOperationReportListeners)
						listener.reportEvent(report.getTagOperationReport());
				}
			}
			if(report.hasDeviceEventReport()) {
				synchronized(deviceEventReportListeners) {
					for (DeviceEventReportListener listener : deviceEventReportListeners)
						listener.reportEvent(report.getDeviceEventReport());
				}
			}
			if(report.hasCartonContentsReport()) {
				synchronized(cartonContentsReportListeners){
					for (CartonContentsReportListener listener : cartonContentsReportListeners)
						listener.reportEvent(report.getCartonContentsReport());			
				}
			}
		}
	}
	
	
	 // only Device.java can throw these
	private class BadBytesReceivedException extends Exception {
		BadBytesReceivedException(String s) {
			super(s);
		}
	}
	
	/**
	 * Non-static, so it is created only through a Device instance. The message is the error text,
	 * a CRLF line break, then command= and the command's toString.
	 */
	public class DeviceException extends Exception {
		DeviceException (String error, String cmd) {
			super("Device Exception: "+error+"\r\ncommand="+cmd);
		}
	}
	
	// Wraps sendCommandWaitForResponse
		public StpApi.ConnectResp handshake() throws DeviceException {
			// Sends a Connect command whose handshake names the API as STP, version 1, and returns
			// the Connect part of the reply.
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setConnect(StpApi.ConnectCommand.newBuilder().setHandShake(StpApi.HandShake.newBuilder().setAPIName("STP").setAPIVersion(1)).build()).build())).getConnect();
		}
		
		// convenience method for applications to get a list of versions
		public List<StpApi.Version> getVersions() throws DeviceException {
			
			// The device's own versions are copied first, and the two host-side entries are
			// appended after them.
			StpApi.Versions versions = this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setGetVersionsReader(StpApi.GetVersionsReaderCommand.newBuilder().setReserved(true).build()).build())).getGetVersionsReader().getVersions();

			List<StpApi.Version> vlist = new ArrayList<StpApi.Version>();
			for (StpApi.Version v: versions.getVersionListList()) {
				vlist.add(v);
			}
			String IDENT_DATA = "Comp=dordavo_api";
			// kdkVersion() supplies the value, which buildVersionFromString splits as major 2,
			// minor 7, maintenance 11, build 240.
			vlist.add(buildVersionFromString(kdkVersion(), StpApi.VersionType.VERSION_TYPE_KODIAK_HOST, IDENT_DATA));
			vlist.add(buildVersionFromString(API_VERSION_STR, StpApi.VersionType.VERSION_TYPE_API_HOST, IDENT_DATA));
			return(vlist);
		}
		
		/**
		 * Text after a single dash becomes a Label entry in ident, and the part before it is split
		 * on dots. For example, 1.2-rc gives major 1, minor 2 and ;Label=rc. A string with more
		 * than one dash gets no label.
		 */
		private StpApi.Version buildVersionFromString(String versionString, StpApi.VersionType versionType, String identData) {
			String ident = identData;
			String[] identParsing = versionString.split("-");
			
			if (identParsing.length == 2) {
				ident += ";Label="+identParsing[1];
			}
			// Dot is escaped because split takes a regular expression.
			String[] versionParsing = identParsing[0].split("\\.");
			
			int build=0, maintenance=0, minor=0, major=0;
			
			// Each case falls through to the lower fields, so the number of parts sets how many
			// fields are filled. With more than four parts no case matches and all four fields
			// stay 0. A part that is not a number throws NumberFormatException.
			switch (versionParsing.length) {
				 	// fall-through here by design:
					case 4: build       = Integer.parseInt(versionParsing[3]);
					case 3: maintenance = Integer.parseInt(versionParsing[2]);
				    case 2: minor       = Integer.parseInt(versionParsing[1]);
					case 1: major       = Integer.parseInt(versionParsing[0]);
			} // end switch

			return StpApi.Version.newBuilder()
					.setIdent(ident)
					.setBuild(build)
					.setMaintenance(maintenance)
					.setMinor(minor)
					.setMajor(major)
					.setVersionID(versionType)
					.build();
		}

		
		// Convenience wrappers around the run...Command methods; they throw a DeviceException on error.
		public StpApi.StartResp start() throws DeviceException {
			// Each of these sends an empty command of its kind; any error comes from the reply
			// check in sendCommandWaitForResponse.
			return runStartCommand(StpApi.StartCommand.newBuilder().build()); // no parameters needed
		}
		
		public StpApi.StopResp stop() throws DeviceException {
			return runStopCommand(StpApi.StopCommand.newBuilder().build()); // no parameters needed
		}
		
		public StpApi.EngageResp engage() throws DeviceException {
			return runEngageCommand(StpApi.EngageCommand.newBuilder().build()); // no parameters needed
		}
		
		public StpApi.DisengageResp disengage() throws DeviceException {
			return runDisengageCommand(StpApi.DisengageCommand.newBuilder().build()); // no parameters needed
		}
		
		
		// Public command methods for the API
		
		public StpApi.ConnectResp runConnectCommand(StpApi.ConnectCommand cmd) throws DeviceException {
			// Each run method puts cmd into the Command field of its kind, waits for the reply,
			// and returns the same-named part of the Response. isReplyTo has already checked that
			// this part is set.
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setConnect(cmd).build())).getConnect();
		}
		
		public StpApi.GetVersionsReaderResp runGetVersionsReaderCommand(StpApi.GetVersionsReaderCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setGetVersionsReader(cmd).build())).getGetVersionsReader();
		}
		
		public StpApi.StartResp runStartCommand(StpApi.StartCommand cmd) throws DeviceException {
					return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setStart(cmd)).build()).getStart();
		}
		
		public StpApi.StopResp runStopCommand(StpApi.StopCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setStop(cmd)).build()).getStop();
		}
		
		public StpApi.SetDeviceConfigResp runSetDeviceConfigCommand(StpApi.SetDeviceConfigCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setSetDeviceConfig(cmd)).build()).getSetDeviceConfig();
		}
		
		public StpApi.GetDeviceConfigResp runGetDeviceConfigCommand(StpApi.GetDeviceConfigCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setGetDeviceConfig(cmd)).build()).getGetDeviceConfig();
		}
		
		public StpApi.SetAntennaConfigResp runSetAntennaConfigCommand(StpApi.SetAntennaConfigCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setSetAntennaConfig(cmd)).build()).getSetAntennaConfig();
		}
		
		public StpApi.GetAntennaConfigResp runGetAntennaConfigCommand(StpApi.GetAntennaConfigCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setGetAntennaConfig(cmd)).build()).getGetAntennaConfig();
		}
		
		public StpApi.EngageResp runEngageCommand(StpApi.EngageCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setEngage(cmd)).build()).getEngage();
		}
		
		public StpApi.DisengageResp runDisengageCommand(StpApi.DisengageCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setDisengage(cmd)).build()).getDisengage();
		}
		
		public StpApi.SetOperationResultGPOResp runSetOperationResultGPOCommand(StpApi.SetOperationResultGPOCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setSetOperationResultGpo(cmd)).build()).getSetOperationResultGpo();
		}
		
		public StpApi.AddSerializationJobResp runAddSerializationJobCommand(StpApi.AddSerializationJobCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setAddSerializationJob(cmd)).build()).getAddSerializationJob();
		}
		
		public StpApi.RemoveSerializationJobResp runRemoveSerializationJobCommand(StpApi.RemoveSerializationJobCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setRemoveSerializationJob(cmd)).build()).getRemoveSerializationJob();
		}
		
		public StpApi.AddTIDTableEntriesResp runAddTIDTableEntriesCommand(StpApi.AddTIDTableEntriesCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setAddTidTableEntries(cmd)).build()).getAddTidTableEntries();
		}
		
		public StpApi.AddOrderedListEntriesResp runAddOrderedListEntriesCommand(StpApi.AddOrderedListEntriesCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setAddOrderedListEntries(cmd)).build()).getAddOrderedListEntries();
		}
		
		public StpApi.SetInventoryJobResp runSetInventoryJobCommand(StpApi.SetInventoryJobCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setSetInventoryJob(cmd)).build()).getSetInventoryJob();
		}
		
		public StpApi.SetCartonContentsJobResp runSetCartonContentsJobCommand(StpApi.SetCartonContentsJobCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setSetCartonContentsJob(cmd)).build()).getSetCartonContentsJob();
		}
		
		public StpApi.GetOperationDataResp runGetOperationDataCommand(StpApi.GetOperationDataCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setGetOperationData(cmd)).build()).getGetOperationData();
		}
		
		public StpApi.AddLicenseKeyResp runAddLicenseKeyCommand(StpApi.AddLicenseKeyCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setAddLicenseKey(cmd)).build()).getAddLicenseKey();
		}
		
		public StpApi.GetDeviceStateResp runGetDeviceStateCommand(StpApi.GetDeviceStateCommand cmd) throws DeviceException {
			return this.sendCommandWaitForResponse((StpApi.Command.newBuilder().setGetDeviceState(cmd)).build()).getGetDeviceState();
		}
		
		/**
		 * Each listener interface is called on the ReportsConsumer thread, with the part of a
		 * Report that matches it.
		 */
		public static interface OperationSummaryReportListener {
			// Called when data needs to be processed
			public void reportEvent(StpApi.OperationSummaryReport report);
		}
		
		public static interface TagOperationReportListener {
			// Called when data needs to be processed
			public void reportEvent(StpApi.TagOperationReport report);
		}
		
		public static interface DeviceEventReportListener {
			// Called when data needs to be processed
			public void reportEvent(StpApi.DeviceEventReport report);
		}
		
		public static interface CartonContentsReportListener {
			// Called when data needs to be processed
			public void reportEvent(StpApi.CartonContentsReport report);
		}
		
		/**
		 * Can be called at any time, even while reports are being dispatched; the call waits until
		 * the current dispatch to this list ends.
		 */
		public void addOperationSummaryReportListener(
				OperationSummaryReportListener listener) {
			operationSummaryReportListeners.add(listener);
		}
		
		public void removeOperationSummaryReportListener(
				OperationSummaryReportListener listener) {
			// Removes the first listener that is equal to the argument. If there is none, nothing
			// changes.
			operationSummaryReportListeners.remove(listener);
		}
		
		public void addTagOperationReportListener(
				TagOperationReportListener listener) {
			tagOperationReportListeners.add(listener);
		}
		
		public void removeTagOperationReportListener(
				TagOperationReportListener listener) {
			tagOperationReportListeners.remove(listener);
		}
		
		public void addDeviceEventReportListener(
				DeviceEventReportListener listener) {
			deviceEventReportListeners.add(listener);
		}
		
		public void removeDeviceEventReportListener(
				DeviceEventReportListener listener) {
			deviceEventReportListeners.remove(listener);
		}
		
		public void addCartonContentsReportListener(
				CartonContentsReportListener listener) {
			cartonContentsReportListeners.add(listener);
		}
		
		public void removeCartonContentsReportListener(
				CartonContentsReportListener listener) {
			cartonContentsReportListeners.remove(listener);
		}
		
		/**
		 * A fixed string, parsed in getVersions into the host version entry.
		 */
		public String kdkVersion() {
			// reported by getVersions()
			return("2.7.11.240");
		}
}
