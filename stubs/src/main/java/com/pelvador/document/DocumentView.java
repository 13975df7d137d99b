// Stand-in for the maker's document and whiteboard renderer (com.pelvador.document.DocumentView):
// the renderer is not rebuilt. This plain View shows its background colour, keeps the state it is
// given, and sends the events VHOPS listens for: 1 once after init, 4 when a page opens or turns,
// 6 for a local edit (a finger stroke, undo, redo) while editable.
package com.pelvador.document;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.pelvador.framework.logger.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DocumentView extends View {
    private static final String TAG = "DocumentView";

    public interface EventListener {
        void onEvent(int eventCode, String eventMsg);
    }

    private final List<EventListener> mListeners = new ArrayList<>();
    private final List<String> mOperations = new ArrayList<>();
    private final List<JSONObject> mUndo = new ArrayList<>();
    private final List<JSONObject> mRedo = new ArrayList<>();
    private JSONArray mStroke;
    private String mId = "";
    private String mType = "";
    private String mDocId = "";
    private String mHash = "";
    private int mPage = 0;
    private String mAllPageData;
    private String mWatermark;
    private boolean mEditable = false;
    private boolean mIsVod = false;
    private String mVodData;
    private double mVodTime = -1;
    private boolean mDestroyed = false;

    public DocumentView(Context context) {
        super(context);
    }

    public void init(String id, String initOpts) {
        mId = id;
        try {
            JSONObject basic = new JSONObject(initOpts).optJSONObject("basic");
            if (basic != null) {
                setBackgroundColor(Color.parseColor(basic.optString("backgroundColor", "#ffffff")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            L.e(TAG, "init: " + e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    send(1, "");
                }
            }
        });
    }

    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void createBoard(String userId) {
        mType = "board";
    }

    public void createDocument(String userId, String docId) {
        mType = "document";
        mDocId = docId;
    }

    public String getType() {
        return mType;
    }

    public String getDocId() {
        return mDocId;
    }

    /**
     * Opens the document at data's show_page.
     */
    public void setDoc(String hash, String data) {
        mHash = hash;
        try {
            turnTo(new JSONObject(data).optInt("show_page"), true);
        } catch (JSONException e) {
            L.e(TAG, "setDoc: " + e.getMessage());
        }
    }

    /**
     * Applies an operation; one that names another currentPage turns the page.
     */
    public void doodle(String data) {
        mOperations.add(data);
        try {
            JSONObject operation = new JSONObject(data);
            if (operation.has("currentPage")) {
                turnTo(operation.optInt("currentPage"), false);
            }
        } catch (JSONException e) {
            L.e(TAG, "doodle: " + e.getMessage());
        }
    }

    public void setAllPageData(String data) {
        mAllPageData = data;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void undo() {
        move(mUndo, mRedo, "undo");
    }

    public void redo() {
        move(mRedo, mUndo, "redo");
    }

    public void resetUndoManagerData() {
        mUndo.clear();
        mRedo.clear();
    }

    public void setIsVod(boolean isVod) {
        mIsVod = isVod;
    }

    public void vodData(String data) {
        mVodData = data;
    }

    /**
     * @param time the playback position in seconds
     */
    public void vodTime(double time) {
        mVodTime = time;
    }

    public void setWatermark(String watermark) {
        mWatermark = watermark;
    }

    public void destroy() {
        mDestroyed = true;
        mListeners.clear();
        mOperations.clear();
        resetUndoManagerData();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEditable) {
            return super.onTouchEvent(event);
        }
        try {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mStroke = new JSONArray();
            }
            if (mStroke != null) {
                mStroke.put(new JSONArray().put(event.getX()).put(event.getY()));
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP && mStroke != null) {
                JSONObject command = new JSONObject().put("type", "pen").put("path", mStroke);
                mStroke = null;
                mUndo.add(command);
                mRedo.clear();
                sendOperation(command);
            }
        } catch (JSONException e) {
            L.e(TAG, "stroke: " + e.getMessage());
        }
        return true;
    }

    private void move(List<JSONObject> from, List<JSONObject> to, String type) {
        if (from.isEmpty()) {
            return;
        }
        to.add(from.remove(from.size() - 1));
        try {
            sendOperation(new JSONObject().put("type", type));
        } catch (JSONException e) {
            L.e(TAG, type + ": " + e.getMessage());
        }
    }

    private void sendOperation(JSONObject command) throws JSONException {
        if (mEditable) {
            send(6, new JSONObject().put("cid", mId).put("command", new JSONArray().put(command)).toString());
        }
    }

    private void turnTo(int page, boolean open) {
        if (!open && page == mPage) {
            return;
        }
        mPage = page;
        send(4, "{\"type\":\"pageChange\",\"slideIndex\":" + page + "}");
    }

    private void send(int eventCode, String eventMsg) {
        for (EventListener listener : new ArrayList<>(mListeners)) {
            listener.onEvent(eventCode, eventMsg);
        }
    }
}
