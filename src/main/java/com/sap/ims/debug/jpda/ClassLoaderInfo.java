/*
 * Wraps a JDI class loader reference, where null stands for the bootstrap loader, and reads facts
 * about it from the loader object's own fields in the debugged VM. The parent comes from its
 * parent field, and the display name comes from its loaderName or name field. Class path entries
 * come from patterns keyed by loader class name in ClassManager.classpath and are resolved by
 * Utility.getClassPath. toString builds its text once and caches it.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.utils.Utility;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.Field;
import com.sun.jdi.Value;

import java.util.ArrayList;

/**
 * Wraps a class loader reference.
 */
public class ClassLoaderInfo {

    public ClassLoaderReference inner;
    /**
     * Flags returned by the accessors below; they start false.
     */
    boolean component = false;
    boolean application = false;
    boolean urlClassLoader = false;
    boolean system = false;

    public ClassLoaderInfo(final ClassLoaderReference inner) {
        this.inner = inner;
    }

    public boolean isSystem() {
       // A loader counts as system when no parent can be read: a null reference, a type without a
       // parent field, or a parent field holding null.
       if (getParent() == null) {
           return true;
       }
       return false;
    }

    public boolean isComponent() {
        return component;
    }

    public boolean isApplication() {
        return application;
    }

    public boolean isUrlClassLoader() {
        return urlClassLoader;
    }

    public String[] getClassPath() {
        if (inner == null) {
            return new String[0];
        }
        ArrayList resultArray = new ArrayList();

        String loaderClass = inner.referenceType().name();

        String path = null;

        // loop through all classpath patterns of this loader class
        // Key is: classloadername.0 where 0 is a consecutive nbr for a pattern;
        // the loop stops at the first missing index
        int index = 0;
        boolean found = false;
        // Keys are tried as loaderClass.0, loaderClass.1 and so on, and the lookup stops at the
        // first missing index, so a gap hides any later patterns; each pattern adds its entries to
        // resultArray.
        while ((path =
                (String) ClassManager.classpath.get(loaderClass + "." +
                        index++)) != null) {
            found = true;
            Utility.getClassPath(inner, path, 0, resultArray);
        }
        if (!found) {
            System.out.println("could not find classpath pattern for loader : " + toString());
        }

        // convert
        if (resultArray.size() == 0) {
            return new String[0];
        }
        String[] result = new String[resultArray.size()];
        for (int i = 0; i < result.length; i++) {
            String next = (String) resultArray.get(i);
            // An entry wrapped in double quotes loses both quotes, so a quoted a.jar becomes
            // a.jar.
            if (next.startsWith("\"")) {
                next = next.substring(1, next.length() - 1);
            }
            if (next.endsWith("\"")) {
                next = next.substring(0, next.length() - 1);
            }
            result[i] = next;
        }
        return result;
    }

    public long getId() {
        // -1 stands for the bootstrap loader, which has no reference.
        if (inner != null) {
            return inner.uniqueID();
        } else {
            return -1;
        }
    }

    public ClassLoaderInfo getParent() {
        return getParent(inner);
    }

    public static ClassLoaderInfo getParent(final ClassLoaderReference inner) {
        if (inner == null) {
            return null;
        }
        // The parent is read from the loader object's field named parent; a type without such a
        // field yields null.
        Field field = inner.referenceType().fieldByName("parent");
        if (field != null) {
            ClassLoaderReference parent = (ClassLoaderReference) inner.getValue(field);
            if (parent == null) {
                return null;
            } else {
                return new ClassLoaderInfo(parent);
            }
        }
        return null;
    }

    /**
     * Cache for toString; once set it is returned unchanged, so later changes to the parent are
     * not reflected.
     */
    private String toString = null;

    public String toString() {
        if (toString != null) {
            return toString;
        }

        if (inner == null) {
            toString = "NativeClassLoader";
        } else {
            ClassLoaderInfo parent = getParent();
            String parentId = null;
            if (parent != null) {
                parentId = "" + parent.getId();
            }
            ClassLoaderReference cl = inner;
            String name = getName(cl);
            // Example: a parent with id 5 gives text ending in "parent id : 5", and a loader with
            // no parent ends in "parent id : null".
            toString = name + " (" + inner.referenceType() + ")" + " parent id : " + parentId;
        }
        return toString;
    }

    public static String getName(final ClassLoaderReference cl) {
        if (cl == null) {
            return "NativeClassLoader";  // boot
        }
        String result = "";

        // only for known class loaders read the name fields
        if (cl.referenceType() == null || !cl.referenceType().name().startsWith("com.sap")) {
            // Loaders whose type name lacks the fixed package prefix are named by type name and
            // unique id only, without reading any fields.
            if (result == null || result.length() == 0) {
                result = cl.referenceType().name();
            }
            return result + " id=" + cl.uniqueID();
        }

        if (cl.referenceType() != null) {
            // For the remaining loaders the loaderName field is tried first, then name, then the
            // type name, each only when the earlier step left the result empty; a field's text is
            // taken from the value's toString.
            Field fieldName = cl.referenceType().fieldByName("loaderName");
            if (fieldName != null && cl.getValue(fieldName) != null) {
                Value v = cl.getValue(fieldName);
                result = v.toString();
            }
        }

        if (result == null || result.length() == 0) {
            if (cl.referenceType() != null) {
                Field fieldName = cl.referenceType().fieldByName("name");
                if (fieldName != null && cl.getValue(fieldName) != null) {
                    Value v = cl.getValue(fieldName);
                    result = v.toString();
                }
            }
        }

        if (result == null || result.length() == 0) {
            result = cl.referenceType().name();
        }
        return result + " id=" + cl.uniqueID();
    }
}
