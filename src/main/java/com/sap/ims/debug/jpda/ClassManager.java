package com.sap.ims.debug.jpda;

import com.sap.ims.debug.gui.ConfigProperties;
import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.PathSearchingVirtualMachine;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Wraps a JDI VirtualMachine to look up, list and redefine classes and to collect class loaders
 * and class paths. Registers itself as the connection's class manager on construction.
 */
public class ClassManager {
	VMConnection vmConnection;
	VirtualMachine vm;

	public static Properties classpath = null;
	
	public static final String PARSE_ROOT_FOLDER_FOR_JARS = "PARSE_ROOT_FOLDER_FOR_JARS";
	/**
	 * Reloads the class path properties on every call, so getClassPaths always sees the current
	 * PARSE_ROOT_FOLDER_FOR_JARS value.
	 */
	public static void initClasspath() {
		classpath = ConfigProperties.readClassPathProperties();
	}
	
	public ClassManager(VMConnection vmConnection) {
		this.vmConnection = vmConnection;
		this.vm = vmConnection.vm;
		
		// assign this class manager to virtual machine connection
		vmConnection.cm = this;
	}
	
	/**
	 * Redefines a class from a class file 
	 * @param className Name of the class to be redefined 
	 * @param classFile The filename of the class to be redefined
	 * @throws Exception
	 */
	public void redefineClass(String className, String classFile) throws Exception {
		byte classfile[];
		FileInputStream inFile = new FileInputStream(classFile);
		// The lookup runs before any bytes are read, so an unknown or ambiguous class name fails
		// early. The input stream is closed on every path.
		ReferenceType refType = null;
		try {
		refType = (ReferenceType) findClass(vm, className);
		// available() serves as the file size here. A zero count is reported as unreadable, and a
		// short read is rejected instead of being retried.
		int nbytes = inFile.available();
		if (nbytes == 0) 
			throw new Exception("cannot read from this path : " + classFile);
		classfile = new byte[nbytes];
		int bytesRead = inFile.read(classfile, 0, classfile.length);
		if (bytesRead != classfile.length)
			throw new Exception("cannot read all the bytes from : " + classFile);
		} finally {
		inFile.close();
		}
		Map map = new HashMap(); 
		
		map.put(refType, classfile);
		// JDI takes a map from each loaded type to its new bytecode. This call redefines exactly
		// one class.
		vm.redefineClasses(map);
	}

	/**
	 * @return An array with all the classes loaded into the target virtual machine.
	 */
	public ClassInfo[] allClasses () {
		List list = vm.allClasses();
		ClassInfo[] result = new ClassInfo[list.size()];
		for (int i = 0; i < result.length; i++) {
			Object o = list.get(i);
			ReferenceType next = (ReferenceType) o;
			result[i] = new ClassInfo(next);
		}
		return result;
	}
	
	/**
	 * Returns all the subclasses this class type 
	 * @param clazz
	 * @return  list of classes, empty array if no classes
	 */
	public static List getAllSubclasses(ClassType clazz) {
		List result = new ArrayList();
		getAllSubclasses(clazz, result);
		return result;
	}
	
	/**
	 * Depth-first walk over loaded subclasses. A class is skipped when one with the same name is
	 * already in the result, which stops repeats and bounds the recursion.
	 */
	private static void getAllSubclasses(ClassType clazz, List result) {
		List subclasses = clazz.subclasses();
		for (int i = 0; i < subclasses.size(); i++) {
			ClassType clazzNext = (ClassType) subclasses.get(i);
			
			boolean found = false;
			for (int j = 0; j < result.size(); j++) {
				ClassType existing = (ClassType) result.get(j);
				if (existing.name().equals(clazzNext.name())) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				result.add(clazzNext);
				
				// continue recursion until no subclasses found for second level classes
				getAllSubclasses(clazzNext, result);
			}
		}
	}

	public static List getAllImplementors(InterfaceType clazz) {
		List result = new ArrayList();
		
		// Only the direct implementors are added without a duplicate check. Their subclasses go
		// through the checked walk, so a class can still appear twice if it is reached both ways.
		List subclasses = clazz.implementors();
		
		for (int i = 0; i < subclasses.size(); i++) {
			ClassType clazzNext = (ClassType) subclasses.get(i);
			result.add(clazzNext);
			
			getAllSubclasses(clazzNext, result);
		}
		
		return result;
	}
	
	/**
	 * @param name
	 * @return  array of {@link ClassInfo}, empty array if no classes
	 */
	public ClassInfo[] findClasses (String name) {
		List list = vm.classesByName(name);
		ClassInfo[] result = new ClassInfo[list.size()];
		for (int i = 0; i < result.length; i++) {
			Object o = list.get(i);
			ReferenceType next = (ReferenceType) o;
			result[i] = new ClassInfo(next);
		}
		return result;
	}

	/**
	 * Returns an array of class paths.
	 * Runs two iterations to determine the class paths:
	 * *) first iteration iterates all classloaders and obtains the class paths for each one
	 * *) second iteration, if PARSE_ROOT_FOLDER_FOR_JARS is set to true, collects the jar files 
	 * found below the base directory of the virtual machine
	 *   
	 * @return ArrayList of all classpaths
	 */
	public ArrayList getClassPaths(boolean systemAlso, boolean multiThreads) {
		// The result can contain duplicate paths when several loaders share an entry. With
		// systemAlso false, system loaders are left out.
		initClasspath();
		
		ArrayList result = new ArrayList();

		long start = System.currentTimeMillis();
		
		ClassLoaderInfo[] loaders = getLoaderInfos();
		
		for (int i = 0; i < loaders.length; i++) {
			ClassLoaderInfo loader = loaders[i];
			
			if (systemAlso == false && loader.isSystem() == true)
				continue;
			
			String[] paths = loader.getClassPath();
			if (paths != null) {
				for (int j = 0; j < paths.length; j++) {
					String path = paths[j];
					File f = new File(path);

					// prefer the canonical path, fall back to the absolute one
					try {
						// The canonical path resolves symlinks and "..". On IOException the
						// absolute path is used, so the entry is still kept.
						path = f.getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
						path = f.getAbsolutePath();
					}
					
					result.add(path);
				}
			}
		}

		long end = System.currentTimeMillis();
		// Timing is printed only when a phase takes longer than 10 seconds (10 * 1000 ms).
		if (end - start > 10 * 1000) {
			System.out.println("Iterating " + loaders.length + " classloaders finished for : " + (end - start) + " ms");
		}
		
		/////////////////////////////////////////////////////////////////////////
		start = System.currentTimeMillis();
		
		// iterate base directory and extract the jars from all class paths
		String baseDir = null;
		
		// Jar scanning runs only when the property reads "true", ignoring case and surrounding
		// spaces. Any other value, or no value at all, skips it.
		Object valObj = classpath.get(PARSE_ROOT_FOLDER_FOR_JARS);
		if (valObj != null) {
			String value = (String) valObj;
			
			if (value.trim().toLowerCase().equals("true")) {
				// The cast assumes the target VM supports path searching. If it does not, a
				// ClassCastException is thrown.
				PathSearchingVirtualMachine searchingVm = (PathSearchingVirtualMachine) vm;
				baseDir = searchingVm.baseDirectory();
				
				Utility.parseForJars(new File(baseDir), result);
			}
		}
		
		end = System.currentTimeMillis();
		if (end - start > 10 * 1000) {
			System.out.println("Iterating : " + baseDir + " finished for : " + (end - start) + " ms");
		}
		
		return result;
	}

	/**
	 * @return array of ClassLoaderInfo, empty array if no class loader info
	 */
	public ClassLoaderInfo[] getLoaderInfos() {
		return getLoaderInfos(false);
	}

	/**
	 * The array order follows HashMap key iteration, so it is not stable between calls.
	 */
	public ClassLoaderInfo[] getLoaderInfos(boolean useCache) {
		Map map = findClassLoaders(useCache);

		ClassLoaderInfo[] result = new ClassLoaderInfo[map.size()];
		int i = 0;
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			Long key = (Long) iter.next();
			ClassLoaderReference next = (ClassLoaderReference) map.get(key);
			result[i++] = new ClassLoaderInfo(next);	
		}
		return result;
	}
	
	Map cachedClassLoader = new HashMap();
	
	/**
	 * Return all the class loaders in loaded classes of virtual machine
	 * Uses the cached value if useCache is set and the cache is not empty
	 * @return map with all the loaders, keyed by their unique id
	 */
	public Map findClassLoaders(boolean useCache) {
		// An empty cache always triggers a fresh scan, even when useCache is true, because a scan
		// that found nothing caches nothing usable.
		if (useCache && cachedClassLoader.size() > 0) {
			return cachedClassLoader;
		}
		
		List list = vm.allClasses();
		Map result = new HashMap();
		
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			
			ReferenceType next = null;
			ClassLoaderReference classLoader = null;
			// A failure on one class is printed and skipped, so the scan continues with the
			// remaining classes.
			try {
				next = (ReferenceType) o;
				// may throw VMDisconnectedException
				classLoader = next.classLoader();
				addClassLoader(classLoader, result);	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// The cache is replaced by every full scan, whether or not useCache was asked for.
		cachedClassLoader = result;
		
		return result;
	}
	
	private void addClassLoader(ClassLoaderReference classLoader, Map result) {
		Long id;
		// The bootstrap loader has no reference. It gets id -1 but is never stored, because it
		// returns early below.
		if (classLoader != null) {
			long idLong = classLoader.uniqueID();
			id = new Long(idLong);
		}
		else
			id = new Long(-1);
		
		if (result.containsKey(id))
			return;
		
		String desc;
		if (classLoader != null)
			desc = classLoader.toString();
		else
			desc = "NativeClassLoader";
		
		// Ignore native class loader
		if (classLoader == null)
			return;
		
		// skip all DelegatingClassLoader instances
		if (desc.indexOf("sun.reflect.DelegatingClassLoader") != -1)
			return;
			
		// After the loader is added, its parent chain is walked up. The walk stops at the root or
		// at the first ancestor already in the map, so each ancestor is fetched only once.
		result.put(id, classLoader);
		
		// extend the result with the parent class loaders
		while (true) {
			ClassLoaderInfo parent = (new ClassLoaderInfo(classLoader)).getParent();
			
			if (parent == null)
				break;

			Long parentId = new Long(parent.getId());
			// stop at a loader that is already known
			if (result.containsKey(parentId))
				break;

			result.put(parentId, parent.inner);
			
			// continue with the parent
			classLoader = parent.inner;
		}
	}
	
	public static List findClasses(VirtualMachine vm, String className) throws Exception {
		List classes = vm.classesByName(className);
		if (classes == null || classes.size() == 0) {
			throw new ClassNotFoundException(className);
		}
		return classes;
	}

	/**
	 * Given a class name and a VirtualMachine mirror, returns the corresponding class mirror.
	 *
	 * @param vm target VM
	 * @param className name of class to find
	 */
	public static Object findClass(VirtualMachine vm, String className) throws Exception {
		// The same name can be loaded by several class loaders. Such ambiguity is rejected instead
		// of picking one.
		List classes = vm.classesByName(className);
		if (classes == null || classes.size() == 0) {
			throw new ClassNotFoundException(className);
		}
		
		if (classes.size() > 1)
			throw new Exception("More than one class found " + className);
		return classes.get(0);
	}
	
	/**
	 * Iterates through all the loaded classes in the virtual machine and 
	 * searches for 'failed to initialize' flag
	 * @return an ArrayList of all the class infos that had failed to initialize 
	 */
	public ArrayList failedToInitialize() {
		List list = vm.allClasses();
		ArrayList result = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			ReferenceType next = (ReferenceType) o;
			if (next.failedToInitialize()) {
				result.add(new ClassInfo(next));
			}
		}
		
		return result;
	}
	
	
}
