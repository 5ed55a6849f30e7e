/*
 * Converts between hex text, byte arrays and primitive values, using ByteBuffer's default
 * big-endian order for every multi-byte conversion.
 */
package ble.gps.scanner.ble;

import java.nio.ByteBuffer;

public class BinaryUtility {
    public static byte hex2bin(String hex) {
        // The text is parsed as an unsigned number and narrowed, so "ff" gives -1 and "1ff" keeps
        // only its low eight bits.
        return (byte)Integer.parseInt(hex, 16);
    }
    public static byte[] hex2bin(String[] hexStrings) {
        byte[] buf=new byte[hexStrings.length];
        for(int i=0;i<hexStrings.length;i++) {
            buf[i]=hex2bin(hexStrings[i]);
        }
        return buf;
    }
    public static String byteToString(byte _data) {
        int i=(int)_data;
        StringBuilder sb = new StringBuilder(2);
        // Adding 256 to a negative value gives its unsigned form, so -1 prints as "ff" and 10 as
        // "0a".
        if (i<0) i+=256;
        if (i<16) sb.append("0");
        sb.append(Integer.toString(i, 16));
        return sb.toString();
    }
    public static String bytesToStrings(byte[] _data, int _index){
        return bytesToStrings(_data, 0, _index);
    }
    public static String bytesToStrings(byte[] _data){
        return bytesToStrings(_data, _data.length);
    }
    /**
     * Formats _data from _offset up to but not including _index, with a space after every byte
     * including the last; null data gives null.
     */
    public static String bytesToStrings(byte[] _data, int _offset, int _index){
        if( _data == null ) return null;
        StringBuilder d = new StringBuilder( ( _index - _offset + 1 ) * 3 );
        for( int i = _offset; i < _index; i++ ) {
           d.append( byteToString(_data[i] ) );
           d.append( " " );
        }
        return d.toString();
    }

    public static double doubleFromByte(byte[] data) {
        // put throws BufferOverflowException for more than eight bytes, while fewer leave the
        // trailing bytes zero; getDouble(0) reads from the start regardless of position.
        return ByteBuffer.allocate(Double.BYTES).put(data).getDouble(0);
    }
    public static double floatFromByte(byte[] data) {
        return ByteBuffer.allocate(Float.BYTES).put(data).getFloat(0);
    }
    public static long longFromDouble(double x) {
        return ByteBuffer.allocate(Double.BYTES).putDouble(x).getLong(0);
    }
    public static Short shortFromDouble(double x) {
        // Returns the two highest bytes of the value's IEEE 754 bit pattern, not a rounded number.
        return ByteBuffer.allocate(Double.BYTES).putDouble(x).getShort(0);
    }
    public static byte[] byteFromDouble(double data) {
        return ByteBuffer.allocate(Double.BYTES).putDouble(data).array();
    }
    public static Short shortFromByte(byte[] data) {
        return ByteBuffer.allocate(Short.BYTES).put(data).getShort(0);
    }
    public static byte[] byteFromShort(Short data) {
        return ByteBuffer.allocate(Short.BYTES).putShort(data).array();
    }
}
