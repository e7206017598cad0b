package com.jalverex.sdk;

/**
 * Constants the host app uses when building data collection forms.
 */
public class JalverexValues {
    public static final String JalverexDataCollectionFieldTypeText = "text";
    public static final String JalverexDataCollectionFieldTypeNickname = "nickname";
    public static final String JalverexDataCollectionFieldTypeEmail = "email";
    public static final String JalverexDataCollectionFieldTypeCheckbox = "checkbox";
}
