/*
 * Hosts one VHDocumentView2 child that shows the current document page and its drawing steps,
 * sized to fit and centred. paint may be called from any thread and posts to the main looper.
 * There a null step removes the child and resets the tracked state, while a non-null step creates
 * the child if needed, rescales it when the document size changes, loads a new page image when the
 * hash or page changes, and then hands the step to the child. currentHash, currentPage, mDocWidth
 * and mDocHeight remember what is shown, so only changes clear and reload.
 */
package com.pelvador.ops;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;

import org.json.JSONObject;

public class VHDocumentContainer extends RelativeLayout implements IDocumentView {

    private static final String TAG = "VHDocumentContainer";
    VHDocumentView2 mDocView;
    Context mContext = null;
    /**
     * Set in onSizeChanged and 0 until the first layout, in which case calcST keeps a scale of 1.
     */
    int mWidth = 0;
    int mHeight = 0;

    /**
     * -1 at start so the first step always sizes the child; reset to 0 when the child is removed.
     */
    int mDocWidth = -1;
    int mDocHeight = -1;

    private String currentHash = "";

    private int currentPage = -1;
    private LogInfo mLogInfo;


    private Handler mHandler = null;
    protected void init(Context context) {
        mContext = context;
        // A main-looper handler lets paint be called from any thread while every view change
        // happens on the main thread.
        mHandler = new Handler(Looper.getMainLooper());

    }

    public VHDocumentContainer(Context context) {
        super(context);
        init(context);
    }

    public VHDocumentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VHDocumentContainer(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = this.getWidth();
        mHeight = this.getHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    public void paint(final MsgInfo msgInfo) {
        if(msgInfo == null)
            return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MsgInfo.Step step = msgInfo.steps;
                if (step == null)
                {
                    if(mDocView != null)
                    {
                        removeView(mDocView);
                        mDocView = null;
                        currentHash = "";
                        currentPage = -1;

                        mDocWidth = 0;
                        mDocHeight = 0;

                    }
                } else {
                    if(mDocView == null)
                    {
                        mDocView = new VHDocumentView2(mContext);
                        mDocView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        addView(mDocView);
                    }

                    // A step width or height of 0, as VHDocument.initMsg sends, falls back to the
                    // container's size.
                    int docWidth = step.width == 0?mWidth:step.width;
                    int docHeight = step.height == 0?mHeight:step.height;
                    if(docWidth != mDocWidth || docHeight != mDocHeight)
                    {
                        // Existing strokes are cleared on a size change, before the new scale is
                        // applied.
                        mDocView.clearPaint();

                        mDocWidth = docWidth;
                        mDocHeight = docHeight;

                        float scale = calcST();

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (mDocWidth * scale), (int) (mDocHeight * scale));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        mDocView.setLayoutParams(params);
                        mDocView.setScale(scale);
                    }


                    // A new hash or page clears the drawing, loads the page image and reports the
                    // view; step.hash is not null here because onMessage fills it with optString.
                    if(!step.hash.equals(currentHash) || step.currentPage != currentPage)
                    {
                        mDocView.clearPaint();

                        currentHash = step.hash;
                        currentPage = step.currentPage;

                        // For page 3 the URL ends in /<hash>/3.jpg under the SDK host.
                        String url = PelvadorSDK.getInstance().mHost + "/" + currentHash + "/" + currentPage + ".jpg";
                        mDocView.loadImage(url);
                        uploadLogInfo(msgInfo);
                    }

                    // Runs for every step, after any reload, so drawing commands apply to the
                    // current page.
                    mDocView.paint(step);

                }
            }
        });
    }

    @Override
    public void setLogInfo(LogInfo logInfo) {
        mLogInfo = logInfo;
    }

    /**
     * Fits the document inside the container while keeping its aspect ratio: a relatively wider
     * container lets the height set the scale, otherwise the width does. Container 1200x600 and
     * document 800x800 give 2 > 1, so scale 600/800 = 0.75 and a 600x600 child; container 600x1200
     * and document 800x400 give 0.5 < 2, so scale 600/800 = 0.75 and a 600x300 child.
     */
    private float calcST() {
        float scale = 1.0f;

        // Any unknown or non-positive size keeps scale 1.
        if(mDocWidth <= 0 || mDocHeight <= 0 || mWidth <= 0 || mHeight <= 0)
            return scale;

        L.i(TAG,"mDocWidth:"+ mDocWidth + " mDocHeight:" + mDocHeight + " mWidth:" +mWidth + " mHeight:"+mHeight );
        if(mWidth * 1.0 / mHeight > mDocWidth * 1.0 / mDocHeight)
            scale = mHeight * 1.0f / mDocHeight;
        else
            scale = mWidth * 1.0f / mDocWidth;

        return scale;
    }

    private void uploadLogInfo(MsgInfo msgInfo) {
        // Needs log info from setLogInfo and a non-empty docId; steps is non-null here because
        // paint calls this only with a step.
        if (msgInfo == null|| mLogInfo == null || TextUtils.isEmpty(msgInfo.steps.docId))
            return;
        try {
            JSONObject object = new JSONObject();
            object.put("uid",mLogInfo.uid);
            object.put("doc_id",msgInfo.steps.docId);
            object.put("app_id",PelvadorSDK.getInstance().getAPP_ID());
            object.put("vfid",mLogInfo.account_id);
            // Carries the log type, 1 or 2, as set by VHDocument.
            object.put("service_names",mLogInfo.type);
            object.put("view_type",2);
            object.put("pf",5);
            object.put("bu",1);
            object.put("page_number",msgInfo.steps.currentPage);
            object.put("share_times",1);
            // The JSON report is Base64-encoded without line breaks and passed to uploadDocLog.
            String token = Base64.encodeToString(object.toString().getBytes(), Base64.NO_WRAP);
            mLogInfo.uploadDocLog(token);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
