/*
 * Backs a list view of advertisers whose scan records carry a recognised 16-bit id, with one row
 * per id holding its latest RSSI and decoded position. Each scan result goes to addDevice, which
 * parses the id and coordinates and marks the device as heard. A per-id Timer running TimeOut
 * marks a silent device on the main thread and refreshes the list. getView turns the stored state
 * into a name, an RSSI, a distance to the phone's own position and a background colour, and
 * additions and removals are mirrored into the map renderer held by DeviceScanActivity.
 */
package ble.gps.scanner.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ble.gps.scanner.DeviceCoordinates;
import ble.gps.scanner.DeviceScanActivity;
import ble.gps.scanner.PositionGPS;
import ble.gps.scanner.R;
import ble.gps.scanner.ble.BinaryUtility;
import ble.gps.scanner.ble.GpsAdvertiser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BleDevicesAdapter extends BaseAdapter {
    /**
     * Parallel to leDeviceIds: index i in both lists describes the same row, so both must be
     * appended and cleared together.
     */
    private final ArrayList<BluetoothDevice> leDeviceList;
    private final ArrayList<Short> leDeviceIds;
    private final HashMap<Short,DeviceCoordinates> leDeviceCoordinates;
    /**
     * Integer.MIN_VALUE here means the device has gone silent; getView then shows "---" and paints
     * the row gray.
     */
    private final HashMap<Short,Integer> rssiMap;
    private final HashMap<Short, Timer> lastUpdate;
    private final HashMap<Short,TimeOut> lastUpdateTimeOut;
    private final LayoutInflater inflater;
    public BleDevicesAdapter(Context context) {
        super();
        leDeviceList = new ArrayList<>();
        leDeviceIds = new ArrayList<>();
        leDeviceCoordinates = new HashMap<>();
        rssiMap = new HashMap<>();
        lastUpdate = new HashMap<>();
        lastUpdateTimeOut = new HashMap<>();
        inflater = LayoutInflater.from(context);
    }
    /**
     * Records without a recognised id are dropped. The first record of an id appends it to both
     * lists and starts a timer that fires every 2000 ms after a 2000 ms delay; later records only
     * replace the stored coordinates and RSSI.
     */
    public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Short deviceId = GpsAdvertiser.getDeviceId(scanRecord);
        if(null==deviceId) return;

        if(!leDeviceIds.contains(deviceId)) {
            leDeviceIds.add(deviceId);
            leDeviceList.add(device);
            lastUpdate.put(deviceId,new Timer());
            TimeOut deviceLastUpdate = new TimeOut(deviceId,this);
            lastUpdate.get(deviceId).schedule(deviceLastUpdate,2000,2000);
            lastUpdateTimeOut.put(deviceId,deviceLastUpdate);
        }
        DeviceCoordinates gpsCoordinates = getCoordinates(deviceId,scanRecord);
        leDeviceCoordinates.put(deviceId,gpsCoordinates);
        rssiMap.put(deviceId,rssi);
        // Marks the device as heard in the current period, so the next timer tick clears the flag
        // instead of treating the device as silent.
        lastUpdateTimeOut.get(deviceId).stopTimer();

        if(DeviceScanActivity.mapMode && DeviceScanActivity.myMapFragment.mGLView!=null) {
            DeviceScanActivity.myMapFragment.mGLView.mRenderer.addDevicePoint(gpsCoordinates);
        }
    }
    public BluetoothDevice getDevice(int position) {
        return leDeviceList.get(position);
    }
    public void clear() {
        leDeviceIds.clear();
        leDeviceList.clear();
        for(Timer timer : lastUpdate.values()) timer.cancel();
        lastUpdate.clear();
        lastUpdateTimeOut.clear();
        leDeviceCoordinates.clear();
        rssiMap.clear();
        // Renderer points are cleared whenever a GL view exists, whether or not map mode is on.
        if(DeviceScanActivity.myMapFragment.mGLView!=null) DeviceScanActivity.myMapFragment.mGLView.mRenderer.clearDevicePoint();
    }
    @Override
    public int getCount() {
        return leDeviceIds.size();
    }
    @Override
    public Short getItem(int i) {
        return leDeviceIds.get(i);
    }
    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.li_device, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = view.findViewById(R.id.device_name);
            viewHolder.deviceData = view.findViewById(R.id.device_data);
            viewHolder.deviceRssi = view.findViewById(R.id.device_rssi);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // addDevice fills rssiMap and leDeviceCoordinates for every id it lists, so the lookups
        // below find an entry for this row.
        Short deviceId = leDeviceIds.get(i);
        BluetoothDevice device = leDeviceList.get(i);
        final String deviceName = device.getName();
        String deviceNameStr;
        if (deviceName != null && deviceName.length() > 0)
            deviceNameStr = deviceName;
        else {
            // Without an advertised name, a stored preference keyed by the id in lowercase hex is
            // used; if that is empty the id bytes are shown, so id 0x1234 becomes "id:12 34 ".
            deviceNameStr = "name:"+DeviceScanActivity.prefer.getString(Integer.toHexString(deviceId),"");
            if(deviceNameStr.equals("name:")) deviceNameStr = "id:" + BinaryUtility.bytesToStrings(BinaryUtility.byteFromShort(deviceId));
        }
        viewHolder.deviceName.setText(deviceNameStr);
        Integer rssi=rssiMap.get(deviceId);
        String rssiStr=(Integer.MIN_VALUE!=rssi?""+rssi:"");
        if(rssiStr.equals("")) rssiStr="---";
        viewHolder.deviceRssi.setText(rssiStr+" dBm");
        String sInfo;
        Double distance=Double.MAX_VALUE;
        DeviceCoordinates gpsCoordinates=leDeviceCoordinates.get(deviceId);
        // distance stays Double.MAX_VALUE, which the colour choice reads as unknown, when the
        // device is silent, the phone has no fix, or the advertised position is exactly 0,0.
        if (Integer.MIN_VALUE==rssi||DeviceScanActivity.positionGPS==null||(0==gpsCoordinates.latitude&&0==gpsCoordinates.longitude)) {
                sInfo="Distance: unknown ";
        } else {
            distance = DeviceScanActivity.getDistance(new PositionGPS(gpsCoordinates),DeviceScanActivity.positionGPS);
            // Shows the distance times 1000, truncated to one decimal: 0.01234 gives
            // floor(123.4)/10 = 12.3.
            sInfo="Distance:"+String.valueOf(Math.floor(distance*10000)/10)+"m";
            sInfo+="\n"+"Accuracy:"+gpsCoordinates.accuracy;
        }
        viewHolder.deviceData.setText(sInfo);
        // Gray for a silent device and magenta for an unknown distance; otherwise red below 0.01,
        // yellow below 0.03 and green beyond, in getDistance's units. Red also plays the alert
        // sound each time the row is bound.
        int color=Color.GRAY;
        if(Integer.MIN_VALUE!=rssi) {
            if(Double.MAX_VALUE ==distance) {
                color=Color.MAGENTA;
            }
            else if (distance<0.01)
            {
                DeviceScanActivity.soundPool.play(DeviceScanActivity.soundId, 1.0f, 1.0f, 0, 0, 1);
                color=Color.RED;
            }
            else if (distance<0.03) color=Color.YELLOW;
            else color=Color.GREEN;
        }
        view.setBackgroundColor(color);
        return view;
    }
    private static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceData;
        TextView deviceRssi;
    }
    /**
     * Walks the record as length-prefixed structures, counting down the bytes left in each; the
     * byte with size bytes left sits at offset length minus size. In a 26-byte structure, sizes
     * 21..14 are offsets 5..12 (latitude), 13..6 are offsets 13..20 (longitude) and 3..2 are
     * offsets 23..24 (accuracy), each read big-endian. Any structure of length 14 or more writes
     * into these buffers, and the last one in the record wins.
     */
    private DeviceCoordinates getCoordinates(Short deviceId,byte[] scanRecord) {
        boolean sb=true;
        int size=0;
        byte[] la = new byte[8];
        byte[] lo = new byte[8];
        byte[] acc = new byte[2];
        for (byte b : scanRecord) {
            if(true==sb) {
                size=b;
                sb=false;
            } else {
                if(size<=21&&size>=14) la[21-size]=b;
                if(size<=13&&size>= 6) lo[13-size]=b;
                if(size<= 3&&size>= 2) acc[3-size]=b;
                --size;
                if(0==size) sb=true;
            }
        }
        return new DeviceCoordinates(deviceId,BinaryUtility.doubleFromByte(la),BinaryUtility.doubleFromByte(lo),(float) BinaryUtility.shortFromByte(acc));
    }

    /**
     * Runs on the Timer's thread. The flag starts true, so the first tick only clears it. A tick
     * that finds it still false means no record arrived for a whole period, so a device goes
     * silent 2 to 4 seconds after its last record.
     */
    private class TimeOut extends TimerTask {
        Handler handler = new Handler(Looper.getMainLooper());
        Short deviceId ;
        /**
         * Written by addDevice and read by the Timer thread and by the posted Runnable, hence
         * volatile.
         */
        volatile boolean stopTimer=true;
        BleDevicesAdapter adapter;
        public TimeOut(Short deviceId,BleDevicesAdapter adapter) {
            this.deviceId=deviceId;
            this.adapter=adapter;
        }
        public void stopTimer() {
            stopTimer=true;
        }

        @Override
        public void run() {
            // Once silent, the flag stays false, so every later tick repeats the removal and
            // refresh until addDevice sets it again.
            if(true==stopTimer)
                stopTimer=false;
            else {
                // The map point is removed on the timer thread; only the RSSI mark and the list
                // refresh are posted to the main looper.
                if (DeviceScanActivity.mapMode && DeviceScanActivity.myMapFragment.mGLView != null) {
                    DeviceScanActivity.myMapFragment.mGLView.mRenderer.removeDevicePoint(deviceId);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marked on the main thread, which owns rssiMap, unless an advertisement
                        // arrived in the meantime.
                        if(!stopTimer) rssiMap.put(deviceId,Integer.MIN_VALUE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

}
