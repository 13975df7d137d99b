/*
 * An ImageView that shows a document page image fetched over HTTP, with annotation commands (pen
 * strokes, text, eraser, clear) drawn on an offscreen ARGB layer above it. The layer is sized in
 * page-content pixels. paint(MsgInfo) is the entry point. It resets on a missing step and rebuilds
 * the layer when the content size changes. When the page identity changes it starts an image
 * download and a log upload. It then replays the step's commands onto the layer and posts a redraw
 * to the main thread. calcST fits the content into the view, and onDraw applies that scale and
 * offset so the layer lines up with the page image.
 */
package com.pelvador.ops;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class VHDocumentView extends ImageView implements IDocumentView {
    private static final String TAG = "VHDocumentView";
    /**
     * Command type names matched by the switch in paint(Command, Canvas); an unknown type draws
     * nothing.
     */
    protected static final String TYPE_PATH = "pen_command";
    protected static final String TYPE_TEXT = "text_command";
    protected static final String TYPE_ERASER = "eraser_command";
    protected static final String TYPE_CLEAR = "clear_command";
    private Context mContext;
    private Handler mHandler;
    private Paint mPaint;// 画笔的属性
    /**
     * Hash and page of the image last requested; "" and -1 mean no page, so the next step always
     * counts as a change.
     */
    private String currentHash = "";
    private int currentPage = -1;
    /**
     * Page size in content pixels taken from the step; 0 means unknown, and then calcST zeroes the
     * transform and clearPaint falls back to the view size.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;

    private Bitmap mBitmap;// 在内存中开辟一块bitmap
    private Canvas mCanvas;// 以bitmap创建的画布
    /**
     * Latest download started by paint; reset to null when it finishes or is cancelled.
     */
    ImageDownloadTask task = null;
    /**
     * Uniform scale and centering offset computed by calcST and applied in onDraw; all zero until
     * a content size is known.
     */
    float scaleX = 0, scaleY = 0, transX = 0, transY = 0;
    private LogInfo mLogInfo;//活跃的日志信息

    public VHDocumentView(Context context) {
        super(context);
        init(context);
    }

    public VHDocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VHDocumentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        // calcST reproduces FIT_CENTER placement, so the layer lands exactly over the page image.
        setScaleType(ScaleType.FIT_CENTER);
        mEraserPaint = new Paint();
        mEraserPaint.setAlpha(0);
        // DST_IN keeps the destination only where the source has alpha, and the source alpha is 0,
        // so eraser strokes make layer pixels transparent and reveal the page image underneath.
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setDither(true);
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        // Eraser width is fixed at 30 content pixels and ignores any command option.
        mEraserPaint.setStrokeWidth(30);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The scale follows the view size too, so a step painted before layout or a resize is
        // placed over the page image once the view has its size.
        calcST();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Translate comes before scale, so a layer point (x, y) appears at (transX + x*scaleX,
        // transY + y*scaleY); with an unknown size the layer is drawn unscaled at the origin.
        boolean isOK = contentWidth > 0 && contentHeight > 0;
        if (isOK) {
            canvas.translate(transX, transY);
            canvas.scale(scaleX, scaleY);//缩放
            L.i(TAG, "onDraw:transX:" + transX + " transY:" + transY + " scaleX:" + scaleX + " scaleY:" + scaleY);
        }
        // paint may replace the layer from another thread, so it is drawn under the same lock.
        synchronized (this) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, mPaint);// 画出绘制好的画
                Log.e(TAG, "width:height"+mBitmap.getWidth()+":"+mBitmap.getHeight());
            }
        }

    }

    @Override
    public void paint(final MsgInfo msgInfo) {
        // A null message returns before the redraw is posted, so nothing changes on screen.
        if (msgInfo == null) {
            return;
        }
        MsgInfo.Step step = msgInfo.steps;
        // A message without a step resets the view: the layer is rebuilt at view size and the page
        // image is removed.
        if (step == null) {
            currentHash = "";
            currentPage = -1;
            contentWidth = 0;
            contentHeight = 0;
            clearPaint();
            setImageBitmap(null);
        } else {
            // A new content size discards earlier strokes, because the layer is recreated at the
            // new size.
            if (step.width != contentWidth || step.height != contentHeight) {
                contentWidth = step.width;
                contentHeight = step.height;
                calcST();
                clearPaint();
            }
            //判断图片已改变
            if (!step.hash.equals(currentHash) || step.currentPage != currentPage) {
                clearPaint();
                currentHash = step.hash;
                currentPage = step.currentPage;
                String url = PelvadorSDK.getInstance().mHost + "/" + currentHash + "/" + currentPage + ".jpg";
                task = new ImageDownloadTask(url);
                task.execute();
                /**
                 * 上传活跃
                 */
                uploadLogInfo(msgInfo);
            }
            // Commands are replayed in list order; eraser and clear act only on what earlier
            // commands already drew.
            if (step.commands != null && step.commands.size() > 0) {
                for (int i = 0; i < step.commands.size(); i++) {
                    paint(step.commands.get(i), mCanvas);
                }
            }
        }
        // Posted to the main looper because invalidate must run on the UI thread and paint may be
        // called from another thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void setLogInfo(LogInfo logInfo) {
        this.mLogInfo = logInfo;
    }


    /**
     * Recycles the old layer before replacing it. When the content size is unknown, the view size
     * is used instead. If that is also zero, mBitmap and mCanvas stay null. Protected so that
     * clear_command and VHDocumentContainer reach the layer of a subclass. Synchronized with
     * onDraw, so a layer is not recycled while the main thread draws it.
     */
    protected synchronized void clearPaint() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
            mCanvas = null;
        }
        // Example: with contentWidth 0 on a 1080-wide view, the layer is 1080 wide.
        int width = contentWidth == 0 ? getWidth() : contentWidth;
        int height = contentHeight == 0 ? getHeight() : contentHeight;

        if ((width == 0) || (height == 0)) {
            return;
        }
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        Log.e(TAG, "CANVAS:"+mCanvas.getWidth()+":"+mCanvas.getHeight());
    }

    /**
     * All commands share mPaint, so colour and width set by one command stay in force for later
     * commands that carry no option.
     */
    protected void paint(MsgInfo.Command command, Canvas canvas) {
        if (command == null) {
            return;
        }
        MsgInfo.Option option = command.opt;
        ArrayList<MsgInfo.Point> points = command.path;
        L.e(TAG, "paint:" + command.type);
        switch (command.type) {
            case TYPE_CLEAR:
                clearPaint();
                break;
            case TYPE_PATH:
                // Without an option, the previous colour and stroke width are reused.
                if (option != null) {
                    if (!TextUtils.isEmpty(option.color)) {
                        // Color.parseColor accepts forms like "#RRGGBB" and throws
                        // IllegalArgumentException for a string it cannot parse.
                        mPaint.setColor(Color.parseColor(option.color));
                    } else {
                        mPaint.setColor(Color.BLACK);
                    }
                    mPaint.setStrokeWidth(option.size);
                }
                if (points != null && points.size() > 0) {
                    // Three or fewer points count as a tap and are drawn as a filled dot of
                    // diameter option.size, or the current stroke width without options. The
                    // shared paint is switched back to STROKE afterwards.
                    if (points.size() <= 3) {// 只点了一下屏幕
                        mPaint.setStyle(Paint.Style.FILL);
                        // Example: option.size 10 gives a dot of radius 5 centred on the first
                        // point.
                        canvas.drawCircle((float) points.get(0).x, (float) points.get(0).y, (option != null ? option.size : (int) mPaint.getStrokeWidth()) / 2, mPaint);
                        mPaint.setStyle(Paint.Style.STROKE);
                    } else {
                        Path path = new Path();
                        // Builds a polyline: move to the first point, then a straight segment to
                        // each following point.
                        for (int j = 0; j < points.size(); j++) {
                            if (j == 0) {
                                path.moveTo((float) points.get(j).x, (float) points.get(j).y);
                            } else {
                                path.lineTo((float) points.get(j).x, (float) points.get(j).y);
                            }
                        }
                        // The round cap stays set on the shared paint for later strokes.
                        mPaint.setStrokeCap(Paint.Cap.ROUND);
                        canvas.drawPath(path, mPaint);
                    }
                }
                break;
            case TYPE_TEXT:// 文字是以（x，y）为起点绘制
                // Only the first point is used; drawText treats it as the left end of the text
                // baseline, with option.size as both text size and stroke width.
                if (option != null && points != null) {
                    if (!TextUtils.isEmpty(option.color)) {
                        mPaint.setColor(Color.parseColor(option.color));
                    } else {
                        mPaint.setColor(Color.BLACK);
                    }
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setStrokeWidth(option.size);
                    mPaint.setTextSize(option.size);
                    canvas.drawText(option.content, (float) points.get(0).x, (float) points.get(0).y, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                }
                break;
            case TYPE_ERASER:
                if (points != null && points.size() > 0) {
                    Path path = new Path();
                    // Same polyline as a pen stroke, but drawn with the clearing eraser paint.
                    for (int j = 0; j < points.size(); j++) {
                        if (j == 0) {
                            path.moveTo((float) points.get(j).x, (float) points.get(j).y);
                        } else {
                            path.lineTo((float) points.get(j).x, (float) points.get(j).y);
                        }
                    }
                    canvas.drawPath(path, mEraserPaint);
                }
                break;
        }
    }

    /**
     * 计算缩放尺寸
     */
    private void calcST() {
        // Example: for a 1000x500 view and 800x600 content, the view is relatively wider (2.0 >
        // 1.33), so the height binds: scale = 500/600 ≈ 0.833, transX = (1000 − 666.7)/2 ≈ 166.7,
        // transY = 0. In the other branch the width binds and the page is centred vertically.
        boolean isOK = contentWidth > 0 && contentHeight > 0;
        if (isOK) {
            int vwidth = getWidth();
            int vheight = getHeight();
            L.i(TAG, "view.width:" + vwidth + " view.height:" + vheight + "drawable.width:" + contentWidth + "drawable.height:" + contentHeight);
            if (vwidth * 1.0 / vheight > contentWidth * 1.0 / contentHeight) {
                scaleX = scaleY = vheight * 1.0F / contentHeight;
                transX = (vwidth - contentWidth * scaleX) * 0.5F;
                transY = 0;
            } else {
                scaleX = scaleY = vwidth * 1.0F / contentWidth;
                transX = 0;
                transY = (vheight - contentHeight * scaleY) * 0.5F;
            }
        } else {
            scaleX = scaleY = transX = transY = 0;
        }
        L.i(TAG, "scaleX:" + scaleX + " scaleY:" + scaleY + "transX:" + transX + "transY:" + transY);
    }

    private Paint mEraserPaint;

    /**
     * Fetches one page image on a background thread with the SDK's shared OkHttp client. The
     * result arrives on the main thread, where it becomes the ImageView drawable beneath the
     * annotation layer.
     */
    class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String imageURL;

        ImageDownloadTask(String imageURL) {
            this.imageURL = imageURL;
            L.e(TAG, "url->" + imageURL);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                Request request = new Request.Builder().url(imageURL).build();
                Response response = VHAPI.getOkHttpClient().newCall(request).execute();
                InputStream is = response.body().byteStream();
                // decodeStream returns null for data it cannot decode, and an IOException also
                // leaves the result null.
                bitmap = BitmapFactory.decodeStream(is);
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            task = null;
            // A null result clears the page image, while the annotation layer stays.
            setImageBitmap(result);
            invalidate();
        }

        @Override
        protected void onCancelled() {
            task = null;
        }
    }

    /**
     * 上传活跃
     */
    private void uploadLogInfo(MsgInfo msgInfo) {
        // Skipped until setLogInfo has supplied log info, and when the step has no document id.
        if (msgInfo == null || mLogInfo == null || TextUtils.isEmpty(msgInfo.steps.docId)) {
            return;
        }
        try {
            JSONObject paramBody = new JSONObject();
            paramBody.put("uid", mLogInfo.uid);
            paramBody.put("doc_id", msgInfo.steps.docId);
            paramBody.put("app_id", PelvadorSDK.getInstance().getAPP_ID());
            paramBody.put("vfid", mLogInfo.account_id);
            paramBody.put("service_names", mLogInfo.type);
            paramBody.put("view_type", 2);
            paramBody.put("pf", 5);
            paramBody.put("bu", 1);
            paramBody.put("page_number", msgInfo.steps.currentPage);
            paramBody.put("share_times", 1);

            // The JSON record is Base64-encoded without line breaks before being handed to
            // uploadDocLog.
            String encodeString = Base64.encodeToString(paramBody.toString().getBytes(), Base64.NO_WRAP);
            mLogInfo.uploadDocLog(encodeString);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
