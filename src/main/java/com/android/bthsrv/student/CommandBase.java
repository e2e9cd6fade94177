/*
 * Gives command objects a properties map that survives both Java serialization and JSON parsing by
 * carrying it as a JSON string in propertiesStr. Java serialization converts it through
 * writeObject and readObject. After JSON deserialization the caller has to call
 * postJsonDeserialize to rebuild the map.
 */
package com.android.bthsrv.student;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import org.bellalia.common.tools.android.JsonTools;

public class CommandBase implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * transient, so only propertiesStr goes into the Java stream.
	 */
	public transient HashMap properties;
	String propertiesStr;
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		  stream.defaultReadObject();
		  if(propertiesStr != null)
			  properties = JsonTools.get().StrToObj(propertiesStr, HashMap.class);
	}

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		// A null map leaves propertiesStr as it was, so any earlier string is still written.
		if(properties != null)
		{
			propertiesStr = JsonTools.get().ObjToString(properties);
		}
		
		stream.defaultWriteObject();
	} 
	
	// /////////////////////////////////////////////
	// call after json deserialize
	// /////////////////////////////////////////////
	public void postJsonDeserialize() throws IOException
	{
		if (propertiesStr != null)
		{
			properties = JsonTools.get().StrToObj(propertiesStr, HashMap.class);
		}
	}
}
