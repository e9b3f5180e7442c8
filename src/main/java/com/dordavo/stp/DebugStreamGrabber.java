package com.dordavo.stp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * DebugStreamGrabber class for grabbing the fpga-debug or rdd-stream of a reader into a file.
 */
public class DebugStreamGrabber implements Runnable {
    /**
     * FDD requests the fpga-debug CGI target and RDD requests rdd-stream.
     */
    public enum StreamType {
        FDD, RDD
    }

    private String readerName;
    private StreamType streamType;
    private Thread pumperThread;
    private InputStream inputStreamFromReader;
    private OutputStream outputStream;

    /**
     * The request is sent and the response headers are consumed here, so run() only copies body
     * bytes. As a daemon thread, the pumper never keeps the JVM alive on its own.
     */
    public DebugStreamGrabber(String readerName, StreamType streamType) throws UnknownHostException, IOException {
        this.readerName = readerName;
        this.streamType = streamType;
        inputStreamFromReader = createConnection();
        outputStream = null;
        pumperThread = new Thread(this);
        pumperThread.setDaemon(true);
    }

    /**
     * The file must be opened before start() because run() writes to outputStream at once. A
     * second call makes Thread.start throw IllegalThreadStateException.
     */
    public void startPumperThread(String outputFileName) throws Exception {
        outputStream = new FileOutputStream(outputFileName);
        pumperThread.start();
    }

    /**
     * Close with a flush time of 2000 milliseconds.
     *
     * @throws InterruptedException
     */
    public void Close() throws InterruptedException {
        close(2000);
    }

    /**
     * Close
     *
     * @param flushTime Time in milliseconds to wait before closing
     * @throws InterruptedException
     */
    public void close(int flushTime) throws InterruptedException {
        // allow time for last buffer to flush
        Thread.sleep(flushTime);

        // close the connection (thus telling the other side to close the stream)
        try {
            // This sends a new request for the same target, and closes that new connection.
            createConnection().close();
        } catch (UnknownHostException uhe) {
            System.out.print(uhe.toString());
        } catch (IOException ioe) {
            System.out.print(ioe.toString());
        }

        // If the pumper is still blocked in read after 1000 ms, closing the original connection
        // ends it, and it then closes the file.
        pumperThread.join(1000);
        try {
            inputStreamFromReader.close();
        } catch (IOException ioe) {
            System.out.print(ioe.toString());
        }
        pumperThread.join();
    }

    /**
     * Copies until the reader ends the stream or an IOException occurs. In both cases the file is
     * closed in finally.
     */
    public void run() {
        int bytesRead = 0;
        int bufferSize = 4096;
        byte[] byteBuffer = new byte[bufferSize];

        try {
            while (true) {
                // This blocks until data arrives. It returns -1 only when the reader closes the
                // connection.
                bytesRead = inputStreamFromReader.read(byteBuffer);
                if (-1 == bytesRead) {
                    break;
                }
                outputStream.write(byteBuffer, 0, bytesRead);
            }
        } catch (IOException ioe) {
            System.out.printf(ioe.toString());
        } finally {
            try {
                outputStream.close();
            } catch (IOException ioe) {
                System.out.printf(ioe.toString());
            }
        }
    }

    /**
     * The constructor calls this. Being final, a subclass cannot replace it while its own fields
     * are still uninitialised.
     */
    protected final InputStream createConnection() throws UnknownHostException, IOException {
        // connect to the reader
        Socket s = new Socket(readerName, 80);

        // get the streams
        OutputStream outputStream = s.getOutputStream();
        InputStream inputStream = s.getInputStream();

        // A null streamType makes the switch throw NullPointerException before this default is
        // used.
        String target = "unknown";

        switch (streamType) {
            case FDD:
                target = "fpga-debug";
                break;
            case RDD:
                target = "rdd-stream";
                break;
        }

        // construct GET request
        StringBuilder request = new StringBuilder();
        request.append(String.format("GET /cgi-bin/%s HTTP/1.1\r\n", target));
        request.append("User-Agent: DebugStreamGrabber\r\n");
        request.append("Accept: */*\r\n");
        request.append("Authorization: Basic cm9vdDppbXBpbmo=\r\n");
        request.append(String.format("Host: %s\r\n", readerName));
        request.append("Connection: Keep-Alive\r\n");
        request.append("\r\n");

        // send the request
        outputStream.write(request.toString().getBytes("UTF-8"));

        // wait for the end of the response headers
        byte[] searchBytes = "\r\n\r\n".getBytes("UTF-8");
        // This counts consecutive bytes of the blank line that ends the headers. At 4, the next
        // byte read is the first body byte.
        int searchIndex = 0;
        while (true) {
            int currByte = inputStream.read();

            if (-1 == currByte) {
                s.close();
                throw new IOException("Connection closed before end of response headers");
            }

            if (searchBytes[searchIndex] == currByte) {
                searchIndex++;
            } else {
                searchIndex = 0;
            }

            if (searchBytes.length == searchIndex) {
                break;
            }
        }

        return inputStream;
    }
}
