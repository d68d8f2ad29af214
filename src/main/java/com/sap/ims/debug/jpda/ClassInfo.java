/*
 * Wraps a JDI ReferenceType and renders it as text: name and signature lookups, the defining
 * loader's display name via ClassLoaderInfo, a sectioned report of a class or interface, recursive
 * collection of nested type names, and the line numbers of its methods. The report built by
 * getFullClassSignature walks superclass chains and interface lists through JDI, asks ClassManager
 * for subclasses or implementors, and sorts each name list before writing it.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for classes, based on a ReferenceType.
 */

public class ClassInfo {
    public ReferenceType inner;

    public ClassInfo(final ReferenceType inner) {
        this.inner = inner;
    }

    public String name() {
        return inner.name();
    }

    public String signature() {
        return inner.signature();
    }

    /**
     * A null loader, meaning the bootstrap loader, is reported by ClassLoaderInfo.getName as
     * "NativeClassLoader".
     */
    public String classLoader() {
        return ClassLoaderInfo.getName(inner.classLoader());
    }

    public String toString() {
        return inner.name();
    }

    public String debugInfo() {
        StringBuffer result = new StringBuffer();
        // A class gets its report plus one extra newline and an interface gets the report alone;
        // every other type is cast to ArrayType and printed by name only.
        if (inner instanceof ClassType) {
            result.append(getFullClassSignature()).append("\n");
        } else if (inner instanceof InterfaceType) {
            return getFullClassSignature();
        } else {
            ArrayType array = (ArrayType) inner;
            result.append("Array: ").append(array.name());
        }
        return result.toString();
    }

    // Describes the class or interface: superclasses, interfaces, subtypes,
    // fields and methods. Returns an empty string for other types.
    public String getFullClassSignature() {
        if (!(inner instanceof InterfaceType || inner instanceof ClassType)) {
            return "";
        }
        String newLine = "\n";
        StringBuffer result = new StringBuffer();
        ReferenceType clazz = inner;
        if (inner instanceof ClassType) {
            result.append("<class>" + newLine);
        } else {
            result.append("<interface>" + newLine);
        }
        result.append(clazz.name()).append(newLine);
        result.append(newLine);

        if (inner instanceof ClassType) {
            ClassType superclass = ((ClassType) clazz).superclass();
            result.append("<superclasses>" + newLine);
            // Walks up the chain, nearest superclass first, until superclass() returns null at the
            // root.
            while (superclass != null) {
                result.append(superclass.name());
                result.append(newLine);
                superclass = superclass.superclass();
            }
            result.append(newLine);
        }
        result.append("<interfaces>" + newLine);
        if (inner instanceof ClassType) {
            // For a class, allInterfaces lists both directly and indirectly implemented
            // interfaces; for an interface, only the direct superinterfaces are listed.
            for (Iterator iter = ((ClassType) clazz).allInterfaces().iterator(); iter.hasNext();) {
                InterfaceType interfaze = (InterfaceType) iter.next();
                result.append(interfaze.name());
                result.append(newLine);
            }
        } else {
            List superclasses = ((InterfaceType) clazz).superinterfaces();
            for (int i = 0; i < superclasses.size(); i++) {
                ReferenceType next = (ReferenceType) superclasses.get(i);
                result.append(next.name());
                result.append(newLine);
            }
        }
        result.append(newLine);
        if (inner instanceof ClassType) {
            // Sorting the names makes this section independent of the order ClassManager returns
            // them in; each element is cast to ClassType.
            List childClasses = ClassManager.getAllSubclasses((ClassType) inner);
            String[] names = new String[childClasses.size()];
            for (int i = 0; i < childClasses.size(); i++) {
                names[i] = ((ClassType) childClasses.get(i)).name();
            }
            Arrays.sort(names);
            result.append("<child classes>" + newLine);
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                result.append(name);
                result.append(newLine);
            }
        } else {
            // Implementors are also cast to ClassType, so this section lists only classes.
            List childClasses = ClassManager.getAllImplementors((InterfaceType) inner);
            String[] names = new String[childClasses.size()];
            for (int i = 0; i < childClasses.size(); i++) {
                names[i] = ((ClassType) childClasses.get(i)).name();
            }
            Arrays.sort(names);
            result.append("<implementing classes>" + newLine);
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                result.append(name);
                result.append(newLine);
            }
        }
        result.append(newLine);
        result.append("<fields>" + newLine);
        // allFields includes inherited fields and each line names its declaring type; because
        // whole lines are sorted as strings, they are ordered by field name first.
        List allFields = inner.allFields();
        String[] allFieldNames = new String[allFields.size()];
        int fieldIndex = 0;
        for (Iterator iter = allFields.iterator(); iter.hasNext();) {
            Field field = (Field) iter.next();
            allFieldNames[fieldIndex] = field.name() +
                    "     (type " + field.typeName() + ")" +
                    " (from " + field.declaringType().name() + ")";
            fieldIndex++;
        }
        Arrays.sort(allFieldNames);
        for (int fieldNameIndex = 0; fieldNameIndex < allFieldNames.length; fieldNameIndex++) {
            String allFieldName = allFieldNames[fieldNameIndex];
            result.append(allFieldName);
            result.append(newLine);
        }
        result.append(newLine);
        result.append("<methods>" + newLine);
        List allMethods = inner.allMethods();
        String[] allMethodsNames = new String[allMethods.size()];
        int methodIndex = 0;
        for (Iterator iter = allMethods.iterator(); iter.hasNext();) {
            StringBuffer next = new StringBuffer();
            Method method = (Method) iter.next();
            // A name loses its first character only when both '<' and '>' occur after index 0; all
            // other names are kept as they are.
            if (method.name().indexOf('<') > 0 && method.name().indexOf('>') > 0) {
                next.append(method.name().substring(1, method.name().length()));
            } else {
                next.append(method.name());
            }
            // Parameters are not printed, so overloads of one name produce lines that differ only
            // in return type and declaring type.
            next.append("():").append(method.returnTypeName()).append("    (from ").append(method.declaringType().name()).append(")");
            allMethodsNames[methodIndex] = next.toString();
            methodIndex++;
        }
        Arrays.sort(allMethodsNames);
        for (int methodNameIndex = 0; methodNameIndex < allMethodsNames.length; methodNameIndex++) {
            String allMethodsName = allMethodsNames[methodNameIndex];
            result.append(allMethodsName);
            result.append(newLine);
        }
        result.append(newLine);
        return result.toString();
    }

    public void getNestedNames(final List result) {
        getNestedNames(result, inner);
    }

    /**
     * Appends names depth first, with each nested type followed at once by its own nested types; A
     * containing B, which contains C, adds B then C. Entries already in names are kept and
     * duplicates are not removed.
     */
    public static void getNestedNames(final List names, final ReferenceType type) {
        List nested = type.nestedTypes();
        for (int j = 0; j < nested.size(); j++) {
            ReferenceType nextInner = (ReferenceType) nested.get(j);
            names.add(nextInner.name());
            getNestedNames(names, nextInner);
        }
    }

    /**
     * Returns a list of all executable lines of the methods of this class,
     * leaving out constructors and static initializers.
     *
     * @return list of all executable numbers
     */
    public List getExecutableLines() {
        // Interfaces and arrays give an empty list. For each other method except constructors and
        // static initializers, the line of every location is added as an Integer; a method without
        // line information prints its stack trace and is skipped, while the remaining methods are
        // still collected.
        List result = new ArrayList();
        if (inner instanceof ClassType) {
            Method[] methods = Utility.getMethods(inner, false);
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                if(method.name().equals("<clinit>") || method.name().equals("<init>")) {
                    continue;
                }
                try {
                    final List list = method.allLineLocations();
                    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                        Location currentLineLocation = (Location) iterator.next();
                        Integer number = new Integer(currentLineLocation.lineNumber());
                        result.add(number);
                    }
                } catch (AbsentInformationException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
