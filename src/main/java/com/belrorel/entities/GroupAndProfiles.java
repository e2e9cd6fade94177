/*
 * Empty data class with only a public no-argument constructor.
 */
package com.belrorel.entities;

public class GroupAndProfiles {

	public GroupAndProfiles() {
	}
}
