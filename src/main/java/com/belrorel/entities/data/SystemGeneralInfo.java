/*
 * Data class for a device's general system information, holding only a model string.
 */
package com.belrorel.entities.data;

public class SystemGeneralInfo
{
	String model;

	public SystemGeneralInfo(){}

	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		this.model = model;
	}
}
