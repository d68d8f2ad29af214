package com.sap.ims.debug.gui.statistics;

import com.sap.ims.debug.gui.decompile.DecompileProxy;

import java.io.OutputStream;
import java.net.Socket;

public class SenderThread implements Runnable{
	byte[] dataMessage;
	boolean explicit;
	
	public SenderThread(byte[] dataMessage,boolean explicit){
		this.dataMessage = dataMessage;
		this.explicit = explicit;
	}
	
	public void run() {
		String host = DecompileProxy.DECOMPILE_SERVICE_HOST;
		int port = DecompileProxy.DECOMPILE_SERVICE_PORT + StatManager.PORT_OFFSET;
		try{
			Socket socket = new Socket(host,port);
			OutputStream out = socket.getOutputStream();
			out.write(dataMessage,0,dataMessage.length);
			out.flush();
			out.close();
		}
		catch(Exception e){
			// Only explicit sends report a failed connection; silent sends drop it.
			if(explicit){
				System.out.println("could not connect to  " + host + ":" + port);
				e.printStackTrace();
			}
		}
	}

}
