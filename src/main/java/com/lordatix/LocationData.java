/*
 * Holds a single location fix: coordinates, a time string, accuracy, address text and a numeric
 * type code saying how the fix was obtained. VmbuCallBackImpl builds one from each service
 * callback, and VmbuClient builds one from the map the service returns for the last known
 * location.
 */
package com.lordatix;

public class LocationData {

    public static final int LOCATION_TYPE_NONE = 0;
    public static final int LOCATION_TYPE_GPS = 61;
    public static final int LOCATION_TYPE_CRITERIA_EXCEPTION = 62;
    public static final int LOCATION_TYPE_NETWORK_EXCEPTION = 63;
    public static final int LOCATION_TYPE_CACHE = 65;
    public static final int LOCATION_TYPE_OFFLINE = 66;
    public static final int LOCATION_TYPE_OFFLINE_LOCATION_FAIL = 67;
    public static final int LOCATION_TYPE_OFFLINE_LOCATION_NETWORK_FAIL = 68;

    public static final int LOCATION_TYPE_NETWORK = 161;
    public static final int LOCATION_TYPE_SERVER_ERROR = 167;


    public double lat;
    public double lon;
    public String time;
    /**
     * Filled from the value the service calls radius, in both the callback and the map reply.
     */
    public float accuracy;
    public String addressStr;
    public int locationType;

    /**
     * Leaves every field at its Java default: 0 for the numbers and null for time and addressStr.
     */
    public LocationData(){ }

    public LocationData(double lat, double lon, String time, float accuracy, String addressStr, int locationType){
        this.lat = lat;
        this.lon = lon;
        this.time = time;
        this.accuracy = accuracy;
        this.addressStr = addressStr;
        this.locationType = locationType;
    }

    /**
     * Only codes 61 and 161 map to a name, giving "gps" and "network". Any other code comes back
     * as its decimal text, so 65 gives "65".
     */
    public String getProvider(){
        if (locationType == LOCATION_TYPE_GPS){
            return "gps";
        }else if(locationType == LOCATION_TYPE_NETWORK){
            return "network";
        }

        return Integer.toString(locationType);
    }

    @Override
    public String toString() {
        return  "LocationData{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", time='" + time + '\'' +
                ", accuracy=" + accuracy +
                ", addressStr='" + addressStr + '\'' +
                ", locationType=" + locationType +
                '}';
    }
}
