/*
 * EventDispatcher calls onEvent on its background thread for each subscribed tag's events.
 */
package it.soltaria.mobile.legalmail.dispatcher;

import androidx.annotation.WorkerThread;

public interface EventSubscriber {
    @WorkerThread
    void onEvent(Event event);
}
