/*
 * Checks Device's framing in its JUNIT_TEST_TAG mode, where frames go through the TestPipe file
 * instead of a socket. One test round-trips a command through txToReader and getNextToHost. The
 * other builds a good frame with Device.buildPayloadBuffer, damages one field at a time, appends
 * it to the pipe and expects an exception that names the broken check.
 */
package com.dordavo.stp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Test;

/**
 * Framing through Device's own JUnit mode, where the connection is the TestPipe file.
 */
public class DeviceFramingTest {

	/**
	 * A connect command carrying the STP version 1 handshake. It is both the round-trip value and
	 * the content of the good frame.
	 */
	private static final StpApi.Command COMMAND = StpApi.Command.newBuilder()
			.setConnect(StpApi.ConnectCommand.newBuilder()
					.setHandShake(StpApi.HandShake.newBuilder().setAPIName("STP").setAPIVersion(1)))
			.build();

	@Test
	public void commandWrittenByTxToReaderIsReadBackByGetNextToHost() throws Exception {
		Device device = new Device(Device.JUNIT_TEST_TAG);
		device.txToReader(COMMAND);
		assertEquals(COMMAND, StpApi.Packet.parseFrom(device.getNextToHost()).getCommand());
		device.stpClose();
	}

	/**
	 * Each frame is a good one with one fault, written behind a fresh Device's back into the pipe.
	 */
	@Test
	public void getNextToHostRefusesBrokenFrames() throws Exception {
		byte[] good = Device.buildPayloadBuffer(StpApi.Packet.newBuilder().setCommand(COMMAND).build().toByteArray());

		// The layout is marker 0..3, version 4, length 5..8, checksum 9, payload, then CRC in the
		// last two bytes. XOR with 0x5A always changes the byte it hits.
		assertRefused(good, 0, "FRAME_MARKER_BYTES");
		assertRefused(good, 4, "VERSION_BYTE");
		assertRefused(good, 9, "Checksum");
		assertRefused(good, good.length - 1, "CRC");

		byte[] tooLong = good.clone();
		int length = Device.MAX_SENSIBLE_FRAME_LENGTH + 1;
		// Only the low three bytes of the big-endian length are rewritten and the checksum is left
		// stale, yet the length-limit message is expected.
		tooLong[6] = (byte) (length >> 16);
		tooLong[7] = (byte) (length >> 8);
		tooLong[8] = (byte) length;
		assertRefused(tooLong, -1, "MAX_SENSIBLE_FRAME_LENGTH");

		// The pipe ends before a frame starts, and inside one.
		assertRefused(new byte[0], -1, "Unable to read payload");
		// Dropping the last byte makes the pipe end inside the CRC.
		assertRefused(Arrays.copyOf(good, good.length - 1), -1, "Unable to read payload");
	}

	private static void assertRefused(byte[] frame, int corruptIndex, String error) throws Exception {
		byte[] bad = frame.clone();
		if (corruptIndex >= 0)
			bad[corruptIndex] ^= 0x5A;
		// The Device is built before the bytes are appended. The empty-pipe case shows it then
		// reads only what comes after.
		Device device = new Device(Device.JUNIT_TEST_TAG);
		Files.write(Paths.get("TestPipe"), bad, StandardOpenOption.APPEND);
		Exception e = assertThrows(Exception.class, device::getNextToHost);
		assertTrue(e.getMessage(), e.getMessage().contains(error));
	}
}
