/*
 * Turns a Survey into one SDK data-collection form named survey_mobile with four fields, added in
 * this order: rating, note, chat-report checkbox and email. The constructor hands the form name to
 * BaseData and then fills the inherited fields list. The inherited toJalverexDataCollectionForm
 * builds the form that sendSurvey stores.
 */
package it.soltaria.mobile.legalmail.support;

import androidx.annotation.NonNull;

import com.jalverex.sdk.JalverexValues;

class SurveyData extends BaseData {

    private static String formName = "survey_mobile";
    private static String ratingKey = "survey_anchored-rating";
    private static String noteKey = "note";
    private static String chatKey = "_vvc_email_chat";
    private static String emailKey = "_vvc_email_address";

    SurveyData(@NonNull Survey survey) {
        super(formName, null);
        setData(survey);
    }

    private void setData(@NonNull Survey survey) {
        fields.add(new CollectionField(ratingKey, survey.getRating(), "", jalverexDataCollectionFieldTypeRating));
        fields.add(new CollectionField(noteKey, survey.getNote(), "", JalverexValues.JalverexDataCollectionFieldTypeText));
        // The checkbox value is sent as the text "on" or "off", and the same boolean is also
        // passed as a fifth argument.
        fields.add(new CollectionField(chatKey, survey.getChatReport() ? "on" : "off", "", JalverexValues.JalverexDataCollectionFieldTypeCheckbox, survey.getChatReport()));
        fields.add(new CollectionField(emailKey, survey.getEmailAddress(), "", JalverexValues.JalverexDataCollectionFieldTypeEmail));
    }
}
