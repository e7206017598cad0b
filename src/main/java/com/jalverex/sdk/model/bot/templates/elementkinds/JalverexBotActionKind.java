/*
 * Holds one bot action, made of its type, payload and user-visible title, parsed from JSON. A
 * selection is delivered to the app as a broadcast Intent that carries this object as a Parcelable
 * extra. Receivers read it under BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT and rebuild it through
 * CREATOR, which reads the fields in the order writeToParcel writes them.
 */
package com.jalverex.sdk.model.bot.templates.elementkinds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexBotActionKind implements Parcelable {


    /**
     * This is the action name of the broadcast sent by sendIntentForActionSelected, so receivers
     * must register for this exact string.
     */
    public static String BOT_ACTION_SELECTED_BROADCAST = "com.jalverex.bot.action.selected";
    public static String BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT = "com.jalverex.bot.action.bundle.extra";

    public String type;
    public String payload;
    public String userTitle;

    public JalverexBotActionKind(JSONObject json) {
        this.userTitle = JalverexUtils.getJSONString(json,"title");
        // "content_type" takes precedence, so {"content_type":"text","type":"postback"} yields
        // "text".
        this.type = JalverexUtils.getJSONString(json,"content_type");
        if (this.type == null) this.type = JalverexUtils.getJSONString(json,"type");
        this.payload = JalverexUtils.getJSONString(json,"payload");
        // "payload" takes precedence, and a button that has only a "url" gets that URL as its
        // payload.
        if (this.payload == null) this.payload = JalverexUtils.getJSONString(json,"url");
    }

    /**
     * The read order type, payload, userTitle must match writeToParcel, or the fields end up
     * swapped after a round trip.
     */
    private JalverexBotActionKind(Parcel in) {
        this.type = in.readString();
        this.payload = in.readString();
        this.userTitle = in.readString();
    }

    public void sendIntentForActionSelected(Context context) {
        Intent intent = generateActionIntent(BOT_ACTION_SELECTED_BROADCAST);
        // A null context falls back to the SDK-wide context from Jalverex.getContext().
        context = (context == null) ? Jalverex.getContext() : context;
        context.sendBroadcast(intent);
    }

    /**
     * The action name is a parameter, so the same payload bundle can be sent under other broadcast
     * actions.
     */
    public Intent generateActionIntent(String string) {
        Intent intent = new Intent(string);

        Bundle extras = new Bundle();
        extras.putParcelable(JalverexBotActionKind.BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT,this);
        intent.putExtras(extras);

        return intent;
    }


    /*********************************************************************************************************
     *
     *  PARCELABLE METHODS
     *
     **********************************************************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.payload);
        dest.writeString(this.userTitle);
    }

    /**
     * Android requires this static CREATOR field to rebuild the object from the broadcast's
     * extras.
     */
    public static final Creator<JalverexBotActionKind> CREATOR = new Creator<JalverexBotActionKind>() {
        @Override
        public JalverexBotActionKind createFromParcel(Parcel in) {
            return new JalverexBotActionKind(in);
        }

        @Override
        public JalverexBotActionKind[] newArray(int size) {
            return new JalverexBotActionKind[size];
        }
    };
}
