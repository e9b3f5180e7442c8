package com.dordavo.stp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * TCP/IP communication object.
 */
public class TcpIpCommunication {
	/** Input stream. */
	private InputStream inputStream = null;

	/** Output stream. */
	private OutputStream outputStream = null;

	/** Socket. */
	private Socket socket = null;

	/** Test buffer. */
	private byte [] testBuf = null;

	/** Flag set if using JUnit. */
	private boolean jUnitTest = false;
	
	/** Number of read retries. */
	private int ATTEMPTS = 10;

	/**
	 * TCP/IP communication object.
	 *
	 * @param ipOrHost Name of reader
	 * @param timeoutMS Timeout in milliseconds
	 * @throws IOException
	 */
	protected TcpIpCommunication(String ipOrHost, int timeoutMS) throws IOException {
		// when doing JUnit testing use a pipe file
		if (!ipOrHost.equals(Device.JUNIT_TEST_TAG)) {
			// The timeout bounds only connection setup. No read timeout is set here, so reads can
			// block indefinitely.
			socket = new Socket();
			SocketAddress socketAddress = new InetSocketAddress(ipOrHost, Device.PORT);
			socket.connect(socketAddress,timeoutMS);
			// Disables Nagle's algorithm so small writes are sent without delay.
			socket.setTcpNoDelay(true);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		}
		else {
			// Both streams open the same TestPipe file in the working directory, so bytes written
			// can be read back. If opening fails, the streams stay null and read/write throw
			// NullPointerException.
			File pipeFile = new File("TestPipe");
			try {
				jUnitTest = true;
				outputStream = new FileOutputStream(pipeFile);
				inputStream = new FileInputStream(pipeFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Test if using JUnit
	 *
	 * @return Flag set if using JUnit
	 */
	protected boolean isjUnitTest() {
		return jUnitTest;
	}

	/**
	 * Get socket.
	 *
	 * @return Socket
	 */
	protected Socket getSocket() {
		return socket;
	}

	/**
	 * Close communications i/o.
	 */
	protected void Close() {
		// Each field is nulled after closing, so a repeated Close skips it.
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write to socket.
	 *
	 * @param buf Buffer to write
	 * @throws IOException
	 */
	protected void write(byte[] buf) throws IOException {
		outputStream.write(buf);
	}

	/**
	 * Read from socket.
	 *
	 * @param length Length to read
	 * @return Data
	 * @throws IOException
	 */
	protected byte[] read(int length) throws IOException {
		// Short reads are retried up to ATTEMPTS times to collect exactly length bytes. For
		// example, with length 100, a first read of 60 gives off=60, and a second read of 40
		// brings bytes_read to 100. At the end of the stream bytes_read becomes -1.
		byte [] buf = new byte[length];
		int attempt = ATTEMPTS;
		int off = 0;
		int bytes_read = inputStream.read(buf, off,length);

		while((bytes_read >= 0) && (bytes_read < length) && (attempt-- > 0)) {
			off = bytes_read;
			int more = inputStream.read(buf, off,length-off);
			bytes_read = (more < 0) ? more : bytes_read + more;
		}
		if (bytes_read != length) {
			throw new IOException("GetNextToHost: Unable to read payload!!");
		}
		return buf;
	}
}
