package it.soltaria.mobile.legalmail.dispatcher;

import androidx.annotation.NonNull;

/**
 * An event published through {@link EventDispatcher}: subscribers of {@link #tag} receive it.
 * @param <T> the type of the payload
 */
public class Event<T> {
    @NonNull public final String tag;
    public final T payload;

    public Event(@NonNull String tag, T payload) {
        this.tag = tag;
        this.payload = payload;
    }

    @Override
    @NonNull public String toString() {
        return tag + "{" + payload + "}";
    }
}
