package ble.gps.scanner.OpenGl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 四角形
 */
public class Square {

    private FloatBuffer vertexBuffer;
    private ShortBuffer drawListBuffer;

    /**
     * Unit square with corners at ±1, listed top-left, bottom-left, bottom-right, top-right. The
     * renderer's UV buffer relies on this order.
     */
    static float baseSquareCoords[] = {
            -1.0f,  1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
             1.0f, -1.0f, 0.0f,
             1.0f,  1.0f, 0.0f
    };

    private final short drawOrder[] = { 0, 1, 2, 3 };

    /* 色情報を保持するメンバ */
    private float[] mColor;

    static final int COORDS_PER_VERTEX = 3;

    /**
     * 四角形インスタンスのコンストラクタ.
     * @param scale 拡大率.
     * @param coordX 中心X座標.
     * @param coordY 中心Y座標.
     * @param color 塗りつぶし色情報.
     */
    public Square ( final float scale,final float coordX , final float coordY,
                    final float color[] ) {

        float[] coordinates = new float[baseSquareCoords.length] ;
        for(int i = 0 ; i < baseSquareCoords.length ; i++) {
            // Scales first, then offsets only x and y, leaving z at 0. For example, scale 0.1 at
            // (0, 1) spans x -0.1..0.1 and y 0.9..1.1.
            coordinates[i] = baseSquareCoords[i] * scale ;
            switch (i%3){
                case 0:
                    coordinates[i] += coordX ;
                    break;
                case 1:
                    coordinates[i] += coordY ;
                    break;
            }
        }

        /* 描画色データを格納 */
        mColor = color;
        // The caller's colour array is kept by reference, so later changes to it affect drawing.
        ByteBuffer bb = ByteBuffer.allocateDirect( coordinates.length * 4 );

        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());

        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(coordinates);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);
    }


    /**
     * OpenGLESコマンドによる描画処理.
     * @param gl GL10インタフェース.
     */
    public void draw( final GL10 gl ) {

        // Turns the vertex array on itself and off again afterwards, so it is always disabled once
        // draw returns.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        /* 描画色を設定 */
        gl.glColor4f( mColor[0], mColor[1], mColor[2], mColor[3] );

        gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);
        // A fan over 0-1-2-3 fills the quad with two triangles.
        gl.glDrawElements(GL10.GL_TRIANGLE_FAN, drawOrder.length,
                GL10.GL_UNSIGNED_SHORT, drawListBuffer);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

    }
}
