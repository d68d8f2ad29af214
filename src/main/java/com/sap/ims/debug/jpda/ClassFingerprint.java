/*
 * Builds a '*'-separated text fingerprint of a class or interface in a debugged VM from its JDI
 * structure only. It records the format version, name, modifier bit mask, superclass, interfaces,
 * nested type count and fields with their modifiers. For each method it records name, return type,
 * signature, modifiers, arguments and line statistics, but not the bytecode. The static factory
 * picks a concrete subclass by JDI type, and that subclass supplies superclass and interface data
 * through the abstract getters. getClassFingerPrint builds the whole string and hands each method
 * to getMethodFingerPrint, which appends to the same buffer; with notHelp false the same layout is
 * filled with placeholder labels instead of values.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This class computes a fingerprint that can be used to identify a class.
 * This fingerprint is only based on structural aspects of the class and ignores the
 * method implementation.
 * The generated string contains eg the name of the class, the methods including
 * argument names and the number and sum of the line numbers of each method.
 */
public abstract class ClassFingerprint {
    /**
     * Access modifier: synchronized.
     */
    public static final int M_SYNCHRONIZED = 0x0001;

    /**
     * Access modifier: static.
     */
    public static final int M_STATIC = 0x0002;

    /**
     * Access modifier: abstract.
     */
    public static final int M_ABSTRACT = 0x0004;

    /**
     * Access modifier: final.
     */
    public static final int M_FINAL = 0x0008;

    /**
     * Access modifier: native.
     */
    public static final int M_NATIVE = 0x0010;

    /**
     * Access modifier: package.
     */
    public static final int M_PACKAGE = 0x0020;

    /**
     * Access modifier: private.
     */
    public static final int M_PRIVATE = 0x0040;

    /**
     * Access modifier: public.
     */
    public static final int M_PUBLIC = 0x0080;

    /**
     * Access modifier: protected.
     */
    public static final int M_PROTECTED = 0x0100;

    /**
     * Access modifier: constructor.
     */
    public static final int M_CONSTRUCTOR = 0x0200;

    /**
     * Access modifier: static initializer.
     */
    public static final int M_STATIC_INIT = 0x0400;

    /**
     * Access modifier: synthetic.
     */
    public static final int M_SYNTHETIC = 0x0800;

    /**
     * Access modifier: obsolete method.
     */
    public static final int M_OBSOLETE = 0x1000;

    /**
     * Access modifier: transient.
     */
    public static final int M_TRANSIENT = 0x2000;

    /**
     * Access modifier: volatile.
     */
    public static final int M_VOLATILE = 0x4000;

    /**
     * Type modifier: class.
     */
    public static final int M_CLASS = 0x8000;

    /**
     * Type modifier: interface.
     */
    public static final int M_INTERFACE = 0x10000;

    /**
     * Type modifier: array.
     */
    public static final int M_ARRAY = 0x20000;

    /**
     * The JDI type being described; every getter and the fingerprint builder read from it, and the
     * subclasses keep their own typed reference to the same object.
     */
    public ReferenceType inner;

    /*
     * Hide constructor.
     */
    protected ClassFingerprint(final ReferenceType inner) {
        this.inner = inner;
    }

    /**
     * Builds a new fingerprint implementation.
     * 
     * @param inner
     *            must be a ClassType or InterfaceType
     * @return a fingerprint
     * @throws IllegalArgumentException
     */
    public static ClassFingerprint getClassFingerprint(final ReferenceType inner)
            throws IllegalArgumentException {
        // Interfaces are checked before classes; null matches none of the instanceof tests and
        // falls through to the NullPointerException at the end, as does any other ReferenceType
        // kind.
        if (inner instanceof InterfaceType) {
            return new InterfaceFingerprintImpl(inner);
        }
        if (inner instanceof ClassType) {
            return new ClassFingerprintImpl(inner);
        }
        // Array types have no fingerprint; the message carries the component type name.
        if (inner instanceof ArrayType) {
            throw new IllegalArgumentException(
                    "this is array type, no fingerprint "
                            + ((ArrayType) inner).componentTypeName());
        }
        throw new NullPointerException();
    }

    /**
     * Appended after every value, including the last, and also written once before the version, so
     * every fingerprint starts with '*'.
     */
    public static final char SEPARATOR = '*';

    /**
     * Written as the first value of every real fingerprint, right after the leading separator.
     */
    public static final int VERSION = 1;
    public static final String DELIMITER = "==============================================================";

    public static int getVersion() {
        return VERSION;
    }

    public String getName() {
        return inner.name();
    }

    /**
     * Returns combined type modifiers of the class.
     * 
     * @return combined modifier
     */
    public int getClassType() {
        // Builds the type bit mask from at most one kind bit (interface, class or array) plus one
        // bit per modifier the type reports; for a public abstract class that is M_CLASS |
        // M_PUBLIC | M_ABSTRACT = 0x8000 + 0x80 + 0x4 = 32900.
        int result = 0;
        if (inner instanceof InterfaceType) {
            result |= M_INTERFACE;
        } else if (inner instanceof ClassType) {
            result |= M_CLASS;
        } else if (inner instanceof ArrayType) {
            result |= M_ARRAY;
        }
        if (inner.isAbstract()) {
            result |= M_ABSTRACT;
        }
        if (inner.isFinal()) {
            result |= M_FINAL;
        }
        if (inner.isStatic()) {
            result |= M_STATIC;
        }
        if (inner.isPublic()) {
            result |= M_PUBLIC;
        }
        if (inner.isProtected()) {
            result |= M_PROTECTED;
        }
        if (inner.isPrivate()) {
            result |= M_PRIVATE;
        }
        if (inner.isPackagePrivate()) {
            result |= M_PACKAGE;
        }
        return result;
    }

    public abstract String getSuperClass();

    public abstract int getInterfaceCount();

    public abstract String[] getInterfaceNames();

    /**
     * Appends the number of line locations of the method and the sum of their
     * line numbers to the buffer, each followed by the separator. Both values
     * are -1 if no line information is available.
     * 
     * @param method
     *            to be analyzed
     * @param buffer
     *            receives the result
     */
    public void getLineNumbersSum(final Method method, final StringBuffer buffer) {
        // Both counters stay -1 unless allLineLocations succeeds, because they are reset to 0 only
        // after that call returns; a method without line information therefore yields "-1*-1*"
        // rather than "0*0*".
        List list = null;
        int sumFromLines = -1;
        int numberOfLines = -1;
        try {
            list = method.allLineLocations();
            sumFromLines = 0;
            numberOfLines = 0;
            for (final Iterator iter = list.iterator(); iter.hasNext();) {
                Location currentLineLocation = (Location) iter.next();
                sumFromLines += currentLineLocation.lineNumber();
                numberOfLines++;
            }
        } catch (AbsentInformationException e) {
            // ignore
        }
        buffer.append(numberOfLines).append(SEPARATOR);
        buffer.append(sumFromLines).append(SEPARATOR);
    }

    /**
     * Appends one method's entry to result in this order: name, return type, signature, modifier
     * mask, argument count, name and type for each argument, line count, then line sum. notHelp
     * true writes real values; notHelp false with dump true writes placeholder labels; with both
     * false nothing is appended, which lets the help layout show the method section only once.
     */
    public void getMethodFingerPrint(final Method method,
            final StringBuffer result, boolean notHelp, boolean dump) {
        if (notHelp) {
            result.append(method.name()).append(SEPARATOR);
            result.append(method.returnTypeName()).append(SEPARATOR);
            result.append(method.signature()).append(SEPARATOR);
        } else if (dump) {
            result.append("<method name>").append(SEPARATOR);
            result.append("<method return type>").append(SEPARATOR);
            result.append("<method signature>").append(SEPARATOR);
        }
        if (notHelp) {
            // Uses the same bit encoding as the class mask; for example a public static method
            // gives M_PUBLIC | M_STATIC = 0x80 + 0x2 = 130.
            int type = 0;
            if (method.isAbstract()) {
                type |= M_ABSTRACT;
            }
            if (method.isConstructor()) {
                type |= M_CONSTRUCTOR;
            }
            if (method.isFinal()) {
                type |= M_FINAL;
            }
            if (method.isNative()) {
                type |= M_NATIVE;
            }
            if (method.isPackagePrivate()) {
                type |= M_PACKAGE;
            }
            if (method.isPrivate()) {
                type |= M_PRIVATE;
            }
            if (method.isProtected()) {
                type |= M_PROTECTED;
            }
            if (method.isPublic()) {
                type |= M_PUBLIC;
            }
            if (method.isStatic()) {
                type |= M_STATIC;
            }
            if (method.isStaticInitializer()) {
                type |= M_STATIC_INIT;
            }
            if (method.isSynchronized()) {
                type |= M_SYNCHRONIZED;
            }
            if (method.isSynthetic()) {
                type |= M_SYNTHETIC;
            }
            if (method.isObsolete()) {
                type |= M_OBSOLETE;
            }
            result.append(type).append(SEPARATOR);
        } else if (dump) {
            result.append("<method type>").append(SEPARATOR);
        }
        List arguments = null;
        boolean noArgumentInfo = false;
        // Without local variable information the argument list becomes an empty list, so the loop
        // below appends no names, while the count slot gets -1 to set this case apart from a
        // method that really has no arguments.
        try {
            arguments = method.arguments();
        } catch (AbsentInformationException e) {
            noArgumentInfo = true;
            arguments = new ArrayList();
        }
        if (notHelp) {
            if (noArgumentInfo) {
                // special case, in this case argumentsnames are not known, so
                // set to -1
                result.append(-1).append(SEPARATOR);
            } else {
                result.append(arguments.size()).append(SEPARATOR);
            }
        } else if (dump) {
            result.append("<argument count>").append(SEPARATOR);
        }
        if (notHelp) {
            // Each argument contributes two slots, its name and then its type name.
            for (final Iterator iter = arguments.iterator(); iter.hasNext();) {
                LocalVariable currentArgument = (LocalVariable) iter.next();
                result.append(currentArgument.name()).append(SEPARATOR);
                result.append(currentArgument.typeName()).append(SEPARATOR);
            }
        } else if (dump) {
            result.append("<argument name>").append(SEPARATOR);
            result.append("<argument type>").append(SEPARATOR);
        }
        if (notHelp) {
            getLineNumbersSum(method, result);
        } else if (dump) {
            result.append("<number of lines>").append(SEPARATOR);
            result.append("<sum from line numbers>...").append(SEPARATOR);
        }
    }

    /**
     * Computes the fingerprint as single string. The separation between the
     * value is done using the seperator char.
     * 
     * @param notHelp
     *            if true fingerprint content is build, otherwise here is a
     *            textual description of the content
     * @return fingerprint of the given class
     */
    public StringBuffer getClassFingerPrint(boolean notHelp) {
        // Each section has a fixed position and is followed by SEPARATOR, so the help layout
        // written with notHelp false matches a real fingerprint slot for slot, except that
        // repeated parts such as interfaces, fields and arguments appear once.
        StringBuffer result = new StringBuffer();

        if (notHelp) {
            result.append(SEPARATOR).append(getVersion()).append(SEPARATOR);
        } else {
            result.append(SEPARATOR).append("<version of the fingerprint>")
                    .append(SEPARATOR);
        }

        if (notHelp) {
            result.append(getName()).append(SEPARATOR);
        } else {
            result.append("<classname>").append(SEPARATOR);
        }

        if (notHelp) {
            result.append(getClassType()).append(SEPARATOR);
        } else {
            result.append("<class type>").append(SEPARATOR);
        }

        if (notHelp) {
            // For a class with no superclass the subclass returns null, which StringBuffer.append
            // writes as the text "null".
            result.append(getSuperClass()).append(SEPARATOR);
        } else {
            result.append("<super class>").append(SEPARATOR);
        }

        if (notHelp) {
            result.append(getInterfaceCount()).append(SEPARATOR);
        } else {
            result.append("<interface count>").append(SEPARATOR);
        }

        if (notHelp) {
            String[] interfaceNames = getInterfaceNames();
            for (int i = 0; i < interfaceNames.length; i++) {
                String interfaceName = interfaceNames[i];
                result.append(interfaceName).append(SEPARATOR);
            }
        } else {
            result.append("<interface names...>").append(SEPARATOR);
        }

        if (notHelp) {
            // Only the count of directly nested types is recorded, not their names.
            int nestedTypes = inner.nestedTypes().size();
            result.append(nestedTypes).append(SEPARATOR);
        } else {
            result.append("<nested type count>").append(SEPARATOR);
        }

        // fields stays null in help mode; the loop below that reads it is guarded by the same
        // notHelp flag.
        Field[] fields = null;
        if (notHelp) {
            fields = Utility.getFields(inner, false);
            result.append(fields.length).append(SEPARATOR);
        } else {
            result.append("<field count>").append(SEPARATOR);
        }

        if (notHelp) {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                result.append(field.name()).append(SEPARATOR);
                result.append(field.typeName()).append(SEPARATOR);
                // Field modifier mask; for example private static final gives 0x40 + 0x2 + 0x8 =
                // 74.
                int type = 0;
                if (field.isFinal()) {
                    type |= M_FINAL;
                }
                if (field.isPackagePrivate()) {
                    type |= M_PACKAGE;
                }
                if (field.isPrivate()) {
                    type |= M_PRIVATE;
                }
                if (field.isProtected()) {
                    type |= M_PROTECTED;
                }
                if (field.isPublic()) {
                    type |= M_PUBLIC;
                }
                if (field.isStatic()) {
                    type |= M_STATIC;
                }
                if (field.isSynthetic()) {
                    type |= M_SYNTHETIC;
                }
                if (field.isTransient()) {
                    type |= M_TRANSIENT;
                }
                if (field.isVolatile()) {
                    type |= M_VOLATILE;
                }
                result.append(type).append(SEPARATOR);
            }
        } else {
            result.append("<field name>").append(SEPARATOR);
            result.append("<field type name>").append(SEPARATOR);
            result.append("<field type>...").append(SEPARATOR);
        }

        // Methods are fetched in both modes because the help layout also loops over them; only the
        // first iteration has dump set, so the placeholder method entry appears once, and a type
        // with no methods gets no method placeholders at all.
        Method[] methodNames = Utility.getMethods(inner, false);

        if (notHelp) {
            result.append(methodNames.length).append(SEPARATOR);
        } else {
            result.append("<method count>").append(SEPARATOR);
        }

        for (int i = 0; i < methodNames.length; i++) {
            Method method = methodNames[i];
            getMethodFingerPrint(method, result, notHelp, (i == 0));
        }
        return result;
    }
}
