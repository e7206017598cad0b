/*
 * Builds the HTTP layer once and exposes it through a lazily created singleton: three Retrofit
 * services share one cookie store and one certificate and host check, and differ in timeouts,
 * authentication hooks and interceptors. Most API methods build a NetworkCall with its static
 * factory and submit it to one executor, returning a Future. refreshToken instead runs
 * synchronously, and the two download methods hand back unexecuted Retrofit calls. Requests from
 * the two tagged services carry a one-slot NetworkCallRequest array that is filled after the call
 * is created, and the static helpers read that slot to find a request's mailbox, account or
 * refresh marker. Attachment downloads are queued as WorkManager work, tracked in an
 * attachment-to-work-id map that the instance lock guards and dispatcher events clear.
 */
package it.soltaria.mobile.legalmail.network;

import android.accounts.Account;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.dispatcher.EventSubscriber;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.unit.worker.DownloadAttachmentWorker;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailboxUtils;
import it.soltaria.mobile.legalmail.util.PushNotificationUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements EventSubscriber so the single instance can start, cancel and forget attachment
 * download work in response to dispatcher events.
 */
public final class NetworkManager implements EventSubscriber {

    /**
     * Read once when the class loads, so changing the system property later has no effect; the
     * host part of this value is also the only host the hostname verifiers let through.
     */
    static final String BASE_URL = System.getProperty("legalmail.base.url", "https://api.mailservice.example/mail-api/");
    public static final String TAG = "NetworkManager";
    /**
     * Assigned only after the constructor returns, so it stays null if construction throws and the
     * next getInstance call tries again.
     */
    private static NetworkManager instance; // Singleton instance
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    static final String HEADER_ACCEPT_NAME = "Accept";
    static final String HEADER_ACCEPT_VALUE = "application/json";
    static final String HEADER_SET_COOKIE = "Set-Cookie";
    static final String HEADER_REFERER_NAME = "Referer";
    /**
     * Filled in the static block because it depends on device properties read from Build at class
     * load.
     */
    static final String HEADER_REFERER_VALUE;
    static final String HEADER_USERAGENT_NAME = "User-Agent";
    static final String HEADER_USERAGENT_VALUE = "Legalmail Android/3.4.4 - 20210607";
    static final String HEADER_MWEB_XSRF_NAME = "X-MWEB-XSRF-TOKEN";

    /**
     * Same cookie jar, authenticator, interceptors and host check as service, but built with
     * 60-second connect and read timeouts.
     */
    @NonNull
    final RestService longTimeoutService;
    /**
     * Default API service with 40-second timeouts; it is not final so tests in the package can
     * replace it.
     */
    @NonNull
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    RestService service;
    /**
     * Serves attachment bodies through the download client: no authenticator, download-specific
     * interceptors and no tagging call factory, so its requests carry no NetworkCallRequest slot.
     */
    @NonNull
    final RestService downloadService;
    /**
     * Runs every Future-returning call below, including the background push registration task.
     */
    @NonNull
    private final ExecutorService executorService;
    /**
     * Maps an attachment to the id of its enqueued download work so it can be cancelled later.
     * Lookups rely on Attachment equality, so a second download of an equal attachment replaces
     * the earlier id. It is read and written only while holding this object's lock.
     */
    @NonNull
    private final HashMap<Attachment, UUID> downloadCallMap = new HashMap<>();

    static {
        // The Referer text combines fixed app text with the device brand, model and Android
        // release.
        HEADER_REFERER_VALUE = "Legalmail - v3.4.4 - 20210607 ("
                + Build.BRAND + " - " + Build.MODEL + ", Android, " + Build.VERSION.RELEASE + ")";
    }


    /**
     * Construct default service instance.
     */
    private NetworkManager() {
        // Created first so the field is set even though the network setup below may throw.
        executorService = new NetworkExecutor();

        // One cookie manager backs the cookie jars of both the API client and the download client,
        // so cookies set during authentication also go out with attachment downloads.
        CookieManager networkCookieManager = new CookieManager();

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

        // A separate builder for downloads; it gets the same socket factory and host check below
        // but none of the API client's token hooks.
        OkHttpClient.Builder okHttpDownloadBuilder = new OkHttpClient.Builder();

        try {

            // Use the platform default trust manager to validate certificate chains
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted
            // certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Accept cookies from any server; the default CookieManager policy accepts only those
            // from the original server.
            networkCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

            // create RestService client with custom OkHttpClient
            okHttpBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]).hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(@NonNull String s, SSLSession sslSession) {
                    // Only the service host is accepted, and its certificate must match it
                    return BASE_URL.substring(BASE_URL.indexOf("//") + 2).startsWith(s)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });

            // create RestService client with custom OkHttpClient
            okHttpDownloadBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]).hostnameVerifier(new HostnameVerifier() {
                // The download client applies the same two-step host check as the API client.
                @Override
                public boolean verify(@NonNull String s, SSLSession sslSession) {
                    // Only the service host is accepted, and its certificate must match it
                    return BASE_URL.substring(BASE_URL.indexOf("//") + 2).startsWith(s)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });

        } catch (Exception e) {
            // Any failure above, such as a first trust manager that is not an X509TrustManager,
            // stops construction, and getInstance then leaves the singleton unset.
            throw new IllegalStateException("An error occured while setup security policies", e);
        }

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // At level NONE the interceptor sits in both client chains but writes nothing; raising the
        // level here changes logging for the API and download clients alike.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // build() takes a snapshot of the builder, so the 60-second timeouts set on okHttpBuilder
        // further down do not change this client.
        OkHttpClient okHttpClient = okHttpBuilder
                .cookieJar(new JavaNetCookieJar(networkCookieManager))
                .authenticator(new TokenAuthenticator())
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new TokenInterceptor())
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .build();

        // Retrofit uses the call factory set last, which replaces the one implied by client(); the
        // custom factory still sends through the same okHttpClient after adding the tag.
        service = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(
                        GsonConverterFactory.create())
                .client(okHttpClient)
                .callFactory(new Call.Factory() {
                    // The new request holds this exact array object, so the slot filled later by
                    // setNetworkCallRequestFor is the one interceptors and the authenticator read
                    // from the outgoing request.
                    @Override
                    public Call newCall(@NonNull Request request) {
                        // Reserve a slot for the NetworkCallRequest associated later with this request
                        Request taggedRequest = request.newBuilder()
                                .tag(new NetworkCallRequest[]{null}).build();
                        return okHttpClient.newCall(taggedRequest);
                    }
                })
                .build()
                .create(RestService.class);

        // Reuses okHttpBuilder, so this client keeps the cookie jar, authenticator, interceptors
        // and host check set up above and only raises the connect and read timeouts to 60 seconds.
        OkHttpClient okHttpClientLongTimeout = okHttpBuilder
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build();

        // Tagged the same way as service, so the slot helpers also work for long-timeout calls.
        longTimeoutService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(
                        GsonConverterFactory.create())
                .client(okHttpClientLongTimeout)
                .callFactory(new Call.Factory() {
                    @Override
                    public Call newCall(@NonNull Request request) {
                        // Reserve a slot for the NetworkCallRequest associated later with this request
                        Request taggedRequest = request.newBuilder()
                                .tag(new NetworkCallRequest[]{null}).build();
                        return okHttpClientLongTimeout.newCall(taggedRequest);
                    }
                })
                .build()
                .create(RestService.class);

        // A write timeout of zero means OkHttp never times out writes; reads may wait up to five
        // minutes.
        OkHttpClient okHttpClientDownload = okHttpDownloadBuilder
                .cookieJar(new JavaNetCookieJar(networkCookieManager))
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new DownloadInterceptor())
                .addInterceptor(new DownloadTokenInterceptor())
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(0, TimeUnit.SECONDS)
                .build();

        // No tagging call factory here: setNetworkCallRequestFor does nothing on these requests,
        // and getNetworkCallRequestFor cannot cast their tag.
        downloadService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(
                        GsonConverterFactory.create())
                .client(okHttpClientDownload)
                .build()
                .create(RestService.class);


    }

    // methods for synchronous calls
    public retrofit2.Call<ResponseBody> downloadAttachment(String mailboxId, String folderId, String mailId, String attachmentId, String attachmentSize) throws IOException {
        // attachmentId is passed for both attachment id parameters. String.valueOf turns a null
        // attachmentSize into the text "null".
        return downloadService.downloadAttachment(mailboxId, folderId, mailId, attachmentId, attachmentId, String.valueOf(attachmentSize));
    }

    /**
     * Same argument handling as downloadAttachment: attachmentId is passed twice and a null size
     * becomes the text "null".
     */
    public retrofit2.Call<ResponseBody> downloadEnvelopeAttachment(String mailboxId, String folderId, String mailId, String attachmentId, String attachmentSize) {
        return downloadService.downloadEnvelopeAttachment(mailboxId, folderId, mailId, attachmentId, attachmentId, String.valueOf(attachmentSize));
    }

    // Singleton accessor
    @NonNull
    public synchronized static NetworkManager getInstance() {
        // The synchronized class lock ensures only one thread can construct and subscribe the
        // instance.
        if (instance == null) {
            // The subscription below runs only after construction succeeds and happens once, so
            // events are not delivered twice.
            instance = new NetworkManager();
            //We subscribe to events for download attachments
            EventDispatcher.getInstance().subscribe(instance, "Download Attachment",
                    "Cancel Download Attachment",
                    "Attachment Downloaded",
                    "Download Attachment Failed",
                    "Download Attachment Cancelled");
        }
        return instance;
    }

    /**
     * Returns false only when the last path segment is exactly "auth". For example, a URL ending
     * in /auth gives false, while one ending in /folders gives true.
     */
    static boolean isAuthenticationRequired(@NonNull Request request) {
        HttpUrl requestBaseUrl = request.url();
        // An OkHttp URL always has at least one path segment, so the index is never negative. A
        // trailing slash makes the last segment empty, and such a request counts as needing
        // authentication.
        final String requestPath = requestBaseUrl.pathSegments().get(requestBaseUrl.pathSize() - 1);
        switch (requestPath) {
            case "auth":
                return false;
            default:
                return true;
        }
    }

    /**
     * The exact inverse of isAuthenticationRequired, using the same last-segment test.
     */
    static boolean isAuthRequest(@NonNull Request request) {
        HttpUrl requestUrl = request.url();
        final String path = requestUrl.pathSegments().get(requestUrl.pathSize() - 1);
        return path.equals("auth");
    }

    /**
     * True only when the slot holds a RefreshTokenRequest, as refreshToken sets it; an empty slot
     * gives false because instanceof on null is false.
     */
    static boolean isRefreshTokenRequest(@NonNull Request request) {
        return getNetworkCallRequestFor(request) instanceof RefreshTokenRequest;
    }


    /**
     * Returns null when the request has no NetworkCallRequest. An empty mailbox id is logged but
     * still returned, so callers must test for emptiness as well as null.
     */
    @Nullable
    static String getMailboxIdFor(@NonNull Request request) {
        String mailboxId = null;
        final NetworkCallRequest networkCallRequest = getNetworkCallRequestFor(request);
        if (networkCallRequest == null) return null;
        mailboxId = networkCallRequest.mailboxId;
        if (TextUtils.isEmpty(mailboxId)) {
            Log.w(TAG, "The following request is not associated with any mailbox: " + request);
        }
        return mailboxId;
    }

    @Nullable
    static NetworkCallRequest getNetworkCallRequestFor(@NonNull Request request) {
        // Expects the tag to be the one-slot array added by the tagging call factories; a request
        // without it makes this cast fail. An empty slot returns null after a warning.
        final NetworkCallRequest networkCallRequest = ((NetworkCallRequest[]) request.tag())[0];
        if (networkCallRequest == null) {
            Log.w(TAG, "The following request is not associated with a NetworkCallRequest: " + request);
        }
        return networkCallRequest;
    }

    static void setNetworkCallRequestFor(@NonNull Request request, @NonNull NetworkCallRequest networkCallRequest) {
        // Silently does nothing for requests without the slot array, such as those sent through
        // downloadService.
        if (request.tag() instanceof NetworkCallRequest[])
            ((NetworkCallRequest[]) request.tag())[0] = networkCallRequest;
    }

    @Nullable
    static Account getAccountFor(@NonNull Request request) {

        String mailboxId = getMailboxIdFor(request);
        // A null or empty mailbox id gives null; otherwise the result is null only when no account
        // exists for the id.
        if (mailboxId == null || TextUtils.isEmpty(mailboxId)) return null;

        final Account account = AccountUtils.getAccount(mailboxId);
        if (account == null) {
            Log.w(TAG, "The mailbox '" + mailboxId + "' associated with " +
                    "the intercepted request doesn't exist anymore: " + request);
        }
        return account;
    }

    /**
     * Each mail becomes one object with its ids; for example, a mail with mailbox "m1", folder
     * "INBOX" and id "42" becomes {"mailboxId":"m1","folderId":"INBOX","msgId":"42"}. An empty
     * list gives an empty array.
     */
    @NonNull
    static JsonArray createMailIdsJsonArray(@NonNull List<Mail> mails) {
        JsonArray mailIds = new JsonArray();
        for (Mail mail : mails) {
            JsonObject mailJson = new JsonObject();
            mailJson.addProperty("mailboxId", mail.getMailboxId());
            mailJson.addProperty("folderId", mail.getFolderId());
            mailJson.addProperty("msgId", mail.getMailId());
            mailIds.add(mailJson);
        }
        return mailIds;
    }

    /**
     * Like createMailIdsJsonArray but without a message id; for example, folder "INBOX" of mailbox
     * "m1" becomes {"mailboxId":"m1","folderId":"INBOX"}.
     */
    @NonNull
    static JsonArray createFolderIdsJsonArray(@NonNull List<Folder> folders) {
        JsonArray folderIds = new JsonArray();
        for (Folder folder : folders) {
            JsonObject folderJson = new JsonObject();
            folderJson.addProperty("mailboxId", folder.getMailboxId());
            folderJson.addProperty("folderId", folder.getFolderId());
            folderIds.add(folderJson);
        }
        return folderIds;
    }

    /**
     * Logs in again with the account's stored mailbox id and password, synchronously on the
     * calling thread and through the 40-second service. The result is the response's XSRF header,
     * which is null when the header is missing or the call throws IOException.
     */
    @Nullable
    public String refreshToken(@NonNull Account account, @NonNull String requestTag) {
        String mailboxId = AccountUtils.getMailboxIdFor(account);
        String password = AccountUtils.getPasswordFor(account);
        JsonObject body = new JsonObject();
        body.addProperty("userid", mailboxId);
        body.addProperty("password", password);
        RefreshTokenRequest networkCallRequest = new RefreshTokenRequest<>(body, mailboxId);
        // The call builds its underlying request once and keeps it, so the slot filled just below
        // belongs to the request execute() actually sends.
        retrofit2.Call<JsonObject> auth = service.auth(body);
        // Must be attached before execute(). Anything that inspects the request during the call,
        // such as isRefreshTokenRequest, reads it from the tag slot.
        setNetworkCallRequestFor(auth.request(), networkCallRequest);
        try {
            Response<JsonObject> execute = auth.execute();

            // Retrofit leaves body() null for unsuccessful responses, so the mailbox enabled flag
            // changes only on success, while the header is returned in either case.
            if (execute.body() != null) {
                boolean isMailboxAvailable = MailboxUtils.getMailboxStatus(execute.body().getAsJsonArray("modules"));
                Log.d(TAG, "Set mailbox status at '" + isMailboxAvailable);
                AccountUtils.setMailboxEnabledStatus(account, isMailboxAvailable);
            }

            return execute.headers().get(HEADER_MWEB_XSRF_NAME);
        } catch (IOException e) {
            Log.e(TAG, "Error while authenticating '" + mailboxId + "' synchronously: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Nothing runs on the calling thread: the Future's get blocks until the executor has run the
     * call. The other Future-returning methods below follow this pattern, each with its own
     * NetworkCall factory.
     */
    @NonNull
    public Future<AuthNetworkCall.Response> auth(
            @NonNull String user,
            @NonNull String password
    ) {
        return executorService.submit(AuthNetworkCall.newAuthNetworkCall(user, password));
    }

    @NonNull
    public Future<SessionNetworkCall.Response> session(@NonNull String mailboxId) {
        return executorService.submit(SessionNetworkCall.newSessionNetworkCall(mailboxId));
    }

    @NonNull
    public Future<MailboxInfoNetworkCall.Response> mailboxInfo(@NonNull String mailboxId) {
        return executorService.submit(MailboxInfoNetworkCall.newMailboxInfoNetworkCall(mailboxId));
    }

    @NonNull
    public Future<FolderListNetworkCall.Response> folderList(@NonNull String mailboxId) {
        return executorService.submit(FolderListNetworkCall.newFolderListNetworkCall(mailboxId));
    }

    public Future<FolderStatusNetworkCall.Response> folderStatus(
            @NonNull String mailboxId,
            @NonNull List<Folder> folders
    ) {
        return executorService.submit(FolderStatusNetworkCall.newFolderStatusNetworkCall(mailboxId, folders));
    }

    @NonNull
    public Future<CreateFolderNetworkCall.Response> createFolder(
            @NonNull String mailboxId,
            @NonNull String parentFolderId,
            @NonNull String name
    ) {
        return executorService.submit(CreateFolderNetworkCall.newCreateFolderNetworkCall(mailboxId, parentFolderId, name));
    }

    @NonNull
    public Future<RenameFolderNetworkCall.Response> renameFolder(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String newName
    ) {
        return executorService.submit(RenameFolderNetworkCall.newRenameFolderNetworkCall(mailboxId, folderId, newName));
    }

    @NonNull
    public Future<DeleteFolderNetworkCall.Response> deleteFolder(
            @NonNull String mailboxId,
            @NonNull String folderId
    ) {
        return executorService.submit(DeleteFolderNetworkCall.newDeleteFolderNetworkCall(mailboxId, folderId));
    }

    @NonNull
    public Future<DeleteFolderContentNetworkCall.Response> deleteFolderContent(
            @NonNull String mailboxId,
            @NonNull String folderId
    ) {
        return executorService.submit(DeleteFolderContentNetworkCall.newDeleteFolderContentNetworkCall(mailboxId, folderId));
    }

    /**
     * first, last, filterBy and orderBy are handed to the call factory unchanged; no range check
     * happens here.
     */
    @NonNull
    public Future<MailListNetworkCall.Response> mailList(
            @NonNull String mailboxId,
            @NonNull String folderId,
            int first,
            int last,
            FilterBy filterBy,
            OrderBy orderBy
    ) {
        return executorService.submit(MailListNetworkCall.newMailListNetworkCall(mailboxId, folderId, first, last, filterBy, orderBy));
    }

    /**
     * Apis for get draft list.
     */
    @NonNull
    public Future<DraftListNetworkCall.Response> draftList(
            @NonNull String mailboxId,
            @NonNull String folderId,
            int first,
            int last
    ) {
        return executorService.submit(DraftListNetworkCall.newDraftListNetworkCall(mailboxId, folderId, first, last));
    }

    /**
     * With no folder ids given, the varargs parameter arrives as an empty array rather than null.
     */
    @NonNull
    public Future<SearchMailNetworkCall.Response> searchMail(
            @NonNull String mailboxId,
            @NonNull String searchString,
            int first,
            int last,
            @NonNull FilterBy filterBy,
            @NonNull String... folderIds
    ) {
        return executorService.submit(SearchMailNetworkCall.newSearchMailNetworkCall(mailboxId, searchString, first, last, filterBy, folderIds));
    }

    @NonNull
    public Future<MailPreviewNetworkCall.Response> mailPreview(
            @NonNull String mailboxId,
            @NonNull List<Mail> mails
    ) {
        return executorService.submit(MailPreviewNetworkCall.newMailPreviewNetworkCall(mailboxId, mails));
    }

    @NonNull
    public Future<MailContentNetworkCall.Response> mailOriginalContent(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String mailId
    ) {
        return executorService.submit(MailContentNetworkCall.newMailOriginalContentNetworkCall(mailboxId, folderId, mailId));
    }

    @NonNull
    public Future<EmlContentNetworkCall.Response> emlOriginalContent(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String mailId,
            @NonNull String attachmentId
    ) {
        return executorService.submit(EmlContentNetworkCall.newEmlOriginalContentNetworkCall(mailboxId, folderId, mailId, attachmentId));
    }

    @NonNull
    public Future<MailContentNetworkCall.Response> mailEnvelopeContent(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String mailId
    ) {
        return executorService.submit(MailContentNetworkCall.newMailEnvelopeContentNetworkCall(mailboxId, folderId, mailId));
    }

    @NonNull
    public Future<MailContentNetworkCall.Response> mailInvoiceContent(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String mailId,
            @NonNull String invoiceId
    ) {
        return executorService.submit(MailContentNetworkCall.newMailInvoiceContentNetworkCall(mailboxId, folderId, mailId, invoiceId));
    }

    @NonNull
    public Future<MailContentNetworkCall.Response> mailOrderContent(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String mailId,
            @NonNull String orderId
    ) {
        return executorService.submit(MailContentNetworkCall.newMailOrderContentNetworkCall(mailboxId, folderId, mailId, orderId));
    }

    /**
     * Reuses the generic mark call with the SEEN flag; the boolean is passed through as the flag's
     * value.
     */
    @NonNull
    public Future<MarkMailNetworkCall.Response> markMailAsSeen(@NonNull String mailboxId, @NonNull List<Mail> mails, boolean seen) {
        return executorService.submit(MarkMailNetworkCall.newMarkMailNetworkCall(mailboxId, mails, MarkMailNetworkCall.MailFlag.SEEN, seen));
    }

    @NonNull
    public Future<MailActionNetworkCall.Response> markMailAsSpam(@NonNull String mailboxId, @NonNull List<Mail> mails, boolean spam) {
        return executorService.submit(MarkMailAsSpamNetworkCall.newMarkMailAsSpamNetworkCall(mailboxId, mails, spam));
    }

    @NonNull
    public Future<MailActionNetworkCall.Response> moveMail(
            @NonNull String mailboxId,
            @NonNull List<Mail> mails,
            @NonNull String destFolderId
    ) {
        return executorService.submit(MoveMailNetworkCall.newMoveMailNetworkCall(mailboxId, mails, destFolderId, true));
    }

    @NonNull
    public Future<MailActionNetworkCall.Response> deleteMail(
            @NonNull String mailboxId,
            @NonNull List<Mail> mails
    ) {
        return executorService.submit(DeleteMailNetworkCall.newDeleteMailNetworkCall(mailboxId, mails));
    }


    /**
     * Unpacks the event payload and queues the download; it does not block on or wait for the
     * download.
     */
    public void downloadAttachment(@NonNull DownloadAttachmentPayload downloadAttachmentPayload) {
        executeDownloadAttachmentWorker(downloadAttachmentPayload.attachment, downloadAttachmentPayload.isEnvelope);
    }

    /**
     * Synchronized so that startWork writes downloadCallMap while holding the same lock that
     * cancel and onEvent use.
     */
    public synchronized void executeDownloadAttachmentWorker(Attachment attachment, boolean isEnvelope) {
        startWork(attachment, isEnvelope);
    }

    /**
     * Does nothing when the attachment has no mapped work. The entry is not removed here; it stays
     * until a finished, failed or cancelled event clears it in onEvent.
     */
    public synchronized void cancelDownloadAttachment(Attachment attachment) {
        final UUID uuidId = downloadCallMap.get(attachment);
        if (uuidId != null) {
            WorkManager.getInstance(LegalMail.context).cancelWorkById(uuidId);
        }
    }

    @NonNull
    public Future<PrintMailNetworkCall.Response> printMail(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String mailId
    ) {
        return executorService.submit(PrintMailNetworkCall.newPrintMailNetworkCall(mailboxId, folderId, mailId));
    }

    @NonNull
    public Future<PrintInvoiceNetworkCall.Response> printInvoice(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String mailId,
            @NonNull String invoiceId
    ) {
        return executorService.submit(PrintInvoiceNetworkCall.newPrintInvoiceNetworkCall(mailboxId, folderId, mailId, invoiceId));
    }

    @NonNull
    public Future<PrintOrderNetworkCall.Response> printOrder(
            @NonNull String mailboxId,
            @NonNull String folderId,
            @NonNull String mailId,
            @NonNull String orderId
    ) {
        return executorService.submit(PrintOrderNetworkCall.newPrintOrderNetworkCall(mailboxId, folderId, mailId, orderId));
    }

    @NonNull
    public Future<CreateDraftNetworkCall.Response> createDraft(@NonNull String mailboxId, @NonNull String draftPrimaryKey, @NonNull String bodyType) {
        return executorService.submit(CreateDraftNetworkCall.newCreateDraftNetworkCall(mailboxId, draftPrimaryKey, bodyType));

    }

    @NonNull
    public Future<DraftFromMailNetworkCall.Response> createDraftFromMail(@NonNull String mailboxId, @NonNull Mail mail, @NonNull DraftUtils.DraftType type) {
        return executorService.submit(DraftFromMailNetworkCall.newDraftFromMailNetworkCall(mailboxId, mail, type.name()));
    }

    @NonNull
    public Future<EditDraftNetworkCall.Response> editDraft(@NonNull Draft draft) {
        // The folder id is a fixed literal here, not read from the draft; only the mailbox id and
        // mail id come from the draft.
        return executorService.submit(EditDraftNetworkCall.newEditDraftNetworkCall(draft.getMailboxId(),
                "INBOX%252FDraft", draft.getMailId()));

    }

    @NonNull
    public Future<UpdateDraftNetworkCall.Response> updateDraft(@NonNull Draft draft) {
        return executorService.submit(UpdateDraftNetworkCall.newUpdateDraftNetworkCall(draft));
    }

    @Nullable
    public Future<UploadAttachmentNetworkCall.Response> uploadAttachment(@NonNull Draft draft, @NonNull Attachment attachment) {
        // The factory may return null, in which case nothing is submitted and callers receive null
        // instead of a Future.
        UploadAttachmentNetworkCall uploadAttachmentNetworkCall = UploadAttachmentNetworkCall.newUploadAttachmentNetworkCall(draft, attachment);
        if (uploadAttachmentNetworkCall != null) {
            return executorService.submit(uploadAttachmentNetworkCall);
        } else return null;
    }

    @NonNull
    public Future<RemoveAttachmentNetworkCall.Response> removeAttachment(@NonNull Draft draft, @NonNull Attachment attachment) {
        return executorService.submit(RemoveAttachmentNetworkCall.newRemoveAttachmentNetworkCall(draft, attachment));
    }

    @NonNull
    public Future<SendDraftNetworkCall.Response> sendDraft(@NonNull Draft draft) {
        return executorService.submit(SendDraftNetworkCall.newSendDraftNetworkCall(draft));
    }


    /**
     * The account lookup, the Play Services check and the registration all happen inside a task on
     * executorService. That task submits the register call to the same executor and blocks on its
     * result.
     */
    @Nullable
    public Future<PushNotificationRegisterNetworkCall.Response> pushRegister(@NonNull final String mailboxId) {
        executorService.submit(new Callable<PushNotificationRegisterNetworkCall.Response>() {
            @Override
            @Nullable
            public PushNotificationRegisterNetworkCall.Response call() {
                String model = Build.MODEL;
                Account account = AccountUtils.getAccount(mailboxId);
                if (account == null) {
                    Log.w(TAG, "The mailbox associated with request doesn't exist anymore.");
                    return null;
                }
                // An interrupt, missing Play Services or an ExecutionException stops the loop
                // at once, and a result returns directly.
                int tries = 5;
                while (tries > 0) {
                    try {
                        if (PushNotificationUtils.googlePlayServicesAvailable(LegalMail.context)) {
                            try {
                                // The registration id is stored on the account before the server
                                // call is attempted; pushUnregister later reads it from there.
                                String registrationId = PushNotificationUtils.getRegistrationId();
                                AccountUtils.setPushRegistrationIdForAccount(account, registrationId);
                                Future<PushNotificationRegisterNetworkCall.Response> responseFuture =
                                        executorService.submit(PushNotificationRegisterNetworkCall
                                                .newPushNotificationRegisterNetworkCall(AccountUtils.getMailboxIdFor(account), registrationId, model));
                                return responseFuture.get();
                            } catch (InterruptedException e) {
                                tries--;
                                Thread.currentThread().interrupt();
                                break;
                            }
                        } else {
                            Log.d(TAG, "Push Register failed because missing GooglePlayServices");
                            break;
                        }
                    } catch (ExecutionException e) {
                        Log.e(TAG, "Push Register error for mailbox: " + account.name, e);
                        break;
                    }
                }
                return null;
            }
        });

        return null;
    }

    /**
     * Relies on the registration id stored by pushRegister; without an account or a stored id it
     * returns null and sends nothing.
     */
    @Nullable
    public Future<PushNotificationUnregisterNetworkCall.Response> pushUnregister(@NonNull String mailboxId) {
        Account account = AccountUtils.getAccount(mailboxId);
        if (account == null) {
            Log.w(TAG, "The mailbox associated with request doesn't exist anymore.");
            return null;
        }
        String registrationId = AccountUtils.getPushRegistrationIdForAccount(account);
        if (registrationId == null) {
            Log.w(TAG, "The registrationId associated to provided mailboxId doesn't exist.");
            return null;
        }
        return executorService.submit(PushNotificationUnregisterNetworkCall.
                newPushNotificationUnregisterNetworkCall(AccountUtils.getMailboxIdFor(account), registrationId));
    }

    @NonNull
    public Future<SMSStateNetworkCall.Response> smsState(@NonNull String mailboxId) {
        return executorService.submit(SMSStateNetworkCall.newSMSStateNetworkCall(mailboxId));
    }

    @NonNull
    public Future<DeactivateSMSNotificationNetworkCall.Response> deactivateSMSNotification(@NonNull String mailboxId) {
        return executorService.submit(DeactivateSMSNotificationNetworkCall.newDeactivateSMSNotificationNetworkCall(mailboxId));
    }

    /**
     * Handles the tags subscribed in getInstance. The payload must be a DownloadAttachmentPayload
     * for "Download Attachment" and an Attachment for every other handled tag, or the cast fails.
     */
    @Override
    public void onEvent(@NonNull Event event) {
        switch (event.tag) {

            case "Download Attachment":
                downloadAttachment((DownloadAttachmentPayload) event.payload);
                break;

            case "Cancel Download Attachment":
                cancelDownloadAttachment((Attachment) event.payload);
                break;

            case "Download Attachment Failed":
            case "Download Attachment Cancelled":
            case "Attachment Downloaded":
                // Uses the same lock as the synchronized download methods, so a removal cannot
                // interleave with a put or a cancel lookup.
                synchronized (this) {
                    Attachment attachment = (Attachment) event.payload;
                    downloadCallMap.remove(attachment);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called only from the synchronized executeDownloadAttachmentWorker. The work id is recorded
     * before enqueue, so a cancel that arrives right after the work is queued still finds it.
     */
    private void startWork(Attachment attachment, Boolean isEnvelope) {

        // Create request to download attachment
        OneTimeWorkRequest downloadAttachmentWorker = new OneTimeWorkRequest.Builder(DownloadAttachmentWorker.class)
                .setInputData(DownloadAttachmentWorker.getData(attachment.getMap(), isEnvelope))
                .build();

        // Map current attachment to work Id
        downloadCallMap.put(attachment, downloadAttachmentWorker.getId());

        // Enqueue download work
        WorkManager.getInstance(LegalMail.context).enqueue(downloadAttachmentWorker);

    }

    /**
     * Enum for the body type request param.
     */
    @SuppressWarnings("unused")
    public enum BodyType {
        PLAIN, HTML
    }

    /**
     * Each constant carries a text key, and some keys differ from the constant names: NO_PEC holds
     * "not_pec" and NO_REC holds "not_rec".
     */
    public enum FilterBy {
        ALL("all"),
        PEC("pec"),
        NO_PEC("not_pec"),
        ALL_REC("all_rec"),
        NO_REC("not_rec"),
        REC_ACC("rec_acc"),
        REC_DEL("rec_del");

        public final String key;

        FilterBy(String value) {
            this.key = value;
        }
    }

    /**
     * Defines the criteria by which the mail list should be ordered.
     */
    public enum OrderBy {
        /**
         * Each key is the lowercase form of its constant's name; for example, DATE has the key
         * "date".
         */
        UID("uid"),
        FROM("from"),
        TO("to"),
        SUBJECT("subject"),
        DATE("date"),
        SIZE("size");

        public final String key;

        OrderBy(String key) {
            this.key = key;
        }
    }

    /**
     * Marks a request issued to refresh the authentication token.
     */
    static class RefreshTokenRequest<RequestBody> extends NetworkCallRequest<RequestBody> {
        /**
         * Adds nothing to NetworkCallRequest; the subclass type alone lets isRefreshTokenRequest
         * tell a refresh login apart from other calls.
         */
        RefreshTokenRequest(@Nullable RequestBody body, String mailboxId) {
            super(body, mailboxId);
        }
    }



}
