package it.soltaria.mobile.legalmail.util;

/**
 * isOpen is true when the keyboard has just been shown and false when it has been hidden.
 */
public interface KeyboardEventListenerCallback {
    // Interface to alert others about keyboard open/close events.
    void onChangeKeyboardVisibility(final boolean isOpen);
}
