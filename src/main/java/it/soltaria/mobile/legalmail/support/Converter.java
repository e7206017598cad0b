package it.soltaria.mobile.legalmail.support;

import com.jalverex.sdk.model.datacollection.JalverexDataCollectionForm;

/**
 * Implemented by forms that can be turned into a Jalverex data collection form.
 */
public interface Converter {
    JalverexDataCollectionForm toJalverexDataCollectionForm();
}
