/*
 * Finds the javac compiler class and runs it by reflection to compile source inside the debugger.
 * hasCompile first tries this class's own loader. If that fails, it compares the debugger's and
 * the debuggee's Java specification versions, picks a bundled tools jar, copies it to a temp file
 * and loads the compiler from there. The found class is cached in a static field shared by all
 * instances, so hasCompile must succeed before compile is called. When hasCompile refuses for a
 * version reason, the static message holds the explanation.
 */
package com.sap.ims.debug.compile;

import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.jpda.ClassManager;
import com.sap.ims.debug.jpda.VMConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

public class Compile {

    String debuggeeVM;
    String debuggerVM;

    static Class compile;

    public static String message;

    /**
     * Asks the debuggee's ClassManager for its class paths, sorts them in natural order and
     * refills the same list object, so the caller gets that list back sorted. Arrays.sort needs
     * the elements to be mutually Comparable, or it throws ClassCastException.
     */
    public List getClassPaths(VMConnection vmConnection) {

        ClassManager cm = new ClassManager(vmConnection);

        List result = cm.getClassPaths(false, true);

        Object paths[] = result.toArray();
        Arrays.sort(paths);
        result.clear();

        for(int i=0;i<paths.length;i++){
            Object path = paths[i];
            result.add(path);
        }

        return result;
    }


    /**
     * Records both version strings on every call, even when the compiler class is already cached.
     * When not connected, the debuggee is assumed to run the debugger's version. Returns true as
     * soon as the cached class exists.
     */
    public boolean hasCompile(LightDebugger main) {
                  
        debuggerVM = System.getProperty("java.specification.version");
        
        if(main.connected) {
          debuggeeVM =  main.connection.vmVersion();
        } else {
          debuggeeVM = debuggerVM;
        }
         
        if(compile==null) {          
          
            // First attempt: the compiler is already on this class's classpath. If this succeeds,
            // the tools jar is never copied.
            ClassLoader loader = this.getClass().getClassLoader();
            
            try {
                compile = loader.loadClass("com.sun.tools.javac.Main");
            } catch (ClassNotFoundException ex) {
            } catch (NoClassDefFoundError err) {              
            }
            
            if(compile==null) {                
                 System.out.println("debuggeeVM = "+debuggeeVM);
                if(debuggeeVM==null) {
                    message = "could not resolve debuggee's jvm version";                    
                    return false;
                }
                
                System.out.println("toolVM = "+debuggerVM);
                if(debuggerVM==null) {
                    message = "could not resolve debugger's jvm version";
                    return false;
                }
                
                // Maps a version to a small number by prefix, so "1.5.0_beta2" gives 5. Any
                // version not starting with 1.4, 1.5 or 1.6 stays 0, and that turns off the check
                // below.
                int debuggeeVMversion = 0;
                if(debuggeeVM.startsWith("1.4")) {
                    debuggeeVMversion = 4;
                } else if(debuggeeVM.startsWith("1.5")) {
                    debuggeeVMversion = 5;
                } else if(debuggeeVM.startsWith("1.6")) {
                    debuggeeVMversion = 6;
                } 
                
                int toolVMversion = 0;
                if(debuggerVM.startsWith("1.4")) {
                    toolVMversion = 4;
                //like that it also works if debuggerVM: 1.5.0_beta2
                } else if(debuggerVM.startsWith("1.5")) {
                    toolVMversion = 5;
                } else if(debuggerVM.startsWith("1.6")) {
                    toolVMversion = 6;
                } 
                
                // Refuses when the debugger's version is newer, e.g. debugger "1.6" (6) against
                // debuggee "1.5" (5), since 6 > 5.
                if(toolVMversion!=0 && debuggeeVMversion!=0 && toolVMversion > debuggeeVMversion) {
                    message = "could not compile and replace the class - " +
                              "debugger is running with higher jvm version ("+debuggerVM+") "+
                              "than debuggee ("+debuggeeVM+")";
                    return false;
                }
                
                // Picks the lowest of 1.4, 1.5 and 1.6 that either VM starts with, and falls back
                // to 1.4 when none match. Example: debuggee "1.6.0", debugger "1.5.0" gives "1.5",
                // so the jar is tools1.5.jar.
                String current_jvm = "1.4";
                String jvm_to_use = null;
                                            
                if(debuggeeVM.startsWith(current_jvm) || debuggerVM.startsWith(current_jvm)) {
                  jvm_to_use = current_jvm;
                }
                if(jvm_to_use==null)
                {
                  current_jvm = "1.5";
                  if(debuggeeVM.startsWith(current_jvm) || debuggerVM.startsWith(current_jvm)) {
                     jvm_to_use = current_jvm;
                  }
                }
                if(jvm_to_use==null)
                {
                  current_jvm = "1.6";
                  if(debuggeeVM.startsWith(current_jvm) || debuggerVM.startsWith(current_jvm)) {
                     jvm_to_use = current_jvm;
                  }
                }
                if(jvm_to_use==null)
                {                  
                  jvm_to_use = "1.4";                  
                }                
                
                String toolsJarName = "tools"+jvm_to_use+".jar";   
                
                // The jar must be a classpath resource of this loader. If it is missing, false is
                // returned without setting message.
                InputStream in = loader.getResourceAsStream(toolsJarName);
                if(in==null) {
                  System.out.println("could not find in classpath : "+toolsJarName);
                  return false;
                }
                                
                                                           
                File tempJar = null;
                FileOutputStream out = null;
              
                // --- copy the "tools.jar" into the tmp directory:
              
                try {
                  // The name serves as the temp file prefix. deleteOnExit removes the copy when
                  // the JVM exits. Bytes are copied one at a time until read returns -1.
                  tempJar = File.createTempFile(toolsJarName, ".jar");              
                  tempJar.deleteOnExit();

                  out = new FileOutputStream(tempJar);
                  
                  int k = -1;
                  
                  while((k=in.read())!=-1)
                  { 
                    out.write(k);
                  }
                  
                  in.close();
                  out.flush();
                  out.close();                  
                
                }
                catch(IOException e) {                 
                  e.printStackTrace();
                  // both streams are closed on the error path too
                  try {
                    in.close();
                    if (out != null) {
                      out.close();
                    }
                  } catch (IOException e2) {
                  }
                  return false;
                }
                
              // --- create a classloader for this tools.jar:
              
              try {                
                System.out.println("will use "+tempJar.getCanonicalPath());
                                
                // The new loader's parent is the parent of this class's loader. Lookups therefore
                // skip this loader's own classpath and use the copied jar after the parent.
                loader = new URLClassLoader(new URL[]{tempJar.toURL()},getClass().getClassLoader().getParent());                  
 
                try {
                  // If this load also fails, compile stays null, hasCompile returns false, and the
                  // next call repeats the whole copy.
                  compile = loader.loadClass("com.sun.tools.javac.Main");
                } catch (ClassNotFoundException ex) {
                } catch (NoClassDefFoundError err) {              
                }
             
              }              
              catch(Exception ex) {
                ex.printStackTrace();
              }
            }
        }

        
        return (compile!=null);
    }

    
    public String getDebuggeeVM(){
      return debuggeeVM;
    }

    public String getDebuggerVM(){
       return debuggerVM;
    }


    /**
     * Calls the static compile(String[], PrintWriter) of the cached class, passing options as the
     * compiler arguments. It returns "" when the exit code is 0, otherwise the captured compiler
     * output. Reflection failures return the exception text instead. It dereferences the cached
     * class, so it requires an earlier successful hasCompile.
     */
    public String compile(VMConnection vmConnection, String filePath, String[] options) {

      SecurityManager sm = System.getSecurityManager();
       
      try {       
          // The security manager is cleared only for the call. The finally block restores it even
          // when an exception is thrown.
          System.setSecurityManager(null);
          
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw,true);
                    
          // The parameter types come from the runtime classes, String[] and PrintWriter, to match
          // the compiler's compile(String[], PrintWriter) overload.
          Class args[] = new Class[2];
          args[0] = options.getClass();
          args[1] = pw.getClass();
          
          Method m = compile.getMethod("compile", args);
          
          if(m==null)
            return "no such method";
          
          // A null receiver is passed because the method is static. Its Integer result is the
          // compiler's exit code.
          Integer resultInteger = (Integer)m.invoke(null,new Object[]{options,pw});
          
          int result = resultInteger.intValue();
          
          if(result==0)
            return "";
            
          return sw.toString();           
      
      } catch (NoSuchMethodException ex) {
      
        return ex.toString();
      
      } catch (IllegalAccessException ex) {
      
        return ex.toString();

      } catch (InvocationTargetException ex) {
      
        ex.printStackTrace();
        // Returns the text of the exception thrown inside the compiler, not the reflection
        // wrapper.
        return ex.getCause().toString();
          
      } finally {
        System.setSecurityManager(sm);
      }
    }



}
