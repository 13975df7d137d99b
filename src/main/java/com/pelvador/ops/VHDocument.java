/*
 * Connects to a shared document either live, by channel id and access token, or as a replay, by
 * record id, and turns incoming channel messages into MsgInfo objects for an IDocumentView. join
 * registers the object with PelvadorSDK; in live mode it also fetches the current document state
 * over HTTP and sends it through the SDK as a Document message. onMessage parses each raw JSON
 * string, passes network status codes to the connect listener and hands Document events to the
 * view's paint. setDocumentView should be called before join, because the record branch of join
 * and the HTTP callback call the view without a null check.
 */
package com.pelvador.ops;

import android.text.TextUtils;

import com.pelvador.datareport.DataReport;
import com.pelvador.framework.IVHService;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorConnectService;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VHDocument implements IVHService {

    private static final String TAG = "VHDocument";

    /**
     * The mode is fixed by whichever constructor ran and selects the branch join takes.
     */
    private static final int MODE_STREAM = 1;
    private static final int MODE_RECORD = 2;


    /**
     * Used in live mode; the record constructor leaves these empty.
     */
    private String mChannelId = "";
    private String mAccessToken = "";

    private IDocumentView mView = null;

    /**
     * Non-empty only in record mode, where getChannelId returns it instead of mChannelId.
     */
    private String mRecordId = "";
    private int mMode = -1;
    /**
     * Filled from log_info in the HTTP response of initMsg and then handed to the view.
     */
    private LogInfo mLogInfo;

    /**
     * Receives the code of Network events whose type is 0; may stay null.
     */
    private PelvadorConnectService.OnConnectChangedListener mOnConnectChangedListener;

    /**
     * Live mode; join rejects an empty channel id.
     */
    public  VHDocument(String channelId,String accessToken)
    {
        mChannelId = channelId;
        mAccessToken = accessToken;
        mMode = MODE_STREAM;

        DataReport.getInstance().onCollection("282005", null);
    }

    /**
     * Replay mode; join rejects an empty record id, and no access token is kept.
     */
    public  VHDocument(String recordId)
    {
        mRecordId = recordId;
        mMode = MODE_RECORD;

        DataReport.getInstance().onCollection("282005", null);
    }

    public void setDocumentView(IDocumentView view)
    {
        mView = view;
    }

    public void setOnConnectChangedListener(PelvadorConnectService.OnConnectChangedListener listener)
    {
        mOnConnectChangedListener = listener;
    }

    /**
     * An empty id for the current mode makes this return early, so nothing is registered.
     */
    public void join() {
        switch (mMode)
        {
            case MODE_STREAM:
                if(TextUtils.isEmpty(mChannelId))
                    return;
                PelvadorSDK.getInstance().join(this);
                // Runs after registration, so the Document message built in the response is sent
                // once this object has joined.
                initMsg();
                break;
            case MODE_RECORD:
                if(TextUtils.isEmpty(mRecordId))
                    return;
                PelvadorSDK.getInstance().join(this);
                // Marks the SDK-wide log info as type 2 for replay before sharing it; the view
                // receives null when the SDK has none.
                if(PelvadorSDK.getInstance().mLogInfo != null)
                {
                    PelvadorSDK.getInstance().mLogInfo.type = 2;
                }
                mView.setLogInfo(PelvadorSDK.getInstance().mLogInfo);
                break;
            default:
                L.e(TAG,"join document error...");
                break;
        }
    }

    private void initMsg() {
        // OkHttp runs these callbacks on a background thread, so the view's setLogInfo is called
        // off the main thread.
        VHAPI.getWatchDoc(mChannelId, mAccessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG,e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resultStr = response.body().string();
                try {
                    JSONObject result = new JSONObject(resultStr);
                    int code = result.getInt("code");
                    // Any code other than 200 ends the callback silently and nothing is sent.
                    if(code != 200)
                        return;
                    JSONObject data = result.getJSONObject("data");
                    // getString throws when hash is missing, while optString gives an empty docId;
                    // either case, like a missing show_page, stops before anything is sent.
                    String hash = data.getString("hash");
                    String docId = data.optString("docId");
                    if(TextUtils.isEmpty(hash) || TextUtils.isEmpty(docId))
                        return;
                    int showpage = data.getInt("show_page");
                    // Rebuilds the server state in the shape onMessage parses: event Document with
                    // a data object; width and height are 0, which VHDocumentContainer replaces
                    // with its own size.
                    JSONObject object = new JSONObject();
                    object.put("channel",getChannelId());
                    object.put("event","Document");
                    JSONObject dataJson = new JSONObject();

                    dataJson.put("hash",hash);
                    dataJson.put("currentPage",showpage);
                    dataJson.put("width",0);
                    dataJson.put("height",0);
                    dataJson.put("docId",docId);

                    object.put("data",dataJson);

                    // Log info is optional; without it mLogInfo keeps any earlier value and the
                    // view is not told.
                    JSONObject log = data.optJSONObject("log_info");
                    if(log != null){
                        mLogInfo = new LogInfo();
                        mLogInfo.session_id = log.optString("session_id");
                        mLogInfo.uid = log.optString("uid");
                        mLogInfo.ip = log.optString("ip");
                        mLogInfo.third_party_user_id = log.optString("third_party_user_id");
                        mLogInfo.account_id = log.optString("account_id");
                        mLogInfo.app_name = log.optString("app_name");

                        // type follows the mode: 1 for stream, 2 for record, the same 2 that join
                        // assigns in its record branch.
                        if (mMode == MODE_STREAM){
                            mLogInfo.type = 1;
                        }else{
                            mLogInfo.type = 2;
                        }
                        mView.setLogInfo(mLogInfo);
                    }

                    PelvadorSDK.getInstance().sendMsg(object.toString());


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unregisters from the SDK; the view and listener references are kept.
     */
    public void leave() {
        PelvadorSDK.getInstance().leave(this);
    }

    /**
     * A non-empty record id takes precedence; in live mode it is empty, so the channel id is
     * returned.
     */
    public String getChannelId() {
        if(!TextUtils.isEmpty(mRecordId))
            return mRecordId;
        return mChannelId;
    }

    /**
     * Parses one raw JSON message; every exception is caught and printed, and the view is then not
     * painted.
     */
    public void onMessage(String msg) {
        try {
            JSONObject result = new JSONObject(msg);
            String event = result.optString("event");
            if(TextUtils.isEmpty(event))
                return;

            // optInt yields 0 for a missing type, so a Network event without type also reaches the
            // listener; for example {"event":"Network","code":3} calls onConnectChanged(3).
            if(event.equals("Network") && result.optInt("type") == 0){
                if(mOnConnectChangedListener != null){
                    mOnConnectChangedListener.onConnectChanged(result.optInt("code"));
                }
                return;
            }

            // Events other than Network and Document are ignored.
            if(!event.equals("Document"))
                return;

            MsgInfo msgInfo = new MsgInfo();
            msgInfo.event = event;
            msgInfo.msgId = result.optString("msg_id");
            msgInfo.appId = result.optString("app_id");
            msgInfo.channel = result.optString("channel");

            // Read as a string and parsed again, so data may arrive either as a nested object or
            // as a JSON-encoded string; when it is missing or empty, steps stays null, which the
            // container treats as closing the document.
            String dataStr = result.optString("data");
            if(!TextUtils.isEmpty(dataStr))
            {
                JSONObject data = new JSONObject(dataStr);
                MsgInfo.Step step = new MsgInfo.Step();
                step.hash = data.optString("hash");
                // Missing size or page fields become 0 through optInt.
                step.width = data.optInt("width");
                step.height = data.optInt("height");
                step.currentPage = data.optInt("currentPage");
                step.page = data.optInt("page");
                step.docId = data.optString("docId");

                JSONArray commands = data.optJSONArray("command");

                // An absent or empty command array leaves step.commands null rather than an empty
                // list.
                if(commands != null && commands.length() > 0)
                {
                    step.commands = new ArrayList<>();
                    for (int i = 0;i<commands.length();i++)
                    {
                        // Null entries are skipped; an element that is not an object makes the
                        // cast throw, and the outer catch then drops the whole message.
                        JSONObject obj = (JSONObject) commands.opt(i);
                        if(obj == null)
                            continue;
                        MsgInfo.Command command = new MsgInfo.Command();
                        command.type = obj.optString("type");
                        command.stamp = obj.optString("stamp");
                        JSONObject optdata = obj.optJSONObject("opt");
                        if(optdata != null)
                        {
                            command.opt = new MsgInfo.Option();
                            command.opt.color = optdata.optString("color");
                            command.opt.size = optdata.optInt("size");
                            command.opt.content = optdata.optString("content");
                        }

                        // As with commands, an absent or empty path leaves command.path null.
                        JSONArray pathdata = obj.optJSONArray("path");
                        if(pathdata != null && pathdata.length() > 0)
                        {
                            command.path = new ArrayList<>();
                            for (int j = 0;j<pathdata.length();j++)
                            {
                                try {
                                    // Elements that are neither objects nor arrays add no point,
                                    // so the path can be shorter than the input.
                                    Object pathData = pathdata.get(j);
                                    // a point is either {"x":..,"y":..} or [x, y]
                                    if(pathData instanceof JSONObject)
                                    {
                                        JSONObject posObj = (JSONObject) pathData;
                                        MsgInfo.Point position = new MsgInfo.Point();
                                        // optDouble gives NaN for a missing coordinate rather than
                                        // failing.
                                        position.x = posObj.optDouble("x");
                                        position.y = posObj.optDouble("y");
                                        command.path.add(position);
                                    }else if(pathData instanceof JSONArray)
                                    {
                                        JSONArray posArr = (JSONArray) pathData;
                                        MsgInfo.Point position = new MsgInfo.Point();
                                        // Index 0 is x and 1 is y, and a shorter array gives NaN
                                        // for the missing one; for example
                                        // [[10,20],{"x":30,"y":40}] yields points (10,20) then
                                        // (30,40).
                                        position.x = posArr.optDouble(0);
                                        position.y = posArr.optDouble(1);
                                        command.path.add(position);
                                    }
                                }catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Added even when it has no opt or path, so list positions follow the
                        // non-null input entries.
                        step.commands.add(command);
                    }
                }
                msgInfo.steps = step;
            }

            // Without a view the parsed message is discarded.
            if(mView != null)
                mView.paint(msgInfo);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
