/*
 * Holds one location fix: latitude, longitude, accuracy and provider name. It has a no-argument
 * constructor with getters and setters for each field, plus a toString listing all four for
 * logging.
 */
package com.belrorel.agent.commons.model;

/**
 * Platform-neutral copy of a location fix: coordinates, accuracy in meters and the provider name.
 */
public class LocationCommon {

    double latitude;
    double longitude;
    float accuracy;
    String provider;

    /**
     * Leaves the coordinates and accuracy at zero and the provider null until the setters run.
     */
    public LocationCommon() {
    }

    public LocationCommon(double latitude, double longitude, float accuracy, String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        // The provider is quoted, so a null provider prints as 'null'.
        return "LocationCommon{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                ", provider='" + provider + '\'' +
                '}';
    }
}
