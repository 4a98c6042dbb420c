package obraro.io.net1;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Callbacks driven by ObraroSocketServer. dataReceived returns the bytes to write back, or null
 * to send nothing.
 */
public interface SocketActionListener {
	void serverStarted(ServerSocket serverSocket);

	void dataReceiving(SocketReceivingEventArgument receivingValues);

	byte[] dataReceived(Socket s, byte[] data);

	void dataSending(Socket s, byte[] data);

	void dataSending(Socket s, String data);

	void dataSent(Socket s, byte[] data);

	void dataSent(Socket s, String data);
}
