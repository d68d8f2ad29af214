/*
 * Holds a static list of package prefixes, each tied to a server config and to a depot root cut
 * from a path. addLocation adds a prefix or overwrites its entry. getLocation picks the entry that
 * best matches a class name, falling back to the entry touched most recently.
 */
package com.sap.ims.debug.gui.perforce;

import com.sap.ims.debug.gui.UserObject;

import java.util.ArrayList;

public class PerforceCache 
{
	static int DEPOT_LENGTH = 3;
	static int PACKAGE_DEPTH = 3;
	static ArrayList cache = new ArrayList();
	/**
	 * Most recently added or updated entry; it is null until the first addLocation, so getLocation
	 * can return null.
	 */
	static UserObject last;
	
	public static void addLocation( String className, PerforceConfig perforceConfig, String perforcePath )
	{
		int index = className.lastIndexOf('.'); 
		if( index == -1 )
			return;
		
		// Keeps the trailing dot: "a.b.C" stores "a.b.", so a prefix matches only whole segments;
		// names without a dot are ignored.
		String packageName = className.substring( 0,index+1 );
		for( int i = 0; i < cache.size(); i++ )
		{
			UserObject uo = (UserObject) cache.get( i );
			if( uo.name.equals( packageName  ) )
			{
				// flyweight - existing
				uo.value = perforceConfig;
				uo.secondValue = getOffset( perforcePath );
				last = uo; 
				return;
			}
		}
		
		// flyweight - new
		UserObject uo = new UserObject();
		uo.name = packageName;
		uo.value = perforceConfig;
		uo.secondValue = getOffset( perforcePath );
		
		cache.add( uo );
		last  = uo;
	}
	
	public static UserObject getLocation( String className )
	{
		int index = -1;
		int maxSimilar = -1;
		int maxFull = -1;
		for( int k = 0; k < cache.size(); k++ )
		{
			UserObject uo = (UserObject) cache.get( k );
			String pattern = uo.name; 
			int depth = 0;
			int i = 0;
			// Matches character by character, counting the dots that agree; a full-prefix match
			// always wins (the longest of them), and otherwise at least PACKAGE_DEPTH shared
			// segments are needed.
			for( ;i < pattern.length() && i<className.length(); i++ )
			{
				int c1 = pattern.charAt( i );
				int c2 = className.charAt( i );
				if( c1 == c2 )
				{
					if( c1 == '.' )
						depth++;
				}
				else
				{
					// Entry "a.b.c.lib.x." and class "a.b.c.foo.Bar" agree on three dots and split
					// at index 6, so the entry becomes a candidate. Storing i - 1 lets a later
					// entry that splits at the same index replace it.
					if( depth >= PACKAGE_DEPTH && maxFull == -1 )
					{
						if( maxSimilar < i )
						{
							index = k;
							maxSimilar = i-1;
						}
					}
					break;
				}
			}
			// A whole-prefix match: the longest one wins, and after it partial matches are
			// skipped; a class name shorter than the entry never matches it.
			if( i >= pattern.length() && maxFull < i )
			{
				index = k;
				maxSimilar = i;
				maxFull = i;
			}
		}
		
		if( index != -1 )
		{
			return (UserObject) cache.get( index ); 			
		}
		return last;
	}
	
	private static String getOffset( String fullPath )
	{
		if( fullPath == null )
			return null;
		
		// Drops the first two characters and keeps at most three segments:
		// "//depot/proj/main/src/A.java" gives "//depot/proj/main/".
		String[] arr = fullPath.substring( 2 ).split( "/" );
		String depotRoot = "//";
		for( int i = 0; i < arr.length && i < DEPOT_LENGTH; i++ )
		{
			depotRoot += arr[ i ];
			depotRoot += "/";
		}
        return depotRoot;
    }

	/**
	 * Prints "//one/" then "//tWO/", as each class finds its own entry by whole-prefix match.
	 */
	public static void main( String[] args )
	{
		addLocation( "com.sap.engine.services.adminadapter.gui.frame.AdminResourceAccessor", new PerforceConfig(), "//one/" );
		addLocation( "com.sap.engine.lib.logging.LoggingHelper", new PerforceConfig(), "//tWO/" );			 
	
    	System.out.println( PerforceCache.getLocation( "com.sap.engine.services.adminadapter.gui.frame.AdminResourceAccessor" ).secondValue );
    	System.out.println( PerforceCache.getLocation( "com.sap.engine.lib.logging.LoggingHelper" ).secondValue );
	}
}
