package com.sap.ims.debug.gui.decompile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

public class DecompileProxy {
	public static String DECOMPILE_SERVICE_HOST = "decompile-service.example";
	public static int DECOMPILE_SERVICE_PORT = 8181;
	public static int DECOMPILE_SERVICE_LOCAL_PORT = 8282;
	/**
	 * Given in seconds; getSource multiplies it by 1000 for Object.wait.
	 */
	public static int DECOMPILE_SERVICE_TIMEOUT = 30;

	/**
	 * This key shares the result map with class names, and its value is the error text shown to
	 * the user.
	 */
	public static String DECOMPILE_SERVICE_MESSAGE = "DECOMPILE_SERVICE_MESSAGE";

	// starts a local decompile service if jad is available, then sends the
	// bytecode to the service and waits for the sources
	public static HashMap getSource(HashMap bytecodeMap) {
		// Once local is set, later calls do not start another service, and SocketRead connects to
		// localhost instead of the remote host.
		if (DecompileInterface.hasLocalDecompile() && local == null) {
			local = new Thread(new Runnable() {
				public void run() {
					// The first request may come before this server listens; its connect is tried
					// again (see the request thread below).
					String[] args = { "port=" + DECOMPILE_SERVICE_LOCAL_PORT + "" };
					try {
						DecompileService.main(args);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			local.start();
		}
		HashMap sourceMap = new HashMap();
		byte[] dataMessage = null;

		try {
			ByteArrayOutputStream outByte = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(outByte);
			out.writeInt(bytecodeMap.size());

			Iterator iter = bytecodeMap.keySet().iterator();
			while (iter.hasNext()) {
				String nextClassName = (String) iter.next();
				byte[] nextBytecode = (byte[]) bytecodeMap.get(nextClassName);

				out.writeObject(nextClassName);
				out.writeObject(nextBytecode);
			}
			out.flush();
			dataMessage = outByte.toByteArray();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// dataMessage stays null only when serialization threw, and the caller then receives just
		// the message entry.
		if (dataMessage == null) {
			sourceMap.put(DECOMPILE_SERVICE_MESSAGE, "bytecode could not be read");
			return sourceMap;
		}

		Object monitor = new Object();
		SocketRead socketRead = new SocketRead(dataMessage, sourceMap, monitor);
		Thread t = new Thread(socketRead);

		// The thread is started while the monitor is held, so its final notify cannot come before
		// this wait begins; the default of 30 seconds becomes 30000 milliseconds.
		synchronized (monitor) {
			t.start();
			try {
				monitor.wait(DECOMPILE_SERVICE_TIMEOUT * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// finished is still false when the wait ended by timeout or interruption; sourceMap may
		// then hold some entries already read.
		if (!socketRead.finished) {
			sourceMap.put(DECOMPILE_SERVICE_MESSAGE, "timeout " + DECOMPILE_SERVICE_TIMEOUT + " seconds");
			t.stop();
		}
		return sourceMap;
	}

	static class SocketRead implements Runnable {
		byte[] dataMessage;
		HashMap sourceMap;
		Object monitor;
		boolean finished;

		public SocketRead(byte[] dataMessage, HashMap sourceMap, Object monitor) {
			this.dataMessage = dataMessage;
			this.sourceMap = sourceMap;
			this.monitor = monitor;
		}

		public void run() {

			try {
				Socket socket = null;
				if (local == null) {
					socket = new Socket(DECOMPILE_SERVICE_HOST, DECOMPILE_SERVICE_PORT);
				} else {
					// The local service may not listen yet on the first request, so it is tried
					// again for a few seconds.
					for (int i = 0; socket == null; i++) {
						try {
							socket = new Socket("localhost", DECOMPILE_SERVICE_LOCAL_PORT);
						} catch (ConnectException e) {
							if (i == 20) throw e;
							Thread.sleep(250);
						}
					}
				}
				OutputStream out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				out.write(dataMessage, 0, dataMessage.length);
				// Only String class descriptors and no proxy classes are accepted, so a reply
				// carrying any other object type fails with InvalidClassException.
				ObjectInputStream inObject = new ObjectInputStream(in) {
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "unexpected class in decompile response");
						}
						return super.resolveClass(desc);
					}

					protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy", "unexpected class in decompile response");
					}
				};
				int classes = inObject.readInt();
				for (int i = 0; i < classes; i++) {
					String nextClassName = (String) inObject.readObject();
					String nextSource = (String) inObject.readObject();
					sourceMap.put(nextClassName, nextSource);
				}
			} catch (IOException e) {
				sourceMap.put(DECOMPILE_SERVICE_MESSAGE, "could not connect to decompile service " + DECOMPILE_SERVICE_HOST + ":" + DECOMPILE_SERVICE_PORT);
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				sourceMap.put(DECOMPILE_SERVICE_MESSAGE, e.toString());
				e.printStackTrace();
			} catch (InterruptedException e) {
				sourceMap.put(DECOMPILE_SERVICE_MESSAGE, e.toString());
			}
			// finished is set under the monitor, so getSource reads the final value once its wait
			// returns.
			synchronized (monitor) {
				monitor.notify();
				finished = true;
			}
		}
	}

	static Thread local;
}
