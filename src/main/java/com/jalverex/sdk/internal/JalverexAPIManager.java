/*
 * Singleton client for the chat backend's HTTP API: it builds URLs from the configured base plus
 * the account and service ids and parses 2xx answers as JSON. Requests run on its network queue or
 * a polling thread, except uploadAttachment, which blocks its caller. Contact creation keeps the
 * server response both as the live contact and in shared preferences, so restorePendingContact can
 * rebuild it later, and _contactTerminated clears both. asyncGetConfig starts a poller that first
 * obtains the remote configuration and then reports changes in agent availability on the main
 * thread; stop() ends the poller and drops the live contact while keeping the stored copy.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * HTTP client of the chat backend (see the chat protocol notes). It owns the current contact and
 * keeps the creation response of the last one, so a contact can be restored after a restart.
 */
public class JalverexAPIManager {

    /**
     * Receives availability changes, called on the main thread from poll().
     */
    public interface JalverexProactivityCallbacks {
        void notifyNewAgentAvailability(boolean available, int numberOfAgents, JSONObject data);
    }

    private static final String PENDING_CONTACT_KEY = "vvc_pending_contact";
    private static final long AVAILABILITY_PERIOD_SECONDS = 15;
    /**
     * Created lazily by manager(), one per process.
     */
    private static JalverexAPIManager sInstance;

    /**
     * volatile because it is written on the network queue and read from other threads.
     */
    private volatile JalverexContact contact;
    /**
     * True from the call of createNewContact until its request finishes, before the callback runs.
     */
    private volatile boolean creatingContact = false;
    private JalverexProactivityCallbacks proactivityCallbacks;
    private ScheduledExecutorService poller;
    /**
     * Boxed so null can mean nothing reported yet; with lastAgents it holds the last reported
     * state.
     */
    private Boolean lastAvailable;
    private int lastAgents = -1;
    private ImageLoader imageLoader;
    /**
     * Queue shared by the contact, survey, event and push requests.
     */
    final JalverexBackgroundQueue networkQueue = new JalverexBackgroundQueue("Jalverex Network Queue");

    public static synchronized JalverexAPIManager manager() {
        // The synchronized check keeps two threads from creating two instances.
        if (sInstance == null) {
            sInstance = new JalverexAPIManager();
        }
        return sInstance;
    }

    public static boolean _hasContact() {
        // True for a live contact or for a stored one that can still be restored.
        return manager().contact() != null || manager().hasPendingContact();
    }

    public JalverexContact contact() {
        return contact;
    }

    /* contact */

    public boolean isCreatingContact() {
        return creatingContact;
    }

    /**
     * Posts the data collection; on success the response becomes the current contact (not yet
     * connected). The callback runs on a background thread.
     */
    public void createNewContact(final JalverexDataCollection dataCollection, final String type, final JSONObject data,
                                 final Jalverex.JalverexContactCreationCallback callback) {
        // Set before dispatching so callers see it at once, even while the request waits in the
        // queue.
        creatingContact = true;
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                JalverexUtils.putJSONString(body, "type", type);
                // A null data collection or data puts null, which leaves that key out of the body.
                JalverexUtils.putJSONObject(body, "dataCollection", dataCollection != null ? dataCollection.toJSON() : null);
                JalverexUtils.putJSONObject(body, "data", data);
                JSONObject response = requestJSON("POST", "contacts", body);
                JalverexContact newContact = null;
                // Only a response with a contactId counts as success; a 2xx answer without it
                // fails like a network error.
                if (response != null && JalverexUtils.getJSONString(response, "contactId") != null) {
                    newContact = new JalverexContact(response);
                    contact = newContact;
                    // The raw response is persisted so the contact can be rebuilt after a restart,
                    // and the key from the response goes to the configuration manager, a missing
                    // key storing null.
                    savePendingContact(response);
                    JalverexConfigurationManager.manager().setContactKey(JalverexUtils.getJSONString(response, "key"));
                }
                // Cleared before the callback, so the callback itself sees creation finished.
                creatingContact = false;
                if (callback != null) {
                    if (newContact != null) {
                        callback.onCreationSuccess(newContact);
                    } else {
                        callback.onCreationFailure();
                    }
                }
            }
        }, networkQueue);
    }

    public boolean hasPendingContact() {
        // A stored contact counts as pending only while no contact is live.
        return contact == null && pendingContactJSON() != null;
    }

    /**
     * Makes the contact of the stored creation response current again; it reconnects when its
     * chat is shown.
     */
    public void restorePendingContact() {
        JSONObject json = pendingContactJSON();
        // Does nothing when a contact is already live, so it never replaces one and a second call
        // has no effect.
        if (contact == null && json != null) {
            contact = new JalverexContact(json);
        }
    }

    private JSONObject pendingContactJSON() {
        SharedPreferences sp = JalverexConfigurationManager.manager().preferences();
        String stored = sp != null ? sp.getString(PENDING_CONTACT_KEY, null) : null;
        try {
            // A corrupt stored string is treated as no pending contact.
            return stored != null ? new JSONObject(stored) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void savePendingContact(JSONObject json) {
        SharedPreferences sp = JalverexConfigurationManager.manager().preferences();
        if (sp != null) {
            if (json != null) {
                // apply() writes asynchronously; a null json removes the entry instead.
                sp.edit().putString(PENDING_CONTACT_KEY, json.toString()).apply();
            } else {
                sp.edit().remove(PENDING_CONTACT_KEY).apply();
            }
        }
    }

    void _contactTerminated(JalverexContactCore terminated) {
        // Compared by identity, so terminating an older contact does not drop a newer live one,
        // while the stored copy and contact key are cleared either way.
        if (contact == terminated) {
            contact = null;
        }
        savePendingContact(null);
        JalverexConfigurationManager.manager().setContactKey(null);
    }

    /* configuration and availability */

    public boolean hasRemoteConfiguration() {
        return JalverexConfigurationManager.manager().hasRemoteConfiguration();
    }

    public void setProactivityCallbacks(JalverexProactivityCallbacks callbacks) {
        this.proactivityCallbacks = callbacks;
    }

    /**
     * Fetches the configuration, then polls the agent availability until stop(); a failed
     * configuration call is retried on the next poll.
     */
    public synchronized void asyncGetConfig() {
        // A running poller makes repeated calls no-ops until stop() clears it.
        if (poller != null) {
            return;
        }
        // Reset so the first availability after a start or restart is always reported.
        lastAvailable = null;
        poller = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Jalverex availability");
                // Daemon so the poller thread does not hold the process open.
                t.setDaemon(true);
                return t;
            }
        });
        // Fixed delay: the first poll starts at once and each next one 15 s after the previous
        // poll ends, so slow requests never overlap.
        poller.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, 0, AVAILABILITY_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    private void poll() {
        // The configuration is fetched until one arrives; each failed attempt notifies
        // JalverexCore and skips availability for that round.
        if (!hasRemoteConfiguration()) {
            JSONObject config = requestJSON("GET", "config", null);
            JalverexConfigurationManager.manager().setRemoteConfiguration(config);
            JalverexCore._notifyConfigurationResult(config != null, config != null ? null : "configuration not available");
            if (config == null) {
                return;
            }
        }
        JSONObject availability = requestJSON("GET", "availability", null);
        // A failed availability call keeps the last reported state, so nothing is reported until a
        // later poll succeeds.
        if (availability == null) {
            return;
        }
        final boolean available = JalverexUtils.getJSONBoolean(availability, "available");
        final int agents = JalverexUtils.getJSONInt(availability, "agents");
        final JSONObject data = JalverexUtils.getJSONObject(availability, "data");
        // Only changes are reported: each report rebuilds the side tab.
        if (lastAvailable != null && lastAvailable == available && lastAgents == agents) {
            return;
        }
        // Reaching here means a first report or a change: after true/3, a poll giving true/3
        // returned above, while true/4 or false/3 is recorded and reported. The data object is not
        // compared.
        lastAvailable = available;
        lastAgents = agents;
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                // The callbacks are read when the runnable runs, so a listener set after the poll
                // still receives it.
                if (proactivityCallbacks != null) {
                    proactivityCallbacks.notifyNewAgentAvailability(available, agents, data);
                }
            }
        });
    }

    /* other calls */

    /**
     * The callback runs on the main thread with the contact id it was given.
     */
    public void asyncStoreSurvey(final String contactId, final JalverexDataCollection survey, final Jalverex.JalverexSurveyCallback callback) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                // A null contactId fails without a request and a null survey sends an empty
                // object; any 2xx answer counts as stored.
                final boolean ok = contactId != null
                        && requestJSON("POST", "contacts/" + encode(contactId) + "/survey", survey != null ? survey.toJSON() : new JSONObject()) != null;
                if (callback != null) {
                    // Hops to the main thread, unlike createNewContact, whose callback stays on
                    // the network thread.
                    JalverexUtils.dispatch_on_main_thread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSurveyResult(contactId, ok);
                        }
                    });
                }
            }
        }, networkQueue);
    }

    public void asyncLogEvent(final String event) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                JalverexUtils.putJSONString(body, "event", event);
                // Fire and forget: the result is ignored and failures show only in the log.
                requestJSON("POST", "events", body);
            }
        }, networkQueue);
    }

    public void sendPushToken(final String token) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                JalverexUtils.putJSONString(body, "token", token);
                // Same fire-and-forget pattern as asyncLogEvent.
                requestJSON("POST", "push", body);
            }
        }, networkQueue);
    }

    /**
     * Uploads a file of the contact (blocking); returns its URL or null.
     */
    String uploadAttachment(String contactId, byte[] data, String mimeType, String filename) {
        // Runs on the calling thread, so it must not be called on the main thread, where Android
        // rejects network access. The bytes are the body, the filename travels in X-Filename, and
        // a missing MIME type defaults to application/octet-stream.
        JSONObject response = request("POST", "contacts/" + encode(contactId) + "/attachments", data,
                mimeType != null ? mimeType : "application/octet-stream", filename);
        // Null when the upload failed or the answer lacks url.
        return JalverexUtils.getJSONString(response, "url");
    }

    public synchronized ImageLoader getNetworkImageLoader() {
        if (imageLoader == null) {
            Context context = JalverexCore.getContext();
            // Without a sizeOf override the cache counts entries, so it holds up to 20 bitmaps.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            // The Volley request queue is created once, together with the loader, on first use.
            imageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    /**
     * Stops polling and drops the current contact without terminating it: it stays restorable.
     */
    public synchronized void stop() {
        if (poller != null) {
            // shutdownNow interrupts a poll in progress; clearing poller lets asyncGetConfig start
            // again.
            poller.shutdownNow();
            poller = null;
        }
        // The stored creation response is kept, so hasPendingContact turns true and the contact
        // can be restored.
        if (contact != null) {
            ((JalverexContactCore) contact)._disconnect();
            contact = null;
        }
    }

    /* HTTP */

    private JSONObject requestJSON(String method, String path, JSONObject body) {
        // A null body means no payload, as for GET; otherwise the JSON is sent as UTF-8 bytes.
        return request(method, path, body != null ? body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8) : null,
                "application/json; charset=utf-8", null);
    }

    /**
     * Returns the JSON object answered with a 2xx status, or null on any failure.
     */
    private JSONObject request(String method, String path, byte[] body, String contentType, String filename) {
        HttpURLConnection conn = null;
        try {
            // Ids are URL-encoded and null becomes empty: path contacts with ids A and B gives the
            // base plus "contacts?accountId=A&serviceId=B".
            String url = JalverexConfigurationManager.manager().getApiBaseURL() + path
                    + "?accountId=" + encode(JalverexCore.manager().getAccountID())
                    + "&serviceId=" + encode(JalverexCore.manager().getServiceID());
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // 15 s to connect and 30 s to read bound each blocking call.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", "application/json");
            if (filename != null) {
                conn.setRequestProperty("X-Filename", filename);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixed-length streaming sends the body without buffering it and sets
                // Content-Length.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode sends the request and waits; below 200 or from 300 up counts as
            // failure.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                JalverexLog.VWLog("HTTP " + method + " " + path + " -> " + status);
                return null;
            }
            InputStream in = conn.getInputStream();
            String text = IOUtils.toString(in, "UTF-8").trim();
            in.close();
            // An empty body yields an empty object, so a bodiless 2xx still counts as success; a
            // body that is not a JSON object throws and returns null below.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            JalverexLog.VWLog("HTTP " + method + " " + path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every exit path, including the early returns.
                conn.disconnect();
            }
        }
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the catch only satisfies the checked exception.
            return value != null ? URLEncoder.encode(value, "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }
}
