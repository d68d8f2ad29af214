/*
 * Fits ClassFingerprint to an interface type: an interface has no superclass, so that name is
 * empty, and the interface count and names come from the direct superinterfaces of the JDI
 * InterfaceType. The constructor casts the reference, so passing a type that is not an interface
 * fails there.
 */
package com.sap.ims.debug.jpda;

import com.sun.jdi.InterfaceType;
import com.sun.jdi.ReferenceType;

import java.util.Iterator;
import java.util.List;

public class InterfaceFingerprintImpl extends ClassFingerprint {

	public InterfaceFingerprintImpl (ReferenceType inner) {
		super (inner);
		clazz = (InterfaceType) inner;
	}

	InterfaceType clazz;
	
	public String getSuperClass() {
		return "";
	}

	public int getInterfaceCount() {
		return clazz.superinterfaces().size();
	}

	public String[] getInterfaceNames() {
		List interfaces = clazz.superinterfaces();
		String[] result = new String[interfaces.size()];
		int i = 0;
		for (Iterator interfacesIterator = interfaces.iterator();
			interfacesIterator.hasNext();
			) {
			InterfaceType interfaze = (InterfaceType) interfacesIterator.next();
			result[i++] = interfaze.name();
		}
	
		return result;
	}

}
