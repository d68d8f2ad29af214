/*
 * Static helpers for a JDI-based debugger, grouped around one running target VM. They format stack
 * traces, exceptions and object ids, resolve class and method names or line numbers into
 * breakpoint Locations, and build the variable list shown for a stack frame, which dumpVariables
 * then walks recursively. Other groups handle files and zip archives, Swing dialogs that fall back
 * to console output when LightDebugger.consoleMode is set, Deflate compression encoded as hex
 * text, thread dumps, and saving and restoring tool options. Shared state is held in static
 * fields: vm must be assigned before the location lookups run, srcPath steers getSrcDir and
 * saveFile, dialogs caches non-modal frames, and the option methods read and write static flags of
 * other classes.
 */
package com.sap.ims.debug.utils;

import com.sap.ims.debug.gui.CompileFrame;
import com.sap.ims.debug.gui.DisposeWindowAdapter;
import com.sap.ims.debug.gui.EventNotifierImpl;
import com.sap.ims.debug.gui.LightDebugger;
import com.sap.ims.debug.gui.TabContent;
import com.sap.ims.debug.gui.UserObject;
import com.sap.ims.debug.gui.VariableTree;
import com.sap.ims.debug.gui.decompile.DecompileInterface;
import com.sap.ims.debug.gui.decompile.DecompileProxy;
import com.sap.ims.debug.gui.decompile.DecompileService;
import com.sap.ims.debug.gui.images.ImageHolder;
import com.sap.ims.debug.gui.perforce.PerforceInterface;
import com.sap.ims.debug.jpda.ClassInfo;
import com.sap.ims.debug.jpda.ClassManager;
import com.sap.ims.debug.jpda.ThreadInfo;
import com.sap.ims.debug.jpda.VMConnection;
import com.sap.ims.debug.jpda.VariableInfo;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.tools.jdi.ArrayTypeImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class Utility {
	/**
	 * Target VM used by both location overloads through ClassManager; it must be set before either
	 * of them is called, because neither takes a VM argument.
	 */
	public static VirtualMachine vm;
	/**
	 * Source directory name resolved through getDir. setSrcPath changes where getSrcDir points and
	 * therefore where saveFile writes sources when it is given no file.
	 */
	public static String srcPath = "src";
	/**
	 * Viewer limit for createDialog(File): 500 * 1024 = 512000 bytes. A file of this size or
	 * larger is replaced by a message giving its path.
	 */
	static int MAX_FILE_SIZE = 500 * 1024;
	/**
	 * Open non-modal frames keyed by title + id, so a repeated createDialogNonModal call reuses a
	 * frame. An entry is removed when its window starts closing.
	 */
	static HashMap dialogs = new HashMap();
	/**
	 * CRLF line separator used in dialog text and in thread and debuggee dumps; the zip text
	 * reader joins lines with "\n" instead.
	 */
	public static String NEW_LINE = "\r\n";
	
	/*
	 * show the extra debugger params suggestion ...
	 */
	public static String getDebugParamsHelp(){
		// Help text naming one JVM option per line.
		return ""+
		"-Xdebug : enable debugging"+"\n"+
		"-Djava.compiler=NONE : do not use jit compilers";
	}
	
	public static String getDebugParamsSuspend(){
		// Standard JDWP options that make the target listen on socket port 5005; suspend=y makes
		// it wait until a debugger attaches before running main. The spaces around the string only
		// pad the displayed text.
		return "       "+
		"-Xdebug -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend=y,address=5005       ";
	}
	
	public static String getDebugParamsNoSuspend(){
		// Same options with suspend=n, so the target starts at once and a debugger can attach
		// later.
		return "       "+
		"-Xdebug -Djava.compiler=NONE -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=5005       ";
	}
	
	/**
	 * Produces text such as "a.b.Foo.run(), line=42"; the line is -1 when the class has no line
	 * information.
	 */
	public static String printLocation(Location loc) {
		StringBuffer result = new StringBuffer();
		result.append(loc.declaringType().name());
		result.append(".");
		result.append(loc.method().name());
		result.append("(), line=");
		result.append(loc.lineNumber());
		return result.toString();
	}
	
	/**
	 * Returns a File object for Location based on the sourcePath  
	 */
	public static File sourceFile(Location loc, String[] dirs) {
		// Builds the relative path from the package of the declaring type plus the recorded source
		// file name. For type "a.b.Foo$Inner" with source "Foo.java" this gives a/b/Foo.java, so
		// nested classes map to their outer source file.
		try {
			String filename = loc.sourceName();
			String refName = loc.declaringType().name(); 
			int iDot = refName.lastIndexOf('.');
			String pkgName = (iDot >= 0) ?
				refName.substring(0, iDot + 1) :
					"";
			String full =  pkgName.replace('.', File.separatorChar) + filename;
			// The directories are tried in order and the first existing file wins. Null is
			// returned when none matches, when dirs is empty, or when the class has no source-name
			// attribute.
			for (int i=0; i<dirs.length; i++) {
				File path = new File(dirs[i], full);
				if (path.exists()) {
					return path;
				}
			}
		} catch (AbsentInformationException e) {
		}
		return null;
	}
	
	/**
	 * Returns a String[] describing the exception in reference and the stack of the threadreference t
	 */
	public static String[] getExceptionStackTrace(ObjectReference e, ThreadReference t){
		// The first element is "<exception type>:<message>", followed by one element per frame
		// from printStackTrace, or only the first element when t is null.
		List message = new ArrayList();
		String exceptionType = e.referenceType().name(); 
		// Reads the detailMessage field of the exception mirror directly instead of invoking a
		// method in the target, so no target code runs. A missing message prints as "null".
		Field detailMessage = e.referenceType().fieldByName("detailMessage");
		Value v = e.getValue(detailMessage);
		message.add(exceptionType + ":"+  v);
		if (t!= null){
			String[] stacks = printStackTrace(t);
			for (int i = 0; i < stacks.length; i++) {
				String stack = stacks[i];
				message.add(stack);
			} 
		}
		return (String[])(message.toArray(new String[message.size()]));
	}
	
	
	/**
	 * Returns a Short description of object
	 */
	public static String description(ObjectReference ref) {
	    // Yields "(java.lang.String)0x1f"-style text, or the bare hex id when no type is
	    // available.
	    ReferenceType clazz = ref.referenceType();
	    long id = ref.uniqueID();
	    if (clazz == null) { // can be null
		return toHex(id);
	    } else {
		return "("+clazz.name()+")"+toHex(id);
	    }
	}

    /**
     * Hex digits are produced least significant first into s1 and then copied in reverse after
     * "0x" into s2. Because of the do-while, 0 gives "0x0". The unsigned shift ends the loop for
     * negative values after 16 digits. Example: 255 gives the digits f,f and then "0xff".
     */
    public static String toHex(long n) {
	char[] s1 = new char[16];
	char[] s2 = new char[18];
	int i = 0; 
	do {
	    long d = n & 0xF;
	    s1[i++] = (char)(d < 10 ? ('0' + d) : ('a' + d - 10));
	} while ((n >>>= 4) > 0);

	s2[0] = '0';
	s2[1] = 'x';
	int j = 2;
	while (--i >= 0) {
	    s2[j++] = s1[i];
	}
	return new String(s2, 0, j);
    }
	
    /**
     * Finds the  Location for a class and method name. 
     */
	public static Location[] location(String className, String methodName) throws Exception {
		// Only a ClassType can take a breakpoint; an interface or array type found under the name
		// aborts the lookup with an exception.
		Object found = ClassManager.findClass(vm,className);
		if (!(found instanceof ClassType)) {
			throw new Exception("Breakpoints can be located only in classes. "+
					className + " is an interface or an array");
		}
		ClassType clazz = (ClassType)found;
		// Every method with that name, which means every overload, contributes its own location,
		// so one call can yield several breakpoint positions. An unknown method name gives an
		// empty array.
		List methods = findMatchingMethod(clazz, methodName);
		Location[] result = new Location[methods.size()];
		for (int i=0; i<result.length; i++) {
			Method method = (Method) methods.get(i);
			result[i] = method.location();
		}
		return result;
	}
	
	public static List findMatchingMethod(ClassType clazz, String methodName) throws Exception {
		return  clazz.methodsByName(methodName);
	}
	
	/**
	 * Get all the local variables of a stack frame
	 */
	public static VariableInfo[] printLocalVariables(ThreadReference thread, int frameNumber,LightDebugger main) throws Exception{
		// Collects the entries for one frame in a fixed order: user/app/session placeholders,
		// thread placeholder, class loader, "static", "this", then the visible locals. The
		// configuration flags in VariableInfo.confDialog decide which of the optional entries
		// appear.
		ArrayList result = new ArrayList();
		
		// Frame access needs a suspended thread, so a running thread gets an empty array instead
		// of an exception.
		if (!thread.isAtBreakpoint() && !thread.isSuspended()) {
			return new VariableInfo[0];
		}
		// frameNumber counts from the top of the stack; 0 is the current method, which is what
		// dumpVariables passes.
		StackFrame frame = thread.frame(frameNumber);
		List vars = null;
		try {
			vars = frame.visibleVariables();
		}catch (AbsentInformationException e) {
			// Without local variable tables (class compiled without -g) no locals can be read. The
			// class name is logged and the method goes on with an empty list, so the synthetic
			// entries still appear.
			ReferenceType refType = null;
			if (frame.thisObject() != null){
				refType = frame.thisObject().referenceType(); 
			}else{
				refType =frame.location().declaringType();
			}
			System.out.println(e+ " for class : " + refType.name() +" you can recompile with -g option !");
			vars = new ArrayList();
		}
		
		// These entries carry the sentinel objects userReference, appReference and
		// sessionReference as values; dumpVariables later recognises userReference and
		// threadReference by identity and fills them through VariableTree.
		if (VariableInfo.confDialog.showUser){
			VariableInfo userInfo = new VariableInfo(null, null, null,VariableInfo.userReference,false);
			userInfo.setThisObject(true);
			userInfo.setParent(null);
			userInfo.setSystemObject(true);
			result.add(userInfo);
		
			VariableInfo appInfo = new VariableInfo(null, null, null,VariableInfo.appReference,false);
			appInfo.setThisObject(true);
			appInfo.setParent(null);
			appInfo.setSystemObject(true);
			result.add(appInfo);
			
			VariableInfo sessionInfo = new VariableInfo(null, null, null,VariableInfo.sessionReference,false);
			sessionInfo.setThisObject(true);
			sessionInfo.setParent(null);
			sessionInfo.setSystemObject(true);
			result.add(sessionInfo);
		}
		
		if (VariableInfo.confDialog.showBreakpointThread){
			VariableInfo threadInfo = new VariableInfo(null, null, null,VariableInfo.threadReference,false);
			threadInfo.setThisObject(true);
			threadInfo.setParent(null);
			threadInfo.setSystemObject(true);
			result.add(threadInfo);
		}
		
		//add the classloader variable....
		if (VariableInfo.confDialog.showLoader){
			// The loader comes from the class of "this", or from the declaring type in a static
			// frame. A null loader, which the bootstrap loader gives, produces no entry.
			ClassLoaderReference classLoader = null;
			ObjectReference thisObject = frame.thisObject();
			
			if (thisObject ==null){
				classLoader = frame.location().declaringType().classLoader();
			}else{
				classLoader = thisObject.referenceType().classLoader();
			}
			
			ReferenceType referenceType = null;

			if (classLoader != null){
				referenceType = classLoader.referenceType();	
			}
			if (referenceType != null){
				VariableInfo loaderInfo = new VariableInfo(referenceType.signature(),referenceType.name(),
					"\"loader\"",classLoader,false );
				loaderInfo.setStaticObject(true);
				loaderInfo.setParent(null);
				loaderInfo.setSystemObject(true);
				result.add(loaderInfo);
			}
		}
		
		// Always added. Its value is the declaring ReferenceType itself, marked static so that its
		// children are the class's static fields.
		VariableInfo staticInfo = new VariableInfo(frame.location().declaringType().signature(),frame.location().declaringType().name(),
				"\"static\"",frame.location().declaringType(),false );
		staticInfo.setStaticObject(true);
		staticInfo.setParent(null);
		staticInfo.setSystemObject(true);
		result.add(staticInfo);
		
		//read the this var...
		ObjectReference thisObject = frame.thisObject();
		// Static methods have no receiver, so "this" is only listed for instance frames.
		if (thisObject != null){
			VariableInfo thisInfo = new VariableInfo(thisObject.type().signature(),thisObject.type().name(),
				"\"this\"",thisObject,false );
			thisInfo.setThisObject(true);
			thisInfo.setParent(null);
			thisInfo.setSystemObject(true);
			result.add(thisInfo);
		}
	
		
		
		
		if (vars.size() != 0) {
			// One getValues call fetches all locals at once; the values are looked up per
			// LocalVariable in the returned map.
			Map values = frame.getValues(vars);
			Iterator it = vars.iterator();
			while (it.hasNext()) {
				LocalVariable var = (LocalVariable) it.next();
				Value val = (Value)values.get(var);
				VariableInfo next = new VariableInfo(var.signature(),var.typeName(),
						var.name(),val,false);
				next.setLocalObject(true);
				result.add(next);
			}
		}
		
		return (VariableInfo[]) result.toArray( new VariableInfo[result.size()]);
		
	}
	
	/*
	 * get the stack trace of a thread,
	 * same method with printStackTrace but returns UserObject[]
	 */
	public static UserObject[] getStackTrace(ThreadInfo info) {
		// Delegates with the wrapped ThreadReference.
		return getStackTrace(info.inner);
	}

	/**
	 * Same frame text as printStackTrace, but each UserObject also keeps its Location as value so
	 * a caller can jump to it. A thread that is not suspended or has no frames gives an empty
	 * array rather than a message.
	 */
	public static UserObject[] getStackTrace(ThreadReference  inner) {
		List stack;
		try {
			stack = inner.frames();
		} catch (IncompatibleThreadStateException e) {
			return new UserObject[0]; 
		}
		if (stack == null) {
			return new UserObject[0];
		}
		
		int nFrames = stack.size();
		UserObject[] result = new UserObject[nFrames];
		for (int i=0; i<nFrames; i++) {
			StringBuffer buffer = new StringBuffer();
			StackFrame frame = (StackFrame) stack.get(i);
			Location loc = frame.location();
			Method meth = loc.method();
			buffer.append (meth.declaringType().name());
			buffer.append ('.');
			buffer.append (meth.name());
			buffer.append(" (");
			// Native frames show "native method". A line of -1 means no line information and
			// leaves the parentheses empty, as in "a.b.Foo.bar ()"; otherwise the text reads
			// "a.b.Foo.bar (Foo.java:42)", with "<unknown>" when the source name is missing.
			if (meth.isNative()) {
				buffer.append("native method");
			} else if (loc.lineNumber() != -1) {
				try {
					buffer.append(loc.sourceName());
				} catch (AbsentInformationException e) {
					buffer.append("<unknown>");
				}
				buffer.append(':');
				buffer.append(loc.lineNumber());
			}
			buffer.append(')');
			result[i] = new UserObject();
			result[i].name = buffer.toString();
			result[i].value = loc;
		}
		return result;
	}
	
	public static String[] printStackTrace(ThreadInfo info){
		return printStackTrace(info.inner);
	}
	
	public static String[] printStackTrace(ThreadReference  inner){
	
		List stack;
		try {
			stack = inner.frames();
		} catch (IncompatibleThreadStateException e) {
			// Unlike getStackTrace, failures come back as a one-element array holding an
			// explanatory line.
			return new String[] {"Current thread isn't suspended."}; 
		}
		if (stack == null) {
			return new String[] {"Thread is not running (no stack)."};
		}
		
		int nFrames = stack.size();
		String[] result = new String[nFrames];
		for (int i=0; i<nFrames; i++) {
			StringBuffer buffer = new StringBuffer();
			StackFrame frame = (StackFrame) stack.get(i);
			Location loc = frame.location();
			Method meth = loc.method();
			buffer.append (meth.declaringType().name());
			buffer.append ('.');
			buffer.append (meth.name());
			buffer.append(" (");
			if (meth.isNative()) {
				buffer.append("native method");
			} else if (loc.lineNumber() != -1) {
				try {
					buffer.append(loc.sourceName());
				} catch (AbsentInformationException e) {
					buffer.append("<unknown>");
				}
				buffer.append(':');
				buffer.append(loc.lineNumber());
			}
			buffer.append(')');
			result[i] = buffer.toString();
		}
		return result;
	}
	
	/*
	 * Find all the locations for a class and line number
	 */
	public static List location(String className, int lineNumber) throws Exception {

		// Every class that ClassManager returns for the name is examined, and each can contribute
		// one Location.
		List classes = ClassManager.findClasses(vm, className);
		List result = new ArrayList();
		for (int k=0; k<classes.size(); k++) {
			Object found = classes.get(k);
			// A single interface or array among the results aborts the whole search, even if other
			// classes already matched.
			if (!(found instanceof ClassType)) {
				throw new Exception("Breakpoints can be located only in classes. "+
						className + " is an interface or an array");
			}
			ClassType clazz = (ClassType) found;
			Location location;
			try {
				// Only the first location of the line is used per class. Classes with no code at
				// that line, or without line tables, are skipped rather than failing.
				List locs = clazz.locationsOfLine(lineNumber);
				if (locs.size() == 0) {
					continue;
				} 
				location = (Location) locs.get(0);
				if (location.method() == null) {
					continue;
				}
			} catch  (AbsentInformationException e) {
				continue;
			}
			result.add(location);
		}
		// An empty result is reported as NoSuchMethodException, so callers must handle that type
		// as well as the generic Exception.
		if (result.size() == 0 ) {
			throw new NoSuchMethodException("no executable code at line "+
					lineNumber+ " for class "+className);
		}
		return result;
	}

	/**
	 * Adds to missingLines the executable lines of the class that have no code in the source;
	 * returns the number of executable lines
	 */
	public static int checkSourceVsExecutable(ClassInfo classInfo, String classSource, List missingLines){
		System.out.println("will make source check on : " + classInfo.name() + " loaded from : " + classInfo.classLoader());
		int lineNumbers = 0;
		// Each executable line that haveExecutableSourceAtLine rejects is added to missingLines at
		// most once. The returned count is the number of executable lines, independent of how many
		// were missing.
		List executableLines = classInfo.getExecutableLines();
		
		lineNumbers = executableLines.size();
		Iterator iExecutableLines = executableLines.iterator();
		while(iExecutableLines.hasNext()){
			Integer currentLineNumber = (Integer)iExecutableLines.next(); 
			if (!haveExecutableSourceAtLine(currentLineNumber.intValue(),classSource)){
				if (!missingLines.contains(currentLineNumber)){
					missingLines.add(currentLineNumber);
				}
			}
		}
		
		return lineNumbers;
	}
	
	/**
	 * Returns true if the source line may hold executable code
	 */
	public static boolean haveExecutableSourceAtLine(int lineNumber, String classSource){
		// Counts lines from 1 and tests only the requested one with text heuristics on the trimmed
		// line. A lineNumber beyond the end of the source, or below 1, ends the loop and returns
		// false.
		boolean result = false;
		BufferedReader reader = new BufferedReader(new StringReader(classSource));
		try{
			String line = "";
			int currentLineNumber = 0;
			while((line = reader.readLine()) != null){
				currentLineNumber++;
				if (currentLineNumber == lineNumber){
					if (line.trim().equals("")){
						return false;
					}
					if (line.trim().startsWith("//")){
						return false;
					}
					if (line.trim().startsWith("/**")){
						return false;
					}
					// Catches continuation lines of block comments as well as lines starting with
					// a multiplication or pointer-style star.
					if (line.trim().startsWith("*")){
						return false;
					}
					if (line.trim().endsWith("*/")){
						return false;
					}
					if (line.trim().equals("{")){
						return false;
					}
					// Collapses spaces after "try", so "try   {" becomes "try{" and is treated as
					// holding no code.
					if (line.trim().replaceAll("(try)( )+","try").equals("try{")){
						return false;
					}

					if (line.trim().equals(";")){
						return false;
					}
					if (line.trim().startsWith("import ")){
						return false;
					}
					if (line.trim().startsWith("class ")){
						return false;
					}
					if (line.trim().startsWith("interface ")){
						return false;
					}
					if (line.trim().startsWith("package ")){
						return false;
					}
					// Any other text counts as possible code, including closing braces and
					// declarations not matched above.
					return true;

				}
			}
		} catch (IOException e){
			e.printStackTrace();
			
		}
		
		
		return result;
		
	}

	/**
	 * Returns the config dir, if it does not exist, it is created on the go
	 */
	public static File getConfigDir(){
		// The directory is created under the process directory when absent; see getDir.
		return getDir("config");
	}
	
	/**
	 * Returns the p4 dir, if it does not exist, it is created on the go
	 */
	public static File getP4Dir(){
		return getDir("p4");
	}
	
	/**
	 * Returns the decompiled dir, if it does not exist, it is created on the go
	 */
	public static File getDecompileDir(){
		return getDir(DecompileService.ROOT);
	}
	
	/**
	 * Returns the log dir, if it does not exist, it is created on the go
	 */
	public static File getLogDir(){
		return getDir("log");
	}
 
	public static String getSrcPath(){
		return srcPath;
	}
	
	public static void setSrcPath(String src){
		srcPath = src;
	}
	
	/**
	 * Follows srcPath, so setSrcPath redirects both this method and saveFile.
	 */
	public static File getSrcDir(){
		return getDir(getSrcPath());
	}
	
	public static File getClassesDir(){
		return getDir("classes");
	}
	  
	  
	/**
	 * Returns a dir with name dir, if it does not exist, it is created on the go
	 */
	public static File getDir(String dir){
	  // Uses the name as given when it already exists, whether absolute or relative to the process
	  // directory; otherwise it uses a child of ".". mkdir creates only the last level, so it
	  // fails silently when the parent is missing. When the name is an existing regular file, that
	  // file's parent directory is returned instead.
	  File srcDir = null;
	  if (new File(dir).exists()){
		srcDir = new File(dir);  
	  }else{
		  srcDir = new File(".",dir);
	  }
	  if (!srcDir.exists()) {
		srcDir.mkdir();   
	  } else if (srcDir.isFile()){
		srcDir = srcDir.getParentFile();
	  }
	  return srcDir;
	}
	
	
	/**
	 * Banner holding the title, the log path (canonical, or absolute when canonicalisation fails),
	 * the local time and six system properties. Properties that are not set print as "null".
	 */
	public static StringBuffer dumpHeader(String title, File logFile){
 		StringBuffer result = new StringBuffer();
		
		result.append("\n").append("================================================================================");
		 
		result.append("\n").append("Version : " + title);
		try {
			result.append("\n").append("Trace file : " + logFile.getCanonicalPath());
		} catch (IOException e) {
			result.append("\n").append("Trace file : " + logFile.getAbsolutePath());
		}
		result.append("\n").append("Local time : " + new java.util.Date(System.currentTimeMillis()).toString());
		result.append("\n").append("Environment : ");
		Properties p = System.getProperties();
		
		String vendorKey = "java.vm.vendor";
		String vendorValue = p.getProperty(vendorKey);
		result.append("\n").append("  VM vendor   = " + vendorValue);

		String nameKey = "java.vm.name";
		String nameValue = p.getProperty(nameKey);
		result.append("\n").append("  VM name     = " + nameValue);
		
		String versionKey = "java.vm.version";
		String versionValue = p.getProperty(versionKey);
		result.append("\n").append("  VM version  = " + versionValue);
		
		String locationKey = "sun.boot.library.path";
		String locationValue = p.getProperty(locationKey);
		result.append("\n").append("  VM location = " + locationValue);
		
		String osKey = "os.name";
		String osValue = p.getProperty(osKey);
		result.append("\n").append("  OS          = " + osValue);
		
		String dirKey = "user.dir";
		String dirValue = p.getProperty(dirKey);
		result.append("\n").append("  process dir = " + dirValue);
		
		
		result.append("\n").append("================================================================================");
		result.append("\n").append("");
		
		return result;
	}
	
	public static void dumpHeader(PrintStream out, String title, File logFile){
		out.println(dumpHeader(title,logFile));
	}
	

	/**
	 * Writes a zip holding exactly one entry and truncates any existing file first. If reading
	 * entryFile fails, the error is only printed and the zip is still closed, so it may hold a
	 * partial entry or none.
	 */
	public static void createZipFile(File zipFile, String entryName, File entryFile ) throws IOException{
		byte[] buf = new byte[1024];
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		 
		// Compress the file
		try{
			FileInputStream in = new FileInputStream(entryFile);
	
			out.putNextEntry(new ZipEntry(entryName));
		
			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
	
			// Complete the entry
			out.closeEntry();	
			in.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
		 
		
		// Complete the ZIP file
		out.close();
	}
	

	/**Adds an entry to the zipFile. If the entry already exists,
	 * it will be overwritten
	 */
	public static void addEntryToZip(File zipFile, String entryName, File entryFile ) throws IOException{
		// Replaces the zip in three steps: move the original to a temporary name, copy every other
		// entry into a new zip at the original path, then append the new entry last.
		File tempFile = File.createTempFile(zipFile.getName(), null);
		// Delete the temp file so the zip can be renamed to it.
		tempFile.delete();
		
		// A failed rename, for example because the zip does not exist, aborts before anything is
		// written, leaving the original untouched.
		boolean renameOk= zipFile.renameTo(tempFile);
		if (!renameOk){
			throw new RuntimeException("could not rename the file "+zipFile.getAbsolutePath()+" to "+tempFile.getAbsolutePath());
		}
		byte[] buf = new byte[1024];
		ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		
		ZipEntry entry = zin.getNextEntry();
		while (entry != null) {
			String name = entry.getName();
			// Dropping the old entry with the same name is what makes the new content replace it.
			// Only the name and timestamp of the other entries are carried over.
			if (!name.equals(entryName)) {
				// Add ZIP entry to output stream.
				ZipEntry newEntry = new ZipEntry(name);
				newEntry.setTime(entry.getTime());
				out.putNextEntry(newEntry);
				// Transfer bytes from the ZIP file to the output file
				int len;
				// zin.read returns data of the current entry only and reports its end, so each
				// copy stops at the entry boundary.
				while ((len = zin.read(buf)) > 0) {
				    out.write(buf, 0, len);
				}
			}
			entry = zin.getNextEntry();
		}
		// Close the streams        
		zin.close();
		
		
		// Compress the file
		try{
			FileInputStream in = new FileInputStream(entryFile);
	
			out.putNextEntry(new ZipEntry(entryName));
		
			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
	
			// Complete the entry
			out.closeEntry();	
			in.close();
		}catch (IOException e) {
			e.printStackTrace();
			// the original zip is put back, with the entry it had
			out.close();
			zipFile.delete();
			tempFile.renameTo(zipFile);
			throw e;
		}
		out.close();
		 
		// Delete the temp file holding the original zip
		tempFile.delete();

	}
	

	
	/**
	 * Errors are only printed, so a caller cannot tell whether dest was fully written.
	 */
	public static void copyfile(File source, File dest) {
        try {
	          InputStream in = new FileInputStream(source);
	          OutputStream out = new FileOutputStream(dest);
	
	          // Transfer bytes from in to out
	          byte[] buf = new byte[1024];
	          int len;
	          while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	          }
	          in.close();
	          out.close();
          
          } catch(FileNotFoundException ex){
	          System.out.println(ex.getMessage() + " in the specified directory.");
          } catch(IOException e){
	          System.out.println(e.getMessage());
          }
       }

	/**
	 * When newFile is null the path comes from the class name under getSrcDir. For example
	 * "a.b.Foo" becomes <src>/a/b/Foo.java with the package folders created, while a name without
	 * dots goes straight into the source directory.
	 */
	public static File saveFile(String content, String className, File newFile){
		
		//populate a Dir ...
		if (newFile == null){
			File srcDir = getSrcDir();
			int index = className.lastIndexOf('.');
			String fileName = null;
			File packageDir = null;
			
			if (index == -1){
				 packageDir = srcDir;
				 fileName = className + ".java";
			}else{
				 fileName = className.substring(index+1) + ".java";
				 String path = className.substring(0,index);
				 path = path.replace('.',File.separatorChar);
				 packageDir = new File(srcDir,path);
				 packageDir.mkdirs();
			}
			newFile = new File(packageDir, fileName);
		}
		
    	//create a file from here
    	if (!newFile.exists()){
    		try {
    			 newFile.createNewFile();
    		} catch(IOException e1) {
    			e1.printStackTrace();
    			return null; 
    		}
    	}else{
    		newFile.delete();
    		try {
    			newFile.createNewFile();
    		}catch(IOException e1) {
    			e1.printStackTrace();
    			return null;
    		}
    	}
    	
    	try {
    		// FileWriter encodes with the platform default charset.
    		PrintWriter out = new PrintWriter(new FileWriter(newFile));
    		out.print(content);
    		out.close();
    		return newFile;
    	}catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	}

	}
	
	/**
	 * Same replace-then-write behaviour for raw bytes; null signals failure.
	 */
	public static File saveFile(byte[] content, File newFile){
    	//create a file from here
    	if (!newFile.exists()){
    		try {
    			 newFile.createNewFile();
    		} catch(IOException e1) {
    			e1.printStackTrace();
    			return null; 
    		}
    	}else{
    		newFile.delete();
    		try {
    			newFile.createNewFile();
    		}catch(IOException e1) {
    			e1.printStackTrace();
    			return null;
    		}
    	}
    	
    	try {
    		FileOutputStream out = new FileOutputStream(newFile);
    		out.write(content, 0,content.length);
    		out.close();
    		return newFile;
    	}catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	}
	}
	public static boolean isRemoteHost(VMConnection connection){
		InetAddress iaddress = null;
		try {
			iaddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		boolean remotehost = false;
		if (iaddress != null && !iaddress.getHostAddress().equals(connection.host)
				  && !iaddress.getHostName().equals(connection.host) && 
				  !"localhost".equalsIgnoreCase(connection.host) && !"127.0.0.1".equalsIgnoreCase(connection.host)){
			remotehost = true;
		}
		return remotehost;
	}
	
	/*
	 * Find an entry in a zip file, matching the name case insensitively
	 */
	
	public static ZipEntry getZipEntry(ZipFile zipFile, String fileName) throws IOException{
		// Tries the exact name first, then scans all entries for the first case-insensitive match.
		// Null is returned when neither finds one.
		ZipEntry entry = zipFile.getEntry(fileName);
		if (entry == null){
			for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry ze = (ZipEntry)entries.nextElement();
				if (ze.getName().toLowerCase().equals(fileName.toLowerCase())){
					entry = ze;
					break;
				}	
			}
		}
		return entry;
	}


	//text content of a zip entry, matched case insensitively
	public static String getEntryContent(ZipFile zipFile, String fileName) throws IOException{
		// Every line, including the last, ends with "\n" because of the readLine loop. A missing
		// entry or read error yields "" or the text read so far. Bytes are decoded with the
		// platform default charset.
		StringBuffer buffer = new StringBuffer("");
		String line;
		ZipEntry entry = zipFile.getEntry(fileName);
		if (entry == null){
			for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry ze = (ZipEntry)entries.nextElement();
				if (ze.getName().toLowerCase().equals(fileName.toLowerCase())){
					entry = ze;
					break;
				}	
			}
		}
		if (entry != null){
			 BufferedReader br = null;
			 try{
				 br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
				 while((line = br.readLine()) != null){
					buffer.append(line).append("\n"); 
				 }
			 } catch (IOException e) {
				e.printStackTrace();
			 } finally{
				try {
					if (br != null){
						br.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			 
		 }
		
		return buffer.toString();
	}
	
	
	/**
	 * Same lookup as getZipEntry. A missing entry or a read error returns an empty array, because
	 * the return inside the try is then skipped.
	 */
	public static byte[] getEntry(ZipFile zipFile , String fileName) throws IOException{
		//create a value for the content
		ZipEntry entry = zipFile.getEntry(fileName);
		if (entry == null){
			for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry ze = (ZipEntry)entries.nextElement();
				if (ze.getName().toLowerCase().equals(fileName.toLowerCase())){
					entry = ze;
					break;
				}	
			}
		}
		if (entry != null){
			InputStream in = null;
			try{
				in = zipFile.getInputStream(entry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] array = new byte[1024];
				int read=0;
				while((read = in.read(array)) != -1){
					out.write(array, 0, read);
				}
				return out.toByteArray();
			}catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					if (in != null){
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return new byte[0];
	}
	
	

	/**
	 * Method for displaying modal dialogs used by the debugger
	 * 
	 * @param rootFrame the rootFrame of dialog
	 * @param message the message to display
	 * @param title then dialog title
	 * @param msgType the type of the message see class constants from JOptionPane
	 * 
	 * @see javax.swing.JOptionPane#ERROR_MESSAGE
	 * @see javax.swing.JOptionPane#INFORMATION_MESSAGE
	 * @see javax.swing.JOptionPane#WARNING_MESSAGE
	 * @see javax.swing.JOptionPane#QUESTION_MESSAGE
	 * @see javax.swing.JOptionPane#PLAIN_MESSAGE
	 */
	public static void showMessageDialog(Component rootFrame, Object message, 
			String title, int msgType) {
		// In console mode the message is printed with a severity label instead of opening a
		// blocking dialog.
		if (LightDebugger.consoleMode == false) {
			JOptionPane.showMessageDialog(rootFrame, message, title, msgType);
		} else {
			String severity = "";
			// An msgType outside the five JOptionPane constants leaves the severity label empty.
			switch (msgType) {
				case JOptionPane.ERROR_MESSAGE:
					severity = "ERROR_MESSAGE";
				break;
				
				case JOptionPane.INFORMATION_MESSAGE:
					severity = "INFORMATION_MESSAGE";
				break;
				
				case JOptionPane.WARNING_MESSAGE:
					severity = "WARNING_MESSAGE";
				break;
				
				case JOptionPane.QUESTION_MESSAGE:
					severity = "QUESTION_MESSAGE";
				break;
				
				case JOptionPane.PLAIN_MESSAGE:
					severity = "PLAIN_MESSAGE";
				break;
				
			}
			// Text components are printed by their text, not by their toString.
			if (message instanceof JTextComponent) {
				JTextComponent jComp = (JTextComponent) message;
				message = jComp.getText();
			}
			System.out.println(severity +" title : " + title + " message : " + message);
		}
	}
	
	/**
	 * Method for displaying modal information dialogs used by the debugger
	 * 
	 * @param rootFrame the rootFrame of dialog
	 * @param message the message to display
	 */
	public static void showMessageDialog(Component rootFrame, String message) {
		if (LightDebugger.consoleMode == false) {
			JOptionPane.showMessageDialog(rootFrame, message);
		} else {
			String severity = "INFORMATION_MESSAGE";

			System.out.println(severity +" message : " + message);
		}
	}

	
	/**
	 * One row produced by list(DefaultMutableTreeNode): the text holds the dotted id, the
	 * indentation and the node's user object, and level is 1 for the root's direct children.
	 */
	static class Line{
		String line;
		int level;
	}
	
	/**
	 * Prints at most howMany rows that lie exactly at fromLevel: the first ones when head is true,
	 * otherwise the last ones.
	 */
	public static void list(DefaultMutableTreeNode root, boolean head, int howMany, int fromLevel ){
		ArrayList lines = list(root);
		ArrayList fromLevelArray = new ArrayList();
		for(int i = 0; i < lines.size(); i++){
			Line nextLine = (Line)lines.get(i);
			if (fromLevel == nextLine.level){
				fromLevelArray.add(nextLine);
			}
			
		}
		int dumped = 0;
		for(int i = 0; i < fromLevelArray.size(); i++){
			Line nextLine = (Line)fromLevelArray.get(i);
			if (dumped >= howMany){
				break;
			}
			if (head == false){
				// Tail mode skips the leading rows; with 5 rows and howMany 2, i = 0..2 are
				// skipped and rows 3 and 4 are printed.
				if (i < fromLevelArray.size() - howMany){
					continue;
				}
			}
			dumped++;
			System.out.println(nextLine.line);
		}
	}
	
	/**
	 * Prints part of the numbered tree. With fromId null, the first row (level 1) fixes fromLevel
	 * and rows with level below fromLevel + howManyLevels are printed; with howManyLevels 2,
	 * levels 1 and 2 appear.
	 */
	public static void list(DefaultMutableTreeNode root,String fromId, int howManyLevels ){
		ArrayList lines = list(root);
		int fromLevel = -1;
		for(int i = 0; i < lines.size(); i++){
			Line nextLine = (Line)lines.get(i);
			if (fromId == null){
				if (fromLevel == -1){
					fromLevel = nextLine.level;
				}else if (fromLevel + howManyLevels <= nextLine.level){
					continue; 
				}
				System.out.println(nextLine.line);
			}else if (nextLine.line.startsWith(fromId)){
				if (fromLevel == -1){
					fromLevel = nextLine.level;
				}else if (fromLevel + howManyLevels < nextLine.level){
					continue;
				}
				System.out.println(nextLine.line);
			}
		}
	}
	
	/**
	 * Starts the numbering with an empty prefix, four spaces of indentation and level 1.
	 */
	public static ArrayList list(DefaultMutableTreeNode root){
		ArrayList lines = new ArrayList();
		list(root,"    ","",lines,1);
		return lines;
	}

	/**
	 * Depth-first walk: ids are 1-based positions joined with dots, and indentation grows by four
	 * spaces per level. The third child of the root's first child gets id "1.3", eight spaces, its
	 * user object and level 2.
	 */
	public static void list(DefaultMutableTreeNode root,String offset, String parentCounter, ArrayList lines, int level){
		int childs = root.getChildCount();
		for(int i = 0; i < childs; i++){
			DefaultMutableTreeNode next = (DefaultMutableTreeNode)root.getChildAt(i);
			String thisId = parentCounter + (i+1);

			Line line = new Line();
			line.level = level;
			line.line = thisId + offset+next.getUserObject();
			lines.add(line);

			list(next,offset+"    ",thisId+".",lines,level+1);
		}
	}
	
	/**
	 * Finds the node whose dotted id, numbered exactly as list produces it, equals which. treePath
	 * must be the path to root; the method returns the extended path, or null when no node has
	 * that id.
	 */
	public static TreePath get(DefaultMutableTreeNode root,String parentCounter, String which, TreePath treePath){
		int childs = root.getChildCount();
		for(int i = 0; i < childs; i++){
			DefaultMutableTreeNode thread = (DefaultMutableTreeNode)root.getChildAt(i);
			String thisId = parentCounter + (i+1);
			TreePath currentTreePath = treePath.pathByAddingChild(thread);
			if (thisId.equals(which)){
				return currentTreePath;
			}
			TreePath next = get(thread,thisId+".",which,currentTreePath);
			if (next != null){
				return next;
			}
		}	
		return null;
	}

	/**
	 * Recursively collects the paths of .jar files under folder into path, which is both input and
	 * output. A folder that is not a directory adds nothing.
	 */
	public static void parseForJars(File folder, ArrayList path) {
		if (folder.isDirectory() == false){
			return;
		}
		// Directories are accepted so the loop can recurse into them; files must end in ".jar" in
		// any letter case.
		File[] contents = folder.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				if (new File(dir,name).isDirectory()){
					return true;
				}
				if (name.toLowerCase().endsWith(".jar")){
					return true;
				}
				return false;
			}
		});
		// listFiles returns null when the directory cannot be read; it is then skipped.
		for(int i = 0; contents != null && i < contents.length; i++){
			File content = contents[i];
			if (content.isDirectory()){
				parseForJars(content, path);
			}else{
				String next = null;
				try {
					next = content.getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
					next = content.getAbsolutePath();
				}
				// Canonical paths, or absolute ones when canonicalisation fails, are added only
				// once, so repeated scans or symlinked folders do not duplicate entries.
				if (path.contains(next) == false){
					path.add(next);
				}
			}
		}
	}

	/**
	 * Assembles header, file text and footer, each followed by NEW_LINE, and shows them through
	 * the text variant of createDialog.
	 */
	public static void createDialog(String title, String header, File content, String footer, JFrame frame, boolean html){
		StringBuffer buffer = new StringBuffer();
		if (header != null){
			buffer.append(header).append(NEW_LINE);
		}
		try {
			if (content.length() < MAX_FILE_SIZE){
				FileInputStream in = new FileInputStream(content);

				byte[] array = new byte[1024];
				String read = null;
				int len=0;
				while((len = in.read(array)) != -1){
					// Each 1024-byte chunk is decoded on its own with the platform default
					// charset.
					read = new String(array, 0, len);
					buffer.append(read);
				}
				buffer.append(NEW_LINE);
				in.close();
			}else{
				buffer.append("The file exceeds the viewer limit of : " + MAX_FILE_SIZE + " bytes, with size : " +content.length() +" bytes").append(NEW_LINE).append(NEW_LINE);
				buffer.append("Please open manually : " + content.getCanonicalPath()).append(NEW_LINE);
			}
		} catch (IOException e) {
			// On a read error the dialog shows the error and the file path instead of the content.
			buffer.append("File read error : "+e.toString()).append(NEW_LINE);
			buffer.append("Please open manually : " + content.getAbsolutePath()).append(NEW_LINE);
		}
		if (footer != null){
			buffer.append(footer).append(NEW_LINE);
		}
		createDialog(title, buffer.toString(),frame,html);
	}
	
	/**
	 * Returns the cached frame for title + id when one exists, which means the panel argument is
	 * only used the first time; otherwise it builds and registers a new frame.
	 */
	public static JFrame createDialogNonModal(String title, int id, JComponent panel, JFrame parentFrame){
		final String key = title + id;
		JFrame frame = (JFrame)dialogs.get(key);
		if (frame == null){
			frame = new JFrame(title);
			frame.getContentPane().add(panel);
			frame.setSize(LightDebugger.getFrameDimensionH1());
			frame.setLocationRelativeTo(parentFrame);
			frame.addWindowListener(new WindowListener(){

				public void windowOpened(WindowEvent e) {
				}

				// Removing the key when the window closes makes the next call build a new frame.
				// The JFrame default close operation only hides the window.
				public void windowClosing(WindowEvent e) {
					dialogs.remove(key);					
				}

				public void windowClosed(WindowEvent e) {
				}

				public void windowIconified(WindowEvent e) {
				}

				public void windowDeiconified(WindowEvent e) {
				}

				public void windowActivated(WindowEvent e) {
				}

				public void windowDeactivated(WindowEvent e) {
				}
				
			});
			dialogs.put(key, frame);
		}
		frame.setVisible(true);
		return frame;
	}
	
	/**
	 * Console mode prints content. The dialog shows only the logo and the optional version, and it
	 * is modal, so the call blocks until it is closed.
	 */
	public static void createAboutDialog(String title, String content, JFrame frame, String version){
		if (LightDebugger.consoleMode){
			System.out.println(content);
		}else{
			JDialog dialog = new JDialog(frame,title,true);
			JPanel aboutPanel =	new JPanel(new BorderLayout(5, 5));
			aboutPanel.setBackground(new Color(204,204,204));
			JLabel logoLabel = new JLabel();
			logoLabel.setVerticalAlignment(SwingConstants.CENTER);
			logoLabel.setIcon(ImageHolder.SAP_LOGO_ICON);
			aboutPanel.add(logoLabel, BorderLayout.CENTER);
			
			if (version != null){
				JLabel versionLabel = new JLabel("Version: "+version);
				versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
				aboutPanel.add(versionLabel, BorderLayout.SOUTH);
			}
			dialog.getContentPane().add(aboutPanel);
			dialog.pack();
			dialog.setLocationRelativeTo(frame);
			dialog.setVisible(true);
		}
	}

	/**
	 * show a modal dialog with title, content in the frame parentFrame
	 * 
	 * @param title the dialog title to display
	 * @param content the content to display in dialog
	 * @param parentFrame the parent JFrame of the dialog
	 * @param html true if the content is html type, and need to display hyperlinks
	 * 
	 */
	public static void createDialog(String title, String content, JFrame parentFrame, boolean html){
		
		// With html set, a JEditorPane renders the content and passes activated link descriptions
		// to CmdExec, which opens only http and https addresses; otherwise a wrapped plain text
		// area is used.
		JTextComponent textArea;
		if (html){
			textArea = new JEditorPane();
			((JEditorPane)textArea).setContentType("text/html");
	        ((JEditorPane)textArea).addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate( HyperlinkEvent e )
	            {
	              if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED )
	              {
	                String u = e.getDescription();
	                if(u==null)
	                {
	                  return;
	                }else{
	                	CmdExec(u);
	                }
	              }
	            }	
			});
		}else{
			textArea = new JTextArea();
			((JTextArea)textArea).setLineWrap(true);
		}
		textArea.setText(content);
		textArea.setEditable(false);
		// Caret at 0 makes the scroll pane start at the top of the text.
		textArea.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().add(textArea);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		if (LightDebugger.consoleMode == false){
			// JOptionPane.createDialog returns a modal dialog, so show() blocks until the user
			// closes it. The remaining calls run afterwards and only release the window.
			JOptionPane optionPane = new JOptionPane(scrollPane, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null);			
			JDialog dialog = optionPane.createDialog(parentFrame,title);
			dialog.setSize(LightDebugger.getFrameDimensionH1());
			dialog.setResizable(true);
			dialog.setLocationRelativeTo(parentFrame);
			dialog.show();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.addWindowListener(new DisposeWindowAdapter(dialog));
			dialog.setVisible(false);
			dialog.dispose();
		}else{
			// In console mode the text is printed instead, which for html content means the
			// markup.
			System.out.println(textArea.getText());
		}
	}	
	
	/**
	 * Creates the execution of an url path. Opens up default browser
	 * @param path
	 */
	public static void CmdExec(String path){
		  // Refuses anything toBrowserUri rejects and otherwise asks the Windows shell to open the
		  // address. On other systems exec throws, and the error is only printed.
		  URI uri = toBrowserUri(path);
		  if (uri == null){
		  	System.out.println("Not a web address, it will not be opened : " + path);
		  	return;
		  }
		  try{
		     Runtime.getRuntime().exec(new String[] {"rundll32", "SHELL32.DLL,ShellExec_RunDLL", uri.toASCIIString()});	
		  }catch (Exception err){
		  	System.out.println("This should be unix machine ? Could not start internet explorer : " );
		  	err.printStackTrace();
		  }
	}

	private static URI toBrowserUri(String path){
		try {
			URI uri = new URI(path.trim());
			String scheme = uri.getScheme();
			if (scheme == null || uri.getHost() == null){
				return null;
			}
			if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")){
				return null;
			}
			return uri;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public static String compressToText(byte[] source){
		return compressToText(source, true);
	}
	
	/**
	 * Compress source and returns the corresponding text format of a compressed stream
	 */
	public static String compressToText(byte[] source, boolean trace){
		// Deflates the bytes and then encodes them as hex text, printing timings and sizes when
		// trace is set; decompressFromText reverses both steps.
		long compressStart = System.currentTimeMillis();
		if (trace){
			System.out.println("Compressing the stream ...");
		}
		byte[] compressed = compress(source);
		long compressEnd = System.currentTimeMillis();
		String time ;
		if (trace){
	        time = "Compressing is finished, it took : " + (compressEnd - compressStart) + " ms";
	        System.out.println(time);
	        // Sizes are whole kilobytes from integer division, so inputs under 1024 bytes print as
	        // 0KB.
	        System.out.println("from "+ source.length/1024 +"KB to "+ compressed.length/1024+"KB");
		}
      	// make it plain test ...
        long textStart = System.currentTimeMillis();
        if (trace){
        	System.out.println("Encoding the stream ...");
        }
        // The text uses two characters per byte, so the result is about twice the compressed size.
        String result = getTextFormat(compressed);
        if (trace){
        	long textEnd = System.currentTimeMillis();
        	time = "Encoding to text is finished, it took : " + (textEnd - textStart) + " ms";
        	System.out.println(time);
        	System.out.println("from "+ compressed.length/1024 +"KB to " + result.length()/1024 +"KB");
        }
        return result;
	}
	
	public static byte[] decompressFromText(String s){
		return decompressFromText(s, true);
	}
	
	/**
	 * Returns the decompressed stream of a compressed and text encoded stream s.
	 * All the associated timings are shown if trace is enabled
	 */
	public static byte[] decompressFromText(String s, boolean trace){
		// Inverse of compressToText: hex text back to bytes, then inflate.
		long textStart = System.currentTimeMillis();
        if (trace){
        	System.out.println("Decoding the stream ...");
        }
        byte[] original = getByteFormat(s);
        long textEnd = System.currentTimeMillis();
        // The timing text is built on every call but printed only when trace is set.
        String time = "Decoding to text is finished, it took : " + (textEnd - textStart) + " ms";
        if (trace){
        	System.out.println(time);
        	System.out.println("from "+ s.length()/1024 +"KB to "+ original.length/1024 +"KB");
        }
        
        long compressStart = System.currentTimeMillis();
        
        if (trace){
        	System.out.println("Decompressing the stream ...");
        }
        
    	byte[] result = decompress(original);
    	long compressEnd = System.currentTimeMillis();
        
    	time = "Decompressing is finished, it took : " + (compressEnd - compressStart) + " ms";
    	if (trace){
    		System.out.println(time);
    		System.out.println("from "+ original.length/1024 +"KB to "+ result.length/1024 +"KB");	
    	}
    	
    	return result;
	}

	
	
	
    /**
     * Uses the zlib wrapper of Deflater at the default level. Each deflate call fills at most 1024
     * bytes, so the loop repeats until finished() reports that all input has been written.
     */
    public static byte[] compress(byte[] source) {

      Deflater compressor = new Deflater();
      compressor.setLevel(Deflater.DEFAULT_COMPRESSION);
      compressor.setInput(source);
      compressor.finish();

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      byte[] buf = new byte[1024];
      while (!compressor.finished()) {
          int count = compressor.deflate(buf);
          bos.write(buf, 0, count);
      }
      
      try {
          bos.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
      
      return bos.toByteArray();

    }

    /** Returns the decompressed stream from a compressed one
     */
    public static byte[] decompress(byte[] source) {
      // Inflates until the stream reports its end.
      Inflater decompressor = new Inflater();
      decompressor.setInput(source);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      while (!decompressor.finished()) {
        try {
          int count = decompressor.inflate(buf);
          // A zero count means the inflater needs more input or a preset dictionary. Breaking out
          // avoids looping forever on truncated data and returns what was inflated so far; a
          // DataFormatException does the same.
          if (count == 0){
        	  break;
          }
          bos.write(buf, 0, count);
        } catch (DataFormatException e) {
          e.printStackTrace();
          break;
        }
      }
      try {
        bos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      return bos.toByteArray();
    }

	/**
	 * Maps each byte to two hex characters.
	 */
	private static String getTextFormat(byte[] result){
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			byte b = result[i];
			// Subtracting Byte.MIN_VALUE shifts -128..127 to 0..255. For example byte 0 becomes
			// 128, which is "80", and byte -1 becomes 127, which is "7f".
			int positive = b - Byte.MIN_VALUE;
			String s = Integer.toHexString(positive);
			if (s.length() == 1){
				// Single-digit values get a "-" prefix to keep every byte two characters wide:
				// byte -128 becomes 0, which is "0", which is written as "-0".
				s = "-" + s; 
			}
			buffer.append(s);
		}
		return buffer.toString();
	}
	

	/**
	 * Reads the text two characters at a time; s.length()/2 sets the byte count.
	 */
	private static byte[] getByteFormat(String s){
		int byteSize = s.length()/2;
		byte[] array = new byte[byteSize];
		String next = null;
		int start = 0;
		for (int i = 0; i < array.length; i++) {
			// Strips the "-" pad from single-digit pairs before parsing.
			next = s.substring(start, start+2);
			if (next.startsWith("-")){
				next = next.substring(1);
			}
			if (next.length() == 0){
				continue;
			}
			// Reverses the shift: "80" parses to 128, and 128 + (-128) gives byte 0.
			array[i] =(byte)(Integer.parseInt(next, 16) + Byte.MIN_VALUE);
			start = start + 2;
		}
		
		return array;
				
	}
	
	/** Dumps all threads of the current LightDebugger into a string
	 * @param main
	 * @param dumpCount number of dumps (every interval)
	 * @param interval interval between dumps
	 * @param startAfter start after a given time
	 */
	public static String dumpThreads(LightDebugger main, int dumpCount, long interval, long startAfter){
		// Starts with the debuggee details, then appends dumpCount full thread dumps, each
		// followed by its timing statistics.
		StringBuffer buffer = new StringBuffer();
		buffer.append(getDebuggeeDetails(main)).append(NEW_LINE);
		// startAfter applies only when several dumps are requested; a single dump starts at once.
		if (dumpCount > 1){
			try {
				Thread.sleep(startAfter);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for(int currentDump  = 1; currentDump <= dumpCount; currentDump++){
			// interval is the pause before every dump after the first.
			if (currentDump > 1){
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			buffer.append("Full thread dump " + main.connection.vmVersion() + " ("+ main.connection.vmName() +
					")  (created from " + "SAP Light Debugger 1.0" + ") at " + 
			new Date().toString() +" number# " + currentDump).append(NEW_LINE);
			
			buffer.append(NEW_LINE);
			long dumpStart = System.currentTimeMillis();
			long suspendTime = 0;
			long resumeTime = 0;
			long listTime = 0;
			int runningThreads = 0;
			int allThreads = 0;
			long start = System.currentTimeMillis();
			
			// Suspending the whole VM gives one consistent snapshot and lets every thread's frames
			// be read.
			main.connection.vm.suspend();
			
			suspendTime = System.currentTimeMillis() - start;
			
			long start1 = System.currentTimeMillis();
			// the VM is resumed even when reading a thread fails
			try {
			// The thread manager's list holds ThreadInfo wrappers, which the loop casts back.
			List threadList = main.connection.tm.allThreads();
			Object[] threads  = threadList.toArray(new Object[threadList.size()]);
			
			for(int i = 0; i < threads.length; i++)
			{
				ThreadInfo next = (ThreadInfo)threads[i];
				int status = next.inner.status();
				if (status == ThreadReference.THREAD_STATUS_RUNNING){
					runningThreads++;
				}
				allThreads++; 
				
				String threadName = "\"" + next.inner.name() + "\" ";
				// The user name from VariableTree is appended only when one is found.
				String userName = VariableTree.readUserName(main, next.inner); 
				if (userName != null){
					userName = " user=" + userName;
				}else{
					userName = "";
				}
				String threadStatus =  ThreadInfo.getStatus(status);
				String fullName = threadName + threadStatus + userName;
				
				buffer.append(fullName).append(NEW_LINE);
				// Collected threads have no frames to read, so only their header line is written.
				if (next.inner.isCollected() == false){
					UserObject[] stack = getStackTrace(next);
					for (int j = 0; j < stack.length; j++) {
						stack[j].index = j;
						buffer.append("    "+stack[j]).append(NEW_LINE);
					}
				}
				buffer.append(NEW_LINE);
			}
			listTime = System.currentTimeMillis() - start1;
			} finally {
			long start2 = System.currentTimeMillis();
			// Resuming in finally keeps the target from staying frozen when reading a thread
			// fails. The exception still propagates afterwards, and that dump is then lost.
			main.connection.vm.resume();
			
			resumeTime = System.currentTimeMillis() - start2;
			}
			
			long dumpEnd = System.currentTimeMillis();
			
			buffer.append("STATISTICS : ").append(NEW_LINE);
			buffer.append("total time : " + (dumpEnd - dumpStart) +" ms").append(NEW_LINE);
			buffer.append("  suspend VM : "+suspendTime + " ms").append(NEW_LINE);
			buffer.append("  list    VM : "+listTime +" ms").append(NEW_LINE);
			buffer.append("  resume  VM : " +resumeTime + " ms").append(NEW_LINE);
			buffer.append("all threads : " + allThreads).append(NEW_LINE);
			buffer.append("  running threads : " + runningThreads).append(NEW_LINE);
			buffer.append("dump number : " + currentDump).append(NEW_LINE);
			buffer.append(NEW_LINE);
			
		}
		return buffer.toString();
	}
	
	/**
	 * matches a pattern to a string
	 * @param pattern the pattern to match
	 * @param string the string to which we want to find matches
	 * 
	 * @return true if the string matches to the pattern, false otherwise
	 */
	public static boolean match(String pattern, String string) {
		// Wildcard match without case sensitivity: '?' matches one character and '*' any run,
		// including an empty one.
		return match(pattern, 0, string, 0);
	}

	private static boolean match(String pattern, int patternStart, String string, int stringStart) {
		return match(pattern, patternStart, string, stringStart, false);
	}

	/**
	 * Walks pattern and string in step. When string is null it matches only a null pattern;
	 * otherwise it is treated as "".
	 */
	private static boolean match(String pattern, int patternStart, String string,
			int stringStart, boolean caseSensitive) {
		if (string == null) {
			if (pattern == null) {
				return true;
			}
			string = "";

		}
		char p;

		boolean sEnd;
		int sStart;
		int pStart;

		sStart = stringStart;
		pStart = patternStart;
		boolean pEnd;
		for (; true; sStart++, pStart++) {
			sEnd = (sStart >= string.length());
			pEnd = (pStart >= pattern.length());
			if (sEnd && pEnd) {
				return true;
			}
			if (pEnd) {
				return false;
			}
			if (sEnd) {
				if (pattern.charAt(pStart) != '*') {
					return false;
				}
				// At the end of the string only '*' may remain. Decrementing sStart cancels the
				// loop increment, so the string stays at its end while the pattern advances; "ab*"
				// matches "ab" this way.
				sStart--;
			} else {
				if (pattern.charAt(pStart) == '?') {
				} else if (pattern.charAt(pStart) == '*') {
					// A trailing '*' matches the rest. Otherwise the remaining pattern is tried at
					// every later string position: for "*.java" against "Foo.JAVA" the attempt at
					// position 3 succeeds.
					pStart++;
					pEnd = (pStart >= pattern.length());
					if (pEnd) {
						return true;
					}
					for (int i = sStart; i < string.length(); i++) {
						if (match(pattern, pStart, string, i)) {
							return true;
						}
					}
					return false;
				} else {
					if (pattern.charAt(pStart) != string.charAt(sStart)) {
						if (caseSensitive) {
							return false;
						}

						// do a case insensitive check
						p = Character.toLowerCase(pattern.charAt(pStart));
						char s = Character.toLowerCase(string.charAt(sStart));
						if (p != s) {
							return false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Java serialization into a byte array; obj and everything it references must be Serializable,
	 * otherwise writeObject throws.
	 */
	public static byte[] serializeToStream(Object obj)throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
	    ObjectOutputStream objStream = new ObjectOutputStream( out );
	    objStream.writeObject( obj );
	    objStream.close();
	    return out.toByteArray();
	}
	
	/**
	 * Closing the ObjectInputStream also closes inStream, so the caller cannot read from it
	 * afterwards.
	 */
	public static Object deserialize(InputStream inStream)throws IOException, ClassNotFoundException
	{
		ObjectInputStream in  = new ObjectInputStream(inStream);
	  	Object result = in.readObject();
	  	in.close();
	  	return result;
	}
	
    /**
     * Lazily cached Class objects forming the parameter signature of the reflective evaluate call.
     */
    static Class stringClass;
    static Class virtualMachineClass;
    static Class threadReferenceClass;
    
    /**
     * Turns the checked ClassNotFoundException into an Error, so the ternaries in evaluate need no
     * handler.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
    /**
     * With all set, inherited fields are included, as in JDI allFields. The list is copied into an
     * array in its own order.
     */
    public static Field[] getFields(ReferenceType inner, boolean all) {
        List list;
        if (all) {
            list = inner.allFields();
        } else {
            list = inner.fields();
        }
        Field []result = new Field[list.size()];
        int i = 0;
        for (Iterator fieldsIterator = list.iterator(); fieldsIterator.hasNext();) {
			Field next = (Field)fieldsIterator.next();
			result[i++] = next;
		}
        return result;
    }
    

    /**
     * Same as getFields but for methods, using allMethods or methods.
     */
    public static  Method[] getMethods(ReferenceType inner, boolean all) {
        List list;
        if (all) {
            list = inner.allMethods();
        } else {
            list = inner.methods();
        }
        Method []result = new Method[list.size()];
        int i = 0;
        for (Iterator methodsIterator = list.iterator(); methodsIterator.hasNext();) {
			Method next = (Method)methodsIterator.next();
			result[i++] = next;
		}
        return result;
    }

    /* Returns null if no field, or the ObjectReference of the field
	 */
	public static ObjectReference getFieldValue(ObjectReference obj, String fieldName){
		// The field must hold an object reference. An unknown field name or a null value both
		// return null.
		ReferenceType type = obj.referenceType();
		Field field = type.fieldByName(fieldName);
		if (field == null){
			return null;
		}
		return (ObjectReference)obj.getValue(field);
	}

	/**
	 * Only array types yield values, and elements are cast to ObjectReference with null elements
	 * kept; any other type returns null.
	 */
	public static ObjectReference[] getArrayValues(ObjectReference obj){
		ReferenceType refType = obj.referenceType();
		if (refType instanceof ArrayTypeImpl){
			List elements = ((ArrayReference)obj).getValues();
			ObjectReference[] result = new ObjectReference[elements.size()];
			for (int i=0; i<elements.size(); i++) {
				Object nextObject = elements.get(i);
				ObjectReference nextRef = (ObjectReference)nextObject;
				result[i] = nextRef;
			}
			return result;
		}else{
			return null;
		}
	}
	
	public static String toStringLocalObject(Object o,String classNameFilter)throws Exception{
		return toStringLocalObject(o,classNameFilter,"");
	}
	
	/**
	 * Renders a local object as nested text. Collections are always expanded; objects whose class
	 * name does not contain classNameFilter use their toString. Matching arrays and objects are
	 * expanded recursively, with offset growing by two spaces per level.
	 */
	public static String toStringLocalObject(Object o,String classNameFilter,String offset)throws Exception{
		if (o ==null){
			return null;
		}
		
		Class cls = o.getClass();
		if (o instanceof Collection){
			StringBuffer buffer = new StringBuffer("<java.util.Collection>[");
			Collection col = (Collection)o;
			for (Iterator iter = col.iterator(); iter.hasNext();) {
				Object next = iter.next();
				buffer.append(offset+toStringLocalObject(next,classNameFilter,offset+"  "));
				if (iter.hasNext()){
					buffer.append(", ");
				}
			}
			buffer.append("]</java.util.Collection>");
			return buffer.toString();
		}else if (cls.getName().indexOf(classNameFilter) == -1){
			return o.toString();
		}else{
			if (cls.isArray()){
				StringBuffer buffer = new StringBuffer("<array>[");
				// Matching arrays are cast to Object[] and their elements rendered one by one.
				Object[] params = (Object[])o;
				for (int i = 0; i < params.length; i++) {
					Object param = params[i];
					buffer.append(offset+toStringLocalObject(param,classNameFilter,offset+"  "));
					if (i+1 != params.length){
						buffer.append(", ");
					}
				}
				buffer.append("]</array>");
				return buffer.toString();
			}else{
				StringBuffer buffer = new StringBuffer("<object>{");
				// Every public no-argument method whose name starts with "get", including
				// inherited ones such as getClass, is invoked and its result rendered. The order
				// follows Class.getMethods, which is unspecified.
				java.lang.reflect.Method[] methods = cls.getMethods();				
				for (int i= 0; i < methods.length; i++) {
					java.lang.reflect.Method m = methods[i];
					String methodName = m.getName();
					Class[] params = m.getParameterTypes();
					if (methodName.startsWith("get") && (params == null ||params.length == 0)){
						
						// A getter that throws surfaces as InvocationTargetException and aborts
						// the whole rendering.
						Object result = m.invoke(o, null);
						buffer.append(NEW_LINE+offset+offset).append(methodName).append(" = ").append(toStringLocalObject(result,classNameFilter,offset+"  "));
					}
				}
				buffer.append(NEW_LINE+offset+offset+"}</object>");
				return buffer.toString();
			}
		}
	}

    /**  Gathers the variable content from the given thread, or from the current break thread if none is given
     */
    public static int dumpVariables(LightDebugger main, PrintStream out,int maxDepth, int maxCount,boolean showStatic, ThreadInfo t){
		// The global showStatic flag is switched for this dump and restored in finally, even when
		// the dump fails.
		boolean preserve = VariableInfo.showStatic;
    	try{
	    	ThreadInfo thread = null;
	    	// With no thread given, the current breakpoint thread is used; when there is none,
	    	// nothing is printed and 0 is returned.
	    	if (t == null){
	    		thread = LightDebugger.currentBreakThread;
	    	}else{
	    		thread = t;
	    	}
	    	if (thread == null){
	    		return 0;
	    	}
	    	out.println("time : " + new Date().toString());
	    	out.println("thread : ");
			ThreadInfo next = thread;
			out.println(next.getDisplayName());
			if (next.inner.isCollected() == false){
				UserObject[] stack = getStackTrace(next);
				for (int j = 0; j < stack.length; j++) {
					stack[j].index = j;
					out.println("    "+stack[j]);
				}
			}
			out.println();
	    	out.println("variables : ");
	    	VariableInfo.showStatic = showStatic;
	    	// Variables come from the top frame, frame 0.
	    	VariableInfo[] variables = printLocalVariables(thread.inner,0,main);		
	    	List list = new ArrayList();
	    	// A fresh list of visited object ids per call means each dump detects repeats
	    	// independently.
	    	return dumpVariables(main,variables,out,"",0,maxDepth,list,maxCount,0,thread.inner);
    	}catch(Exception e){
    		e.printStackTrace();
    		return 0;
    	}finally{
    		VariableInfo.showStatic = preserve;
    	}
    }

    /**
     * Prints variables depth-first and returns how many lines with a variable were written at this
     * level and below.
     */
    private static int dumpVariables(LightDebugger main, VariableInfo[] variables, PrintStream out,String offset,int currentDepth, int maxDepth, List parsedList, int maxCount, int currentCount, ThreadReference thread){
    	int dumped = 0;
    	if (variables == null){
    		return dumped;
    	}
    	if (currentDepth > maxDepth){
    		out.println(offset + "<max depth reached>");
    		return dumped;
    	}
    	currentDepth++;
    	for (int i = 0; i < variables.length; i++) {
    		VariableInfo variable = variables[i];
    		if (variable == null){
    			continue;
    		}
    		
			// currentCount is the number already printed by ancestors and earlier siblings, so the
			// limit applies to the whole dump.
			if (currentCount + dumped> maxCount){
				out.println("max number of variables reached ...");
				return dumped;
			}
			boolean parsed = false;
    		// The placeholder entries from printLocalVariables are filled with the real user name
    		// and thread before printing.
    		if (variable.val != null && variable.val == VariableInfo.userReference){
    			VariableTree.readUserName(main, variable, thread);
    		}
    		if (variable.val != null && variable.val == VariableInfo.threadReference){
    			VariableTree.readCurrentThread(main, variable, thread);
    		}
    		
    		// Objects are identified by their uniqueID, so an object met a second time, or a
    		// cycle, is printed once with "<already parsed>" instead of being expanded again.
    		if (variable.val != null && variable.val instanceof ObjectReference){
    			Long id = new Long(((ObjectReference)variable.val).uniqueID());
    			if (parsedList.contains(id)){
    				parsed = true;
    			}else{
    				parsedList.add(id);
    			}
    		}
    		
    		if (!parsed){
				VariableInfo[] childs = variable.getFields();
				dumped++;
				// With maxDepth 2, the top call raises the depth to 1 and expands children; the
				// nested call raises it to 2, where any entry with fields is marked "<max depth>",
				// so two levels are printed.
				if (childs != null && childs.length != 0 && currentDepth == maxDepth){
					out.println(offset + variable.toString() + " <max depth>");
				}else{
					out.println(offset + variable.toString());
					dumped+= dumpVariables(main, childs, out, offset+"   ",currentDepth, maxDepth,parsedList, maxCount, dumped+currentCount, thread);
				}
    		}else{
    			out.println(offset + variable.toString() + " <already parsed>");
    		}
		}
    	return dumped;
    }

    /*
     * get debuggee details from the connections etc
     */
    public static String getDebuggeeDetails(LightDebugger main){
		// Connection and VM description lines plus the command classpath, each ending in NEW_LINE.
		StringBuffer buffer = new StringBuffer();
		buffer.append("connection details : "+main.connection.vmConnectionDetails()).append(NEW_LINE);
		buffer.append("vmName : "+main.connection.vmName()).append(NEW_LINE);
		buffer.append("vmVersion : "+main.connection.vmVersion()).append(NEW_LINE);
		buffer.append("vmDescription : "+main.connection.vmDescription()).append(NEW_LINE);
		buffer.append("debug info : "+main.connection.vmDebugInfo()).append(NEW_LINE);
		buffer.append(main.connection.getCommandClasspath()).append(NEW_LINE);
		return buffer.toString();
    }

	/**
	 * Evaluates an expression in thread t through an expression parser loaded by reflection; a
	 * missing parser yields "<not implemented yet>" as the result.
	 */
	public static Object evaluate (String expression, ThreadReference t,LightDebugger main) {
	   
	    if (t == null) {
	        throw new IllegalArgumentException("no thread");
	    }
	
	    Object ret;
	    try {
	        Class cls = null;
	        try{
	        	// The packaged parser class is tried first, then a class of that name in the
	        	// default package.
	        	cls = Class.forName("com.sap.ims.debug.jpda.expr.ExpressionParser");
	        }catch (ClassNotFoundException e){
	        	//fall back to the class in the default package
	        	cls = Class.forName("ExpressionParser");
	        }
	        // The parser must offer a static evaluate(String, VirtualMachine, ThreadReference).
	        java.lang.reflect.Method evaluateMethod = cls
	                .getMethod(
	                        "evaluate",
	                        new Class[] { stringClass == null ? stringClass = classForName("java.lang.String") : stringClass,
	                                virtualMachineClass == null ? virtualMachineClass = classForName("com.sun.jdi.VirtualMachine") : virtualMachineClass,
	                                threadReferenceClass == null ? threadReferenceClass = classForName("com.sun.jdi.ThreadReference") : threadReferenceClass });
	
	        ret = evaluateMethod.invoke(null, new Object[] { expression, t.virtualMachine(), t });
	        
	        // Suspending t first raises its suspend count, so the following VM-wide resume lets
	        // the other threads continue while t stays stopped at its frame.
	        t.suspend();
	        main.connection.vm.resume();
	    } catch (ClassNotFoundException e) {
	        // Reflection failures become the returned value as text; a failure inside the parser
	        // returns its cause's message.
	        ret = "<not implemented yet>";
	    } catch (NoSuchMethodException e) {
	        ret = e.toString();
	    } catch (IllegalAccessException e) {
	        ret = e.toString();
	    } catch (InvocationTargetException e) {
	        ret = e.getCause().getMessage();
	    }
	    return ret;
	}
	
	/**
	 * return current setting as a properties structure
	 */
	public static Properties getToolOptions()
	{
		// All values are stored as strings so setToolOptions can read them back. Null path
		// mappings are stored as "" because a Properties table cannot hold null values.
		Properties result = new Properties();
		
		result.put("THREAD_ON_BREAKPOINT_DUMP_STACK_FOR_AUTO_RESUMED", EventNotifierImpl.THREAD_ON_BREAKPOINT_DUMP_STACK_FOR_AUTO_RESUMED + "");
		result.put("THREAD_ON_BREAKPOINT_MAX_COUNT", EventNotifierImpl.THREAD_ON_BREAKPOINT_MAX_COUNT + "");
		
		result.put("MAKE_HIGHLIGHT", TabContent.MAKE_HIGHLIGHT + "");
		
		if (CompileFrame.PATH_MAPPING_FROM != null){
			result.put("PATH_MAPPING_FROM", CompileFrame.PATH_MAPPING_FROM);
		}else{
			result.put("PATH_MAPPING_FROM", "");
		}
		if (CompileFrame.PATH_MAPPING_TO != null){
			result.put("PATH_MAPPING_TO", CompileFrame.PATH_MAPPING_TO);
		}else{
			result.put("PATH_MAPPING_TO", "");
		}
		
		result.put("DECOMPILE_SERVICE_HOST", DecompileProxy.DECOMPILE_SERVICE_HOST);
		result.put("DECOMPILE_SERVICE_PORT", DecompileProxy.DECOMPILE_SERVICE_PORT + "");
		
		result.put("AUTO_DECOMPILE", DecompileInterface.AUTO_DECOMPILE + "");

		result.put("AUTO_PERFORCE", PerforceInterface.AUTO_PERFORCE + "");
		
		return result;
	}
	
	/**
	 * set tool options from the properties
	 * 
	 * @param p the p properties to get values from
	 */
	public static void setToolOptions(Properties p)
	{
		// Path mappings are assigned directly, so an absent key sets them to null.
		CompileFrame.PATH_MAPPING_FROM = (String)p.get("PATH_MAPPING_FROM");
		CompileFrame.PATH_MAPPING_TO = (String)p.get("PATH_MAPPING_TO");
		
		// Booleans and ints keep their current values when a key is absent or unparseable.
		TabContent.MAKE_HIGHLIGHT = getBoolean((String)p.get("MAKE_HIGHLIGHT"), TabContent.MAKE_HIGHLIGHT);
		
		EventNotifierImpl.THREAD_ON_BREAKPOINT_DUMP_STACK_FOR_AUTO_RESUMED = getBoolean((String)p.get("THREAD_ON_BREAKPOINT_DUMP_STACK_FOR_AUTO_RESUMED"), EventNotifierImpl.THREAD_ON_BREAKPOINT_DUMP_STACK_FOR_AUTO_RESUMED);
		// Counts and ports are clamped to at least 1.
		EventNotifierImpl.THREAD_ON_BREAKPOINT_MAX_COUNT = getInt((String)p.get("THREAD_ON_BREAKPOINT_MAX_COUNT"), EventNotifierImpl.THREAD_ON_BREAKPOINT_MAX_COUNT, 1);
		DecompileProxy.DECOMPILE_SERVICE_HOST = p.getProperty("DECOMPILE_SERVICE_HOST", DecompileProxy.DECOMPILE_SERVICE_HOST);
		DecompileProxy.DECOMPILE_SERVICE_PORT = getInt((String)p.get("DECOMPILE_SERVICE_PORT"),DecompileProxy.DECOMPILE_SERVICE_PORT,1);
		
		DecompileInterface.AUTO_DECOMPILE = getBoolean((String)p.get("AUTO_DECOMPILE"),DecompileInterface.AUTO_DECOMPILE);
		
		PerforceInterface.AUTO_PERFORCE = getBoolean((String)p.get("AUTO_PERFORCE"),PerforceInterface.AUTO_PERFORCE);
	}
	
	/**
	 * Returns defaultValue for null or non-numeric text, and clamps parsed values up to minValue:
	 * " 7 " gives 7, while "0" with minValue 1 gives 1.
	 */
	private static int getInt(String s, int defaultValue, int minValue){
		if (s == null){
			return defaultValue;
		}
		try{
			int result = Integer.parseInt(s.trim());
			if (minValue <= result){
				return result;	
			}else{
				return minValue;
			}
		}catch (NumberFormatException e){
			return defaultValue;
		}
	}
	
	/**
	 * Accepts true/yes and false/no in any case with surrounding spaces; anything else keeps
	 * defaultValue.
	 */
	private static boolean getBoolean(String s, boolean defaultValue){
		if (s == null){
			return defaultValue;
		}
		s = s.trim().toLowerCase();
		if (s.equals("true")||s.equals("yes")){
			return true;
		}
		if (s.equals("false")||s.equals("no")){
			return false;
		}
		
		return defaultValue;
	}
	
	
	/*
	 * get the class path from a class loader ...
	 */
	public static void getClassPath(ObjectReference objNext, String pathPattern, int startFrom,ArrayList resultArray){
		// Follows a dot-separated chain of field names from objNext. For "a.b", field a is read
		// and, if it is an array, each non-null element is followed; field b is then read from
		// each. The final values are added as text.
		int start = startFrom;
		boolean endOfPath = false;
		int end = pathPattern.indexOf(".",start);
		if (end == -1){
			end = pathPattern.length();
			endOfPath = true;
		}
		
		String next = pathPattern.substring(start,end);
		// A missing field or a null value ends that branch silently.
		objNext = getFieldValue(objNext, next);
		if (objNext != null){
			ReferenceType refType = objNext.referenceType();
			ObjectReference[] params = null;
			if (refType != null && refType instanceof ArrayTypeImpl){
				params = getArrayValues(objNext);
			}else{
				params = new ObjectReference[] {objNext};
			}
			for (int i = 0; i < params.length; i++) {
				if (params[i] != null){
					ObjectReference var = params[i];
					if (endOfPath){
						String ooo = var.toString();
						// "%20" in the text is turned back into spaces.
						ooo = ooo.replaceAll("%20", " ");
						resultArray.add(ooo); 
					}else{
						getClassPath(var, pathPattern, end+1, resultArray);	
					}	
				}
			}
		}
	}
	
	/**
	 * Case-insensitive prefix replacement: with FROM "C:\build" and TO "D:\src",
	 * "c:\build\x\Y.java" becomes "D:\src\x\Y.java". Paths without the prefix, or a null FROM,
	 * return unchanged.
	 */
	public static String getMappedPath(String path){
		String result = path;
		if (path != null && CompileFrame.PATH_MAPPING_FROM != null && path.toLowerCase().startsWith(CompileFrame.PATH_MAPPING_FROM.toLowerCase())){
			result = CompileFrame.PATH_MAPPING_TO+ path.substring(CompileFrame.PATH_MAPPING_FROM.length());
		}
		return result;
	}
	
	/**
	 * Reads a whole file into memory. Errors are printed and the bytes read so far, possibly none,
	 * are returned.
	 */
	public static byte[] readFile(File filePath) {
		FileInputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try{
			in = new FileInputStream(filePath);
		
			byte[] array = new byte[1024];
			int read=0;
			while((read = in.read(array)) != -1){
				out.write(array, 0, read);
			}
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if (in != null){
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return out.toByteArray();
	}
	
	public static void cleanUpFolder(File folder, boolean removeDir) throws IOException {
		// The empty pattern accepts every file because every name ends with "", and subfolders are
		// included so they can be cleaned recursively.
		File[] content = listFiles(folder,"",true);
		if (content == null){
			return;
		}
		for(int i = 0; i < content.length; i++)
		{
			File file = content[i];
			if (file.isFile()){
				deleteFile(file);
			}else{
				cleanUpFolder(file, removeDir);
			}
		}
		
		// removeDir is passed down the recursion, so subfolders are removed too once emptied.
		if (removeDir){
			folder.delete();
		}
	}
	
	/**
	 * A file that cannot be deleted now is scheduled for deletion when the JVM exits.
	 */
	public static void deleteFile(File f) throws IOException
	{
		System.out.println("delete : "+ f.getCanonicalPath());
		boolean deleted = f.delete();
		if (!deleted)
		{
			System.out.println("could not delete : " + f.getCanonicalPath());
			f.deleteOnExit(); 
		}
	}
	
	/**
	 * Directories are accepted only when acceptSubFolders is set. Files match when their
	 * lowercased name ends with pattern, so pattern must be lowercase. The result is null when
	 * folder cannot be listed.
	 */
	public static File[] listFiles(File folder, final String pattern, final boolean acceptSubFolders){
		return folder.listFiles(new FilenameFilter(){
			public boolean accept(File file, String name) {
				if (new File(file,name).isDirectory()){
					return acceptSubFolders;
				}
				if (name.toLowerCase().endsWith(pattern)){
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * For each existing file path, opens it as a jar, reads two metadata values through
	 * PerforceInterface and records which jar each class comes from.
	 */
	public static void gatherComponentInfo(Hashtable jars,Hashtable classnames,ArrayList componentPaths,boolean shortView){
		for (int i = 0; i < componentPaths.size(); i++) {
			String fullPath = (String)componentPaths.get(i);
			File file = new File(fullPath);
			if (file.exists() && file.isFile()){
				try{
					JarFile jarFile = new JarFile(file);
					//get the p4 info of file ...
					String metaData = PerforceInterface.getMetaInf(jarFile);
					
					String perforce = PerforceInterface.getPerforce(metaData);
					String changelist = PerforceInterface.getChangeList(metaData);
					// In shortView, jars lacking either metadata value are skipped entirely.
					if (!shortView || (perforce != null && changelist != null) ){
						boolean hasClasses = false;
						for (Enumeration entries = jarFile.entries(); entries.hasMoreElements();) {
							ZipEntry ze = (ZipEntry)entries.nextElement();
							String entryName = ze.getName(); 
							if (entryName.endsWith(".class")){
								int end = entryName.length() - ".class".length();
								entryName = entryName.substring(0, end);
								String fullClassName = entryName.replace('/', '.');
								// Entry paths become class names: "a/b/Foo.class" becomes
								// "a.b.Foo". A class in several jars ends up mapped to the last
								// jar processed.
								classnames.put(fullClassName, fullPath);
								hasClasses = true;
							}
						}
						if (hasClasses){
							UserObject perfrorceUserObject = new UserObject();
							perfrorceUserObject.name = perforce;
							perfrorceUserObject.value = changelist;
							perfrorceUserObject.secondValue = fullPath;
		
							// Only jars containing classes are listed, keyed by path, with the two
							// metadata values and the path stored in a UserObject.
							jars.put(fullPath,perfrorceUserObject);
						}
					}
					jarFile.close();
				}catch (Exception e) {
					System.out.println("e = " + fullPath);
					e.printStackTrace();
				}
			}
		}
	}
	
}
