/*
 * Supplies the class-specific parts of a fingerprint: the superclass name, or null when the class
 * has none, and the directly implemented interfaces, both as a count and as names in the order the
 * list returns them.
 */
package com.sap.ims.debug.jpda;

import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.ReferenceType;

import java.util.Iterator;

public class ClassFingerprintImpl extends ClassFingerprint {
	ClassType clazz;

	public ClassFingerprintImpl(final ReferenceType inner) {
		super(inner);
		// Throws ClassCastException unless inner is a ClassType.
		this.clazz = (ClassType) inner;
	}

	public String getSuperClass() {
		if (clazz == null || clazz.superclass() == null) {
			// class object
			return null;
		}
		return clazz.superclass().name();
	}

	public int getInterfaceCount() {
		return clazz.interfaces().size();
	}

	public String[] getInterfaceNames() {
		String[] result = new String[clazz.interfaces().size()];
		int i = 0;
		for (final Iterator iter = clazz.interfaces().iterator(); iter.hasNext();) {
			InterfaceType interfaze = (InterfaceType) iter.next();
			result[i++] = interfaze.name();
		}
		return result;
	}
}
