/*
 * Pairs a client that sends one request per TCP connection with an optional ObraroSocketServer
 * running on its own thread. The client side stores host, port and timeout, opens a socket when
 * needed, writes the payload, shuts its output to mark the end of the request and can read the
 * whole reply into receivedData. The server shares this object's ipMap and takes timeout and
 * addSizeInfo once, when startServer starts its thread.
 */
package obraro.io.net1;

import obraro.io1.IOManager;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class SocketManager {
	private final HashMap<String, Boolean> ipMap = new HashMap<String, Boolean>();
	public final ObraroSocketServer server = new ObraroSocketServer(this.ipMap);
	public final Thread serverThread = new Thread(this.server);

	public Socket clientSocket = null;
	/**
	 * Read timeout of the client socket, also copied to the server at start; 0 waits without
	 * limit.
	 */
	public int timeout = 0;
	public BufferedInputStream socketInputStream = null;
	private String host;
	private int port;
	/**
	 * When true, each request gets a four-byte big-endian length prefix, and replies are read the
	 * same way.
	 */
	private boolean addSizeInfo = false;

	public SocketManager() {

	}

	public SocketManager(final Socket socket) {
		this.clientSocket = socket;
	}

	public SocketManager(final String host, final int port, final boolean addSizeInfo) {
		this(host, port);
		setAddSizeInfo(addSizeInfo);
	}

	public SocketManager(final String host, final int port) {
		this.host = host;
		this.port = port;
	}

	public void startServer(final int port, final int timeout) {
		this.timeout = timeout;
		startServer(port);
	}

	/**
	 * While the server thread is running, calls are ignored and a new port is not applied; a
	 * Thread can be started only once, so a call after the thread has ended throws
	 * IllegalThreadStateException.
	 */
	public void startServer(final int port) {
		if (!this.serverThread.isAlive()) {
			this.server.setPort(port);
			this.server.timeout = this.timeout;
			this.server.addSizeInfo = this.addSizeInfo;
			this.serverThread.start();
		}
	}

	public boolean connect(final String host, final int port, final int timeout) {
		this.timeout = timeout;
		return connect(host, port);
	}

	/**
	 * Any earlier client socket is closed first; if that close fails, false is returned and the
	 * old socket stays in clientSocket.
	 */
	public boolean connect(final String host, final int port) {
		this.host = host;
		this.port = port;
		try {
			if (this.clientSocket != null) {
				this.clientSocket.close();
			}
			this.clientSocket = new Socket(host, port);
			this.clientSocket.setReuseAddress(false);
			this.clientSocket.setKeepAlive(false);
			this.clientSocket.setTcpNoDelay(true);
			this.clientSocket.setSoTimeout(this.timeout);

			return true;
		} catch (final UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean sendText(final String host, final int port, final String text) {
		this.host = host;
		this.port = port;

		return sendText(text);
	}

	/**
	 * Encodes with the platform default charset and returns true whatever sendData reports.
	 */
	public boolean sendText(final String text) {
		sendData(text.getBytes());
		return true;
	}

	private byte[] receivedData = null;

	public String getReceivedString(){
		if (this.receivedData == null){
			return null;
		}
		
		return new String(this.receivedData);
	}
	
	public byte[] getReceivedData(){
		return this.receivedData;
	}
	
	public boolean sendData(final byte[] data) {
		return sendData(data, false);
	}

	public boolean sendData(final byte[] data, final int timeout) {
		return sendData(data, timeout, false);
	}

	public boolean sendData(final byte[] data, final int timeout,
			final boolean waitForResponse) {
		this.timeout = timeout;
		return sendData(data, waitForResponse);
	}

	
	/**
	 * Reconnects to the stored host and port when there is no connected socket, or when an earlier
	 * send shut its output.
	 */
	public boolean sendData(final byte[] data, final boolean waitForResponse) {
		// Each send shuts the output, so the next send finds isOutputShutdown true and opens a new
		// connection to the stored host and port.
		boolean isConnected = (this.clientSocket != null && this.clientSocket
				.isConnected() && !this.clientSocket.isOutputShutdown());

		if (!isConnected) {
			isConnected = connect(this.host, this.port, this.timeout);
		}

		if (isConnected) {
			try {
				final OutputStream out = this.clientSocket.getOutputStream();
				try {
					if (out != null) {
						DataOutputStream dao = new DataOutputStream(out);
						byte[] dataBuff = null;
						// Example: a three-byte payload becomes a seven-byte buffer whose first
						// four bytes are 00 00 00 03, since ByteBuffer is big-endian by default.
						if (addSizeInfo) {
							ByteBuffer bb = ByteBuffer.allocate(data.length + 4);
							bb.putInt(data.length);
							bb.put(data);
							dataBuff = bb.array();
						} else {
							dataBuff = data;
						}
						dao.write(dataBuff);
						dao.flush();
						// End of stream tells a server reading without size info that the request
						// is complete.
						this.clientSocket.shutdownOutput();
					}
				} catch (final IOException e) {
					// A write failure is only printed; the method still tries to read and returns
					// true.
					e.printStackTrace();
				}

				try {
					// Without waiting, receivedData keeps the reply of an earlier call.
					if (waitForResponse) {
						this.receivedData = IOManager.readAll(this.clientSocket, addSizeInfo);
					}
					this.clientSocket.shutdownInput();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			} catch (final Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean closeConnection() {
		try {
			// Closing the server socket makes its blocking accept throw, which ends the server's
			// run loop.
			if (this.serverThread.isAlive()) {
				this.server.getServerSocket().close();
			}
			if (this.clientSocket != null) {
				this.clientSocket.close();
			}
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	public String getHost() {
		return this.host;
	}

	
	public void setHost(final String host) {
		this.host = host;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public boolean isAddSizeInfo() {
		return this.addSizeInfo;
	}

	public void setAddSizeInfo(final boolean addSizeInfo) {
		this.addSizeInfo = addSizeInfo;
	}
}
