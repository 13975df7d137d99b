/*
 * Keeps DocumentView containers, documents and whiteboards keyed by cid, in step with a shared
 * room. Local edits become JSON operation messages sent through VHOPSApi, while onMessage applies
 * incoming service_document messages by creating, activating, destroying or drawing on views. In
 * live mode the constructor restores the last watched containers and getDocInfo fills documents;
 * in playback setCue_point loads a cue file, parseFile buckets its events and seekto replays each
 * time window. viewMap, activeCid, editAble and switchStatus are shared by these paths, and
 * listener receives their events and errors. Static helpers check and upload document files.
 */
package com.pelvador.ops;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvador.document.DocumentView;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.framework.utils.FileUtil;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.logmanager.VLog;
import com.pelvador.message.ConnectServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IVHService, whose onMessage and onConnectStateChanged overrides are the entry points
 * for room traffic; join and leave pass this object to PelvadorSDK.
 */
public class VHOPS implements IVHService {
    private final static String TAG = "VHDocument";
    /**
     * mMode is set to one of these by the constructors; only MODE_STREAM is ever tested, and it
     * gates the replay of pageData, the conversion-status check in the list-based createDocument
     * and resetWatchInfo.
     */
    private static final int MODE_STREAM = 1;//直播模式
    private static final int MODE_RECORD = 2;//回放模式
    private String mChannelId = "";
    private String mRoomId = "";
    private String mRecordId = "";
    private String mAccessToken = "";
    private String mDocId = "";

    /**
     * Failure codes given to DocUploadCallback.onFailure by upload: ERROR_TYPE when the file
     * extension is not in documentExt, ERROR_OUT_LIMIT when the file is larger than
     * documentMaxSize.
     */
    private static final int ERROR_TYPE = 590000;
    private static final int ERROR_OUT_LIMIT = 590001;
    private int mMode = -1;
    private PelvadorConnectService.OnConnectStateChangedListener mOnConnectChangedListener;
    /**
     * When true the live constructor requests the last watched documents; the playback constructor
     * leaves it at its default.
     */
    private boolean isLoadLastDoc = true;

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    private Context context;
    /**
     * Every live container keyed by its cid, such as document-1a2b3c4d; the create methods add
     * entries and destroy removes them.
     */
    private HashMap<String, DocumentView> viewMap = new HashMap<>();
    /**
     * Copied into every outgoing message as the boolean switch flag; MyWatchInfoCallback
     * overwrites it from switch_status, and switchOn and switchOff set it locally before the
     * server has confirmed.
     */
    private int switchStatus = 1;//是否开启同步0：关闭，1：开启
    /**
     * Main-thread handler used to move OkHttp callbacks and incoming messages onto the UI thread
     * before views are built or listener is called.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Id of the container currently shown; while it is empty or names no entry in viewMap,
     * getActiveView returns null and undo, redo and resetUndoManagerData do nothing.
     */
    private String activeCid = "";
    private EventListener listener;
    /**
     * When true local drawing is sent out and create, active, destroy and switch operations are
     * broadcast; when false this object only applies what others send.
     */
    private boolean editAble = false;
    /**
     * Playback cue points grouped by operation. getFile refills it in the order switch, create,
     * active, destroy, ready, and since the map keeps insertion order, seekto handles switches
     * first and creates before actives and destroys within one seek.
     */
    private LinkedHashMap<String, List<DocInfo>> dataMap = new LinkedHashMap<>();
    /**
     * Whole cue-point file text as left by parseFile; every playback view receives it through
     * vodData. The listeners' local dataStr variables are different values that shadow it.
     */
    private String dataStr = "";
    public static String TYPE_VODDocInited = "VodDocInited";
    public static String TYPE_CREATE = "create";
    public static String TYPE_DESTROY = "destroy";
    public static String TYPE_ACTIVE = "active";
    public static String TYPE_SWITCHOFF = "switchoff";
    public static String TYPE_SWITCHON = "switchon";
    private static String TYPE_SWITCH = "switch";
    public static String TYPE_RESET = "reset";
    public static String KEY_OPERATE = "operate";
    public static String KEY_READY = "ready";
    public static final int ERROR_CONNECT = -1;
    public static final int ERROR_DOC_INFO = 101;//加文档列表出错
    public static final int ERROR_SEND = 201;//发数据
    public static final int ERROR_DOC_EXCEPTION = 301;//文档转换信息
    /**
     * Start of the next playback replay window, in the units of seekto's time; seekto moves it to
     * the end of each window and seekTo resets it to 0.
     */
    private long curPosition = 0;
    /**
     * Switch state last reported to listener during playback, so seekto only emits switchon or
     * switchoff when the state actually changes.
     */
    private String switchType = TYPE_SWITCHOFF;//默认是关

    /**
     * Milliseconds each onMessage runnable waits on the main handler before it is parsed; 0 runs
     * it on the next loop pass.
     */
    private int dealTime = 0;//文档延时器  默认不加延时

    /**
     * 禁画板模式 传文档创建板子的时候使用  视频回放的时候需要
     */
    private double createWidth = 800.0;
    /**
     * createWidth and createHeight are written into every operation message as cw, ch, width and
     * height; addView replaces them with its arguments before building the create message.
     */
    private double createHeight = 600.0;
    private String createColor = "#ffffff";//创建画板时的背景颜色  默认为白色
    /**
     * Set by addView for documents only; the views themselves take their document id from the
     * message data.
     */
    private String docId = "";//创建时使用


    private WatermarkOption mWatermarkOption = null;//水印

    /**
     * Set only by parseFile once the cue file is parsed; seekto returns immediately until then, so
     * seeks before the download finishes do nothing.
     */
    public boolean isVodDocInited = false;//表示VOD文档库已加载完成

    /**
     * Passed as the first argument of VHOPSApi.uploadLog by uploadLogInfo.
     */
    public static final String DOC_K = "262001";


    /**
     * @param context
     * @param channelId
     * @param roomid
     * @param accessToken
     * @param isLoadLastDoc 是否加载上一次文档
     */
    public VHOPS(Context context, String channelId, String roomid, String accessToken, boolean isLoadLastDoc) {
        // Live-mode setup: the fields are assigned before trackInitEvent so the init report
        // includes roomId and channelId, and only then is the asynchronous watch-doc request
        // started, whose callback rebuilds the containers.
        this.context = context;
        mChannelId = channelId;
        mRoomId = roomid;
        mAccessToken = accessToken;
        this.isLoadLastDoc = isLoadLastDoc;
        mMode = MODE_STREAM;
        // vtype is later sent as service_names by uploadLogInfo; it is 1 here and 2 in the
        // playback constructor.
        LogInfo.getInstance().vtype = 1;
        trackInitEvent();
        if (this.isLoadLastDoc) {
            //新开或者连续直播尝试获取最后一个文档信息
            VHOPSApi.getWatchDoc(channelId, accessToken, new MyWatchInfoCallback());
        }
    }

    public VHOPS(Context context, String channelId, String roomid, String accessToken) {
        this(context, channelId, roomid, accessToken, true);
    }

    /**
     * 重置画笔信息，清除上次画笔。
     */
    public void resetWatchInfo() {
        // Nothing is sent in playback or when this client may not edit; the call passes a null
        // callback, so its result is not observed.
        if (editAble && mMode == MODE_STREAM) {
            VHOPSApi.resetWatchInfo(mChannelId, mAccessToken, null);
        }
    }

    public VHOPS(String accessToken, Context context, String recordId, String channelid) {
        // Playback setup: no room id is kept and no watch-doc request is made.
        this.context = context;
        mRecordId = recordId;
        mMode = MODE_RECORD;
        mAccessToken = accessToken;
        // An empty channelid falls back to the record id, e.g. arguments ("tok", ctx, "rec1", "")
        // give mChannelId "rec1".
        if (TextUtils.isEmpty(channelid)) {
            mChannelId = recordId;
        } else {
            mChannelId = channelid;
        }
        LogInfo.getInstance().vtype = 2;
        trackInitEvent();
    }

    public void setDealTime(int dealTime) {
        this.dealTime = dealTime;
    }

    //创建文档对象
    private void createBoard(final String id, final JSONObject data) {
        // Called from MyWatchInfoCallback on the OkHttp thread, so the board is built on the main
        // thread; the view's listener then completes setup when the view reports code 1.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final DocumentView board = new DocumentView(context);
                if (null != mWatermarkOption) {
                    board.setWatermark(mWatermarkOption.toJson());
                }
                // init receives the options built by getInitOpts from the list entry's
                // backgroundColor, cw and ch.
                board.init(id, getInitOpts(data));
                viewMap.put(id, board);

                if (listener != null) {
                    listener.onEvent(KEY_OPERATE, TYPE_CREATE, id);
                }
                board.addListener(new DocumentView.EventListener() {
                    @Override
                    public void onEvent(int eventCode, String eventMsg) {
                        switch (eventCode) {
                            // On code 1 the board is given the current user id, and listener hears
                            // TYPE_ACTIVE only when this cid equals activeCid at that moment,
                            // which MyWatchInfoCallback sets from the entry marked active.
                            case 1:
                                board.createBoard(PelvadorSDK.getInstance().getmUserId());
                                if (listener != null && id.equals(activeCid)) {
                                    listener.onEvent(KEY_OPERATE, TYPE_ACTIVE, id);
                                }
                                if (mMode == MODE_STREAM) {
                                    // In live mode the stored strokes in pageData, when there
                                    // are any, are replayed onto the fresh board one page object
                                    // at a time.
                                    JSONArray pageData = data.optJSONArray("pageData");
                                    for (int i = 0; pageData != null && i < pageData.length(); i++) {
                                        JSONObject jObj = pageData.optJSONObject(i);
                                        board.doodle(jObj.toString());
                                    }
                                }
                                board.setEditable(editAble);
                                break;
                            // Code 6 carries a local edit: it is forwarded only while the board is
                            // editable, tagged with an empty docId, the android platform and the
                            // current switch flag.
                            case 6:
                                if (!board.isEditable()) return;
                                try {
                                    JSONObject object = new JSONObject(eventMsg);
                                    object.put("docId", "");
                                    object.put("pf", "android");
                                    object.put("switch", switchStatus == 1);
                                    String dataStr = object.toString();
                                    VLog.d(TAG, "操作数据回调：" + dataStr);
                                    VHOPSApi.sendDocumentMsg(object.toString(), mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                });
            }
        });

    }

    /**
     * Document counterpart of the list-based createBoard: it posts to the main thread, reports the
     * creation to listener and LogReporter, then on code 1 decides whether the stored document can
     * be shown.
     */
    private void createDocument(final String cid, final JSONObject data) {
        final String docId = data.optString("docId");
        handler.post(new Runnable() {
            @Override
            public void run() {
                final DocumentView ppt = new DocumentView(context);
                if (null != mWatermarkOption) {
                    ppt.setWatermark(mWatermarkOption.toJson());
                }
                ppt.init(cid, getInitOpts(data));
                viewMap.put(cid, ppt);
                trackCreateEvent(docId);
                if (listener != null) {
                    listener.onEvent(KEY_OPERATE, TYPE_CREATE, cid);
                }
                ppt.addListener(new DocumentView.EventListener() {
                    @Override
                    public void onEvent(int eventCode, String eventMsg) {
                        switch (eventCode) {
                            case 1:
                                ppt.createDocument(PelvadorSDK.getInstance().getmUserId(), docId);
                                //不要判断switch状态，无论是否开启同步  都要激活第一个文档
                                if (listener != null && cid.equals(activeCid)) {
                                    listener.onEvent(KEY_OPERATE, TYPE_ACTIVE, cid);
                                }

                                // Only live mode checks conversion; when doc_type is 0 the two
                                // status fields decide it. Example: status_jpeg 200 and status 500
                                // give doc_type 2 with text "jpeg文档转换成功 H5文档转换失败"; status 200
                                // always yields doc_type 1 because it is checked second.
                                if (mMode == MODE_STREAM) {
                                    String docErrStr = "";
                                    int doc_type = data.optInt("doc_type");
                                    if (doc_type == 0) {
                                        int status = data.optInt("status");
                                        int status_jpeg = data.optInt("status_jpeg");
                                        switch (status_jpeg) {
                                            case 0:
                                                docErrStr = "jpeg文档待转换";
                                                break;
                                            case 100:
                                                docErrStr = "jpeg文档转换中";
                                                break;
                                            case 200:
                                                docErrStr = "jpeg文档转换成功";
                                                doc_type = 2;
                                                break;
                                            case 500:
                                                docErrStr = "jpeg文档转换失败";
                                                break;
                                        }
                                        switch (status) {
                                            case 0:
                                                docErrStr = docErrStr + " H5文档待转换";
                                                break;
                                            case 100:
                                                docErrStr = docErrStr + " H5文档转换中";
                                                break;
                                            case 200:
                                                docErrStr = docErrStr + " H5文档转换成功";
                                                doc_type = 1;
                                                break;
                                            case 500:
                                                docErrStr = docErrStr + " H5文档转换失败";
                                                break;
                                        }
                                    }
                                    // A positive doc_type loads the document from the list entry
                                    // itself using its hash; otherwise listener gets
                                    // ERROR_DOC_EXCEPTION with the combined status text, e.g.
                                    // "jpeg文档转换中 H5文档转换中", which is empty when neither status
                                    // value matched.
                                    if (doc_type > 0) {
                                        final String hash = data.optString("hash");
                                        ppt.setDoc(hash, data.toString());
                                    } else {
                                        if (listener != null) {
                                            final String finalDocErrStr = docErrStr;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onError(ERROR_DOC_EXCEPTION, 0, finalDocErrStr);
                                                }
                                            });
                                        }

                                    }
                                }

                                ppt.setEditable(editAble);
                                break;
                            // Code 4 messages whose type is pageChange are reported through
                            // uploadLogInfo with this document's id; other types and unparsable
                            // text are ignored.
                            case 4:
                                try {
                                    JSONObject obj = new JSONObject(eventMsg);
                                    String type = obj.optString("type");
                                    if (type.equals("pageChange")) {
                                        uploadLogInfo(docId, obj);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 6:
                                //判断当前文档是否可以编辑 如果不能编辑  不是往外发
                                if (!ppt.isEditable()) return;
                                try {
                                    JSONObject object = new JSONObject(eventMsg);
                                    // Unlike boards, outgoing edits here are tagged with the docId
                                    // read from the list entry.
                                    object.put("docId", docId);
                                    object.put("pf", "android");
                                    object.put("switch", switchStatus == 1);
                                    String dataStr = object.toString();
                                    VLog.d(TAG, "操作数据回调：" + dataStr);
                                    VHOPSApi.sendDocumentMsg(object.toString(), mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds a board on the calling thread, unlike the two-argument form; its callers here are
     * addView, the onMessage runnable and seekto. With needActive the board becomes active once it
     * reports code 1, and an editor also broadcasts that activation.
     */
    private void createBoard(final String cid, final JSONObject data, final boolean needActive) {
        final DocumentView board = new DocumentView(context);
        if (null != mWatermarkOption) {
            board.setWatermark(mWatermarkOption.toJson());
        }
        board.init(cid, getInitOpts(data));
        viewMap.put(cid, board);
        if (listener != null) {
            listener.onEvent(KEY_OPERATE, TYPE_CREATE, cid);
        }
        board.addListener(new DocumentView.EventListener() {
            @Override
            public void onEvent(int eventCode, String eventMsg) {
                switch (eventCode) {
                    case 1:
                        board.createBoard(PelvadorSDK.getInstance().getmUserId());

                        if (needActive) {
                            activeCid = cid;
                            if (listener != null) {
                                listener.onEvent(KEY_OPERATE, TYPE_ACTIVE, cid);
                            }
                            if (editAble) {
                                // For a board the second argument is its background color.
                                VHOPSApi.sendDocumentMsg(getOperateContent("board", createColor, cid, KEY_OPERATE, TYPE_ACTIVE), mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
                            }
                        }
                        // In playback the board is switched to VOD mode and given the whole cue
                        // file; the vodTime calls from seekto then move it through time.
                        if (isVod) {
                            board.setIsVod(true);
                            board.vodData(dataStr);
                        }
                        board.setEditable(editAble);
                        break;
                    case 6:
                        //判断当前文档是否可以编辑 如果不能编辑  不是往外发
                        if (!board.isEditable()) return;
                        try {
                            JSONObject object = new JSONObject(eventMsg);
                            object.put("docId", "");
                            object.put("pf", "android");
                            object.put("switch", switchStatus == 1);
                            String dataStr = object.toString();
                            VLog.d(TAG, "操作数据回调：" + dataStr);
                            VHOPSApi.sendDocumentMsg(object.toString(), mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    private void createDocument(final String cid, final JSONObject data, final boolean needActive) {
        // Document counterpart of the three-argument createBoard, with the same activation rule,
        // plus loading of the document itself once the view reports code 1.
        final DocumentView ppt = new DocumentView(context);
        if (null != mWatermarkOption) {
            ppt.setWatermark(mWatermarkOption.toJson());
        }
        final String docId = data.optString("docId");
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // createColor must hold a value such as #ffffff whenever a document is created.
        ppt.setBackgroundColor(Color.parseColor(createColor));
        ppt.init(cid, getInitOpts(data));
        viewMap.put(cid, ppt);
        trackCreateEvent(docId);
        if (listener != null) {
            listener.onEvent(KEY_OPERATE, TYPE_CREATE, cid);
        }
        ppt.addListener(new DocumentView.EventListener() {
            @Override
            public void onEvent(int eventCode, String eventMsg) {
                switch (eventCode) {
                    case 1:
                        ppt.createDocument(PelvadorSDK.getInstance().getmUserId(), docId);

                        if (needActive) {
                            activeCid = cid;
                            if (listener != null) {
                                listener.onEvent(KEY_OPERATE, TYPE_ACTIVE, cid);
                            }

                            if (editAble) {
                                VHOPSApi.sendDocumentMsg(getOperateContent("document", docId, cid, KEY_OPERATE, TYPE_ACTIVE), mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
                            }
                        }

                        // Playback views get the cue file; live views request document details
                        // through getDocInfo, whose MyDocCallback finds this view by cid and calls
                        // setDoc. An empty docId leaves the live view without a document.
                        if (isVod) {
                            ppt.setIsVod(true);
                            ppt.vodData(dataStr);
                        } else {
                            if (!TextUtils.isEmpty(docId)) {
                                getDocInfo(cid, docId);
                            }
                        }
                        ppt.setEditable(editAble);
                        break;
                    case 4:
                        try {
                            JSONObject obj = new JSONObject(eventMsg);
                            String type = obj.optString("type");
                            if (type.equals("pageChange")) {
                                uploadLogInfo(docId, obj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        //判断当前文档是否可以编辑 如果不能编辑  不是往外发
                        if (!ppt.isEditable()) return;
                        try {
                            JSONObject object = new JSONObject(eventMsg);
                            // Outgoing edits take the id from the view itself rather than the
                            // docId captured at creation.
                            object.put("docId", ppt.getDocId());
                            object.put("pf", "android");
                            object.put("switch", switchStatus == 1);
                            String dataStr = object.toString();
                            VLog.d(TAG, "操作数据回调：" + dataStr);
                            VHOPSApi.sendDocumentMsg(object.toString(), mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Only affects containers created later and the background field of messages built later.
     */
    public void setBackgroundColor(String color) {
        createColor = color;
    }

    /**
     * @param type 类型 document  board
     * @param docId 文档id
     * @param cw    宽
     * @param ch    高
     */
    public void addView(String type, String docId, double cw, double ch) {
        // Creates the view locally first, then, for an editor, broadcasts the same create message
        // so other clients build a matching container. Example: addView("board", "#000000", 800,
        // 600) yields a cid of board- plus eight UUID characters, a message whose command data has
        // backgroundColor #000000 and is_board 2, and createColor #000000.
        try {
            String cid = createCid(type);
            // The size must be stored before getOperateContent runs, because it reads createWidth
            // and createHeight.
            createWidth = cw;
            createHeight = ch;
            String dataStr = getOperateContent(type, docId, cid, KEY_OPERATE, TYPE_CREATE);
            JSONObject data = new JSONObject(dataStr);
            // A type other than document or board creates nothing locally but is still broadcast
            // when editable.
            switch (type) {
                case "document":
                    this.docId = docId;
                    createDocument(cid, data, true);
                    break;
                case "board":
                    if (!TextUtils.isEmpty(docId)) {//docId作为颜色参数传入
                        createColor = docId;
                    }
                    createBoard(cid, data, true);
                    break;
            }

            if (editAble) {
                VHOPSApi.sendDocumentMsg(dataStr, mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deleteView(String cid) {
        // The type must be read before destroy removes the view, since getDocTypeByCid returns an
        // empty string afterwards. An unknown cid still sends a destroy with an empty type, which
        // leaves out is_board.
        String docType = getDocTypeByCid(cid);
        destroy(cid);
        if (editAble) {
            VHOPSApi.sendDocumentMsg(getOperateContent(docType, "", cid, KEY_OPERATE, TYPE_DESTROY), mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
        }
    }

    public boolean activeView(String cid) {
        // Returns false for an unknown cid or the one already active, so repeated calls neither
        // notify listener nor resend. On success the view's undo history is cleared after the
        // activation is announced.
        if (viewMap.containsKey(cid) && !cid.equals(activeCid)) {

            activeCid = cid;
            DocumentView view = viewMap.get(cid);
            String docType = view.getType();
            view.setEditable(editAble);
            if (listener != null) {
                listener.onEvent(KEY_OPERATE, TYPE_ACTIVE, cid);
            }
            if (editAble) {
                VHOPSApi.sendDocumentMsg(getOperateContent(docType, "", cid, KEY_OPERATE, TYPE_ACTIVE), mAccessToken, mChannelId, mRoomId, new SendMsgCallback());
            }

            view.resetUndoManagerData();
            return true;
        }
        return false;
    }

    /**
     * The local flag changes at once, but listener hears switchoff only after the server answers
     * with code 200 through SendMsgCallback(TYPE_SWITCHOFF). Non-editors cannot switch; switchOn
     * mirrors this.
     */
    public void switchOff() {
        if (editAble) {
            switchStatus = 0;
            VHOPSApi.sendDocumentMsg(getOperateContent("", "", "", KEY_OPERATE, TYPE_SWITCHOFF), mAccessToken, mChannelId, mRoomId, new SendMsgCallback(TYPE_SWITCHOFF));
        }
    }

    public void switchOn() {
        if (editAble) {
            switchStatus = 1;
            VHOPSApi.sendDocumentMsg(getOperateContent("", "", "", KEY_OPERATE, TYPE_SWITCHON), mAccessToken, mChannelId, mRoomId, new SendMsgCallback(TYPE_SWITCHON));
        }
    }

    public void undo() {
        // Undo, redo and history reset act on the active view only and do nothing without one.
        DocumentView activeView = getActiveView();
        if (null != activeView) {
            activeView.undo();
        }
    }

    public void redo() {
        DocumentView activeView = getActiveView();
        if (null != activeView) {
            activeView.redo();
        }
    }

    public void resetUndoManagerData() {
        DocumentView activeView = getActiveView();
        if (null != activeView) {
            activeView.resetUndoManagerData();
        }
    }

    private String getOperateContent(String docType, String docId, String cid, String eventType, String operateType) {
        // Builds one operation message holding a single command. For a board the docId argument
        // becomes the command data's backgroundColor and the top-level docId is empty; for a
        // document it is the top-level docId and the background is createColor. Example:
        // ("document", "d1", "document-ab12cd34", "operate", "active") gives docId d1, is_board 1
        // and type and op active.
        JSONObject obj = new JSONObject();
        try {
            obj.put("hash", "");
            // The current time in milliseconds serves as both uniqueID and stamp, so two messages
            // built in the same millisecond share them.
            obj.put("uniqueID", System.currentTimeMillis());
            obj.put("currentPage", 0);
            obj.put("page", 0);
            obj.put("step", 0);
            obj.put("cw", createWidth);
            obj.put("ch", createHeight);
            obj.put("width", createWidth);
            obj.put("height", createHeight);
            obj.put("cid", cid);
            obj.put("ext", "");
            obj.put("version", "3.0.0");
            obj.put("doc_type", 2);
            obj.put("flipOver", 0);
            if (docType.equals("document")) {
                obj.put("docId", docId);
            } else {
                obj.put("docId", "");
            }
            obj.put("switch", switchStatus == 1);
            obj.put("pf", "android");
            JSONArray commandArray = new JSONArray();
            JSONObject command = new JSONObject();
            command.put("type", operateType);
            command.put("stamp", System.currentTimeMillis());
            command.put("event", eventType);
            command.put("op", operateType);
            // is_board is left out when docType is empty, as in switch messages and destroys of
            // unknown cids; onMessage then reads it as 0 through optInt.
            if (!TextUtils.isEmpty(docType)) {
                command.put("is_board", docType.equals("board") ? 2 : 1);
            }
            JSONObject data = new JSONObject();
            data.put("id", cid);
            data.put("width", createWidth);
            data.put("height", createHeight);
            data.put("type", docType);
            if (docType.equals("board")) {
                data.put("backgroundColor", docId);
            } else {
                data.put("backgroundColor", createColor);
            }

            command.put("data", data);
            commandArray.put(command);

            obj.put("command", commandArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Applies to all existing views right away; views created later read editAble when they report
     * code 1.
     */
    public void setEditable(boolean editAble) {
        this.editAble = editAble;
        Iterator<Map.Entry<String, DocumentView>> iterator = viewMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DocumentView> entry = iterator.next();
            entry.getValue().setEditable(editAble);
        }
    }

    public boolean isEditAble() {
        return editAble;
    }

    public void setWatermark(WatermarkOption watermark) {
        mWatermarkOption = watermark;
    }

    private void destroy(String id) {
        // Calls the view's own destroy before removing it; an unknown id is ignored. activeCid is
        // not reset, so destroying the active view leaves getActiveView returning null.
        if (viewMap.containsKey(id)) {
            DocumentView documentView = viewMap.get(id);
            documentView.destroy();
            viewMap.remove(id);
        }
    }

    public DocumentView getViewByCid(String cid) {
        if (viewMap.containsKey(cid)) {
            return viewMap.get(cid);
        }
        return null;
    }

    /**
     * Empty string for an unknown cid.
     */
    private String getDocTypeByCid(String cid) {
        DocumentView targetDoc = getViewByCid(cid);
        if (null != targetDoc) {
            return targetDoc.getType();
        }
        return "";
    }

    public DocumentView getActiveView() {
        if (null != viewMap && viewMap.containsKey(activeCid)) {
            return viewMap.get(activeCid);
        } else {
            return null;
        }
    }

    public String getActiveCid() {
        return activeCid;
    }

    /**
     * Returns the internal map itself, so changes made by the caller change this object's
     * containers.
     */
    public HashMap<String, DocumentView> getContainerInfo() {
        return viewMap;
    }

    public void resetContainerInfo() {
        // Only empties the map; the views are not destroyed here.
        viewMap.clear();
    }

    /**
     * 设置activeCid对应的容器文档。
     *
     * @param documentid 对应的新文档ID
     * @deprecated
     */
    @Deprecated
    public void setDoc(String documentid) {
        // Loads a document into the active container; with no active cid, MyDocCallback finds no
        // matching view and sets nothing.
        getDocInfo(activeCid, documentid);
    }

    /**
     * 获取当前激活的cid
     *
     * @return 激活的cid
     * @deprecated
     */
    @Deprecated
    public String getDocId() {
        // Returns the active container id, not a document id.
        return activeCid;
    }

    private void getDocInfo(String cId, String docId) {
        // The result arrives in MyDocCallback, which keeps cId so it can find the target view when
        // the response comes back.
        VHOPSApi.getDocInfo(docId, mAccessToken, new MyDocCallback(cId));
    }


    /**
     * 加载最后浏览的文档
     */
    class MyWatchInfoCallback implements Callback {
        /**
         * Handles the last-watched-documents response; on network failure listener gets
         * ERROR_CONNECT on the main thread.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            VLog.e(TAG, "加载文档失败！");
            if (null != e) {
                e.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(ERROR_CONNECT, 0, "Network request failed ！");
                    }
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A code 200 body restores the switch state and recreates each listed container; any
            // other code goes to listener as onError(code, 0, msg) on the main thread.
            String resultStr = response.body().string();
            try {
                JSONObject result = new JSONObject(resultStr);
                final int code = result.optInt("code");
                final String msg = result.optString("msg");
                if (code == 200) {
                    JSONObject data = result.optJSONObject("data");
                    JSONArray array = data.optJSONArray("list");
                    // switchStatus is replaced before the list is processed, so views created from
                    // the list send edits with the restored flag.
                    switchStatus = data.optInt("switch_status");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                if (switchStatus == 1) {
                                    listener.onEvent(KEY_OPERATE, TYPE_SWITCHON, "");
                                } else {
                                    listener.onEvent(KEY_OPERATE, TYPE_SWITCHOFF, "");
                                }
                            }
                        }
                    });

                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject docData = array.optJSONObject(i);
                            String cid = docData.optString("cid");
                            int is_board = docData.optInt("is_board");
                            int active = docData.optInt("active");
                            // activeCid is set before the views are posted for creation, so each
                            // view can compare its cid with it when it reports code 1. If several
                            // entries have active 1, the last one wins.
                            if (active == 1) {
                                activeCid = cid;
                            }
                            // is_board 2 means board here; any other value, including a missing
                            // one, builds a document.
                            if (is_board == 2) {
                                createBoard(cid, docData);
                            } else {
                                createDocument(cid, docData);
                            }
                        }
                    }
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(code, 0, msg);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    class MyDocCallback implements Callback {
        /**
         * The container that asked for the document, used to route the result back to its view and
         * to label errors.
         */
        private String cId;

        public MyDocCallback(String cId) {
            this.cId = cId;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Network failures reach listener as ERROR_DOC_INFO with code -1 and a JSON message
            // holding msg and cid.
            final JSONObject obj = new JSONObject();
            try {
                obj.put("msg", "Network request failed ！");
                obj.put("cid", cId);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(ERROR_DOC_INFO, -1, obj.toString());
                    }
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String resultStr = response.body().string();
            VLog.d(TAG, "docInfo:" + resultStr);

            try {
                JSONObject result = new JSONObject(resultStr);
                // getInt, getJSONObject and getString throw when code, data or hash is missing,
                // which lands in the JSONException catch with nothing reported.
                final int code = result.getInt("code");
                final String msg = result.optString("msg");
                if (code == 200) {
                    final JSONObject data = result.getJSONObject("data");
                    final String hash = data.getString("hash");
                    // show_page and show_step are forced to "0" in the data later passed to
                    // setDoc.
                    data.put("show_page", "0");
                    data.put("show_step", "0");
                    String docErrStr = "";
                    int doc_type = data.optInt("doc_type");
                    // Same conversion check as in the list-based createDocument, but here a
                    // document with no usable type is only logged, not reported to listener.
                    if (doc_type == 0) {
                        int status = data.optInt("status");
                        int status_jpeg = data.optInt("status_jpeg");
                        switch (status_jpeg) {
                            case 0:
                                docErrStr = "jpeg文档待转换";
                                break;
                            case 100:
                                docErrStr = "jpeg文档转换中";
                                break;
                            case 200:
                                docErrStr = "jpeg文档转换成功";
                                doc_type = 2;
                                break;
                            case 500:
                                docErrStr = "jpeg文档转换失败";
                                break;
                        }
                        switch (status) {
                            case 0:
                                docErrStr = docErrStr + " H5文档待转换";
                                break;
                            case 100:
                                docErrStr = docErrStr + " H5文档转换中";
                                break;
                            case 200:
                                docErrStr = docErrStr + " H5文档转换成功";
                                doc_type = 1;
                                break;
                            case 500:
                                docErrStr = docErrStr + " H5文档转换失败";
                                break;
                        }
                    }
                    if (doc_type > 0) {
                        // The response arrives on the OkHttp thread, so the view is looked up
                        // and updated on the main thread, where viewMap changes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (viewMap.containsKey(cId)) {
                                    final DocumentView view = viewMap.get(cId);
                                    view.setEditable(editAble);
                                    view.setDoc(hash, data.toString());
                                }
                            }
                        });
                    } else {
                        VLog.e(TAG, docErrStr);
                    }
                } else {
                    // Non-200 codes reach listener only if it is set when the response arrives;
                    // the error JSON carries the server msg and cId.
                    if (listener != null) {
                        final JSONObject obj = new JSONObject();
                        try {
                            obj.put("msg", msg);
                            obj.put("cid", cId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(ERROR_DOC_INFO, code, obj.toString());
                            }
                        });

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    class SendMsgCallback implements Callback {
        /**
         * Empty for ordinary sends; only TYPE_SWITCHON or TYPE_SWITCHOFF make a successful
         * response notify listener.
         */
        private String mActionType = "";

        public SendMsgCallback() {
        }

        public SendMsgCallback(String actionType) {
            mActionType = actionType;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Any network failure of a send is reported as ERROR_SEND with code -1.
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_SEND, -1, "Network request failed ！");
                    }
                });

            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String resultStr = response.body().string();
            VLog.d(TAG, "docInfo:" + resultStr);
            try {
                JSONObject data = new JSONObject(resultStr);
                final int code = data.optInt("code");
                final String msg = data.optString("msg");
                // Errors are posted to the main thread, while the switch confirmations below are
                // called directly on the thread that delivers the response.
                if (code != 200 && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(ERROR_SEND, code, msg);
                        }
                    });
                } else {
                    if (mActionType.equals(TYPE_SWITCHON)) {
                        if (null != listener) {
                            listener.onEvent(KEY_OPERATE, TYPE_SWITCHON, null);
                        }
                    } else if (mActionType.equals(TYPE_SWITCHOFF)) {
                        if (null != listener) {
                            listener.onEvent(KEY_OPERATE, TYPE_SWITCHOFF, null);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * 连接服务状态变化监听
     *
     * @param onConnectChangedListener
     */
    public void setOnConnectChangedListener(PelvadorConnectService.OnConnectStateChangedListener onConnectChangedListener) {
        mOnConnectChangedListener = onConnectChangedListener;
    }

    /**
     * 获取连接服务 并且传入当前服务
     *
     * @return
     */
    public boolean join() {
        // Passes this object to PelvadorSDK.join and returns its result; leave does the same with
        // PelvadorSDK.leave.
        return PelvadorSDK.getInstance().join(this);
    }

    /**
     * 离开集合点 删除当前服务
     *
     * @return
     */
    public boolean leave() {
        return PelvadorSDK.getInstance().leave(this);
    }

    /**
     * 获取频道号
     *
     * @return
     */
    public String getChannelId() {
        return mChannelId;
    }

    /**
     * 获取认证码
     *
     * @return
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void onMessage(final String msg) {
        // Every incoming message is parsed later on the main thread after dealTime milliseconds;
        // messages whose service_type is not service_document are dropped, and any exception
        // inside is printed and the message skipped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject(msg);
                    String service_type = result.optString("service_type");
                    if (TextUtils.isEmpty(service_type)) return;
                    if (!service_type.equals("service_document")) return;
                    // data arrives as a JSON string nested inside the envelope, so it is parsed a
                    // second time.
                    JSONObject data = new JSONObject(result.optString("data"));

                    int flipOver = data.optInt("flipOver");
                    String userid = result.optString("sender_id");
                    String cid = data.optString("cid");
                    // flipOver 1 messages are applied to an existing view regardless of sender or
                    // edit rights, and their pageData, when present, replaces the view's stored
                    // pages; no view is created for an unknown cid.
                    if (flipOver == 1) {
                        if (viewMap.containsKey(cid)) {
                            DocumentView view = viewMap.get(cid);
                            view.doodle(data.toString());
                            JSONArray pageData = data.optJSONArray("pageData");
                            if (pageData != null) {
                                view.setAllPageData(pageData.toString());
                            }
                        }
                    } else {
                        // An editor ignores the echo of its own messages, recognised by sender_id
                        // equal to the SDK user id; a non-editor applies every message.
                        if (!editAble || !userid.equals(PelvadorSDK.getInstance().mUserId)) {
                            JSONArray commandArray = data.optJSONArray("command");
                            for (int i = 0; i < commandArray.length(); i++) {
                                JSONObject obj = commandArray.optJSONObject(i);
                                String event = obj.optString("event");
                                String type = obj.optString("type");
                                int is_board = obj.optInt("is_board");
                                // For operate commands: destroy removes an existing view, active
                                // switches to an existing view or builds and activates a new one,
                                // create builds an inactive one when missing, and any other type,
                                // such as switchon or switchoff, is passed to listener.
                                if (event.equals(KEY_OPERATE)) {
                                    if (type.equals(TYPE_DESTROY)) {
                                        if (viewMap.containsKey(cid)) {
                                            destroy(cid);
                                            if (listener != null) {
                                                listener.onEvent(event, type, cid);
                                            }
                                        }
                                    } else if (type.equals(TYPE_ACTIVE)) {
                                        if (viewMap.containsKey(cid)) {
                                            activeCid = cid;
                                            if (listener != null) {
                                                listener.onEvent(event, type, cid);
                                            }
                                        } else {
                                            // For active, is_board 2 builds a board and any other
                                            // value a document; for create below, is_board 1
                                            // builds a document and any other value a board.
                                            if (is_board == 2) {
                                                createBoard(cid, data, true);
                                            } else {
                                                createDocument(cid, data, true);
                                            }
                                        }
                                    } else if (type.equals(TYPE_CREATE)) {
                                        if (!viewMap.containsKey(cid)) {
                                            if (is_board == 1) {
                                                createDocument(cid, data, false);
                                            } else {
                                                createBoard(cid, data, false);
                                            }
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onEvent(event, type, cid);
                                        }
                                    }
                                } else if (event.equals(KEY_READY)) {
                                    // A ready command only creates a document container, and only
                                    // when it is missing and is_board is 1.
                                    if (!viewMap.containsKey(cid) && is_board == 1) {//如果没有初始化该文档，则对该文档进行初始化
                                        createDocument(cid, data, true);
                                    }
                                }
                            }


                            // Because the three-argument create methods put the view into viewMap
                            // at once, a container created by this same message also has the whole
                            // data object drawn here.
                            if (viewMap.containsKey(cid)) {//如果存在该文档，就派发事件  非存在情况在前面已经创建容器和激活处理过了
                                DocumentView view = viewMap.get(cid);
                                view.doodle(data.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }, dealTime);
    }

    @Override
    public void onConnectStateChanged(ConnectServer.State state, int serverType) {
        // Forwards connection state changes to the listener given to setOnConnectChangedListener,
        // if any.
        if (mOnConnectChangedListener != null) {
            mOnConnectChangedListener.onStateChanged(state, serverType);
        }
    }

    /**
     * 上报打点
     *
     * @param docId 文档ID
     * @param data  json内容
     */
    private void uploadLogInfo(String docId, JSONObject data) {
        // Builds a report for a page change, encodes its JSON text as Base64 without line breaks
        // and sends it with DOC_K, a millisecond timestamp as id and the log session id.
        // page_number comes from the event's slideIndex and is 0 when absent.
        if (data != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("uid", LogInfo.getInstance().getUid());
                object.put("doc_id", docId);
                object.put("app_id", PelvadorSDK.getInstance().getAPP_ID());
                object.put("vfid", LogInfo.getInstance().getAccount_id());
                object.put("service_names", LogInfo.getInstance().vtype);
                object.put("view_type", 2);
                object.put("pf", 5);
                object.put("bu", 1);
                object.put("page_number", data.optInt("slideIndex"));
                object.put("share_times", 1);
                String token = Base64.encodeToString(object.toString().getBytes(), Base64.NO_WRAP);
                String id = String.valueOf(System.currentTimeMillis());
                VHOPSApi.uploadLog(DOC_K, id, LogInfo.getInstance().getSession_id(), 1, token);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 处理data数据 处理id  CreateWidth CreateHeight
     */
    protected String getInitOpts(JSONObject obj) {

        // Produces the view's init options: an empty control object, advance.multiTouch set to 1,
        // and basic with urlBase, background colour and size.
        JSONObject data = new JSONObject();
        JSONObject control = new JSONObject();
        JSONObject advance = new JSONObject();
        JSONObject basic = new JSONObject();

        String backColor = null;
        double cw = 0, ch = 0;
        if (obj != null) {
            // The colour comes from a top-level backgroundColor first, as in list entries,
            // otherwise from the first command's data, as in operation messages; an empty result
            // falls back to #ffffff below.
            backColor = obj.optString("backgroundColor");
            if (TextUtils.isEmpty(backColor)) {
                JSONArray commandArr = obj.optJSONArray("command");
                if (commandArr != null) {
                    JSONObject commandData = commandArr.optJSONObject(0).optJSONObject("data");
                    backColor = commandData.optString("backgroundColor");
                }
            }
            // cw and ch are read as doubles from the same object; a null obj instead uses
            // createColor, createWidth and createHeight.
            cw = obj.optDouble("cw");
            ch = obj.optDouble("ch");
        } else {
            backColor = createColor;
            cw = createWidth;
            ch = createHeight;
        }
        try {
            data.put("control", control);
            advance.put("multiTouch", 1);
            data.put("advance", advance);
            // urlBase is the SDK document host with a trailing slash.
            basic.put("urlBase", PelvadorSDK.getInstance().mDocHost + "/");
            if (TextUtils.isEmpty(backColor)) {
                basic.put("backgroundColor", "#ffffff");
            } else {
                basic.put("backgroundColor", backColor);
            }
            basic.put("width", cw);
            basic.put("height", ch);
            data.put("basic", basic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VLog.d(TAG, "initOpts:" + data.toString());
        return data.toString();
    }


    /**
     * 上传文档
     *
     * @param filePath 文档路径
     * @param rename   新名字
     * @param callback
     */
    public static void upload(String filePath, String rename, String accessToken, final DocUploadCallback callback) {
        // Static upload entry: rejects the file by extension and size before any request, then
        // sends it through VHOPSApi.upload. Results are posted to the main thread, while progress
        // is forwarded straight from the progress listener's thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        File file = new File(filePath);
        // The comparison is case-sensitive and wraps both sides in commas so one entry cannot
        // match part of another. Example: documentExt "doc,pdf" becomes ",doc,pdf,", which
        // contains ",pdf," for report.pdf but not ",df," for a.df.
        String documentExt = PelvadorSDK.getInstance().documentExt;
        // Files whose extension is not one of the comma-separated documentExt entries are rejected
        // with ERROR_TYPE before any request is made.
        if (!("," + documentExt + ",").contains("," + getExtensionName(file.getName()) + ",")) {
            if (callback != null) {
                callback.onFailure(ERROR_TYPE, "document type error");
            }

            return;
        }
        long maxSize = PelvadorSDK.getInstance().documentMaxSize;
        if (file.length() > maxSize) {
            // The limit is shown in whole megabytes by integer division, e.g. 10485760 bytes gives
            // 10, so odd sizes are rounded down.
            int max = PelvadorSDK.getInstance().documentMaxSize / 1024 / 1024;
            if (callback != null) {
                callback.onFailure(ERROR_OUT_LIMIT, "The maximum file size is  " + max + "M");
            }
            return;
        }

        VHAPI.ProgressRequestBody.ProgressListener myListener = null;
        if (callback != null) {
            myListener = new VHAPI.ProgressRequestBody.ProgressListener() {
                @Override
                public void onProgress(final long currentBytesCount, final long totalBytesCount, boolean done) {
                    callback.onProgress(currentBytesCount, totalBytesCount, done);
                }
            };
        }

        // A non-empty rename gets the original extension appended, e.g. rename "notes" for a.pptx
        // becomes notes.pptx; an empty or null rename is passed on unchanged.
        if (!TextUtils.isEmpty(rename)) {
            rename = rename + "." + getExtensionName(file.getName());
        }
        VHOPSApi.upload(filePath, rename, accessToken, myListener, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(-1, e.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the OkHttp thread before posting, so only the finished
                // string is handled on the main thread.
                final String res = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // HTTP 200 with body code 200 yields document_id; other body codes pass
                        // the server code and msg; unparsable JSON gives -2; other HTTP statuses
                        // pass the status code and message; a network failure gives -1.
                        if (response.code() == 200) {//请求成功
                            try {
                                JSONObject obj = new JSONObject(res);
                                int code = obj.optInt("code");
                                String msg = obj.optString("msg");
                                if (code == 200) {
                                    JSONObject data = obj.optJSONObject("data");
                                    String documentId = data.optString("document_id");
                                    if (callback != null) {
                                        callback.onSuccess(documentId);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onFailure(code, msg);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onFailure(-2, "Error json");
                                }
                            }

                        } else {
                            if (callback != null) {
                                callback.onFailure(response.code(), response.message());
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * 获取文档格式类型
     */
    public static String getUploadConfig() {
        // Returns a JSON text with the allowed extensions and the size limit, e.g.
        // {"ext":"doc,pdf","maxSize":10485760}.
        String s = PelvadorSDK.getInstance().documentExt;
        int max = PelvadorSDK.getInstance().documentMaxSize;
        JSONObject object = new JSONObject();
        try {
            object.put("ext", s);
            object.put("maxSize", max);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /*
     * Java文件操作 获取文件扩展名
     */
    public static String getExtensionName(String fileName) {
        // Returns the text after the last dot, or an empty string when there is no dot or the name
        // ends with one. Examples: report.final.pdf gives pdf, archive. gives an empty string and
        // .hidden gives hidden.
        if (fileName != null && fileName.length() > 0) {
            int dot = fileName.lastIndexOf(".");
            if (dot > -1 && dot < (fileName.length() - 1)) {
                return fileName.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * 文档回调
     */
    public interface DocUploadCallback {
        void onSuccess(String documentId);

        void onFailure(int code, String message);

        void onProgress(long currentBytesCount, long totalBytesCount, boolean done);

    }


    /**
     * 错误消息
     */
    public interface EventListener {
        void onError(int error, int code, String message);

        void onEvent(String key, String type, String data);
    }

    private String createCid(String type) {
        // Prefixes the type to the first 8 characters of a random UUID, which are hex digits
        // before its first dash, e.g. board-3f2a9c1e.
        UUID uuid = UUID.randomUUID();
        String cid = uuid.toString().substring(0, 8);
        return type + "-" + cid;
    }

    public void sendSpecial() {
        // Forwards room, channel and token to VHOPSApi.sendSpecial; failures reach listener as
        // ERROR_SEND through SendMsgCallback.
        VHOPSApi.sendSpecial(mRoomId, mChannelId, mAccessToken, new SendMsgCallback());
    }

    /**
     * Set by setCue_point; makes newly created views take dataStr and VOD mode instead of
     * requesting document info.
     */
    private boolean isVod = false;

    /**
     * 回放时传文档地址
     *
     * @param cue_point
     */
    public void setCue_point(String cue_point) {
        // The download is started first and isVod is set right after, not when the file has been
        // parsed.
        getFile(cue_point);
        isVod = true;
    }

    private void getFile(String url) {
        // An empty url or missing context does nothing. The buckets are reset before the download,
        // so a new cue file replaces the previous events instead of adding to them.
        if (TextUtils.isEmpty(url)) return;
        if (context == null) return;
        dataMap.clear();
        dataMap.put(TYPE_SWITCH, new ArrayList<DocInfo>());//switchon  switchoff
        dataMap.put(TYPE_CREATE, new ArrayList<DocInfo>());
        dataMap.put(TYPE_ACTIVE, new ArrayList<DocInfo>());
        dataMap.put(TYPE_DESTROY, new ArrayList<DocInfo>());
        dataMap.put(KEY_READY, new ArrayList<DocInfo>());
        FileUtil.getCuePointFile(url, context, new FileUtil.FileCallback() {
            @Override
            public void onFile(File file) {
                parseFile(file);
            }
        });
    }

    public static String unCompress(String str) throws IOException {
        // Null or empty input is returned unchanged. Each character is turned into one byte with
        // ISO-8859-1, the bytes are gunzipped in reads of up to 256 bytes, and the result is
        // decoded as GBK.
        if (null == str || str.length() <= 0) {
            return str;
        }
        // 创建一个新的 byte 数组输出流
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 创建一个 ByteArrayInputStream，使用 buf 作为其缓冲区数组
        ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
        // 使用默认缓冲区大小创建新的输入流
        GZIPInputStream gzip = new GZIPInputStream(in);
        byte[] buffer = new byte[256];
        int n = 0;
        while ((n = gzip.read(buffer)) >= 0) {// 将未压缩数据读入字节数组
            // 将指定 byte 数组中从偏移量 off 开始的 n 个字节写入此 byte数组输出流
            out.write(buffer, 0, n);
        }
        // 使用指定的 charsetName，通过解码字节将缓冲区内容转换为字符串
        return out.toString("GBK");
    }

    private synchronized void parseFile(File file) {
        // synchronized keeps two parseFile calls from running at once over dataStr and dataMap; an
        // empty or missing file is ignored.
        if (file != null && file.length() > 0) {
            dataStr = FileUtil.readFile2String(file);
            // A name containing .zip is treated as gzip data; a failure to decompress is rethrown
            // as an unchecked exception.
            if (file.getName().contains(".zip")) {
                try {
                    dataStr = unCompress(dataStr);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if (TextUtils.isEmpty(dataStr)) return;
            // A leading byte-order mark is dropped so JSONObject can parse the text.
            if (dataStr.startsWith("\uFEFF")) {
                dataStr = dataStr.substring(1);
            }
            VLog.d(TAG, dataStr);
            try {
                JSONObject obj = new JSONObject(dataStr);
                JSONArray cuepoint = obj.optJSONArray("cuepoint");
                if (cuepoint != null && obj.length() > 0) {
                    for (int i = 0; i < cuepoint.length(); i++) {
                        JSONObject cue = cuepoint.optJSONObject(i);
                        if (cue != null) {
                            // created_at is scaled by 1000 to match the time passed to seekto,
                            // which divides by 1000.0 again for vodTime.
                            double createTime = cue.optDouble("created_at") * 1000;
                            String content = cue.optString("content2");
                            String key = "";
                            String innerKey = "";
                            // The bucket is chosen by substring search in content2 in this order,
                            // so text containing create anywhere is filed as create even if it
                            // also mentions active, and switchoff is tested before switchon.
                            // Content matching none is skipped.
                            if (content.indexOf(TYPE_CREATE) >= 0) {
                                key = TYPE_CREATE;
                            } else if (content.indexOf(TYPE_ACTIVE) >= 0) {
                                key = TYPE_ACTIVE;
                            } else if (content.indexOf(TYPE_DESTROY) >= 0) {
                                key = TYPE_DESTROY;
                            } else if (content.indexOf(TYPE_SWITCHOFF) >= 0) {
                                key = TYPE_SWITCH;
                                innerKey = TYPE_SWITCHOFF;
                            } else if (content.indexOf(TYPE_SWITCHON) >= 0) {
                                key = TYPE_SWITCH;
                                innerKey = TYPE_SWITCHON;
                            } else if (content.indexOf(KEY_READY) >= 0) {
                                key = KEY_READY;
                            }

                            if (!"".equals(key)) {
                                DocInfo info = new DocInfo();
                                // Once a key matched, content2 must be valid JSON; otherwise the
                                // JSONException ends the parse and isVodDocInited stays false.
                                JSONObject point = new JSONObject(content);
                                info.key = key;
                                info.innerKey = innerKey;
                                info.create = createTime;
                                info.cid = point.optString("cid");
                                info.docId = point.optString("docId");
                                info.data = point;
                                if (point.has("command")) {
                                    JSONArray commandArray = point.optJSONArray("command");
                                    // Only the first command supplies is_board and
                                    // backgroundColor.
                                    JSONObject command = commandArray.optJSONObject(0);
                                    info.isBoard = command.optInt("is_board");
                                    if (command.has("data")){
                                        JSONObject data = command.optJSONObject("data");
                                        info.backgroundColor = data.optString("backgroundColor");
                                    }
                                }
                                dataMap.get(key).add(info);
                            }
                        }
                    }
                }
                // Adds one escaping level before dataStr reaches the views: every backslash-quote
                // pair becomes three backslashes and a quote. Playback is then marked ready and
                // listener is told with TYPE_VODDocInited.
                dataStr = dataStr.replace(("\\\""), "\\\\\\\"");
                isVodDocInited = true;
                if (listener != null) {
                    listener.onEvent(KEY_OPERATE, TYPE_VODDocInited, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setTime(long time) {
        // Playback progress: replays the events from curPosition up to time, so regular calls with
        // growing times apply each event once.
        seekto(time);
        if (isVodDocInited) {
            curPosition = time;
        }
    }

    public void seekTo(long time) {
        // For jumps: resetting curPosition to 0 replays every event before time. Existing views
        // are kept, so create entries skip cids already present.
        curPosition = 0;
        seekto(time);
    }

    private void seekto(long time) {
        if (!isVodDocInited)
            return;//直播模式不处理播放状态
        Iterator<Map.Entry<String, List<DocInfo>>> iterator = dataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DocInfo>> entry = iterator.next();
            List<DocInfo> list = entry.getValue();
            List<DocInfo> dataList = new ArrayList<>();
            String opType = entry.getKey();
            // Collects events with curPosition <= create < time, e.g. a window from 5000 to 12000
            // takes 7000 and leaves an event at exactly 12000 to the next call; scanning stops at
            // the first event later than time.
            for (int i = 0; i < list.size(); i++) {
                DocInfo info = list.get(i);
                if (info.create >= curPosition && info.create < time) {
                    //在范围内
                    dataList.add(info);
                } else if (info.create > time) {
                    break;
                }
            }

            // When a seek lands before the first switch event while sync is reported on, it is
            // turned off, so seeking back to the start restores the initial off state.
            if (dataList.size() == 0 && opType.equals(TYPE_SWITCH) && list.size() > 0) {
                DocInfo info = list.get(0);
                if (info.create > time && switchType.equals(TYPE_SWITCHON)) {
                    switchType = TYPE_SWITCHOFF;
                    if (listener != null) {
                        listener.onEvent(KEY_OPERATE, TYPE_SWITCHOFF, null);
                    }
                }
            }

            if (listener != null && dataList.size() > 0) {
                // Builds missing views without activating them; is_board 1 means document and
                // anything else board.
                if (opType.equals(TYPE_CREATE)) {
                    for (DocInfo info : dataList) {
                        if (!viewMap.containsKey(info.cid)) {
                            if (info.isBoard == 1) {
                                createDocument(info.cid, info.data, false);
                            } else {
                                createBoard(info.cid, info.data, false);
                            }
                        }
                    }
                } else if (opType.equals(TYPE_DESTROY)) {
                    for (DocInfo info : dataList) {
                        if (viewMap.containsKey(info.cid)) {
                            destroy(info.cid);
                            listener.onEvent(KEY_OPERATE, opType, info.cid);
                        }
                    }
                } else if (opType.equals(TYPE_ACTIVE)) {
                    // Only the last active event in the window counts: an existing view is
                    // announced, a missing one is built and activated. activeCid is set first, so
                    // it already holds the cid before the new view reports code 1.
                    DocInfo info = dataList.get(dataList.size() - 1);
                    if (!info.cid.equals(activeCid)) {
                        activeCid = info.cid;
                        if (viewMap.containsKey(info.cid)) {
                            listener.onEvent(KEY_OPERATE, opType, info.cid);
                        } else {
                            if (info.isBoard == 1) {
                                createDocument(info.cid, info.data, true);
                            } else {
                                createBoard(info.cid, info.data, true);
                            }
                        }
                    }
                } else if (opType.equals(TYPE_SWITCH)) {
                    // Only the last switch event in the window counts, and listener hears it only
                    // when it differs from switchType.
                    DocInfo docInfo = dataList.get(dataList.size() - 1);
                    if (!switchType.equals(docInfo.innerKey)) {
                        switchType = docInfo.innerKey;
                        listener.onEvent(KEY_OPERATE, docInfo.innerKey, docInfo.cid);
                    }
                }
            }
        }
        // The window end becomes the next start, then every view is moved to time in seconds, e.g.
        // 12000 gives 12.0.
        curPosition = time;

        Iterator<Map.Entry<String, DocumentView>> iteratorMap = viewMap.entrySet().iterator();
        while (iteratorMap.hasNext()) {
            Map.Entry<String, DocumentView> entry = iteratorMap.next();
            entry.getValue().vodTime(time / 1000.0);
        }
    }

    class DocInfo {
        /**
         * create is created_at times 1000; key is the dataMap bucket, innerKey holds switchon or
         * switchoff for switch entries, and data is the parsed content2 handed to the create
         * methods.
         */
        double create;
        String cid;
        String key;
        int isBoard;
        String docId;
        String innerKey;
        JSONObject data;
        String backgroundColor;
    }

    /**
     * 创建课件事件
     */
    private void trackCreateEvent(String documentId) {
        // Reports a container creation with its document id to LogReporter under a fixed event
        // code.
        JSONObject params = new JSONObject();
        try {
            params.put("documentId", documentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2009", params);
    }

    /**
     * 上报初始化事件
     */
    private void trackInitEvent() {
        // Reports initialisation with channelId always and roomId or recordId only when non-empty,
        // so live reports carry roomId and playback reports carry recordId.
        JSONObject params = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mRoomId))
                params.put("roomId", mRoomId);
            if (!TextUtils.isEmpty(mRecordId))
                params.put("recordId", mRecordId);
            params.put("channelId", mChannelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2005", params);

    }
}
