/*
 * Connects from the command line to a debuggee at the host and port given as the first two
 * arguments. Any further arguments are ignored.
 */
package com.sap.ims.debug;

import com.sap.ims.debug.jpda.VMConnection;

public class main {

    public static void main(String[] argv) throws Exception
    {
      if(argv.length < 2)
      {
        System.out.println("please provide <host> and <port> for the connection");
        return;
      }
      String host = argv[0];
      String port = argv[1];
      VMConnection connection = new VMConnection(host,port,null);
      connection.connect();
    }
}
