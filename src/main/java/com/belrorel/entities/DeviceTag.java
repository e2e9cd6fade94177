package com.belrorel.entities;

import java.util.Objects;

/**
 * A named tag of a device; two tags are equal when their names are equal.
 */
public class DeviceTag {

	String name;

	public DeviceTag() {
	}

	public DeviceTag(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DeviceTag)) return false;
		return Objects.equals(name, ((DeviceTag) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
