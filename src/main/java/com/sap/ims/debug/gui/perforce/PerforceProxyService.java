/*
 * Implements PerforceProxy by forwarding each call to a remote service over a socket, not to
 * Perforce directly. Every method except the accessors logs a line to out, then passes exec an
 * array of the method name followed by its arguments. exec serializes that array, sends it and
 * turns the reply into a result, a null or a thrown exception. setOut must be called before any
 * such call, because each one writes to out first. Branch syncing is always rejected with
 * OperationNotSupportedException.
 */
package com.sap.ims.debug.gui.perforce;

import com.sap.ims.debug.gui.decompile.DecompileProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import javax.naming.OperationNotSupportedException;

public class PerforceProxyService implements PerforceProxy {
    
    public static int PORT_OFFSET = 2000;
    /**
     * Reply codes that exec reads first: VOID_CODE means null, EXCEPTION_CODE means an exception
     * follows, and any other value, such as OK_CODE, means a result object follows.
     */
    public static int OK_CODE = 1;
    public static int EXCEPTION_CODE = -1;
    public static int VOID_CODE = 0;
    
    PrintStream out;
    public PrintStream getOut() {
        return out; 
    }
    
    public void setOut(PrintStream out) {
        this.out = out;
    }
    
    public void ping(String perforce, String user, String pass) throws Exception {
        out.println("calling ping to : " + perforce + " user : " + user);
        exec(new Object[]{"ping", perforce, user, pass});
    }
    
    public PerforceFile getSource(String perforce, String changelist, String user, String pass, String className) throws Exception {
        out.println("get source : " + perforce + " cl : " + changelist + " class : " + className);
        return (PerforceFile)exec(new Object[]{"getSource", perforce, changelist, user, pass, className});
    }
    
    public void getBranchSources(String perforce, String branchPath,
            String changelist, String user, String pass, String outputDir)
            throws Exception {
        out.println("get branch source : " + perforce + " cl : " + changelist + " path : " + branchPath);
        // Thrown every time after the log line, so PerforceInterface only prints this failure.
        throw new OperationNotSupportedException("This is a multiple file sync and could not be executed from the central service. Start the tool with jdk 5 or 6 to use direct calls to perforce.");
    }

    public PerforceFile getSource(String perforce, String perforcePath, Integer changelist, String user, String pass) throws Exception {
        out.println("get source : " + perforce + " cl : " + changelist + " path : " + perforcePath);
        // This message has the same name and argument count as the class-based getSource; only the
        // argument order and the Integer changelist set it apart.
        return (PerforceFile)exec(new Object[]{"getSource", perforce,perforcePath, changelist, user, pass});
    }
    
    public PerforceFile[] filterFiles (String perforce, String offset, String branch, String user, String pass, String className) throws Exception {
        // The elapsed time is printed in finally, so it also appears on failure; a start of 1000
        // and an end of 4500 would print 3500 ms.
        long start = System.currentTimeMillis();
        try {
            out.println("filter files : " + perforce + " branch : " + branch + " depot : " + offset + " class : " + className + " . Please be patient, it could take couple of minutes.");
            return (PerforceFile[])exec(new Object[]{"filterFiles", perforce, offset, branch, user, pass, className});
        } finally {
            long end = System.currentTimeMillis();
            out.println("Filering finished for : " + (end - start) + " ms");
            
        }
    }
    
    public PerforceFile[] filterFiles(String perforce, String branch, String user, String pass, String className) throws Exception {
        long start = System.currentTimeMillis();
        try {
            out.println("filter files : " + perforce + " branch : " + branch + " class : " + className + " . Please be patient, it could take couple of minutes.");
            // Five values follow the name, one fewer than in the offset overload, so the two
            // messages differ in length.
            return (PerforceFile[])exec(new Object[]{"filterFiles", perforce, branch, user, pass, className});
        } finally {
            long end = System.currentTimeMillis();
            out.println("Filering finished for : " + (end - start) + " ms");
            
        }
    }
    /**
     * Sends an array of Objects to the central service over a socket and reads back the result.
     * Protocol is as follows:
     * 1) number of objects (int)
     * 2) the serialized objects that are being sent
     * 3) response starts with an int code: VOID_CODE returns null, EXCEPTION_CODE
     *    is followed by an exception that is thrown, otherwise the result object follows.
     * @param params the method name followed by its arguments
     * @return the result object or null
     * @throws Exception any exception that comes from the service
     */
    private Object exec(Object[] params) throws Exception {
       // Serialize the parameters
        byte[] dataMessage;
        try {
            ByteArrayOutputStream outByte   = new ByteArrayOutputStream();
            ObjectOutputStream    out       = new ObjectOutputStream(outByte);

            // The count goes first so the reader knows how many objects follow.
            out.writeInt(params.length);
            
            for (int i = 0; i < params.length; i++) {
                out.writeObject(params[i]);
            }          
            out.flush();
            // The whole message is built in memory before connecting, so a serialization failure,
            // such as a non-serializable argument, happens before any socket is opened.
            dataMessage = outByte.toByteArray ();
            out.close ();
        } catch (IOException e) {
            throw e;
        }
        String host = DecompileProxy.DECOMPILE_SERVICE_HOST;
        int port = DecompileProxy.DECOMPILE_SERVICE_PORT + PORT_OFFSET;
        Socket socket = null;
        try {
            socket   = new Socket(host,port); 
            OutputStream   out      = socket.getOutputStream ();
            InputStream    in       = socket.getInputStream ();
            out.write (dataMessage, 0, dataMessage.length);
            out.flush ();
        // Deserialize response
            
            ObjectInputStream   inObject   = new ObjectInputStream(in);
            // Despite its name, this holds the reply code, not a count.
            int objectCount = inObject.readInt();
            if (objectCount == VOID_CODE) {
                // void return;
                return null;
            }
            if (objectCount == EXCEPTION_CODE) {
                // The exception object sent by the service is rethrown here as if it had been
                // raised locally.
                Exception exception = (Exception)inObject.readObject();
                throw exception; 
            }
            return inObject.readObject();
        } catch (Exception e) {
            throw e;
        } finally {
            // closed on every answer and failure, not on a result alone
            if (socket != null) {
                socket.close();
            }
        }
    }
}
