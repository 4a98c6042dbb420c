/*
 * Carries, for one listener during one connection, the socket and the cancel set shared by all
 * listeners; cancel adds this listener's position so the server skips its dataReceived call.
 */
package obraro.io.net1;

import java.net.Socket;
import java.util.SortedSet;

public class SocketReceivingEventArgument {

	public Socket source;
	public SortedSet<Integer> cancelledProcessIndex;
	public int argumentIndex;

	public SocketReceivingEventArgument() {

	}

	public SocketReceivingEventArgument(final Socket source,
			final SortedSet<Integer> cancelledProcessIndex,
			final int argumentIndex) {
		this.source = source;
		this.cancelledProcessIndex = cancelledProcessIndex;
		this.argumentIndex = argumentIndex;
	}

	public void cancel() {
		this.cancelledProcessIndex.add(this.argumentIndex);
	}
}
