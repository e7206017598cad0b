/*
 * Collects an analytics event name and a Bundle of parameters, and hands them out through
 * AnalyticsEvent's getEvent and getBundle. The constructors chain, so each longer form first runs
 * the shorter one and then adds the next of type, status, reason and error. The addParam overloads
 * then add more keys and return the same builder, so calls can be chained. String values from the
 * constructors and from the String addParam go through a length check before they reach the
 * bundle; int and boolean values are stored as given. The constants are shared event names and
 * parameter keys and values.
 */
package it.soltaria.mobile.legalmail.util.analytics.event;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.soltaria.mobile.legalmail.util.analytics.AnalyticsEvent;

public class EventBuilder implements AnalyticsEvent {
    public static final String ACTION_SERVICE_EVENT = "action_service";
    public static final String ACTION_MANAGER_EVENT = "action_manager";
    public static final String NETWORK_CALL_EVENT = "network_call";
    public static final String MAIL_LIST_EVENT = "mail_list_ui";
    public static final String MAIL_DETAIL_EVENT = "mail_detail_ui";
    public static final String MAIL_EVENT = "mail";
    public static final String ATTACHMENT_EVENT = "attachment";
    public static final String DRAFT_EVENT = "draft";
    public static final String FOLDER_EVENT = "folder";
    public static final String SMS_DISABLED_EVENT = "sms_disabled";
    public static final String SYSTEM_EVENT = "system_status";
    public static final String SEEN_UNSEEN_EMAIL = "seen_unseen_mail";
    public static final String DELETE_EMAIL = "delete_email";
    public static final String SPECIFIC_NETWORK_ERROR = "specific_network_error";
    public static final String GENERIC_NETWORK_ERROR = "generic_network_error";
    public static final String NETWORK_REACHABLE = "network_reachable";
    public static final String SEND = "send";
    public static final String SHOW_ENVELOPE = "show_envelope";
    public static final String REASON = "reason";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String UPDATE = "update";
    public static final String OPEN = "open";
    public static final String READ = "read";
    public static final String CREATE = "create";
    public static final String DOWNLOAD = "download";
    public static final String DELETE = "delete";

    private String currentEvent;
    /**
     * One bundle per builder holds every parameter, and getBundle returns this same instance, so
     * an addParam made after getBundle also changes what the earlier caller holds.
     */
    private Bundle currentBundle;

    /**
     * Every other constructor reaches this one first through this(...), so the bundle exists
     * before any parameter is put in it.
     */
    public EventBuilder(@NonNull String event) {
        currentEvent = event;
        currentBundle = new Bundle();
    }

    public EventBuilder(@NonNull String event, @NonNull String type) {
        this(event);
        addParamSafety(TYPE, type);
    }

    /**
     * For example, new EventBuilder(MAIL_EVENT, OPEN, SUCCESS) gives the event "mail" with the
     * bundle {type: "open", status: "success"}.
     */
    public EventBuilder(@NonNull String event, @NonNull String type, @NonNull String status) {
        this(event, type);
        addParamSafety(STATUS, status);
    }

    public EventBuilder(@NonNull String event, @NonNull String type, @NonNull String status, @NonNull String reason) {
        this(event, type, status);
        addParamSafety(REASON, reason);
    }

    public EventBuilder(@NonNull String event, @NonNull String type, @NonNull String status, @NonNull String reason, @NonNull String error) {
        this(event, type, status, reason);
        addParamSafety(ERROR, error);
    }

    @Override
    @NonNull
    public String getEvent() {
        return currentEvent;
    }

    @Override
    @Nullable
    public Bundle getBundle() {
        return currentBundle;
    }

    /**
     * Bundle keys are unique, so adding a key a second time, including TYPE or STATUS set by a
     * constructor, replaces the earlier value.
     */
    public EventBuilder addParam(@NonNull String key, @NonNull String value) {
        addParamSafety(key, value);
        return this;
    }

    // values of 100 or more characters are replaced by a placeholder
    private void addParamSafety(@NonNull String key, @NonNull String value) {
        // The key is written in both branches, so it is always present afterwards; only the stored
        // value depends on the length.
        if (value.length() < 100) {
            currentBundle.putString(key, value);
        } else {
            currentBundle.putString(key, "String too long");
        }
    }

    /**
     * Unlike the String overload, int and boolean values skip the length check.
     */
    public EventBuilder addParam(@NonNull String key, int value) {
        currentBundle.putInt(key, value);
        return this;
    }

    public EventBuilder addParam(@NonNull String key, boolean value) {
        currentBundle.putBoolean(key, value);
        return this;
    }
}
