/*
 * Empty data class with only a public no-argument constructor.
 */
package com.belrorel.entities.data;

public class PartitionInfo
{
	public PartitionInfo(){}
}
