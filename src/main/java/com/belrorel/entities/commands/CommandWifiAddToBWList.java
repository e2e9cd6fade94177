/*
 * Command payload carrying a list of WifiWBListEntry items, gated by SETTINGS. The no-arg
 * constructor starts with an empty ArrayList, while the other constructor keeps the list it is
 * given.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.WifiWBListEntry;

import java.util.ArrayList;
import java.util.List;

import viso.security.ACLConsts;

public class CommandWifiAddToBWList extends CommandData {


	private static final long serialVersionUID = -2293273790001595207L;
	List<WifiWBListEntry> wbList;




	public List<WifiWBListEntry> getWbList() {
		return wbList;
	}

	public void setWbList(List<WifiWBListEntry> wbList) {
		this.wbList = wbList;
	}

	public CommandWifiAddToBWList(List<WifiWBListEntry> wbList) {


		this.wbList = wbList;
	}

	public CommandWifiAddToBWList() {
		this.wbList = new ArrayList<WifiWBListEntry>();
	}

	@Override
	public CommandData genMockData() {
		return new CommandWifiAddToBWList();
	}

	@Override
	public String createDesc() {
		String ret = "Add wifi to networks list : ";

		// list at most the first three networks
		for (int i=0; i < 3 && i < wbList.size() ;i++)
		{
			// A separator goes before every name but the first.
			if (i>0)
				ret += " , ";

			ret += wbList.get(i).getNetworkSSID();
		}

		// The ellipsis is added for three or more entries, e.g. three SSIDs print all three
		// followed by ...
		if (wbList.size() >= 3)
			ret += "...";

		return ret;
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}

}
