package com.pelvador.ops;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

/**
 * The page view that VHDocumentContainer hosts. The container sizes it to the document size times
 * the scale; the stroke layer is kept in document pixels and drawn scaled over the page image, so
 * a point (x, y) of a step lands at (x*scale, y*scale).
 */
public class VHDocumentView2 extends VHDocumentView {
    private float mScale = 1.0f;
    private Bitmap mLayer;
    private Canvas mLayerCanvas;

    public VHDocumentView2(Context context) {
        super(context);
    }

    /**
     * Drops the stroke layer; the next step builds a new one at the current size.
     */
    @Override
    protected void clearPaint() {
        if (mLayer != null) {
            mLayer.recycle();
            mLayer = null;
            mLayerCanvas = null;
        }
    }

    public void setScale(float scale) {
        mScale = scale;
        invalidate();
    }

    public void loadImage(String url) {
        task = new ImageDownloadTask(url);
        task.execute();
    }

    public void paint(MsgInfo.Step step) {
        if (step == null || step.commands == null) {
            return;
        }
        for (MsgInfo.Command command : step.commands) {
            // a clear_command drops the layer, so it is rebuilt for the commands after it
            if (mLayerCanvas == null) {
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params == null || params.width <= 0 || params.height <= 0 || mScale <= 0) {
                    return;
                }
                mLayer = Bitmap.createBitmap(Math.round(params.width / mScale),
                        Math.round(params.height / mScale), Bitmap.Config.ARGB_8888);
                mLayerCanvas = new Canvas(mLayer);
            }
            paint(command, mLayerCanvas);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLayer != null) {
            canvas.save();
            canvas.scale(mScale, mScale);
            canvas.drawBitmap(mLayer, 0, 0, null);
            canvas.restore();
        }
    }
}
