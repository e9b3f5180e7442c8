/*
 * Runs one session against a reader named on the command line. An rdd debug-stream pump writes to
 * rdd-stream.txt first, so the commands that follow show up in that file. The program then
 * handshakes, prints the versions, registers a listener for each of the four report kinds and runs
 * start and stop one second apart. It tries the license key and, if a TID host is given, sends it
 * the TIDs. The grabber is closed before the device.
 */
package com.dordavo.stp.example;

import java.util.HexFormat;

import com.dordavo.stp.DebugStreamGrabber;
import com.dordavo.stp.Device;
import com.dordavo.stp.StpApi;
import com.dordavo.stp.TidTableSender;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;

/**
 * Runs the library's jobs against one reader:
 * Example READER_HOST LICENSE_KEY [TID_HOST TID...], with TIDs in hex.
 * The reader's rdd-stream is saved to rdd-stream.txt while it runs.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With fewer than the two required arguments the program prints usage and exits with
		// status 2 before opening any connection.
		if (args.length < 2) {
			System.err.println("usage: Example READER_HOST LICENSE_KEY [TID_HOST TID...]");
			System.exit(2);
		}
		String host = args[0];

		DebugStreamGrabber grabber = new DebugStreamGrabber(host, DebugStreamGrabber.StreamType.RDD);
		grabber.startPumperThread("rdd-stream.txt");

		Device device = new Device(host);
		device.handshake();
		for (StpApi.Version version : device.getVersions())
			System.out.println("Version: " + TextFormat.shortDebugString(version));

		// The listeners are registered before start, so the reports that follow start reach them.
		device.addTagOperationReportListener(report -> System.out.println("Tag operation report: tid="
				+ HexFormat.of().formatHex(report.getTid().toByteArray())));
		device.addOperationSummaryReportListener(report -> System.out.println("Operation summary report: "
				+ TextFormat.shortDebugString(report)));
		device.addCartonContentsReportListener(report -> System.out.println("Carton contents report: "
				+ report.getTidCount() + " tags"));
		device.addDeviceEventReportListener(report -> System.out.println("Device event report: "
				+ TextFormat.shortDebugString(report)));
		device.start();
		// The one-second wait is the only time the listeners get to print reports before stop is
		// sent.
		Thread.sleep(1000);
		device.stop();

		// A refused key arrives as a DeviceException; its message is printed and the run goes on.
		try {
			device.runAddLicenseKeyCommand(StpApi.AddLicenseKeyCommand.newBuilder().setKey(args[1]).build());
			System.out.println("License key accepted");
		} catch (Device.DeviceException e) {
			System.out.println(e.getMessage());
		}

		// args[2] is the TID host and TIDs start at index 3, so with exactly three arguments an
		// empty table is sent. For "r k h e280" one entry of two bytes, e2 80, is sent. An
		// odd-length or non-hex TID makes parseHex throw.
		if (args.length > 2) {
			StpApi.TIDTableEntries.Builder entries = StpApi.TIDTableEntries.newBuilder();
			for (int i = 3; i < args.length; i++)
				entries.addTid(ByteString.copyFrom(HexFormat.of().parseHex(args[i])));
			TidTableSender sender = new TidTableSender();
			sender.addTidTableListener(args[2]);
			sender.addTidTableEntries(entries.build());
			System.out.println("Sent " + entries.getTidCount() + " TID table entries to " + args[2]);
			sender.close();
		}

		grabber.close(500);
		device.stpClose();
	}
}
