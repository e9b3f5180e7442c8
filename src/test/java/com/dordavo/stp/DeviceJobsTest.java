/*
 * Runs Device and DebugStreamGrabber against a StandInReader that is started once for the class
 * and sees two TIDs. Its daemon threads keep the command port and port 80 bound for the rest of
 * the JVM. Each test opens its own Device to localhost and closes it afterwards. All tests share
 * the reader's started flag, and only the report test sends start, then stop.
 */
package com.dordavo.stp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of Device and DebugStreamGrabber, against the stand-in reader on this machine.
 */
public class DeviceJobsTest {

	/**
	 * The reader sends one tag report per TID in this list's order, which the expected report
	 * sequence relies on.
	 */
	private static final List<String> TIDS = Arrays.asList("e28011602000a1b2", "e27cc46d11e73dfb");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Device device;

	@BeforeClass
	public static void startStandInReader() throws Exception {
		// Both serve methods return once their accept threads run, so setup does not block.
		StandInReader reader = new StandInReader(TIDS);
		reader.serveCommands();
		reader.serveDebugStreams();
	}

	@Before
	public void connect() throws Exception {
		device = new Device("localhost");
	}

	@After
	public void close() {
		device.stpClose();
	}

	@Test
	public void handshakeIsAcceptedAndAnotherApiRefused() throws Exception {
		assertEquals(StpApi.ErrorCode.ERROR_CODE_SUCCESS, device.handshake().getReply().getErrorCode());
		StpApi.ConnectCommand other = StpApi.ConnectCommand.newBuilder()
				.setHandShake(StpApi.HandShake.newBuilder().setAPIName("OTHER").setAPIVersion(1)).build();
		// The reader fails any handshake other than STP version 1, and Device turns that failure
		// reply into a DeviceException.
		assertThrows(Device.DeviceException.class, () -> device.runConnectCommand(other));
	}

	@Test
	public void getVersionsListsTheReaderThenTheHost() throws Exception {
		List<StpApi.Version> versions = device.getVersions();
		assertEquals(3, versions.size());
		assertEquals(StpApi.VersionType.VERSION_TYPE_READER, versions.get(0).getVersionID());
		StpApi.Version kdk = versions.get(1);
		assertEquals(StpApi.VersionType.VERSION_TYPE_KODIAK_HOST, kdk.getVersionID());
		assertEquals(Arrays.asList(2, 7, 11, 240), Arrays.asList(kdk.getMajor(), kdk.getMinor(), kdk.getMaintenance(), kdk.getBuild()));
		assertEquals(StpApi.VersionType.VERSION_TYPE_API_HOST, versions.get(2).getVersionID());
		assertEquals(1, versions.get(2).getMajor());
	}

	@Test
	public void reportsReachTheListenersOfTheirKindOnly() throws Exception {
		// The list is synchronized because listeners can run on a thread other than the test's.
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch disengaged = new CountDownLatch(1);
		device.addTagOperationReportListener(report -> got.add("tag " + HexFormat.of().formatHex(report.getTid().toByteArray())));
		Device.TagOperationReportListener removed = report -> got.add("removed listener");
		device.addTagOperationReportListener(removed);
		// This listener is removed before any report arrives, so "removed listener" in the result
		// would mean removal failed.
		device.removeTagOperationReportListener(removed);
		device.addOperationSummaryReportListener(report -> got.add("summary " + report.getTagCount()));
		device.addCartonContentsReportListener(report -> got.add("carton " + report.getTidCount()));
		device.addDeviceEventReportListener(report -> {
			got.add("event " + report.getEvent());
			if (report.getEvent().equals("disengage"))
				disengaged.countDown();
		});

		// Engage gives an event and start gives two tag reports, a summary counting 2 and a carton
		// of 2. Stop gives nothing, and disengage gives the closing event.
		device.engage();
		device.start();
		device.stop();
		device.disengage();

		// Disengage is the last report sent, so the whole list is compared only once its event has
		// arrived.
		assertTrue(disengaged.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("event engage", "tag " + TIDS.get(0), "tag " + TIDS.get(1), "summary 2", "carton 2",
				"event disengage"), got);
	}

	@Test
	public void runCommandIsAnsweredWithItsOwnKind() throws Exception {
		// The reader puts its reply into the response field named like the command, and Device
		// hands back that field.
		assertTrue(device.runSetAntennaConfigCommand(StpApi.SetAntennaConfigCommand.getDefaultInstance()).hasReply());
	}

	@Test
	public void licenseKeyIsRefused() {
		StpApi.AddLicenseKeyCommand key = StpApi.AddLicenseKeyCommand.newBuilder().setKey("ANY-KEY").build();
		// The reader refuses every license key with a failure reply.
		assertThrows(Device.DeviceException.class, () -> device.runAddLicenseKeyCommand(key));
	}

	@Test
	public void debugStreamGrabberSavesTheCommandsSentWhileItRuns() throws Exception {
		File file = folder.newFile();
		DebugStreamGrabber grabber = new DebugStreamGrabber("localhost", DebugStreamGrabber.StreamType.RDD);
		grabber.startPumperThread(file.getPath());
		device.runGetDeviceStateCommand(StpApi.GetDeviceStateCommand.getDefaultInstance());
		// The reader's log line for each answered command is written to every open debug stream,
		// so the file must hold it.
		grabber.close(100);
		String saved = Files.readString(file.toPath());
		assertTrue(saved, saved.contains("answered get_device_state"));
	}
}
