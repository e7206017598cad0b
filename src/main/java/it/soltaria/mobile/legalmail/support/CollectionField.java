/*
 * Holds one support form entry, with a key, value, description, type, and visible and checked
 * flags, all set once in the constructor and read by BaseData during conversion. The shorter
 * constructors set visibility to true, and also set checked to true when no value is given for it.
 */
package it.soltaria.mobile.legalmail.support;

public class CollectionField {
    private String key;
    /**
     * java.lang.String here is the same type as String in the other fields.
     */
    private java.lang.String value;
    private java.lang.String description;
    private String type;
    private boolean isVisible;
    private boolean checked;

    CollectionField(String key, String value, String description, String type) {
        this(key, value, description, type, true, true);
    }

    CollectionField(String key, String value, String description, String type, boolean checked) {
        this(key, value, description, type, true, checked);
    }

    CollectionField(String key, String value, String description, String type, boolean isVisible, boolean checked) {
        this.key = key;
        this.value = value;
        this.description = description;
        this.type = type;
        this.isVisible = isVisible;
        this.checked = checked;
    }

    public String getKey() {
        return this.key;
    }

    public java.lang.String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public boolean getChecked() {
        return checked;
    }

    public boolean getIsVisible() {
        return this.isVisible;
    }
}
