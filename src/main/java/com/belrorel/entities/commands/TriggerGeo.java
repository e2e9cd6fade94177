/*
 * A geofence trigger that adds a latitude/longitude centre and a radius to the enter and exit
 * actions of TriggerRange. Two geofences differ when the action names differ (ignoring case) or
 * when the coordinates or radius differ.
 */
package com.belrorel.entities.commands;

import java.util.Objects;

public class TriggerGeo extends TriggerRange {

	private static final long serialVersionUID = 1L;
	private Double lat;
	private Double lon;
	int radius;


	public TriggerGeo() {
		super();

	}

	/**
	 * Coordinates are boxed Doubles and may stay null; the two-action constructor leaves them null
	 * and the radius 0.
	 */
	public TriggerGeo(String onEnterAction, String onExitAction, Double _lat, Double _lon, int _radius) {
		super(onEnterAction, onExitAction);

		this.lat = _lat;
		this.lon = _lon;
		this.radius = _radius;
	}

	public TriggerGeo(String onEnterAction, String onExitAction) {
		super(onEnterAction, onExitAction);
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius2) {
		this.radius = radius2;

	}

	@Override
	public boolean checkIfHasChanges(TriggerData data) {
		if (!(data instanceof TriggerGeo))
			return true;
		TriggerGeo triggerGeo = (TriggerGeo) data;

		// Objects.equals treats two null coordinates as equal, and any argument that is not a
		// TriggerGeo, null included, counts as a change.
		return super.checkIfHasChanges(data)
				|| !Objects.equals(lat, triggerGeo.getLat())
				|| !Objects.equals(lon, triggerGeo.getLon())
				|| (radius != triggerGeo.getRadius());
	}

}
