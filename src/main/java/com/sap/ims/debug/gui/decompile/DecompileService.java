package com.sap.ims.debug.gui.decompile;

import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.gui.perforce.PerforceProxy;
import com.sap.ims.debug.gui.perforce.PerforceProxyService;
import com.sap.ims.debug.gui.statistics.StatManager;
import com.sap.ims.debug.utils.DoubleStream;
import com.sap.ims.debug.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All members are static, and the nested runnables share ROOT, ROOT_FILE and ROOT_USAGE as their
 * output locations.
 */
public class DecompileService {

    
    /**
     * When true, each request's working folder is removed after the reply has been sent and its
     * traces.txt written.
     */
    static public boolean DELETE_GENERATED = true;
    /**
     * A relative path, so it resolves against the process working directory; every output folder
     * and log file lives under it.
     */
    static public String ROOT = "./LightDebuggerServices/webstart/decompile_output";

    /**
     * Built once when the class loads, so assigning ROOT later moves neither ROOT_FILE nor
     * ROOT_USAGE.
     */
    static File ROOT_FILE = new File(ROOT);
    /**
     * The archiver thread started in main copies this file to numbered names such as 1usage.csv
     * and 2usage.csv.
     */
    static File ROOT_USAGE = new File(ROOT_FILE, "usage.csv");
    // what the clients send: strings, changelist numbers and class bytes; any other class is refused
    static final ObjectInputFilter CLIENT_OBJECTS = ObjectInputFilter.Config.createFilter("java.lang.String;java.lang.Integer;java.lang.Number;!*");

    /**
     * Sets up output, reads an optional port=N argument and starts the three listeners plus the
     * archiver. main then returns, while those non-daemon threads keep the JVM running.
     */
    static public void main(String[] args) throws Exception {
        java.io.File dir = new java.io.File(ROOT);
        dir.mkdirs();

        // A new trace file for each start, named by the start time in milliseconds, so a restart
        // does not reuse an earlier trace.
        java.io.File traces = new java.io.File(dir, "trace_" + System.currentTimeMillis() + ".out");
        
        // Opened in append mode with autoflush on, so each println reaches the file without an
        // explicit flush.
        PrintStream fileOut = new PrintStream(new FileOutputStream(traces.getCanonicalPath(), true), true);
        PrintStream out = DoubleStream.getDoubleStream(System.out, fileOut, null);
        System.setOut(out);
        // The catch blocks print stack traces to System.err, so this routes them into the same
        // console and trace output.
        System.setErr(System.out);

        int port = DecompileProxy.DECOMPILE_SERVICE_PORT;
        String portPrefix = "port=";
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith(portPrefix))
                port = Integer.parseInt(arg.substring(portPrefix.length()));
        }

        // If a port is already taken, only that listener's ServerSocket fails and only its thread
        // ends.
        new Thread(new DecompileServiceThread(port)).start();
        new Thread(new StatServiceThread(port + StatManager.PORT_OFFSET)).start();
        new Thread(new PerforceServiceThread(port + PerforceProxyService.PORT_OFFSET)).start();

        // archive USAGE log every week
        new Thread(new Runnable() {
            // Copies usage.csv before each week's sleep, so the first copy is made right at
            // startup.
            public void run() {
                while (true) {
                    try {
                        int i = 0;
                        File archive = null;
                        do {
                            // With 1usage.csv and 2usage.csv present, i runs 1, 2, 3 and the copy
                            // goes to 3usage.csv.
                            archive = new File(ROOT_USAGE.getParentFile(), (++i) + ROOT_USAGE.getName());
                        } while (archive.exists());
                        Utility.copyfile(ROOT_USAGE, archive);
                        // 7 * 24 * 3600 * 1000 is 604,800,000 ms, computed as a long because of
                        // the L suffix.
                        Thread.sleep(7L * 24 * 3600 * 1000);  // sleep a week
                    }
                    catch (InterruptedException e) {
                        // An interrupt only prints the trace, and the loop goes on to make another
                        // copy.
                        e.printStackTrace();
                    }

                }
            }
        }).start();

    }

    /**
     * Accept loop for the proxy service; each connection is passed to a PerforceClientThread with
     * its streams already opened.
     */
    static class PerforceServiceThread implements Runnable {
        int port = -1;

        public PerforceServiceThread(int port) {
            this.port = port;
        }

        public void run() {
            ServerSocket ss = null;
            try {
                System.out.println("start perforce service on port " + port);
                ss = new ServerSocket(port);
                while (true) {
                    InputStream streamFromClient = null;
                    OutputStream streamToClient = null;
                    Socket client = null;
                    // Blocks until a client connects. An IOException from binding or accepting
                    // ends the whole loop, so this listener stops serving.
                    client = ss.accept();
                    System.out.println("client perforce received from " + client.getInetAddress().getHostName() + ":" + client.getPort() + " at "
                            + new java.util.Date().toString());
                    streamFromClient = client.getInputStream();
                    streamToClient = client.getOutputStream();
                    new Thread(new PerforceClientThread(client, streamFromClient, streamToClient)).start();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same accept loop as the proxy listener, handing each connection to a StatClientThread.
     */
    static class StatServiceThread implements Runnable {
        int port = -1;

        public StatServiceThread(int port) {
            this.port = port;
        }

        public void run() {
            ServerSocket ss = null;
            try {
                System.out.println("start stat service on port " + port);
                ss = new ServerSocket(port);
                while (true) {
                    InputStream streamFromClient = null;
                    OutputStream streamToClient = null;
                    Socket client = null;
                    client = ss.accept();
                    System.out.println("client stat received from " + client.getInetAddress().getHostName() + ":" + client.getPort() + " at "
                            + new java.util.Date().toString());
                    streamFromClient = client.getInputStream();
                    streamToClient = client.getOutputStream();
                    new Thread(new StatClientThread(client, streamFromClient, streamToClient)).start();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static class DecompileServiceThread implements Runnable {
        int port = -1;

        public DecompileServiceThread(int port) {
            this.port = port;
        }

        public void run() {
            ServerSocket ss = null;
            try {
                System.out.println("start decompile service on port " + port);
                ss = new ServerSocket(port);
                while (true) {
                    InputStream streamFromClient = null;
                    OutputStream streamToClient = null;
                    Socket client = null;
                    client = ss.accept();
                    System.out.println("client decompile received from " + client.getInetAddress().getHostName() + ":" + client.getPort() + " at "
                            + new java.util.Date().toString());
                    streamFromClient = client.getInputStream();
                    streamToClient = client.getOutputStream();
                    new Thread(new DecompileClientThread(client, streamFromClient, streamToClient)).start();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serves one proxy request: reads an argument count, a method name and the arguments, calls
     * the matching PerforceProxy method and writes back a status code and the result.
     */
    static class PerforceClientThread implements Runnable {
        Socket client = null;
        InputStream streamFromClient = null;
        OutputStream streamToClient = null;
        StringBuffer out = new StringBuffer();
        PerforceProxy perforceProxy;

        public PerforceClientThread(Socket client, InputStream streamFromClient, OutputStream streamToClient) {
            super();
            this.client = client;
            this.streamFromClient = streamFromClient;
            this.streamToClient = streamToClient;
            try {
                // A fresh proxy instance for each connection, created reflectively from the class
                // name in PerforceInterface.proxyClassName. If creation fails, the field stays
                // null.
                perforceProxy = (PerforceProxy) Class.forName(PerforceInterface.proxyClassName).newInstance();
                try {
                    // Each connection reopens p4traces.txt without append, so the file holds only
                    // the latest connection's proxy output. If it cannot be opened, the proxy
                    // writes to System.out instead.
                    perforceProxy.setOut(new PrintStream(new FileOutputStream(new java.io.File(ROOT, "p4traces.txt")), true));
                }
                catch (FileNotFoundException e) {
                    perforceProxy.setOut(System.out);
                }
            }
            catch (InstantiationException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        public void run() {
            try {
                // The input stream is created before the output stream. ObjectInputStream's
                // constructor blocks until it reads the peer's stream header, so the client must
                // create its own ObjectOutputStream before waiting for this side's header.
                ObjectInputStream inObject = new ObjectInputStream(streamFromClient);
                inObject.setObjectInputFilter(CLIENT_OBJECTS);
                ObjectOutputStream outObject = new ObjectOutputStream(streamToClient);

                // The count includes the method name, so a count of 4 yields the method plus 3
                // parameters. A count of 0 gives a negative array size and throws.
                int objects = inObject.readInt();
                String method = (String) inObject.readObject();
                Object[] params = new Object[objects-1];
                for (int i = 0; i < params.length; i++) {
                    params[i] = inObject.readObject();
                }

                String separator = " , ";
                out.append(client.getInetAddress().getHostName()).append(separator);
                out.append(System.currentTimeMillis()).append(separator);
                out.append(new java.util.Date().toString()).append(separator);
                out.append("\r\n");

                Object result = null;
                try {
                    // Each branch casts arguments by position. A missing or mistyped argument
                    // raises an exception, and the catch below turns it into an EXCEPTION_CODE
                    // reply.
                    if (method.equals("ping"))
                        perforceProxy.ping((String) params[0], (String) params[1], (String) params[2]);
                    else if (method.equals("getSource")) {
                        // The type of the third argument selects the overload: String or Integer.
                        if (params[2] instanceof String)
                            result = perforceProxy.getSource((String) params[0], (String) params[1], (String) params[2], (String) params[3],
                                    (String) params[4]);
                        else
                            result = perforceProxy.getSource((String) params[0], (String) params[1], (Integer) params[2], (String) params[3],
                                    (String) params[4]);

                    }
                    else if (method.equals("filterFiles")) {
                        // Exactly five arguments select the five-string overload; any other count
                        // goes to the six-string one.
                        if (params.length == 5)
                            result = perforceProxy.filterFiles((String) params[0], (String) params[1], (String) params[2], (String) params[3],
                                    (String) params[4]);
                        else result = perforceProxy.filterFiles((String) params[0], (String) params[1], (String) params[2], (String) params[3],
                                (String) params[4], (String) params[5]);
                    }
                    else {
                        throw new Exception("could not find such method : " + method);
                    }
                }
                catch (Exception e) {
                    // Wraps only the text of the original, so the reply always carries a plain
                    // java.lang.Exception whatever the original type was.
                    result = new Exception(e.toString());
                }

                // The reply is VOID_CODE alone for a null result, such as after ping; otherwise it
                // is EXCEPTION_CODE or OK_CODE followed by the object.
                if (result == null) outObject.writeInt(PerforceProxyService.VOID_CODE);
                else {
                    if (result instanceof Exception)
                        outObject.writeInt(PerforceProxyService.EXCEPTION_CODE);
                    else outObject.writeInt(PerforceProxyService.OK_CODE);

                    outObject.writeObject(result);
                }
                // The flush must come before inObject.close. Closing a socket's input stream
                // closes the socket, so data still buffered in outObject could not be sent
                // afterwards.
                outObject.flush();

                inObject.close();
                outObject.close();
                client.close();
            }
            catch (IOException e) {
                // Any IOException ends only this connection's thread.
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stores one statistics message (a type, an item count, then that many objects) as a text
     * record appended to a file. No reply is sent.
     */
    static class StatClientThread implements Runnable {
        Socket client = null;
        InputStream streamFromClient = null;
        OutputStream streamToClient = null;
        StringBuffer out = new StringBuffer();

        public StatClientThread(Socket client, InputStream streamFromClient, OutputStream streamToClient) {
            super();
            this.client = client;
            this.streamFromClient = streamFromClient;
            this.streamToClient = streamToClient;
        }

        public void run() {
            try {
                ObjectInputStream inObject = new ObjectInputStream(streamFromClient);
                inObject.setObjectInputFilter(CLIENT_OBJECTS);
                int messageType = inObject.readInt();
                int classesCount = inObject.readInt();

                String separator = " , ";
                // Survey fields are separated by blank lines, while usage fields share one line.
                // Example: a usage message with items a and b gives "host , millis , date , a , b
                // , " followed by CRLF.
                if (messageType == StatManager.MESSAGE_SURVEY) separator = "\r\n\r\n";

                out.append(client.getInetAddress().getHostName()).append(separator);
                out.append(System.currentTimeMillis()).append(separator);
                out.append(new java.util.Date().toString()).append(separator);

                for (int i = 0; i < classesCount; i++) {
                    Object next = inObject.readObject();
                    // Each item is appended through its toString, and a null item appears as the
                    // text null.
                    out.append(next).append(separator);
                }
                out.append("\r\n");

                byte[] content = out.toString().getBytes();
                File outputFile = null;
                // Recreates the root folder if it was removed after startup.
                if (!ROOT_FILE.exists()) ROOT_FILE.mkdirs();

                // Each survey goes to its own timestamped file, while all usage records append to
                // usage.csv, the file the archiver copies.
                if (messageType == StatManager.MESSAGE_SURVEY) outputFile = new File(ROOT, "survey" + System.currentTimeMillis() + ".txt");
                else outputFile = ROOT_USAGE;

                // This local shadows the StringBuffer field out; the bytes were already taken from
                // that buffer above.
                FileOutputStream out = new FileOutputStream(outputFile, true);
                out.write(content, 0, content.length);
                out.flush();
                out.close();

                client.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    static class DecompileClientThread implements Runnable {
        Socket client = null;
        InputStream streamFromClient = null;
        OutputStream streamToClient = null;
        /**
         * Trace text gathered during the request and saved as traces.txt in the request folder at
         * the end.
         */
        StringBuffer out = new StringBuffer();

        public DecompileClientThread(Socket client, InputStream streamFromClient, OutputStream streamToClient) {
            super();
            this.client = client;
            this.streamFromClient = streamFromClient;
            this.streamToClient = streamToClient;
        }

        public void run() {

            try {
                out.append("client received from " + client.getInetAddress().getHostName() + ":" + client.getPort()).append("\n");
                out.append(new java.util.Date().toString()).append("\n");

                ObjectInputStream inObject = new ObjectInputStream(streamFromClient);
                inObject.setObjectInputFilter(CLIENT_OBJECTS);
                ObjectOutputStream outObject = new ObjectOutputStream(streamToClient);
                File generatedClassesDir = null;
                // Named host.millis. For example, host pc1 at 1234 ms gives ROOT/pc1.1234, which
                // keeps concurrent requests apart unless they share a host and a millisecond.
                generatedClassesDir = new java.io.File(ROOT, client.getInetAddress().getHostName() + "." + System.currentTimeMillis());
                generatedClassesDir.mkdirs();

                File newFile = null;
                int classesCount = inObject.readInt();
                HashMap sourceMap = new HashMap();
                String requestClassName = null;
                for (int i = 0; i < classesCount; i++) {
                    String nextClassName = (String) inObject.readObject();
                    // The shortest name wins, and a tie keeps the first one. Example: a.B, a.B$1
                    // and a.B$Inner select a.B.
                    if (requestClassName == null)
                        requestClassName = nextClassName;
                    else if (requestClassName.length() > nextClassName.length()) 
                        requestClassName = nextClassName;
                    
                    byte[] bytecode = (byte[]) inObject.readObject();
                    // a.b.C becomes a/b/C.class, so writeFile builds the package folders under the
                    // request folder.
                    String filename = nextClassName.replace('.', '/') + ".class";
                    // newFile keeps only the last file written, and its parent is the folder
                    // processed below. A failed write returns null and resets it.
                    newFile = writeFile(generatedClassesDir, filename, bytecode, out);
                }
                  
                // With zero classes, or a failed last write, no source is produced and the reply
                // carries a count of 0.
                if (newFile != null) {
                    DecompileExecute.exec(newFile.getParentFile(), out);
                    // Takes the simple name after the last dot, so a.b.C gives C, and C.jad is
                    // looked for beside the class files.
                    String name = requestClassName.substring(requestClassName.lastIndexOf('.') + 1);
                    File sourceFile = new File(newFile.getParentFile(), name + ".jad");
                    if (sourceFile.exists()) {
                        // The normalized text is both saved as C.java in the request folder and
                        // sent back under the requested class name.
                        String contentString = DecompileParse.normalize(sourceFile);
                        DecompileService.writeFile(newFile.getParentFile(), name + ".java", contentString.getBytes(), out);
                        sourceMap.put(requestClassName, contentString);
                    }
                }

                // The reply is the entry count, then a name object and a source object for each
                // entry.
                outObject.writeInt(sourceMap.size());
                for (Iterator iter = sourceMap.keySet().iterator(); iter.hasNext();) {
                    String nextClassName = (String) iter.next();
                    String source = (String) sourceMap.get(nextClassName);
                    outObject.writeObject(nextClassName);
                    outObject.writeObject(source);

                }
                outObject.flush();

                // As in the proxy worker, the flush above must happen before this close, which
                // also closes the socket.
                inObject.close();
                outObject.close();

                // Written after the reply has been sent. When DELETE_GENERATED is true, the
                // cleanup below deletes this file along with the rest of the folder.
                DecompileService.writeFile(newFile.getParentFile(), "traces.txt", out.toString().getBytes(), out);
                client.close();

                // Passing true removes the request folder itself as well as everything inside it.
                if (DELETE_GENERATED) DecompileService.cleanUpFolder(generatedClassesDir, true);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes content to root/fileName, creating missing parent folders and replacing any existing
     * file, and appends the canonical path and byte count to buffer. Returns the new File, or null
     * after an IOException.
     */
    public static File writeFile(File root, String fileName, byte[] content, StringBuffer buffer) {
        FileOutputStream out = null;
        File newFile = null;
        try {
            newFile = new File(root, fileName);
            File dir = newFile.getParentFile();
            if (!dir.exists()) dir.mkdirs();
            out = new FileOutputStream(newFile);
            out.write(content, 0, content.length);
            out.flush();

            out.close();
            buffer.append(newFile.getCanonicalPath() + "   writen " + content.length + " bytes").append("\n");
            return newFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Reads a whole file in 1024-byte chunks. After an IOException it returns whatever was read
     * before the failure, possibly an empty array.
     */
    public static byte[] readFile(File filePath) {
        InputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in = new FileInputStream(filePath);
            byte[] array = new byte[1024];
            int read = 0;
            while ((read = in.read(array)) != -1) {
                out.write(array, 0, read);
            }
            in.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Deletes files depth-first, recursing into subfolders with the same removeDir flag, so
     * passing false leaves the empty folder tree in place.
     */
    public static void cleanUpFolder(File folder, boolean removeDir) throws IOException {
        // An empty pattern matches every file name, because every string ends with "".
        File[] content = listFiles(folder, "", true);
        // listFiles returns null when folder is not a directory or cannot be read, and that ends
        // this branch.
        if (content == null) return;

        for (int i = 0; i < content.length; i++) {
            File file = content[i];
            if (file.isFile())
                deleteFile(file);
            else cleanUpFolder(file, removeDir);
        }
        // File.delete removes a folder only once it is empty.
        if (removeDir) folder.delete();
    }

    /**
     * If immediate deletion fails, the path is logged and deletion is requested again at JVM exit.
     */
    public static void deleteFile(File f) throws IOException {
        boolean deleted = f.delete();
        if (!deleted) {
            System.out.println("could not delete : " + f.getCanonicalPath());
            f.deleteOnExit();
        }
    }

    /**
     * Subfolders are accepted according to acceptSubFolders, and files are accepted when their
     * lowercased name ends with pattern. pattern itself is not lowercased, so it must be lowercase
     * to match.
     */
    public static File[] listFiles(File folder, final String pattern, final boolean acceptSubFolders) {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File file, String name) {
                if ((new File(file, name)).isDirectory()) return acceptSubFolders;
                else if (name.toLowerCase().endsWith(pattern)) return true;
                return false;
            }
        };
        return folder.listFiles(filter);
    }

}
