/*
 * Receives framed camera messages over a socket server and keeps the latest decoded values: image,
 * settings text, script text, status, FPS, a list of typed Data items, and a map from sender
 * address to announced port. openCamera starts the server, and its listener reads a 4-byte
 * big-endian total size. It then handles repeated pairs of a type byte and a payload, sending each
 * pair to one set* method. Each set* method adds the bytes it consumed to the shared
 * totalByteSize, and the loop ends when that count reaches the declared total or the buffer runs
 * out. The getters return the last values stored.
 */
package norvalix.camera;

import obraro.camera.Camera;
import obraro.drawing.GraphicsIO;
import obraro.io.net1.SocketActionListener;
import obraro.io.net1.SocketManager;
import obraro.io.net1.SocketReceivingEventArgument;
import obraro.tool.visualization.DataVisualizer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;

public class NorvaLixClient extends Camera {
	private BufferedImage image = null;
	private LinkedList<BufferedImage> images = null;
	static int port = 40000;
	static Boolean available = true;
	public static String ip = "127.0.0.1";// ununit ip sy'si

	static String clientIp = "127.0.0.1";
	static int clientPort = 41000;
	private String cameraIP;
	private int cameraPort;
	HashMap<String, Integer> cameraIndexes = new HashMap<String, Integer>();
	/**
	 * Running count of bytes consumed from the message being parsed, including its 4-byte size
	 * prefix; it is shared between the listener loop and the set* parsers, so a parser that does
	 * not add its share changes when the loop stops.
	 */
	private int totalByteSize = 0;
	
	private String cameraSettings;
	private String javaScript;
	private String status;
	private Double fps;
	private LinkedList<Data> datas;

	public void finalizeProcess() {

	}

	public BufferedImage getImage() throws Exception {
		Thread.yield();
		return image;
	}

	public BufferedImage getImage(String name) throws Exception {
		return null;
	}

	/**
	 * Returns only once the server socket exists or the server thread has died, so the listener is
	 * registered before any message can be handled.
	 */
	public void openCamera(String[] args) throws IOException {
		SocketManager sm = new SocketManager();
		sm.setAddSizeInfo(true);
		sm.server.socketActions.add(new SocketActionListener() {

			@Override
			public void serverStarted(ServerSocket source) {

			}

			@Override
			public void dataSent(Socket source, String data) {

			}

			@Override
			public void dataSent(Socket source, byte[] data) {

			}

			@Override
			public void dataSending(Socket source, String data) {

			}

			@Override
			public void dataSending(Socket source, byte[] data) {

			}

			@Override
			public void dataReceiving(SocketReceivingEventArgument source) {

			}

			@Override
			public byte[] dataReceived(Socket source, byte[] data) {
				// Recorded before parsing so connectCamera can key the announced port by the
				// sender's address.
				cameraIP = source.getInetAddress().getHostAddress();

				ByteBuffer bb = ByteBuffer.wrap(data);
				bb.order(ByteOrder.BIG_ENDIAN);
				int totalDataSize = bb.getInt();
				byte messageType;
				// Starts at 4 because the size int just read counts toward the declared total.
				totalByteSize = 4;
				// each message is a type byte followed by its payload
				while (totalDataSize>totalByteSize && bb.hasRemaining()) {
					System.out.println(totalDataSize+"-"+totalByteSize);
					messageType = bb.get();
					// Example: with a 1000-byte image and 42-byte text, total is 1056; the count
					// goes 4, then 1009 after type 1 (1000+5), then 1056 after type 2 (42+5), and
					// the loop ends. An unlisted type byte matches no case, leaves the count
					// unchanged, and the next byte is read as a type.
					switch (messageType) {
					case 0: {
						connectCamera(bb);
						break;
					}
					case 1: {
						setImages(bb);
						break;
					}
					case 2: {
						setSettings(bb);
						break;
					}
					case 3: {
						setJavaScript(bb);
						break;
					}
					case 4: {
						setStatus(bb);
						break;
					}
					case 5: {
						setFPS(bb);
						break;
					}
					case 6: {
						setDatas(bb);
						break;
					}
					}
				}
				return null;
			}

		});

		sm.startServer(port);
		// Busy-waits with yield until the server has bound its socket or its thread has ended.
		while (sm.serverThread.isAlive() && sm.server.getServerSocket() == null) {
			Thread.yield();
		}
	}

	public static void main(String args[]) {
		NorvaLixClient cam = new NorvaLixClient();
		try {
			cam.openCamera(args);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {

			BufferedImage img = GraphicsIO
					.readBufferedImage(args.length > 0 ? args[0] : "C:\\Users\\user\\Documents\\KT\\CEC\\CECKT04Arka.jpg");
			String str = "DenemeDenemeDenemeDenemeDenemeDenemeDeneme";
			byte[] imgbytes = GraphicsIO.getBytes(img);
			// 14 bytes of framing: 4 for the total, and for each of the two entries 1 type byte
			// plus a 4-byte length.
			int totalSize =imgbytes.length +str.getBytes().length+14 ;
			ByteBuffer bb = ByteBuffer
					.allocate(totalSize);
			bb.putInt(totalSize);
			bb.put((byte) 1);
			bb.putInt(imgbytes.length);
			bb.put(imgbytes);
			bb.put((byte) 2);
			bb.putInt(str.length());
			bb.put(str.getBytes());
			sendData("127.0.0.1", port, bb.array());
			
			// Gives the listener thread time to parse the message before the results are read.
			Thread.sleep(1000);
			DataVisualizer.showImage(cam.getImages().get(0));
			System.out.println(cam.getSettings());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setFPS(ByteBuffer bb) {
		// type byte + 8 byte double
		totalByteSize = totalByteSize + 9;
		fps=bb.getDouble();		
	}

	public Double getFPS (){
		return fps;
	}

	private void setDatas(ByteBuffer bb) {
		// Position just after the type byte, used to measure how many bytes this variable-length
		// block consumed.
		int start = bb.position();
		LinkedList<Data> received = new LinkedList<Data>();
		// Layout: item count, then per item a type byte and its value; an unknown type reads no
		// value and is skipped.
		int count = bb.getInt();
		for (int i = 0; i < count; i++) {
			byte type = bb.get();
			switch (type) {
			case 0:
				// Strings are a 4-byte length followed by that many bytes, checked by readBytes.
				received.add(new Data(type, new String(readBytes(bb, bb.getInt()))));
				break;
			case 1:
				received.add(new Data(type, bb.getInt()));
				break;
			case 2:
				received.add(new Data(type, bb.getFloat()));
				break;
			case 3:
				received.add(new Data(type, bb.getDouble()));
				break;
			case 4:
				// Booleans are one byte; only 1 means true.
				received.add(new Data(type, bb.get() == 1));
				break;
			}
		}
		// type byte + the values
		totalByteSize = totalByteSize + 1 + bb.position() - start;
		// Assigned only after the whole block parsed, so an underflow exception leaves the earlier
		// list in place.
		datas = received;
	}

	public LinkedList<Data> getDatas() {
		return datas;
	}	
	private void setStatus(ByteBuffer bb) {
		int size = bb.getInt();
		byte[] strByte = readBytes(bb, size);
		// 5 is the type byte plus the 4-byte length prefix.
		totalByteSize = totalByteSize + size + 5;
		status = new String(strByte);
		
	}

	public String getStatus() {
		return status;
	}


	private void setJavaScript(ByteBuffer bb) {
		int size = bb.getInt();
		byte[] strByte = readBytes(bb, size);
		totalByteSize = totalByteSize + size + 5;
		javaScript = new String(strByte);
	}

	public String getJavaScript() {
		return javaScript;
	}	
	
	
	private void setSettings(ByteBuffer bb) {
		int size = bb.getInt();
		byte[] strByte = readBytes(bb, size);
		totalByteSize = totalByteSize + size + 5;
		cameraSettings = new String(strByte);
		
	}

	public String getSettings() {
		return cameraSettings;
	}

	private static byte[] readBytes(ByteBuffer bb, int size) {
		// Checks the length before allocating, so a negative or oversized length throws instead of
		// allocating a huge array.
		if (size < 0 || size > bb.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[size];
		bb.get(bytes);
		return bytes;
	}

	private static void sendData(String ip, final int port, final byte[] data) {
		sendData(ip, port, data, false);
	}

	private static void sendData(String ip, final int port, final byte[] data,
			final boolean hasResponse) {

		// A new connection per message, closed after the send.
		SocketManager sm = new SocketManager(ip, port, false);
		sm.setAddSizeInfo(true);
		try {
			sm.sendData(data, hasResponse);
			sm.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void connectCamera(ByteBuffer bb) {
		cameraPort = bb.getInt();
		cameraIndexes.put(cameraIP, cameraPort);
	}

	public void sendConnectionRequest() {
		// 17 bytes = 4 total size + 1 type + 8 timestamp + 4 port, the header shape the server
		// reads before its type-0 port.
		ByteBuffer bb = ByteBuffer.allocate(17);
		bb.putInt(17);
		bb.put((byte) 0);
		bb.putLong(System.currentTimeMillis());
		bb.putInt(port);
		sendData(clientIp, clientPort, bb.array());
	}

	public void setImages(ByteBuffer bb) {

		try {
			// Recreated on every image message, so the list holds only the most recent image.
			images = new LinkedList<BufferedImage>();
			final int imageByteLength = bb.getInt();
			byte[] imageBytes = readBytes(bb, imageByteLength);
			totalByteSize = totalByteSize + imageByteLength + 5;
			image = GraphicsIO.getImage(imageBytes);
			images.add(image);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setImage(ByteBuffer bb) {

		try {
			// Takes everything after a 4-byte prefix, by capacity, from the current position;
			// bb.get throws if fewer bytes remain.
			byte[] imageBytes = new byte[bb.capacity() - 4];
			bb.get(imageBytes);
			image = GraphicsIO.getImage(imageBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public LinkedList<BufferedImage> getImages() {
		Thread.yield();
		return images;
	}

	public static int getPort() {
		return port;
	}

	public static void setPort(int port) {
		NorvaLixClient.port = port;
	}

	public static Boolean getAvailable() {
		return available;
	}

	public static void setAvailable(Boolean available) {
		NorvaLixClient.available = available;
	}

	public static String getIp() {
		return ip;
	}

	public static void setIp(String ip) {
		NorvaLixClient.ip = ip;
	}

	public String getCameraIP() {
		return cameraIP;
	}

	public void setCameraIP(String cameraIP) {
		this.cameraIP = cameraIP;
	}

	public int getCameraPort() {
		return cameraPort;
	}

	public void setCameraPort(int cameraPort) {
		this.cameraPort = cameraPort;
	}

	public HashMap<String, Integer> getCameraIndexes() {
		return cameraIndexes;
	}

	public void setCameraIndexes(HashMap<String, Integer> cameraIndexes) {
		this.cameraIndexes = cameraIndexes;
	}
}
