package com.dordavo.stp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

/**
 * A stand-in for the reader device, not a reader: it lets the library run on a machine with no
 * reader. It "sees" the tags given on its command line (TIDs in hex) and serves, on all addresses:
 * the command channel on TCP Device.PORT, TID table updates on UDP Device.PORT, and its own log as
 * the fpga-debug and rdd-stream debug streams on TCP port 80.
 */
public class StandInReader {

	private final List<ByteString> tids = new ArrayList<ByteString>();
	private boolean started = false;
	/** The open debug stream of each HTTP target. */
	private final Map<String, OutputStream> debugStreams = new HashMap<String, OutputStream>();

	public StandInReader(List<String> hexTids) {
		for (String tid : hexTids)
			tids.add(ByteString.copyFrom(HexFormat.of().parseHex(tid)));
	}

	public static void main(String[] args) throws IOException {
		StandInReader reader = new StandInReader(Arrays.asList(args));
		reader.serveCommands();
		reader.serveDebugStreams();
		reader.receiveTidTableUpdates();
	}

	/**
	 * Accepts command connections on a background thread, each served on its own thread.
	 */
	public void serveCommands() throws IOException {
		ServerSocket server = new ServerSocket(Device.PORT);
		startThread(() -> {
			while (true) {
				Socket socket = server.accept();
				startThread(() -> answerCommands(socket));
			}
		});
	}

	/**
	 * Answers GET /cgi-bin/fpga-debug and /cgi-bin/rdd-stream with the log from then on. A new
	 * request for a target ends the stream that target had.
	 */
	public void serveDebugStreams() throws IOException {
		ServerSocket server = new ServerSocket(80);
		startThread(() -> {
			while (true) {
				Socket socket = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String[] requestLine = String.valueOf(in.readLine()).split(" ");
				String header;
				while ((header = in.readLine()) != null && !header.isEmpty()); // the headers are not used
				String target = requestLine.length > 1 ? requestLine[1] : "";
				OutputStream out = socket.getOutputStream();
				if (!target.equals("/cgi-bin/fpga-debug") && !target.equals("/cgi-bin/rdd-stream")) {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
					socket.close();
					continue;
				}
				synchronized (debugStreams) {
					out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n".getBytes(StandardCharsets.UTF_8));
					OutputStream earlier = debugStreams.put(target, out);
					if (earlier != null)
						earlier.close();
				}
			}
		});
	}

	/**
	 * Prints the TID entries of each update that TidTableSender sends. Blocks.
	 */
	public void receiveTidTableUpdates() throws IOException {
		try (DatagramSocket socket = new DatagramSocket(Device.PORT)) {
			byte[] buf = new byte[Device.MAX_SENSIBLE_FRAME_LENGTH + Device.FORMATTING_LENGTH];
			while (true) {
				DatagramPacket datagram = new DatagramPacket(buf, buf.length);
				socket.receive(datagram);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, datagram.getLength()));
				StpApi.Packet packet = StpApi.Packet.parseFrom(readFramePayload(in));
				for (ByteString tid : packet.getUpdate().getAddTidTableEntries().getTableEntries().getTidList())
					System.out.println("TID table entry from " + datagram.getAddress().getHostAddress() + ": " + HexFormat.of().formatHex(tid.toByteArray()));
			}
		}
	}

	private void answerCommands(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		while (true) {
			StpApi.Command command = StpApi.Packet.parseFrom(readFramePayload(in)).getCommand();
			FieldDescriptor kind = command.getAllFields().keySet().iterator().next();
			List<StpApi.Report> reports = new ArrayList<StpApi.Report>();
			String error = answer(command, reports);

			// The response of the same kind as the command, with a reply of success or the error.
			FieldDescriptor respKind = StpApi.Response.getDescriptor().findFieldByName(kind.getName());
			StpApi.Response.Builder response = StpApi.Response.newBuilder();
			Message.Builder resp = response.newBuilderForField(respKind);
			StpApi.Reply.Builder reply = StpApi.Reply.newBuilder().setErrorCode(StpApi.ErrorCode.ERROR_CODE_SUCCESS);
			if (error != null)
				reply.setErrorCode(StpApi.ErrorCode.ERROR_CODE_FAILURE).setErrorString(error);
			resp.setField(resp.getDescriptorForType().findFieldByName("reply"), reply.build());
			if (kind.getName().equals("get_versions_reader"))
				resp.setField(resp.getDescriptorForType().findFieldByName("versions"), StpApi.Versions.newBuilder()
						.addVersionList(StpApi.Version.newBuilder().setIdent("Comp=stand-in reader").setMajor(1)
								.setVersionID(StpApi.VersionType.VERSION_TYPE_READER)).build());
			response.setField(respKind, resp.build());

			log("answered " + kind.getName() + (error == null ? "" : ": " + error));
			out.write(Device.buildPayloadBuffer(StpApi.Packet.newBuilder().setResponse(response).build().toByteArray()));
			for (StpApi.Report report : reports) {
				log("report " + TextFormat.shortDebugString(report));
				out.write(Device.buildPayloadBuffer(StpApi.Packet.newBuilder().setReport(report).build().toByteArray()));
			}
		}
	}

	/**
	 * Carries out one command.
	 *
	 * @param reports Filled with the reports that follow the response
	 * @return The error string, or null on success
	 */
	private synchronized String answer(StpApi.Command command, List<StpApi.Report> reports) {
		if (command.hasConnect()) {
			StpApi.HandShake handShake = command.getConnect().getHandShake();
			if (!handShake.getAPIName().equals("STP") || handShake.getAPIVersion() != 1)
				return "unsupported API " + handShake.getAPIName() + " " + handShake.getAPIVersion();
		} else if (command.hasAddLicenseKey()) {
			return "license key refused";
		} else if (command.hasStart()) {
			if (started)
				return "already started";
			started = true;
			for (ByteString tid : tids)
				reports.add(StpApi.Report.newBuilder().setTagOperationReport(StpApi.TagOperationReport.newBuilder().setTid(tid)).build());
			reports.add(StpApi.Report.newBuilder().setOperationSummaryReport(StpApi.OperationSummaryReport.newBuilder().setTagCount(tids.size())).build());
			reports.add(StpApi.Report.newBuilder().setCartonContentsReport(StpApi.CartonContentsReport.newBuilder().addAllTid(tids)).build());
		} else if (command.hasStop()) {
			if (!started)
				return "already stopped";
			started = false;
		} else if (command.hasEngage() || command.hasDisengage()) {
			String event = command.hasEngage() ? "engage" : "disengage";
			reports.add(StpApi.Report.newBuilder().setDeviceEventReport(StpApi.DeviceEventReport.newBuilder().setEvent(event)).build());
		}
		return null;
	}

	/**
	 * Reads one frame as Device.buildPayloadBuffer lays it out and returns its payload.
	 */
	static byte[] readFramePayload(DataInputStream in) throws IOException {
		in.readFully(new byte[Device.FRAME_MARKER_BYTES.length + 1]); // marker and version
		byte[] payload = new byte[in.readInt()];
		in.readByte(); // length checksum
		in.readFully(payload);
		in.readShort(); // CRC
		return payload;
	}

	/**
	 * Prints a line and writes it to every open debug stream; a stream that fails is dropped.
	 */
	private void log(String line) {
		System.out.println(line);
		synchronized (debugStreams) {
			debugStreams.values().removeIf(stream -> {
				try {
					stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					stream.flush();
					return false;
				} catch (IOException e) {
					return true;
				}
			});
		}
	}

	private interface Task {
		void run() throws IOException;
	}

	private static void startThread(Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) {
				// the connection ended
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
