/*
 * Finds the 16-bit device id in a scan record by splitting it into length-prefixed structures and
 * picking one of 26 bytes with a fixed five-byte prefix.
 */
package ble.gps.scanner.ble;

import java.util.ArrayList;

public class GpsAdvertiser {
    public static Short getDeviceId(byte[] scanRecord) {
        ArrayList<byte[]> arrayListAD = getAdStructures(scanRecord);

        byte[] prefix=new byte[]{(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,0x00,0x01}; //Forestry Devices
        for(byte[] ad : arrayListAD) {
            // The leading 0xFF is the manufacturer-specific data type; the first matching
            // structure decides the id.
            if(ad.length!=26) continue;

            boolean isForestryDevice=true;
            for(int i=0;i<prefix.length;i++) {
                if(ad[i]!=prefix[i]) {
                    isForestryDevice=false;
                    break;
                }
            }
            if(isForestryDevice==true) {
                // The id is little-endian with a signed high byte: 0x34 at offset 21 and 0x12 at
                // offset 22 give 0x1234.
                int b1=ad[22], b2=ad[21]&0xFF;
                b1=b1*256+b2;
                return (short)b1;
            }
        }
        return null;
    }

    public static ArrayList<byte[]> getAdStructures(byte[] scanRecord) {
        ArrayList<byte[]> handleAd=new ArrayList<byte[]>();
        byte[] structure=null;
        boolean readHeader=true;
        byte iterator=0;
        byte length=0;
        for(byte value: scanRecord) {
            if(true==readHeader)
            {
                // A structure is stored when the next header byte is read; a length of zero, or
                // above 127 (negative as a byte), ends parsing.
                if(0!=iterator) handleAd.add(structure);
                if(0>=value) return handleAd;
                length=value;
                structure = new byte[length];
                iterator=0;
                readHeader=false;
            }
            else
            {
                structure[iterator++]=(value);
                --length;
                if(0==length) readHeader=true;
            }
        }
        return handleAd;
    }

}
