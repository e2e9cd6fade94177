/*
 * Empty data class with only a public no-argument constructor.
 */
package com.belrorel.entities;

public class DevicePolicyData {

	public DevicePolicyData() {
	}
}
