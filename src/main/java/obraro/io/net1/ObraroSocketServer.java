/*
 * Runs a TCP server that serves one connection at a time inside run: it accepts, reads the whole
 * request, lets every registered listener first cancel and then answer it, writes the answers back
 * and closes the socket. Listeners are called in list order in two passes: dataReceiving for all
 * of them, then dataReceived for those that did not cancel.
 */
package obraro.io.net1;

import obraro.io1.IOManager;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ObraroSocketServer implements Runnable {

	private ServerSocket serverSocket;
	private Socket socket = null;
	/**
	 * Used for accept and for each accepted socket's reads; 0 waits without limit, while a
	 * positive value makes an idle accept throw, which ends run through the outer catch.
	 */
	public int timeout = 0;
	/**
	 * Read only when run binds the server socket, so setPort must be called before the thread
	 * starts.
	 */
	private int port = 444;
	public final List<SocketActionListener> socketActions = new ArrayList<SocketActionListener>();
	final HashMap<String, Boolean> ipMap;
	/**
	 * While true, any client address is served; when false, only addresses that are keys of ipMap
	 * are served, and the Boolean values are not read in this class.
	 */
	private boolean noSession = true;
	/**
	 * Must match the client's setting: requests are then read as a four-byte length plus payload,
	 * and each response gets its own length prefix.
	 */
	public boolean addSizeInfo = false;

	public ObraroSocketServer(final HashMap<String, Boolean> ipMap) {
		this.ipMap = ipMap;
	}

	public void addSocketAction(final SocketActionListener sal) {
		this.socketActions.add(sal);
	}

	public void removeSocketAction(final SocketActionListener sal) {
		this.socketActions.remove(sal);
	}

	public void removeSocketActionAt(final int index) {
		this.socketActions.remove(index);
	}

	private SocketReceivingEventArgument[] initReceivingArguments(
			final int lengthSocketActions, final Socket socket,
			final SortedSet<Integer> cancelledSocketIndex) {
		final SocketReceivingEventArgument[] socketArgs = new SocketReceivingEventArgument[lengthSocketActions];
		for (int i = 0; i < socketArgs.length; i++) {
			socketArgs[i] = new SocketReceivingEventArgument(socket,
					cancelledSocketIndex, i);
		}
		return socketArgs;
	}

	SocketReceivingEventArgument[] socketArgs = new SocketReceivingEventArgument[0];

	@Override
	public void run() {
		Socket currentSocket = null;
		byte[] result = null;
		byte[] response = null;
		OutputStream out = null;

		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setSoTimeout(timeout);
			serverSocket.setReuseAddress(true);
			for (final SocketActionListener l : this.socketActions) {
				l.serverStarted(serverSocket);
			}

			while (true) {
				socket = serverSocket.accept();
				socket.setSoTimeout(timeout);
				
				currentSocket = socket;
				try {
					currentSocket.setReuseAddress(false);
					currentSocket.setKeepAlive(false);
					currentSocket.setTcpNoDelay(true);
					result = null;
					response = null;
					out = currentSocket.getOutputStream();
					final DataOutputStream dao = new DataOutputStream(
							out);

					if (this.noSession == true
							|| this.ipMap
									.containsKey(currentSocket
											.getInetAddress().getHostAddress())) {
						result = IOManager.readAll(currentSocket,
								addSizeInfo);
						currentSocket.shutdownInput();

						// When nothing was read, no listener is called and no reply is sent.
						if (result != null) {
							final SortedSet<Integer> cancelIndex = new TreeSet<Integer>();
							// rebuilt per connection so each argument refers to this socket and its cancel set
							this.socketArgs = initReceivingArguments(
									this.socketActions
											.size(), currentSocket,
									cancelIndex);
							// Example with three listeners where listener 1 calls cancel:
							// cancelIndex becomes {1}, so the second pass calls dataReceived only
							// on listeners 0 and 2.
							int socketIndex = 0;
							for (final SocketActionListener l : this.socketActions) {
								l.dataReceiving(this.socketArgs[socketIndex]);
								socketIndex++;
							}
							socketIndex = 0;
							for (final SocketActionListener l : this.socketActions) {
								if (cancelIndex.contains(socketIndex)) {
									cancelIndex.remove(socketIndex);
								} else {
									response = l.dataReceived(
											currentSocket, result);
									if (response != null) {
										l.dataSending(currentSocket, response);
										if (addSizeInfo) {
											dao.writeInt(response.length);
										}
										dao.write(response);
										dao.flush();
										l.dataSent(currentSocket, response);
									}
								}
								socketIndex++;
							}

							// Marks end of stream for a client that reads without size info.
							currentSocket.shutdownOutput();
						}
					}
					currentSocket.close();
					System.gc();
				} catch (final Exception ex) {
					ex.printStackTrace();
					// A failure on one connection is printed and only that socket is closed; the
					// accept loop goes on.
					currentSocket.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public boolean isNoSession() {
		return noSession;
	}

	public void setNoSession(boolean noSession) {
		this.noSession = noSession;
	}

	public HashMap<String, Boolean> getIpMap() {
		return ipMap;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
