/*
 * Wraps one node of a debugger variable tree: a signature, a type name, a display name and a
 * value, which may be a JDI value, a ClassType or one of the static DescObject placeholders.
 * getFields expands a node into child nodes, which are the static fields of a class type, the
 * elements of an array or the fields of an object, and links each child back with setParent.
 * Expansion is filtered by the static showStatic flag and the shared confDialog settings.
 * toString(boolean) builds the row label, with a special form for class loaders when
 * classLoaderView is set.
 */
package com.sap.ims.debug.jpda;

import com.sap.ims.debug.gui.VariableConfDialog;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;
import com.sun.tools.jdi.ArrayTypeImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VariableInfo 
{
	/**
	 * Global to all nodes; when false, getFieldsInner drops static fields of objects and yields no
	 * fields at all for a ClassType value.
	 */
	public static boolean showStatic = false;
	/**
	 * Shared settings read during every expansion: showStaticFinals, showGenerics,
	 * showParentFields, showArrayNull and showArrayMaxCount.
	 */
	public static VariableConfDialog confDialog = new VariableConfDialog(true);
	
	public String signature;
	public String typeName;
	public String name;
	public Object val;
	/**
	 * Passed unchanged to every child created by getFieldsInner, so a whole subtree renders in the
	 * same view.
	 */
	boolean classLoaderView = false;
	/**
	 * Only set by getFields, pointing each child at the node that was expanded.
	 */
	VariableInfo parent;
	
	boolean localObject;
	boolean thisObject;
	boolean staticObject;
	boolean systemObject;
	
	/**
	 * Placeholder value whose label is its fixed text; toString(boolean) prints it through
	 * val.toString() when the row has no name.
	 */
	static class DescObject
	{
		String toString;
		public DescObject(String str)
		{
			toString = str;
		}
		public String toString()
		{
			return toString;
		}
	}
	
	public static boolean  SHOW_THREAD_OBJECT = false;
	
	/**
	 * complexType treats only this placeholder as expandable, yet getFieldsInner returns no
	 * children for it; the other three placeholders are leaves.
	 */
	public static Object threadReference = new DescObject("\"thread\"=<click here>                   ");
	
	public static Object userReference = new DescObject("\"user\"=<click here>                     ");
	public static Object appReference  = new DescObject("\"application\"=<click here>                     ");
	public static Object sessionReference = new DescObject("\"session id\"=<click here>                     ");
	    
	/**
	 * A row with null signature, typeName and val is a plain text row whose label is just its
	 * name, as used for the array summary line.
	 */
	public VariableInfo(String signature, String typeName, String name, Object val, boolean classLoaderView)
	{
    	this.signature = signature;
    	this.typeName = typeName;
    	this.name = name;
    	this.val = val;
    	this.classLoaderView = classLoaderView;
    }
	
	public boolean isLocalObject() {
		return localObject;
	}

	public void setLocalObject(boolean localObject) {
		this.localObject = localObject;
	}

	public boolean isThisObject() {
		return thisObject;
	}

	public void setThisObject(boolean thisObject) {
		this.thisObject = thisObject;
	}

	public boolean isStaticObject() {
		return staticObject;
	}

	public void setStaticObject(boolean staticObject) {
		this.staticObject = staticObject;
	}

	public boolean isSystemObject() {
		return systemObject;
	}

	public void setSystemObject(boolean systemObject) {
		this.systemObject = systemObject;
	}

	public VariableInfo getParent() {
		return parent;
	}

	public void setParent(VariableInfo parent) {
		this.parent = parent;
	}
	
	String signature()
	{
		return signature;
	}
	
	String typeName()
	{
		return typeName;
	}
	
	String name()
	{
		return name;
	}
	
	/**
	 * Caches the Throwable class type found on this instance's first walk that reaches it; later
	 * walks match by identity.
	 */
	ClassType ThrowableClassType = null;
	
	/**
	 * Walks the superclass chain of the runtime class, e.g. IllegalStateException,
	 * RuntimeException, Exception, Throwable gives true at the last step; arrays and interfaces
	 * are not ClassType and give false.
	 */
	public boolean isException()
	{
		if(!(val instanceof ObjectReference))
			return false;
		
		ReferenceType refType = ((ObjectReference)val).referenceType();
   		
		if(!(refType instanceof ClassType))
			return false;
		
		for(ClassType p = (ClassType)refType; p != null; p = p.superclass())
		{
			if(ThrowableClassType == null && p.name().equals("java.lang.Throwable"))
			{
				ThrowableClassType = p;
			}
			if(p == ThrowableClassType)
				return true;
		}
        
        return false;
	}
	
	public boolean isArray()
	{
		if (val instanceof ArrayReference)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean complexType()
	{
		if (val == threadReference)
		{
			return true;
		}
		
		// Strings are object references too, so this check must come first to keep them as leaf
		// rows that show their text.
		if (val instanceof StringReference)
		{
			return false;
		}
		if (val instanceof ObjectReference)
		{
			return true;
		}
		if (val instanceof ClassType)
		{
			return true;
		}
		if (val instanceof String[])
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Each call builds fresh child objects, so flags set on earlier children are not carried over.
	 */
	public VariableInfo[] getFields()
	{
		VariableInfo[] result = getFieldsInner();
		for ( int i =0; i < result.length; i++)
		{
			VariableInfo variableInfo = result[i];
			variableInfo.setParent(this);
		}		
		return result;
	}
	
	private VariableInfo[] getFieldsInner()
	{
		// Primitives, null, strings and the non-thread placeholders have no children.
		if (!complexType())
		{
			return new VariableInfo[0];
		}
		if (val == threadReference)
		{
			return new VariableInfo[0];
		}
		if (val instanceof ClassType)
		{
			ReferenceType refType = (ReferenceType)val;
			
			List fields = refType.allFields();
			
			List result = 	new ArrayList(fields.size());
			
			for(Iterator it = fields.iterator(); it.hasNext();)
			{
				Field field = (Field)it.next();
				// a class type only lists its static fields
				if (!field.isStatic() || !showStatic)
				{
					continue;
				}
				if (field.isStatic() && field.isFinal() && !confDialog.showStaticFinals )
				{
					continue;
				}
				if (field.isSynthetic() && !confDialog.showGenerics)
				{
					continue;
				}
				Value value = refType.getValue(field);
				result.add (new VariableInfo(field.signature(), field.typeName(), field.name(), value, classLoaderView));
			}
			return (VariableInfo[])result.toArray(new VariableInfo[result.size()]);
		}
		ObjectReference obj = (ObjectReference)val;
		ReferenceType refType = obj.referenceType();
		
		if ( refType instanceof ArrayTypeImpl )
		{
			ArrayReference array = (ArrayReference)obj;
			List result = 	new ArrayList(array.length());
			List elements = ((ArrayReference)obj).getValues();
			ArrayTypeImpl type = (ArrayTypeImpl)refType;
			// Counts rows emitted; skipped nulls don't count, but labels keep the real index i.
			// With showArrayMaxCount 2, showArrayNull false and [a, null, b, c]: a gives [0], null
			// is skipped, b gives [2], and at c the summary "array size : 4, shown : 2" ends the
			// loop.
			int listed = 0;

			for (int i = 0; i < elements.size(); i++)
			{					
				final Object nextObject = elements.get(i);
				// The limit is checked before an element is handled, so the summary row only
				// appears when at least one more element is left.
				if (listed >= confDialog.showArrayMaxCount)
				{
					result.add (new VariableInfo(null, null, "array size : " + elements.size() + ", shown : " + listed, null, classLoaderView));
					break;
				}

				
				if (nextObject == null && !confDialog.showArrayNull)
				{
					continue;
				}
				listed ++;
				
				if (nextObject == null)
				{
					// A null element has no runtime type, so the array's declared component type
					// is used.
					result.add (new VariableInfo(type.componentSignature(), type.componentTypeName(), "[" + i +"]", nextObject, classLoaderView));
				}
				else if (nextObject instanceof ObjectReference)
				{
					ObjectReference next = (ObjectReference)nextObject;
					if (next != null)
					{
						ReferenceType nextRefType = next.referenceType();
					
						if (!nextRefType.name().equals("java.lang.StackTraceElement"))
						{
							
							// Object elements are labelled with their runtime type rather than the
							// declared component type.
							result.add (new VariableInfo(next.type().signature(), next.type().name(), "[" + i +"]", next, classLoaderView));
						}
						else
						{
							// stack trace elements are labelled with their "class.method:line" text
							result.add (new VariableInfo(type.componentSignature(), type.componentTypeName(), getStackString(next), nextObject, classLoaderView));
						}
					}
				}
				else
				{
					// Primitive elements take the component type of the array.
					result.add (new VariableInfo(type.componentSignature(), type.componentTypeName(), "[" + i +"]", nextObject, classLoaderView));
				}
			}			
			return (VariableInfo[])result.toArray(new VariableInfo[result.size()]);
		}
		
		List fields;
		// allFields includes inherited fields; fields lists only those declared by the runtime
		// class itself.
		if ( confDialog.showParentFields)
			fields = refType.allFields();
		else
			fields = refType.fields();
		
		List result = 	new ArrayList(fields.size());
		
		for(Iterator it = fields.iterator(); it.hasNext();)
		{
			Field field = (Field)it.next();
			if (field.isStatic() && !showStatic)
			{
				continue;
			}
			if (field.isStatic() && field.isFinal() && !confDialog.showStaticFinals)
			{
				continue;
			}
			if (field.isSynthetic() && !confDialog.showGenerics )
			{
				continue;
			}
			// Static fields that pass the filters are read through the same instance call as
			// instance fields.
			result.add (new VariableInfo(field.signature(), field.typeName(), field.name(), obj.getValue(field), classLoaderView));
		}
		return (VariableInfo[])result.toArray(new VariableInfo[result.size()]);
	}
	
	public static String getStackString(ObjectReference next) 
	{
		String className = null;
		Field field = next.referenceType().fieldByName("declaringClass");
		
		if (field != null)
		{
			className = next.getValue(field).toString();
			className = className.substring(1, className.length()-1);
			
			field = next.referenceType().fieldByName("methodName");
			if (field != null)
			{
				String method = next.getValue(field).toString();
				method = method.substring(1, method.length()-1);
				className += "." + method;
			}
		}
		String lineNumber = null;
		Field lineNumberField = next.referenceType().fieldByName("lineNumber");
		if (lineNumberField != null)
		{
			lineNumber = next.getValue(lineNumberField).toString();
		}
		return className + ":"+lineNumber;
	}
	

	
	
	/* simpleView leaves out the value of complex types */
	public String toString(boolean simpleView)
	{
		try
		{
			// Plain text rows such as the array summary show only their name.
			if (signature == null && typeName() == null && val == null)
			{
				return name();
			}
			
			if (classLoaderView)
			{
				if (val instanceof ClassLoaderReference)
				{
					ClassLoaderReference cl = (ClassLoaderReference)val;
					String name = ClassLoaderInfo.getName(cl);
					// Gives e.g. "name id=123 (type)", using the loader's JDI unique id.
					return name + " id=" + cl.uniqueID() + " (" + typeName() + ")" ;
				}
			}
			// Unnamed rows, such as the placeholders, print the value itself.
			if (this.name == null)
				return val.toString() ;
			else
				if (signature == null)
					return name() + "=(" + typeName() + ")" ;
				else
					if (complexType())
					{
						try
						{
							String typeName = typeName();
							// The runtime class name replaces the declared type when the value is
							// an object reference.
							if ( val != null && val instanceof ObjectReference )
								typeName = ((ObjectReference)val).referenceType().name();
							if ( simpleView )
								return name() + "=(" + typeName + ")" ;
							else
								return name() + "=" + val + " (" + typeName + ")" ;
						}
						catch(ObjectCollectedException oce)
						{
							// Raised when the mirrored object has been collected in the target VM,
							// so the row shows this text instead.
							return "garbage collected";
						}
					}
					else
						return name() + "=" + val + " (" + typeName() + ")" ;
		}
		catch (IllegalThreadStateException e)
		{
			// The exception text becomes the label instead of propagating to the caller.
			return e.toString();
		}
	}
	
	public String toString()
	{
		// The default label omits the value of complex types; toStringFull includes it.
		return toString(true);
	}
	
	public String toStringFull()
	{
		return toString(false);
	}

}
