/*
 * Loads the about-box image, found as a resource next to this class, into one shared icon; the
 * class is looked up by name on first use and kept in the static field below.
 */
package com.sap.ims.debug.gui.images;

import javax.swing.ImageIcon;

public class ImageHolder
{
	public static final ImageIcon SAP_LOGO_ICON = new ImageIcon((ImageHolder.imageHolderClass == null
			? (ImageHolder.imageHolderClass = loadClass("com.sap.ims.debug.gui.images.ImageHolder"))
			: ImageHolder.imageHolderClass).getResource("debugger_about_final.png"));

	// cached class reference used to look up the image resource
	static Class imageHolderClass;

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException exception)
		{
			// A failed lookup becomes an Error, so initialising the icon fails instead of going on
			// without a class.
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
