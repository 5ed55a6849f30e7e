/*
 * Carries one device's id, latitude, longitude and accuracy as public boxed fields that the
 * constructor sets together; the constructor takes latitude before longitude, although the fields
 * list longitude first.
 */
package ble.gps.scanner;

public class DeviceCoordinates {
    public DeviceCoordinates(Short id, Double lat, Double lng, Float acc)
    {
        deviceId = id;
        longitude = lng;
        latitude = lat;
        accuracy = acc;
    }
    public Short deviceId;
    public Double longitude;
    public Double latitude;
    public Float accuracy;
}
