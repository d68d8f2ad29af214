/*
 * Holds the target host, port and flags and, after connect, the attached VirtualMachine. connect
 * looks up the socket attaching connector by name, sets its hostname and port arguments, attaches,
 * asks for thread start and death events, and then builds the manager objects that share this
 * connection. Most other methods call vm directly, so they need connect to have succeeded first.
 * disconnect disposes the VM at most once, guarded by a flag.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.PathSearchingVirtualMachine;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VMConnection {
	public String host;
	public String port;
	public String flags;
	public VirtualMachine vm = null;
	/**
	 * Once true, later calls to disconnect do nothing.
	 */
	public boolean disconnected = false;
	public boolean vmSuspended = false;

	
	public ThreadManager tm;
	public ClassManager cm;
	public BreakpointManager bm;
	
	public VMConnection(String host, String port, String flags) {
		this.host = host;
		this.port = port;
		this.flags = flags;
	}
	
	public String vmConnectionDetails() {
		return "[" + host + ":" + port + "]";
	}

	public String vmVersion() {
		return vm.version();
	}
	
	public String vmDescription() {
		return vm.description();
	}
	
	public String vmName() {
		return vm.name();
	}
	
	/**
	 * Lines are joined with CRLF and there is no separator after the last line.
	 */
	public String vmDebugInfo() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("canGetBytecodes = ").append(vm.canGetBytecodes());
		buffer.append("\r\n");
		buffer.append("canGetCurrentContendedMonitor = ").append(vm.canGetCurrentContendedMonitor());
		buffer.append("\r\n");
		buffer.append("canGetMonitorInfo = ").append(vm.canGetMonitorInfo());
		buffer.append("\r\n");
		buffer.append("canGetOwnedMonitorInfo = ").append(vm.canGetOwnedMonitorInfo());
		buffer.append("\r\n");
		buffer.append("canGetSyntheticAttribute = ").append(vm.canGetSyntheticAttribute());
		buffer.append("\r\n");
		buffer.append("canWatchFieldAccess = ").append(vm.canWatchFieldAccess());
		buffer.append("\r\n");
		buffer.append("canWatchFieldModification = ").append(vm.canWatchFieldModification());
		
		return buffer.toString();

	}
	
	public void vmSuspend()
	{
		vm.suspend();
	}
	
	public void vmResume()
	{
		vm.resume();
	}

	/**
	 * Returns the first connector whose name matches exactly, or null when none does.
	 */
	public Connector findConnector(String name) {
		List connectors = Bootstrap.virtualMachineManager().allConnectors();
		Iterator iter = connectors.iterator();
		while (iter.hasNext()) {
			Connector connector = (Connector)iter.next();
			if (connector.name().equals(name)) {
				return connector;
			}
		}
		return null;
	}

	public void listConnectors() {
		List connectors = Bootstrap.virtualMachineManager().allConnectors();
		Iterator iter = connectors.iterator();
		while (iter.hasNext()) {
			Connector connector = (Connector)iter.next();
			System.out.println((connector.name()) + " =  " + (connector.defaultArguments()) + " = " + connector.description());
		}
	}
	
	public VirtualMachine connect() throws Exception {
		VirtualMachine result;
		try {
			// The standard socket attach connector reaches a VM whose JDWP agent listens on
			// host:port.
			Connector connector = findConnector("com.sun.jdi.SocketAttach");
			AttachingConnector attacher = (AttachingConnector) connector;
			
			Map params = getArgs(connector, host, port);
			result = attacher.attach(params);
			
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
		catch (IllegalConnectorArgumentsException icae) {
			icae.printStackTrace();
			throw icae;
		}
		
		int traceMode = 0;
		// Trace mode 0 is VirtualMachine.TRACE_NONE, which turns off JDI debug tracing.
		result.setDebugTraceMode(traceMode); 
		
		setEventRequests(result);
		// vm must be set before ThreadManager is built, because its constructor copies
		// vmConnection.vm.
		vm = result;
		tm = new ThreadManager(this);
		cm = new ClassManager(this);
		bm = new BreakpointManager(this);
		
		//set vm on utility for printing
		Utility.vm = this.vm;
				
		return result;
	}

	public String[] getBoostrapClasspath() {
		 // Only path-searching VMs expose a boot class path; otherwise, or when the list is null,
		 // this returns null.
		 if (vm instanceof PathSearchingVirtualMachine) {
			PathSearchingVirtualMachine pathVm = (PathSearchingVirtualMachine)vm;
			List list = pathVm.bootClassPath();
			if (list != null) {
				String[] result = new String[list.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = (String)list.get(i);
				}
				return result;
			}
		} 
		return null;
	}

	public String getCommandClasspath() {
		StringBuffer result = new StringBuffer();
		 if (vm instanceof PathSearchingVirtualMachine) {
			PathSearchingVirtualMachine pathVm = (PathSearchingVirtualMachine)vm;
			// The lists are appended through their toString, as in "[a.jar, b.jar]".
			result.append("bootclasspath: ").append(pathVm.bootClassPath()).append("\r\n");
			result.append("classpath: ").append(pathVm.classPath()).append("\r\n");
			result.append("base directory: ").append(pathVm.baseDirectory()).append("\r\n");
		}
		else {
			result.append("The VM does not use paths").append("\r\n");
		}
		return result.toString();
	}
	
	public void disconnect() {
		// The flag is set even when vm is null or already gone, and a VMDisconnectedException from
		// dispose is swallowed.
		if (!disconnected) {
			try {
				if (vm != null) {
					vm.dispose();
				}
			} 
			catch (VMDisconnectedException ee) {
				// ignore
			}
			disconnected = true;
		}
	}

	/**
	 * Set events we want to receive
	 */
	private void setEventRequests(VirtualMachine vm) {
		EventRequestManager em = vm.eventRequestManager();
		ThreadStartRequest threadStartRequest = em.createThreadStartRequest();
		// SUSPEND_NONE delivers the start and death events without stopping any target threads.
		threadStartRequest.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		threadStartRequest.enable();

		ThreadDeathRequest threadDeathRequest = em.createThreadDeathRequest();
		threadDeathRequest.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		threadDeathRequest.enable();
	}

	/**
	 * Retrieves connection arguments from a connector
	 * 
	 * @return A connection argument map that contains various connection
	 *         parameters
	 */

	// valid for attached connector: com.sun.jdi.SocketAttach
	private Map getArgs(Connector connector, String host, String port) {
		// "hostname" and "port" are the argument keys of the socket attaching connector, and both
		// values are set as strings.
		Map arguments = connector.defaultArguments();

		Connector.Argument argument = (Connector.Argument)arguments.get("hostname");
		argument.setValue(host);

		// attaching connector
		Connector.Argument argument1 = (Connector.Argument)arguments.get("port");
		argument1.setValue(port);

		return arguments;
	} 	
}
