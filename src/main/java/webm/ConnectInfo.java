package webm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Holds a connection's socket and its streams.
 */

public class ConnectInfo {
	/**
	 * Fields are public and unset here; whoever creates an instance must fill the socket and
	 * streams.
	 */
	public Socket socket;
	public BufferedInputStream input;
	public BufferedOutputStream output;
	public DataInputStream dataInput;
	public DataOutputStream dataOutput;

	/**
	 * Closes the socket, and with it its streams, once a step is done with the connection.
	 */
	public void close() {
		try {
			if (socket != null) socket.close();
		}
		catch (IOException e) {}
	}
}
