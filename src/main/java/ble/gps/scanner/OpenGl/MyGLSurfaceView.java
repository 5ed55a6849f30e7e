/*
 * Hosts MyGLRenderer and redraws only when a render is requested. setAngle just stores the angle
 * in the renderer, and touch events are swallowed.
 */
package ble.gps.scanner.OpenGl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class MyGLSurfaceView extends GLSurfaceView {

    public final MyGLRenderer mRenderer;

    private final float TOUCH_SCALE_FACTOR = 180.0f / 320;
    private float mPreviousX;
    private float mPreviousY;


    public MyGLSurfaceView(Context context) {
        super(context);

        mRenderer = new MyGLRenderer(context);

        setRenderer(mRenderer);
        // In this mode a new angle or device point appears only after requestRender is called.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setAngle(float angle) {
        mRenderer.setAngle(angle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touch input is consumed without rotating the view
        return true;
    }
}
