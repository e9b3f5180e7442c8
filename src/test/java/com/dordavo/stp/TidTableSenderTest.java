/*
 * Checks that TidTableSender sends one framed update per registered listener. It overrides udpSend
 * to record each buffer instead of sending it. Entries added before any listener go nowhere. The
 * same host added twice gets two frames, so listeners are not deduplicated.
 */
package com.dordavo.stp;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.google.protobuf.ByteString;

public class TidTableSenderTest {

	/**
	 * Records what udpSend is handed: the stand-in reader cannot share UDP Device.PORT with the
	 * sender on one host.
	 */
	@Test
	public void oneFramedUpdateGoesToEachListener() throws Exception {
		List<byte[]> frames = new ArrayList<byte[]>();
		TidTableSender sender = new TidTableSender() {
			@Override
			void udpSend(byte[] buf, InetAddress ip) {
				frames.add(buf);
			}
		};
		StpApi.TIDTableEntries entries = StpApi.TIDTableEntries.newBuilder()
				.addTid(ByteString.copyFrom(new byte[] { (byte) 0xE2, 0x00, 0x34, 0x12 })).build();

		sender.addTidTableEntries(entries);
		assertEquals(0, frames.size());

		sender.addTidTableListener("localhost");
		sender.addTidTableListener("localhost");
		sender.addTidTableEntries(entries);
		assertEquals(2, frames.size());
		for (byte[] frame : frames) {
			// The payload lies between the 10-byte header, which is FORMATTING_LENGTH minus the
			// two CRC bytes, and the trailing CRC.
			byte[] payload = Arrays.copyOfRange(frame, Device.FORMATTING_LENGTH - 2, frame.length - 2);
			assertEquals(entries, StpApi.Packet.parseFrom(payload).getUpdate().getAddTidTableEntries().getTableEntries());
		}
	}
}
