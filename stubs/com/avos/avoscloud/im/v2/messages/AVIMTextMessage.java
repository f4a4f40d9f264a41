// Stand-in for LeanCloud IM's AVIMTextMessage: a typed text message (_lctype -1) with optional attributes.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class AVIMTextMessage extends AVIMMessage {
    public static final int TEXT_MESSAGE_TYPE = -1;

    private String text;
    private Map<String, Object> attrs;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    @Override
    public String getContent() {
        try {
            JSONObject json = new JSONObject();
            json.put("_lctype", TEXT_MESSAGE_TYPE);
            json.put("_lctext", text);
            if (attrs != null) {
                json.put("_lcattrs", new JSONObject(attrs));
            }
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
