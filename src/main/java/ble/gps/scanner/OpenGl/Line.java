package ble.gps.scanner.OpenGl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Line {
    private final FloatBuffer vertexBuffer;
    private final ShortBuffer drawListBuffer;

    private final short mDrawOrder[];

    // number of coordinates per vertex in this array
    static final short COORDS_PER_VERTEX = 3;

    float colorWhite[] = { 1.0f, 1.0f, 1.0f, 1.0f };
    /**
     * draw reads this array, so assigning another four-value RGBA array changes the line's color.
     */
    float color[] = colorWhite;

    public Line(float startX, float startY, float endX, float endY, float width) {

        //angleには角度をラジアン単位で求める
        double angle = Math.atan((startX - endX) / (startY - endY));

        // 4 vertices, drawn as 2 triangles
        float squareCoords[] = new float[4 * COORDS_PER_VERTEX];

        //始点側
        squareCoords[0] = (float) (startX - Math.cos(angle) * width / 2.0);
        squareCoords[1] = (float) (startY + Math.sin(angle) * width / 2.0);
        squareCoords[2] = 0.0f;

        // Example: a vertical line (angle 0) of width 2 puts the two vertices of each end at x - 1
        // and x + 1.
        squareCoords[3] = (float) (startX + Math.cos(angle) * width / 2.0);
        squareCoords[4] = (float) (startY - Math.sin(angle) * width / 2.0);
        squareCoords[5] = 0.0f;

        //終点側
        squareCoords[6] = (float) (endX - Math.cos(angle) * width / 2.0);
        squareCoords[7] = (float) (endY + Math.sin(angle) * width / 2.0);
        squareCoords[8] = 0.0f;

        squareCoords[9] = (float) (endX + Math.cos(angle) * width / 2.0);
        squareCoords[10] = (float) (endY - Math.sin(angle) * width / 2.0);
        squareCoords[11] = 0.0f;

        // Two triangles sharing the edge 1–2. Vertices 0 and 1 are the start side, and 2 and 3 are
        // the end side.
        mDrawOrder = new short[] {0, 1, 2, 1, 2, 3};

        // Initialize the vertices byte buffer
        ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(squareCoords);
        vertexBuffer.position(0);

        // Initialize the index buffer
        ByteBuffer dlb = ByteBuffer.allocateDirect(mDrawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(mDrawOrder);
        drawListBuffer.position(0);
    }

    public void draw(GL10 gl) {
        // Enabled the vertices buffer for writing and to be used during rendering
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // Set the color
        gl.glColor4f(color[0], color[1], color[2], color[3]);

        // Point to our buffers
        gl.glVertexPointer(COORDS_PER_VERTEX, GL10.GL_FLOAT, 0, vertexBuffer);

        // Draw the vertices as triangles based on the Index Buffer information
        gl.glDrawElements(GL10.GL_TRIANGLES, mDrawOrder.length, GL10.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable the vertices buffer
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
