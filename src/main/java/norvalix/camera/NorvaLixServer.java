/*
 * Acts as the sending side: the constructor starts a socket server (port 41000 by default) whose
 * listener reads a header of total-size int, type byte and timestamp long, then acts on the type.
 * Type 0 stores the client's port, type 2 starts a thread that keeps sending the current image
 * until stopSendImage, type 5 sends the accumulated Data items, and type 6 stops the image thread.
 * Types 0 and 1 also write the raw message to config.ini. addData calls build the item list while
 * dataSize tracks its encoded length, so sendData can size its buffer exactly.
 */
package norvalix.camera;

import obraro.drawing.GraphicsIO;
import obraro.io.FileManager;
import obraro.io.net1.SocketActionListener;
import obraro.io.net1.SocketManager;
import obraro.io.net1.SocketReceivingEventArgument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class NorvaLixServer {

	private BufferedImage image = null;
	private BufferedImage[] images = null;
	/**
	 * Volatile because the image-sender thread reads it in its loop while the listener thread
	 * clears it.
	 */
	static volatile boolean goLoop = true;
	static boolean goLoopRun = true;
	static Boolean available = true;
	static String ip = "127.0.0.1";//ununit ip sy'si
	int port=41000;
	private File iniFile=new File("config.ini");
	
	static String clientIp = "127.0.0.1";
	static int clientPort = 40000;
	/**
	 * Encoded byte length of all items in datas, kept in step by each addData overload.
	 */
	private int dataSize = 0;
	private LinkedList<Data> datas=new LinkedList<Data>();

	public NorvaLixServer(){
		init();
	}
	
	public NorvaLixServer(int port) {
		super();

		this.port = port;
		init();
	}

	public static void main(String args[]) {
		NorvaLixServer serv = new NorvaLixServer();
		try {
			serv.setImage(GraphicsIO.readBufferedImage(args[0]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		SocketManager sm = new SocketManager();
		sm.setAddSizeInfo(true);
		sm.server.addSocketAction(new SocketActionListener() {
			
			@Override
			public void dataReceiving(SocketReceivingEventArgument source) {
				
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
			public byte[] dataReceived(Socket source, byte[] data) {
				
				System.out.println(source.getInetAddress().getHostAddress());
				ByteBuffer bb = ByteBuffer.wrap(data);
				// The 13-byte header (int, byte, long) is read before any type handling.
				int totalDataByteSize= bb.getInt();
					byte messageType = bb.get();
					long timeStamp = bb.getLong();
					totalByteSize = 0;
					while(totalDataByteSize>totalByteSize){
						// Setting the counter to the declared total makes the body run once;
						// continue jumps back to a now-false condition, so only cases ending in
						// break reach writeIni.
						totalByteSize = totalDataByteSize;
						switch (messageType) {
						case 0: {// connection request
								clientPort=bb.getInt();
							break;
						}
						case 1: {// settings

							break;
						}
						case 2: {
							// Stops and waits for the previous sender thread to end before
							// creating a new one.
							if (imageSender != null) {
								stopSendImage();
								try {
									imageSender.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							imageSender = new Thread(new Runnable() {

								@Override
								public void run() {
									while (goLoop){
										sendImage();
									}
								}
							});
							// Reset after stopSendImage cleared it; without this the new thread
							// would exit at once.
							goLoop = true;
							imageSender.start();						
							continue;
						}
						case 3: {
	
							continue;
						}
						case 4: {
	
							continue;
						}
						case 5: {
							sendData();
							continue;
						}
						case 6: {
							stopSendImage();
							continue;
						}
						default:
							continue;
						}
						// only connection requests and settings are written to the ini file
						String text = new String(bb.array());
						// The text holds the whole received buffer, header bytes included.
						writeIni(text);
					}
				return null;		
			}

			@Override
			public void serverStarted(ServerSocket source) {
				System.out.println("server Started!");
				
			}
		});
		
		sm.startServer(port);

	}

	public void stopSendImage() {
		goLoopRun = false;
		goLoop = false;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	Thread imageSender;
	int totalByteSize = 0;
	
	private void sendImage() {

		CameraCommunication com= new CameraCommunication();
		com.addHeader((byte)1, System.currentTimeMillis());
		com.addImage(image);
		sendData(clientIp, clientPort, com.getBytes());
	}

	
	private void writeIni(String text) {

		// The existing file is removed first so only the newest text is kept.
		if (iniFile.exists()) {
			iniFile.delete();
		}
		try {
			FileManager.writeFile(new URI(iniFile.getPath()), text, false);
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}

	}

	private static void sendData(String ip, final int port, final byte[] data) {
		sendData(ip, port, data, false);
	}

	private static void sendData(String ip, final int port, final byte[] data,
			final boolean hasResponse) {

		SocketManager sm = new SocketManager(ip, port, false);
		sm.setAddSizeInfo(true);
		try {
			sm.sendData(data, hasResponse);
			sm.closeConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setImages(BufferedImage[] images) {
		this.images = images;
	}
	
	
	
	public void sendData() {
		// 9 = 4 size + 1 type + 4 count; for example, addData("abc") and addData(7) give dataSize
		// 8+5=13 and a 22-byte buffer.
		ByteBuffer bb=ByteBuffer.allocate(dataSize+9);
		bb.putInt(dataSize+9);
		bb.put((byte)6);
		bb.putInt(datas.size());
		for (Data data : datas) {
			byte type = data.getDataType();
			 switch(type)
			    {
			        case 4:
			        	bb.put((byte)4);
			        	if (data.isBooleanData()){
			        		bb.put((byte)1);
			        	}else{
			        		bb.put((byte)0);
			        	}
			        break;
			        case 3:
			        	bb.put((byte) 3);
			        	bb.putDouble(data.getDoubleData());
			        break;
			        case 2:
			        	bb.put((byte) 2);
			        	bb.putFloat(data.getFloatData());
			        break;
			        case 1:
			        	bb.put((byte) 1);
			        	bb.putInt(data.getIntegerData());
			        break;
			        case 0:
			        	bb.put((byte) 0);
			        	bb.putInt(data.getStringData().getBytes().length);
			        	bb.put(data.getStringData().getBytes());
			        break;
//			 1 byte (0,1,2,... for type) + length(4bytes)+ data byte length
		
			    }
		}
		sendData(clientIp, clientPort, bb.array());
	}
	
	public void addData(String data){
		// A string item is 1 type byte + 4 length bytes + its bytes.
		dataSize=dataSize+data.getBytes().length+5;
		datas.add(new Data((byte) 0, data));
	}
	
	public void addData(Integer data){
		dataSize=dataSize+5;
		datas.add(new Data((byte) 1, data));
	}
	
	public void addData(Float data){
		dataSize=dataSize+5;
		datas.add(new Data((byte) 2, data));
	}
	
	public void addData(Double data){
		dataSize=dataSize+9;
		datas.add(new Data((byte) 3, data));
	}
	
	public void addData(Boolean data){
		// A boolean item is 1 type byte + 1 value byte.
		dataSize=dataSize+2;
		datas.add(new Data((byte) 4, data));
	}
}
