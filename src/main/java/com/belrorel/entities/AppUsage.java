package com.belrorel.entities;

import java.io.Serializable;

/**
 * Usage record of one app, kept locally until it is synced to the server.
 */
public class AppUsage implements Serializable {

	private static final long serialVersionUID = 1L;

	public AppUsage() {
	}
}
