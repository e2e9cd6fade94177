/*
 * Command payload carrying a map of preferences, gated by DEVICE_LIST_MANAGE. Its description
 * lists every entry, masking the value of any key equal to password, ignoring case, down to its
 * first character.
 */
package com.belrorel.entities.commands;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import viso.security.ACLConsts;

public class CommandSendPref extends CommandData {
	
	static Logger log = LoggerFactory.getLogger(CommandSendPref.class);
	

	HashMap<String, Object> prefsMap;
	

	public HashMap<String, Object> getPrefsMap() {
		return prefsMap;
	}

	public void setPrefsMap(HashMap<String, Object> prefsMap) {
		this.prefsMap = prefsMap;
	}

	public CommandSendPref() {
		
		
	}

	@Override
	public String createDesc( ) {
		String ret = "";
		// A null map or a null password value throws inside this try; the error is logged and
		// whatever text was built so far is kept.
		try {
			Iterator<Map.Entry<String, Object>> iter = prefsMap.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				
				if (StringUtils.equalsIgnoreCase(entry.getKey().toString(), "password"))
					ret += entry.getKey() + ": " + hidePassword(entry.getValue().toString());
				else
					ret += entry.getKey() + ": " + entry.getValue();
			}
			// The ellipsis is appended for three or more entries; two entries give none.
			if (prefsMap.size() >=3)
				ret += "...";
		} catch (Exception e) {
			log.error("", e);
		}
		
	
		// An empty map leaves ret empty, so the bare heading is returned.
		if (StringUtils.isNotEmpty(ret))
		{
			ret = "Send preferences : " + ret;
		}
		else
		{
			ret = "Send preferences";
		}
		return ret;
	}
	
	/**
	 * Keeps the first character followed by seven asterisks, e.g. secret becomes s*******; an
	 * empty or null value becomes eight asterisks.
	 */
	private String hidePassword (String s){
		
		if (StringUtils.isEmpty(s))
		    return "********";
		
		if (StringUtils.length(s)>0)
				return  s.substring(0, 1) + "*******";
		else
			return "********";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.DEVICE_LIST_MANAGE;
	}
	
	@Override
	public CommandData genMockData() {
		return null;
	}



}
