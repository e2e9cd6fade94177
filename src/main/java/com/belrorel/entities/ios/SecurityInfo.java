package com.belrorel.entities.ios;

/**
 * Security facts reported by an iOS device.
 */
public class SecurityInfo
{
	public SecurityInfo(){}
}
