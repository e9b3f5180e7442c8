package com.dordavo.stp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Device and DebugStreamGrabber against a reader played by the test itself, on the ports that the
 * stand-in reader takes in DeviceJobsTest (surefire runs each test class in a JVM of its own): one
 * that answers a command only after it timed out, and one that streams until the client closes.
 */
public class SlowReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void lateReplyToATimedOutCommandIsNotTakenByTheNext() throws Exception {
		try (ServerSocket server = new ServerSocket(Device.PORT)) {
			FutureTask<Integer> reader = new FutureTask<Integer>(() -> {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					OutputStream out = socket.getOutputStream();
					StandInReader.readFramePayload(in); // the handshake, left unanswered until the next command
					StandInReader.readFramePayload(in);
					out.write(responseFrame(StpApi.Response.newBuilder().setConnect(StpApi.ConnectResp.getDefaultInstance())));
					Thread.sleep(200);
					out.write(responseFrame(StpApi.Response.newBuilder().setGetVersionsReader(StpApi.GetVersionsReaderResp.newBuilder()
							.setVersions(StpApi.Versions.newBuilder().addVersionList(StpApi.Version.getDefaultInstance())))));
					return in.read(); // until the device closes
				}
			});
			new Thread(reader).start();
			Device device = new Device("localhost");

			assertThrows(Device.DeviceException.class, device::handshake);
			assertEquals(3, device.getVersions().size());
			device.stpClose();
			assertEquals(-1, (int) reader.get());
		}
	}

	@Test
	public void closeEndsBothConnectionsWhileTheReaderKeepsStreaming() throws Exception {
		try (ServerSocket server = new ServerSocket(80)) {
			FutureTask<Boolean> reader = new FutureTask<Boolean>(() -> {
				Socket stream = answer(server.accept());
				Socket closing = answer(server.accept());
				return closing.getInputStream().read() == -1 && stream.getInputStream().read() == -1;
			});
			new Thread(reader).start();
			File file = folder.newFile();
			DebugStreamGrabber grabber = new DebugStreamGrabber("localhost", DebugStreamGrabber.StreamType.RDD);
			grabber.startPumperThread(file.getPath());

			grabber.close(100);
			assertTrue(reader.get());
			assertEquals("streaming\n", Files.readString(file.toPath()));
		}
	}

	private static byte[] responseFrame(StpApi.Response.Builder response) {
		return Device.buildPayloadBuffer(StpApi.Packet.newBuilder().setResponse(response).build().toByteArray());
	}

	/**
	 * Reads the request's headers and starts the stream; the client's end shows as -1 within 5 s.
	 */
	private static Socket answer(Socket socket) throws IOException {
		socket.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		while (!in.readLine().isEmpty());
		socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\nstreaming\n".getBytes(StandardCharsets.UTF_8));
		return socket;
	}
}
