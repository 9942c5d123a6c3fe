package com.seltetor.utils;

/**
 * Great-circle distance between two points on the earth, by the haversine formula.
 */
public class DistanceUtils {

    /**
     * Mean earth radius; results are in metres.
     */
    private static final double EARTH_RADIUS_METRES = 6371000;

    /** Metres between two latitude/longitude points given in degrees; 0 when either is 0,0 (no location). */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        // A real point at 0,0 is also read as "no location".
        if ((lat1 == 0 && lng1 == 0) || (lat2 == 0 && lng2 == 0)) {
            return 0;
        }
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // One degree of latitude gives 6371000 × π/180 ≈ 111195 m.
        return EARTH_RADIUS_METRES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
