/*
 * Holds one position as plain public fields, latitude and longitude as doubles and accuracy as a
 * float, filled either directly or from advertised DeviceCoordinates.
 */
package ble.gps.scanner;

public class PositionGPS {
    public double latitude;
    public double longitude;
    public float accuracy;

    public PositionGPS(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    /**
     * Copies the latitude, longitude and accuracy that the device advertised.
     */
    public PositionGPS(DeviceCoordinates coordinates) {
        this(coordinates.latitude, coordinates.longitude, coordinates.accuracy);
    }
}
