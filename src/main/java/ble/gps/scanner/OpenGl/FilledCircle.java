/*
 * Builds a filled disc of 64 rim points around a given centre as a triangle fan and draws it in
 * one colour with OpenGL ES 1.x. The constructor first fills the coordinate and index arrays, then
 * copies them into native-order direct buffers that draw passes to glVertexPointer and
 * glDrawElements. The Double distance is only stored and returned.
 */
package ble.gps.scanner.OpenGl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FilledCircle {
    static final short COORDS_PER_VERTEX = 3;
    private static final int CIRCLE_STEP = 64;

    private Double mDistance;
    private float[] mColor = null;

    private float circleCoords[] = new float[CIRCLE_STEP * 2 * COORDS_PER_VERTEX];
    private short drawOrder[] = new short[CIRCLE_STEP * 2 * COORDS_PER_VERTEX];

    private final FloatBuffer vertexBuffer;
    private final ShortBuffer drawListBuffer;

    public FilledCircle(Double distance, float arcDistance, float x, float y, float[] color) {
        mColor = color;
        mDistance = distance;

        // Must run before the buffers are filled, because put copies the array contents at that
        // moment.
        makeFilledCirclePoints(arcDistance, circleCoords, drawOrder, x, y);

        // (# of coordinate values * 4 bytes per float)
        ByteBuffer bb = ByteBuffer.allocateDirect(circleCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(circleCoords);
        vertexBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);
    }

    public Double getDistance() { return mDistance; }

    /**
     * mColor needs at least four entries, read as red, green, blue and alpha.
     */
    public void draw(GL10 gl) {
        // Enabled the vertices buffer for writing and to be used during rendering.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // Set the color
        gl.glColor4f(mColor[0], mColor[1], mColor[2], mColor[3]);

        // Point to our vertex buffer
        gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);

        //Draw the vertices as triangles, based on the Index Buffer information
        gl.glDrawElements(GL10.GL_TRIANGLE_FAN, drawOrder.length, GL10.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable the vertices buffer.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Vertex 0 is the centre (x, y), and vertices 1 to 64 lie at radius distance. They start at
     * (x, y + distance) and step 5.625 degrees clockwise, because x uses sine and y uses cosine.
     * Example: step 16 gives angle π/2, so vertex 17 is at (x + distance, y).
     */
    private void makeFilledCirclePoints(float distance, float[] outArray, short[] index, float x, float y) {

        double angle = 0;

        // center
        outArray[0] = x;
        outArray[1] = y;
        outArray[2] = 0.0f;

        index[0] = 0;

        for (short step = 0; step < CIRCLE_STEP; step++) {
            outArray[step * 3 + 3] = (float) (Math.sin(angle) * distance) + x;
            outArray[step * 3 + 4] = (float) (Math.cos(angle) * distance) + y;
            outArray[step * 3 + 5] = 0.0f;

            index[step + 1] = (short) (step + 1);

            angle += 2 * Math.PI / CIRCLE_STEP;
        }

        // Repeating vertex 1 after vertex 64 closes the last wedge of the fan.
        index[CIRCLE_STEP + 1] = 1;
    }

}
