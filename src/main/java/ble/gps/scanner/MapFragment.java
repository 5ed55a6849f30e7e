/*
 * Turns accelerometer and magnetometer readings into a smoothed compass heading and passes it to
 * an OpenGL view as a rotation angle. onCreate builds the view, the sensor manager and one
 * listener that both sensors share. onCreateView returns that same view, so onCreate must run
 * first. onResume registers the listener and onPause removes it. The last sensor values and the
 * averaging buffer stay in fields across pauses.
 */
package ble.gps.scanner;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ble.gps.scanner.OpenGl.MyGLSurfaceView;

public class MapFragment extends Fragment {


	/**グローバル**/
	public MyGLSurfaceView mGLView = null;
	private SensorManager mSensorManager = null;
	private SensorEventListener mSensorEventListener = null;
	
	/**センサー情報**/
	private float[] fAccell = null;
	private float[] fMagnetic = null;
	
	/**姿勢データバッファ**/
	private static final int BUFFER_SIZE = 10;
	/**
	 * Ring of the last BUFFER_SIZE unwrapped azimuths in radians.
	 */
	private float fAttitudeBuffer[] = new float[BUFFER_SIZE];
	/**
	 * Slot for the next azimuth, which is also the oldest stored value once the ring is full.
	 */
	private int attitudePtr = 0;
	/**
	 * Running sum of the azimuths in the ring, so each event updates the mean without re-adding
	 * every slot.
	 */
	private float fAddedAttitudeData;
	/**
	 * Number of filled slots, from 0 up to BUFFER_SIZE, used as the divisor of the mean.
	 */
	private int addedAttitudeDataCount = 0;
	


	public MapFragment(){

	}

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // GL サーフェイスビューの生成
        mGLView = new MyGLSurfaceView(getActivity());

        // センサーマネージャの生成
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // センサーリスナの生成
        mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float[] fOrientation = new float[3];
                float[] fInR = new float[9];
                float[] fOutR = new float[9];

                // センサー値を取得
                switch (event.sensor.getType()) {
                    // 加速度センサー
                    case Sensor.TYPE_ACCELEROMETER:
                        // A copy is kept so later changes to the event's array do not alter the
                        // stored reading.
                        fAccell = event.values.clone();
                        break;
                    // 磁気センサー
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        fMagnetic = event.values.clone();
                        break;
                    default:
                        break;
                }

                // Nothing is computed until each sensor has reported once; after that, every event
                // reuses the other sensor's last value.
                if(fAccell != null && fMagnetic != null)
                {
                    // 回転行列を取得
                    SensorManager.getRotationMatrix(fInR, null, fAccell, fMagnetic);

                    // 表示回転用に座標軸の変換
                    SensorManager.remapCoordinateSystem(fInR, SensorManager.AXIS_X, SensorManager.AXIS_Y, fOutR);

                    // 姿勢角（ラジアン）取得
                    SensorManager.getOrientation(fOutR, fOrientation);

                    // 姿勢角を平均化
                    // Unwrapped next to the previous reading, so readings either side of ±π
                    // average to south and not to north.
                    float azimuth = fOrientation[0];
                    // The previous sample sits one slot behind attitudePtr. Example: previous 3.1
                    // and new -3.1 give round(6.2 / 6.283) = 1, so the stored value becomes about
                    // 3.183.
                    if (addedAttitudeDataCount > 0)
                        azimuth += (float) (2 * Math.PI * Math.round((fAttitudeBuffer[(attitudePtr + BUFFER_SIZE - 1) % BUFFER_SIZE] - azimuth) / (2 * Math.PI)));
                    // When the ring is full, the value at attitudePtr leaves the sum just before
                    // that slot is overwritten.
                    if (addedAttitudeDataCount == BUFFER_SIZE)
                        fAddedAttitudeData -= fAttitudeBuffer[attitudePtr];
                    else
                        addedAttitudeDataCount++;
                    fAttitudeBuffer[attitudePtr++] = azimuth;
                    if (attitudePtr == BUFFER_SIZE)
                        attitudePtr = 0;
                    fAddedAttitudeData += azimuth;

                    // アニメーション角度を設定
                    mGLView.setAngle( rad2deg( fAddedAttitudeData / addedAttitudeDataCount) );

                    // 画面を更新
                    mGLView.requestRender();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Returns the GL view built in onCreate directly, without a layout.
        return mGLView;
    }

    @Override
    public void onPause() {
        // Sensor updates stop before the GL view pauses, so no event requests a render on a paused
        // view.
        mSensorManager.unregisterListener(mSensorEventListener);

        // 基底クラスのメソッドコール
        super.onPause();
        mGLView.onPause();
    }

	@Override
	public void onResume(){
		super.onResume();

		// GL サーフェイスビュー復元時の処理
		mGLView.onResume();
		
				// センサーをとりあえず二つだけに絞る
		mSensorManager.registerListener(mSensorEventListener,
        		mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
        		SensorManager.SENSOR_DELAY_UI);
        // Both sensors feed one listener, which tells them apart by sensor type.
        mSensorManager.registerListener(mSensorEventListener,
        		mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        		SensorManager.SENSOR_DELAY_UI);


	}

    //ラジアンを角度に変換
    private float rad2deg(float arg) { return (arg * 180.0f/(float) Math.PI); }

}
