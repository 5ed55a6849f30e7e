package ble.gps.scanner.OpenGl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Circle {
    private final FloatBuffer vertexBuffer;
    private final ShortBuffer drawListBuffer;

    // number of coordinates per vertex in this array
    static final short COORDS_PER_VERTEX = 3;

    private static final int CIRCLE_STEP = 64;
    private float circleCoords[] = new float[CIRCLE_STEP * 2 * COORDS_PER_VERTEX];
    private short drawOrder[] = new short[CIRCLE_STEP * 2 * COORDS_PER_VERTEX];
    private float[] mColor = null;

    public Circle(float distance, float width, float[] color) {
        this.mColor = color;

        makeCirclePoints(distance, width);

        // (# of coordinate values * 4 bytes per float)
        ByteBuffer bb = ByteBuffer.allocateDirect(
                circleCoords.length * 4);
        // Native byte order, because GL reads these direct buffers as raw memory; position(0)
        // makes it read from the start.
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(circleCoords);
        vertexBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);
    }

    public void draw(GL10 gl) {
        // Enabled the vertex buffer for writing and to be used during rendering.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // Set the color
        gl.glColor4f(mColor[0], mColor[1], mColor[2], mColor[3]);

        // Point to our vertex buffer
        gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);

        //Draw the vertices as triangles, based on the Index Buffer information
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, drawOrder.length, GL10.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable the vertices buffer.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    private void makeCirclePoints(float distance, float width) {
        boolean outside = true;
        double outer_distance = distance;
        // width is the ring's thickness, measured inward from distance.
        double inner_distance = distance - width;

        short index = 0;
        double angle = 0;

        drawOrder[0] = 0;
        drawOrder[1] = 1;
        drawOrder[2] = 2;

        // drawOrder[step + 2] wraps at 128. Steps 126 and 127 write 0 and 1 into slots 128 and
        // 129, repeating the first two vertices to close the ring.
        for (short step = 0; step < (CIRCLE_STEP * 2); step++, index = step) {
            if (outside) {
                circleCoords[index * 3 + 0] = (float) (Math.sin(angle) * outer_distance);
                circleCoords[index * 3 + 1] = (float) (Math.cos(angle) * outer_distance);
            }
            else {
                circleCoords[index * 3 + 0] = (float) (Math.sin(angle) * inner_distance);
                circleCoords[index * 3 + 1] = (float) (Math.cos(angle) * inner_distance);
            }

            // Vertices alternate between the outer and inner radius, so even indices lie on the
            // outer edge and odd ones on the inner. Each strip triangle spans the ring's width.
            outside = !outside;

            circleCoords[index * 3 + 2] = 0.0f;

            // 128 vertices per turn, about 2.8 degrees apart. Angle 0 lies on +y and x uses sin,
            // so points run clockwise from the top.
            angle += 2 * Math.PI / (CIRCLE_STEP * 2);

            // strip indices, wrapping around to close the ring
            if (step > 0) drawOrder[step + 2] = (short) ((step + 2) % (CIRCLE_STEP * 2));
        }
    }

}
