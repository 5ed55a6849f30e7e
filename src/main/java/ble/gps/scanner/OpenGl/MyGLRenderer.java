/*
 * Draws a radar-style map with OpenGL ES 1.0: three fixed range circles, a scale bar with a
 * textured distance label, rotating cross-hair axes with N/S/E/W marks, and one filled circle per
 * tracked device. onSurfaceCreated builds the shapes and textures, onSurfaceChanged sets the
 * projection, and onDrawFrame draws each frame from the deviceCircle map and mAngle. Other threads
 * feed that state through addDevicePoint, removeDevicePoint, clearDevicePoint, setAngle and
 * changeScale. The static mapScale sets the radius of the range circles, the scale label and where
 * device circles are placed.
 */
package ble.gps.scanner.OpenGl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import ble.gps.scanner.DeviceCoordinates;
import ble.gps.scanner.DeviceScanActivity;
import ble.gps.scanner.PositionGPS;
import ble.gps.scanner.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLRenderer implements GLSurfaceView.Renderer {
    private Activity mActivity;

    private Circle mOuterCircle;
    private Circle mMiddleCircle;
    private Circle mInnerCircle;

    private Square mDistanceChar1;
    private Square mDistanceChar2;
    private Square mDistanceChar3;
    private Square mDistanceChar4;

    private Square mNorthMark;
    private Square mSouthMark;
    private Square mEastMark;
    private Square mWestMark;

    private Line mVerticalLine;
    private Line mHorizontalLine;
    private Line mScaleLineBase;
    private Line mScaleLineLow;
    private Line mScaleLineHigh;

    /**
     * Keyed by device id, so a new point for the same device replaces its earlier circle.
     */
    private HashMap<Short,FilledCircle> deviceCircle = new HashMap<Short,FilledCircle>();

    private final static float mDistanceNotice = 30.0f;              // 注意距離[m]
    private final static float mDistanceWarning = 10.0f; // 警告距離[m]

    /**
     * Static, so every renderer instance shares one scale; the range circles have radius metres
     * divided by mapScale.
     */
    private static int mapScale = 50;
    private float[] outerCircleColor = {1.0f, 1.0f, 1.0f, 1.0f};
    private float[] middleCircleColor = {0.8f, 0.8f, 0.0f, 0.75f};
    private float[] innerCircleColor = {1.0f, 0.0f, 0.0f, 0.5f};

    private final float[] mTargetColorBlue = { 0.0f, 0.4f, 1.0f, 0.5f };
    private final float[] mTargetColorGreen = { 0.4f, 1.0f, 0.4f, 0.3f };
    private final float[] mTargetColorYellow = { 0.75f, 0.75f, 0.0f, 0.6f };
    private final float[] mTargetColorRed = { 1.0f, 0.2f, 0.6f, 0.75f };
    private int textureId0;
    private int textureId1;
    private int textureId2;
    private int textureIdm;
    private int textureIdN;
    private int textureIdS;
    private int textureIdE;
    private int textureIdW;

    /**
     * Four texture coordinates, one per Square vertex, shared by every textured mark and label.
     */
    private FloatBuffer uvBuffer;
    private float mAngle;


    public MyGLRenderer(Context context) {
        // The context must be an Activity; any other Context fails this cast.
        mActivity = (Activity) context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // At mapScale 50 the notice circle has radius 30/50 = 0.6 and the warning circle 10/50 =
        // 0.2, inside the unit outer circle.
        mOuterCircle = new Circle(1.0f, 0.05f, outerCircleColor);
        mMiddleCircle = new Circle(mDistanceNotice/mapScale, 0.025f, middleCircleColor);
        mInnerCircle = new Circle(mDistanceWarning/mapScale, 0.02f, innerCircleColor);
        mVerticalLine = new Line(0.0f, 1.15f, 0.0f, -1.15f, 0.02f);
        mHorizontalLine = new Line(1.15f, 0.0f, -1.15f, 0.0f, 0.02f);
        mScaleLineBase = new Line( 1.0f, -1.5f, -1.0f, -1.5f, 0.02f);
        mScaleLineLow = new Line( -1.0f, -1.4f, -1.0f, -1.6f, 0.02f);
        mScaleLineHigh = new Line(1.0f, -1.4f, 1.0f, -1.6f, 0.02f);

        mDistanceChar1 = new Square(0.1f, -0.19f, -1.4f, outerCircleColor);
        mDistanceChar2 = new Square(0.1f, -0.10f, -1.4f, outerCircleColor);
        mDistanceChar3 = new Square(0.1f, 0.0f, -1.4f , outerCircleColor);
        mDistanceChar4 = new Square(0.1f, 0.11f, -1.385f , outerCircleColor);
        mNorthMark = new Square(0.1f, 0.0f, 1.0f, outerCircleColor);
        mSouthMark = new Square(0.1f, 0.0f, -1.0f, outerCircleColor);
        mEastMark = new Square(0.1f, 1.0f, 0.0f, outerCircleColor);
        mWestMark = new Square(0.1f, -1.0f, 0.0f, outerCircleColor);

        // The texture-coordinate array stays enabled for all later draws; Square.draw turns the
        // vertex array on and off itself.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        textureIdN = makeTexture(gl, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.texture_n));
        textureIdS = makeTexture(gl, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.texture_s));
        textureIdE = makeTexture(gl, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.texture_e));
        textureIdW = makeTexture(gl, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.texture_w));

        textureId1 = makeTexture(gl, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.texture_1));
        textureId2 = makeTexture(gl, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.texture_2));
        textureId0 = makeTexture(gl, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.texture_0));
        textureIdm = makeTexture(gl, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.texture_m));

        // Alpha blending lets the translucent circle colours show what was drawn beneath them.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        uvBuffer = makeUVBuffer();
    }
    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The camera sits 5 units in front of the z = 0 plane and is shifted down 0.3 so the scale
        // bar below the circles stays in view.
        GLU.gluLookAt(gl, 0, -0.3f, 5f, 0f, -0.3f, 0f, 0f, 1f, 0f);  // カメラの位置を決定

        mOuterCircle.draw(gl);
        mMiddleCircle.draw(gl);
        mInnerCircle.draw(gl);

        mScaleLineBase.draw(gl);
        mScaleLineHigh.draw(gl);
        mScaleLineLow.draw(gl);
        setDistanceChar(gl);

        // Everything drawn after this rotation turns with mAngle: the axes, the device circles and
        // the compass marks. The range circles and scale bar above stay fixed.
        gl.glRotatef(mAngle, 0.0f, 0.0f, 1.0f);
        mVerticalLine.draw(gl);
        mHorizontalLine.draw(gl);

        List<Map.Entry<Short, FilledCircle>> list = new ArrayList<>(deviceCircle.entrySet());
        // Largest distance first, so nearer devices are drawn last and end up on top of farther
        // ones.
        Collections.sort(list, new Comparator<Map.Entry<Short, FilledCircle>>() {
            //降順
            @Override
            public int compare(Map.Entry<Short, FilledCircle> o1,
                               Map.Entry<Short, FilledCircle> o2) {
                return o2.getValue().getDistance().compareTo(o1.getValue().getDistance());
            }
        });
        for (Map.Entry<Short, FilledCircle> filledCircle:list) {
            filledCircle.getValue().draw(gl);
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glActiveTexture(GL10.GL_TEXTURE0);

        // Texture coordinates are set again here because setDistanceChar turned texturing off
        // after drawing the label.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIdN);
        mNorthMark.draw(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIdS);
        mSouthMark.draw(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIdE);
        mEastMark.draw(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIdW);
        mWestMark.draw(gl);

        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Draws the four-glyph scale label under the scale bar. Only the first glyph depends on
     * mapScale: texture 2 when it is exactly 100, texture 1 otherwise.
     */
    private void setDistanceChar(GL10 gl){
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);

        if(mapScale == 100){
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId2);
        } else{
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId1);
        }
        mDistanceChar1.draw(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId0);
        mDistanceChar2.draw(gl);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId0);
        mDistanceChar3.draw(gl);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIdm);
        mDistanceChar4.draw(gl);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        // With a 1080 × 1920 surface the ratio is 0.5625, so the frustum spans ±0.5625
        // horizontally and ±1 vertically at the near plane.
        float ratio = (float) width / height;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Near 3 and far 7 bracket the drawing plane, which lies 5 units from the camera.
        gl.glFrustumf(-ratio, ratio, -1f, 1f, 3f, 7f);
    }

    public float getAngle() {
        return mAngle;
    }
    public void setAngle(float angle) {
        mAngle = angle;
    }
    public void clearDevicePoint(){
        deviceCircle.clear();
    }
    public void removeDevicePoint(Short deviceId){
        deviceCircle.remove(deviceId);
    }
    public void addDevicePoint(DeviceCoordinates coordinates){
        PositionGPS point2 = new PositionGPS(coordinates);
        // Both values come from the static current position held by DeviceScanActivity.
        Double distance = DeviceScanActivity.getDistance(DeviceScanActivity.positionGPS, point2); // 対象点までの距離
        Double angle = DeviceScanActivity.getAngle(DeviceScanActivity.positionGPS,point2);

        // 表示上限距離を決める
        if (distance <= 0.1) {
            float[] color;
            // Scaling by 10 maps the accepted range 0..0.1 onto 0..1. After that, above 0.3 is
            // green, above 0.1 is yellow, and the rest is red.
            distance = distance * 10;
            if (distance > 0.3f) {  // 注意距離
                color = mTargetColorGreen;
            } else if (distance > 0.1f) {  // 警告距離
                color = mTargetColorYellow;
            } else {     // 接近距離
                color = mTargetColorRed;
            }

            // 100/mapScale is integer division, giving 2 at scale 50 and 1 at scale 100. For
            // example, 0.05 becomes 0.5, which is green, and is then doubled to 1.0, placing it on
            // the outer circle.
            distance *= 100/mapScale; // Scaleが50の場合は正規化

            // The angle is used in radians, so an angle of 0 places the device on the +X axis at
            // (distance, 0) before the frame rotation.
            deviceCircle.put(coordinates.deviceId, new FilledCircle(distance, coordinates.accuracy/mapScale,(float) (distance*Math.cos(angle)), (float) (distance*Math.sin(angle)), color));
        }
    }

    private int makeTexture(GL10 gl, Bitmap bitmap) {
        int[] textureId = new int[1];
        gl.glGenTextures(1, textureId, 0);
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // Nearest filtering keeps the glyph pixels sharp instead of blending neighbouring texels.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        return textureId[0];
    }

    private FloatBuffer makeUVBuffer() {
        float[] vtmp = {
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f,
        };
        return makeFloatBuffer(vtmp);
    }

    private FloatBuffer makeFloatBuffer(float[] fBuffer) {
        // Four bytes per float. A direct buffer in native order is what the GL pointer calls read.
        ByteBuffer vbb = ByteBuffer.allocateDirect(fBuffer.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = vbb.asFloatBuffer();
        buffer.put(fBuffer);
        // The position is rewound so GL reads from the first element.
        buffer.position(0);
        return buffer;
    }

    public void changeScale(int scale) {
        if (mapScale != scale) {
            mapScale = scale;
        }
        // Both circles are rebuilt even when the scale is unchanged. This runs on the caller's
        // thread, while onDrawFrame reads these fields.
        mMiddleCircle = new Circle(mDistanceNotice/mapScale, 0.025f, middleCircleColor);
        mInnerCircle = new Circle(mDistanceWarning/mapScale, 0.02f, innerCircleColor);
    }
}
