/*
 * Starts SocketManager servers on free local ports and checks request and reply with and without
 * size info. It also covers listener events and cancellation, shutdown, and address filtering.
 * serve() builds a server, registers Recorder listeners and waits until its socket exists. ask()
 * opens a client with the same size-info setting, sends one message, closes, and returns the reply
 * string.
 */
package obraro.io.net1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SocketManagerTest {

	/** Answers "re:" and what it received, and notes its events; cancels in dataReceiving when told to. */
	static class Recorder implements SocketActionListener {
		final boolean cancel;
		/**
		 * A synchronized list, because events are added on the server side and read by the test
		 * thread.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		Recorder(boolean cancel) {
			this.cancel = cancel;
		}

		public void serverStarted(ServerSocket serverSocket) {
		}

		public void dataReceiving(SocketReceivingEventArgument receivingValues) {
			if (cancel) {
				receivingValues.cancel();
			}
		}

		public byte[] dataReceived(Socket s, byte[] data) {
			events.add("received " + new String(data));
			return ("re:" + new String(data)).getBytes();
		}

		public void dataSending(Socket s, byte[] data) {
			events.add("sending " + new String(data));
		}

		public void dataSending(Socket s, String data) {
		}

		public void dataSent(Socket s, byte[] data) {
			events.add("sent " + new String(data));
		}

		public void dataSent(Socket s, String data) {
		}
	}

	static SocketManager serve(boolean addSizeInfo, SocketActionListener... listeners) throws Exception {
		SocketManager sm = new SocketManager();
		sm.setAddSizeInfo(addSizeInfo);
		for (SocketActionListener l : listeners) {
			sm.server.addSocketAction(l);
		}
		int port;
		// Port 0 picks a free port. The probe socket closes before startServer so the server can
		// bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		sm.startServer(port);
		// Polls until the server socket is set, failing after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (sm.server.getServerSocket() == null) {
			assertTrue("server did not start", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return sm;
	}

	static String ask(SocketManager server, String text) {
		// Copying the server's addSizeInfo makes both ends frame messages the same way.
		SocketManager client = new SocketManager("127.0.0.1", server.server.getPort(), server.server.addSizeInfo);
		client.sendData(text.getBytes(), true);
		client.closeConnection();
		// The reply is read after closing, so the client must already have kept it.
		return client.getReceivedString();
	}

	@Test(timeout = 20000)
	public void requestsAndRepliesWithAndWithoutSizeInfo() throws Exception {
		Recorder plain = new Recorder(false);
		SocketManager server = serve(false, plain);
		// sendText waits for no reply. The first recorded event below shows the server got
		// "hello".
		new SocketManager().sendText("127.0.0.1", server.server.getPort(), "hello");
		assertEquals("re:ping", ask(server, "ping"));
		assertEquals("received hello", plain.events.get(0));
		SocketManager sized = serve(true, new Recorder(false));
		assertEquals("re:ping", ask(sized, "ping"));
		// An empty request still yields a reply made of just the "re:" prefix.
		assertEquals("re:", ask(sized, ""));

		// a second send on the same manager goes out on a new connection
		SocketManager client = new SocketManager("127.0.0.1", server.server.getPort());
		client.sendData("one".getBytes(), true);
		// The second send must succeed, and its reply replaces the first in getReceivedString.
		assertTrue(client.sendData("two".getBytes(), true));
		assertEquals("re:two", client.getReceivedString());
		client.closeConnection();
	}

	@Test
	public void closeConnectionStopsTheServerAndFreesItsPort() throws Exception {
		SocketManager server = serve(false, new Recorder(false));
		assertTrue(server.closeConnection());
		// Joining with a timeout bounds the wait. Binding the same port afterwards shows that the
		// port was released.
		server.serverThread.join(10000);
		assertFalse(server.serverThread.isAlive());
		new ServerSocket(server.server.getPort()).close();
	}

	@Test
	public void cancelSkipsOnlyThatListenerAndRepliesRaiseSendEvents() throws Exception {
		Recorder cancelling = new Recorder(true);
		Recorder answering = new Recorder(false);
		// The cancelling listener is registered first. Its cancel must not stop the second
		// listener from replying.
		assertEquals("re:x", ask(serve(true, cancelling, answering), "x"));
		// A cancelled listener records nothing, so its dataReceived never ran.
		assertEquals(Collections.emptyList(), cancelling.events);
		assertEquals(Arrays.asList("received x", "sending re:x", "sent re:x"), answering.events);
	}

	@Test
	public void sessionServesOnlyListedAddresses() throws Exception {
		Recorder listener = new Recorder(false);
		SocketManager server = serve(false, listener);
		server.server.setNoSession(false);
		server.server.getIpMap().put("127.0.0.2", true);
		assertNull(ask(server, "a"));
		assertEquals(Collections.emptyList(), listener.events);
		server.server.getIpMap().put("127.0.0.1", true);
		assertEquals("re:b", ask(server, "b"));
	}
}
