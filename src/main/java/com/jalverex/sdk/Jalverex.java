/*
 * Static facade that forwards each call of the host app to JalverexCore, in one case through its
 * manager instance. It also declares the callback types the host implements for contact creation,
 * surveys, custom actions and agent availability. It holds no state of its own, so call order and
 * threading are whatever JalverexCore imposes.
 */
package com.jalverex.sdk;

import android.app.Activity;
import android.content.Context;

import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;

import org.json.JSONObject;

/**
 * Public entry point of the SDK; every call goes to the internal JalverexCore.
 */
public class Jalverex {

    /**
     * Private so the class is only used through its static methods.
     */
    private Jalverex() {
    }

    public interface JalverexContactCreationCallback {
        void onCreationSuccess(JalverexContact contact);
        void onCreationFailure();
    }

    public interface JalverexSurveyCallback {
        void onSurveyResult(String contactId, boolean success);
    }

    public interface JalverexCustomActionCallback {
        void onCustomAction(String action, JSONObject data);
    }

    /**
     * An abstract class rather than an interface, so the host subclasses it and overrides this
     * method.
     */
    public static abstract class JalverexCallbacks {
        /**
         * Agent availability, delivered on the main thread.
         */
        public abstract void onNewAgentData(boolean available, int numberOfAgents, JSONObject data);
    }

    /**
     * Starts the SDK against the default backend (the jalverex.api.base setting).
     */
    public static boolean start(Activity activity, String accountID, String serviceID) {
        return JalverexCore.start(activity, accountID, serviceID, null);
    }

    public static boolean stop() {
        return JalverexCore.stop();
    }

    public static JalverexCore manager() {
        return JalverexCore.manager();
    }

    public static Context getContext() {
        return JalverexCore.getContext();
    }

    public static void setTheme(JalverexTheme theme) {
        JalverexCore.setTheme(theme);
    }

    public static void addLocalization(JalverexLocalization localization) {
        JalverexCore.addLocalization(localization);
    }

    public static void setBlockSideButton(boolean block) {
        JalverexCore.setBlockSideButton(block);
    }

    public static void disableLocationFeature() {
        // Goes through the manager instance rather than a static JalverexCore method like its
        // neighbours.
        JalverexCore.manager().disableLocationFeature();
    }

    public static void showSideTab() {
        JalverexCore.showSideTab();
    }

    public static void hideSideTab() {
        JalverexCore.hideSideTab();
    }

    public static void setDataCollection(JalverexDataCollection dataCollection) {
        JalverexCore.setDataCollection(dataCollection);
    }

    public static JalverexDataCollection getDataCollection() {
        return JalverexCore.getDataCollection();
    }

    /**
     * Only forwards; where and on which thread the callback runs is decided by JalverexCore.
     */
    public static void createChat(JalverexDataCollection dataCollection, JalverexContactCreationCallback callback) {
        JalverexCore.createChat(dataCollection, callback);
    }

    /**
     * The contact id and survey are handed on untouched for JalverexCore to store.
     */
    public static void storeSurvey(String contactId, JalverexDataCollection survey, JalverexSurveyCallback callback) {
        JalverexCore.storeSurvey(contactId, survey, callback);
    }
}
