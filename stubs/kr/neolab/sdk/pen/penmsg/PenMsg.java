// Stand-in for the pen SDK's message: a type and a text content, JSON for most types.
package kr.neolab.sdk.pen.penmsg;

import org.json.JSONException;
import org.json.JSONObject;

public class PenMsg {
    public int penMsgType;
    private final String content;

    public PenMsg(int penMsgType, String content) {
        this.penMsgType = penMsgType;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** The content parsed as a JSON object, or null when it is not one. */
    public JSONObject getContentByJSONObject() {
        if (content == null)
            return null;
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            return null;
        }
    }
}
