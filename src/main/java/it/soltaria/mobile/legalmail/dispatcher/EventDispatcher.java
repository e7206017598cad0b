/*
 * Runs one background thread with its own Looper and delivers published events to subscribers
 * registered by tag. getInstance creates and starts the thread on first use, then blocks until run
 * has built the handler, so publish can post at once. publish only queues a message. handleMessage
 * later runs on the dispatcher thread, looks up the subscribers for the event's tag and calls
 * onEvent on each live one in turn. subscribe, unsubscribe and delivery all touch the subscriber
 * map under subscribersLock.
 */
package it.soltaria.mobile.legalmail.dispatcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.soltaria.mobile.legalmail.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@SuppressWarnings({"WeakerAccess", "unused"})
public class EventDispatcher extends Thread {
//region CONSTANTS AND VARIABLES
    public static final String TAG = EventDispatcher.class.getSimpleName();
    private static EventDispatcher instance;
    // Written by the dispatcher thread in run and read by publish on caller threads; volatile
    // makes the write visible once the latch has been passed.
    private volatile EventDispatcherHandler handler;
    // Counted down once in run, right after the handler is set; getInstance waits on it so callers
    // never get an instance with a null handler.
    @NonNull
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    @NonNull
    private final Object subscribersLock = new Object();
    // Maps each event tag to weak references of its subscribers, so being subscribed does not keep
    // an object alive; references to collected subscribers are removed only when an event for that
    // tag is delivered.
    @NonNull
    private final HashMap<String, Set<WeakReference<EventSubscriber>>> subscribers = new HashMap<>();
//endregion

//region CONSTRUCTORS (eg INITIALIZERS)
    private EventDispatcher() {
        super(TAG);
    }

    // Synchronized so only one dispatcher thread is created; an interrupt during the wait does not
    // abort it, the wait is retried and the interrupt flag is restored before returning.
    @NonNull public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
            instance.start();
            boolean interrupted = false;
            while (true) {
                try {
                    instance.handlerReady.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }

        return instance;
    }
//endregion

//region SUPERCLASS OVERRIDES

    @Override public void run() {
        // Looper.prepare must come before the handler is created, because the handler binds to the
        // Looper of the thread that builds it; Looper.loop then blocks, so the log line after it
        // runs only once the loop has quit.
        try {
            // Make sure Looper is prepared
            Looper.prepare();
            Log.d(TAG, "Entering the loop");

            // Make Handler associated to this thread
            handler = new EventDispatcherHandler(this);
            handlerReady.countDown();

            // Loop
            Looper.loop();

            Log.d(TAG, "Exiting the loop");
        } catch (Exception e) {
            Log.e(TAG, "A strange error occurred: " + e.getLocalizedMessage(), e);
        }
    }

    private static class EventDispatcherHandler extends Handler {
        public static final int PUBLISH = 0;
        @NonNull private final WeakReference<EventDispatcher> eventDispatcherWeakRef;

        private EventDispatcherHandler(EventDispatcher eventDispatcher) {
            eventDispatcherWeakRef = new WeakReference<>(eventDispatcher);
        }

        @Override public void handleMessage(@NonNull Message msg) {
            // Get the dispatcher, if still alive
            EventDispatcher eventDispatcher = eventDispatcherWeakRef.get();
            if (eventDispatcher == null) return;

            Event event = (Event) msg.obj;
            final String tag = event.tag;

            // List of dying weak ref
            List<WeakReference<EventSubscriber>> weakRefToDelete = new ArrayList<>();

            // Loop
            synchronized (eventDispatcher.subscribersLock) {
                if (eventDispatcher.subscribers.get(tag) != null) {
                    for (WeakReference<EventSubscriber> eventSubscriberWeakRef : eventDispatcher.subscribers.get(tag)) {
                        EventSubscriber eventSubscriber = eventSubscriberWeakRef.get();

                        // Dead references are only collected here and removed after the loop,
                        // since removing from the set while iterating it would throw
                        // ConcurrentModificationException.
                        if (eventSubscriber == null) {//if subscriber has died
                            // I add to delete-list
                            weakRefToDelete.add(eventSubscriberWeakRef);
                        } else {
                            //Report the event to subscriber
                            try {
                                Log.v(TAG, "Event '" + event + "' dispatched to " + eventSubscriber.getClass().getSimpleName());
                                // Runs on the dispatcher thread while subscribersLock is held, so
                                // subscribe and unsubscribe from other threads wait until this
                                // event has reached every subscriber.
                                eventSubscriber.onEvent(event);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                Log.e(TAG, "Error while dispatching event " + event + ": " + e.getLocalizedMessage(), e);
                                // The error is recorded and delivery goes on with the next
                                // subscriber, so later events are still delivered.
                            }
                        }
                    }
                }
                // remove dead weakref
                if (!weakRefToDelete.isEmpty()) {
                    eventDispatcher.subscribers.get(tag).removeAll(weakRefToDelete);
                }
            }
        }

    }
//endregion

//region CUSTOM METHODS
    @SuppressWarnings({"EmptyCatchBlock", "WeakerAccess"})
    public void subscribe(@NonNull EventSubscriber eventSubscriber, @NonNull String... eventTags) {
        synchronized (subscribersLock) {
            // Each call adds a new WeakReference, and WeakReference compares by identity, so
            // subscribing the same object twice to a tag stores two entries and it then receives
            // each event twice.
            for (String eventTag : eventTags) {
                //If the key 'eventTag' doesn't exist, add it
                if (subscribers.get(eventTag) == null) {
                    subscribers.put(eventTag, new HashSet<>());
                }

                //Subscribe to event
                subscribers.get(eventTag).add(new WeakReference<>(eventSubscriber));
            }
        }
    }

    // Matches the first reference whose referent is the same object, not an equal one; if none
    // matches, remove(null) leaves the set unchanged, and an emptied set stays in the map.
    @SuppressWarnings({"WeakerAccess", "unused"})
    public void unsubscribe(@NonNull EventSubscriber eventSubscriber, @NonNull String... eventTags) {
        synchronized (subscribersLock) {
            for (String eventTag : eventTags) {

                if (subscribers.get(eventTag) == null) {
                    continue;
                }

                WeakReference<EventSubscriber> weakRefToDelete = null;
                for (WeakReference<EventSubscriber> weakRef : subscribers.get(eventTag)) {
                    if (weakRef.get() == eventSubscriber) {
                        weakRefToDelete = weakRef;
                        break;
                    }
                }

                //noinspection SuspiciousMethodCalls
                subscribers.get(eventTag).remove(weakRefToDelete);
            }
        }
    }

    // Returns at once; delivery happens later on the dispatcher thread, in the order messages were
    // queued.
    public void publish(Event event) {
        handler.obtainMessage(EventDispatcherHandler.PUBLISH, event).sendToTarget();
    }
//endregion

}
