package it.soltaria.mobile.legalmail.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface RestService {

    /**
     * creation of an   account
     * @param auth
     *     {
     *         "deviceId": "ABCDEF0123456789",
     *         "serviceCode": "PEC",
     *         "userId": "...",
     *         "secret": "test",
     *         (optional) "devicePlatform": "ios",
     *         (optional) "deviceVersion": "6.0",
     *         (optional) "notificationToken": "6253846716258361287648162148634"
     *     }
     * @return
     */
    @POST("auth")
    Call<JsonObject> auth(@Body JsonObject auth);

    /**
     * session data
     *
     * @return
     */
    @GET("session")
    Call<JsonObject> session();

    /**
     * application data
     *
     * @param accountId
     * @return
     */
    @GET("mail/{mailboxId}")
    Call<JsonObject> mailboxInfo(@Path("mailboxId") String accountId);

    /**
     * folder list
     *
     * @param accountId
     * @return
     */
    @GET("mail/{mailboxId}/f")
    Call<JsonArray> folderList(@Path("mailboxId") String accountId);

    /**
     * mail list
     *
     * @param accountId
     * @param folderId
     * @param first
     * @param last
     * @param orderBy
     * @param filterBy
     * @return
     */
    @GET("mail/{mailboxId}/f/{folderId}/m")
    Call<JsonObject> mailList(@Path("mailboxId") String accountId, @Path(value = "folderId", encoded = true) String folderId, @Query("first") int first, @Query("last") int last, @Query("orderBy") String orderBy, @Query("filterBy") String filterBy);

    /**
     * folder creation
     *
     * @param accountId
     * @param parentFolderId
     * @param folderJson:
     *      {
     *         "name": "Parent/Test"
     *      }
     * @return
     */
    @POST("mail/{mailboxId}/f/{parentFolderId}")
    Call<JsonObject> createFolder(@Path("mailboxId") String accountId, @Path("parentFolderId") String parentFolderId, @Body JsonObject folderJson);

    /**
     * folder rename
     *
     * @param accountId
     * @param folderId
     * @param folderJson:
     *      {
     *         "name": "Parent/Test"
     *      }
     * @return
     */
    @PUT("mail/{mailboxId}/f/{folderId}")
    Call<JsonObject> renameFolder(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Body JsonObject folderJson);

    /**
     * folder delete all mail
     *
     * @param accountId
     * @param folder
     * @return
     */
    @DELETE("mail/{mailboxId}/f/{folderId}/m")
    Call<JsonObject> deleteFolderContent(@Path("mailboxId") String accountId, @Path("folderId") String folder);

    /**
     * folder delete
     *
     * @param accountId
     * @param folder
     * @return
     */
    @DELETE("mail/{mailboxId}/f/{folderId}")
    Call<JsonObject> deleteFolder(@Path("mailboxId") String accountId, @Path("folderId") String folder);

    /**
     * original content of mail for omp
     *
     * @param accountId
     * @param folderId
     * @param mailId
     * @return
     */
    @GET("mail/{mailboxId}/f/{folderId}/m/{mailId}.eml?filter=security_allow_remote_content")
    Call<JsonObject> mailOriginalContent(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path(value = "mailId") String mailId);

    /**
     * Envelope content of mail
     *
     * @param accountId
     * @param folderId
     * @param mailId
     * @return
     */
    @GET("mail/{mailboxId}/f/{folderId}/m/{mailId}/envelope.eml")
    Call<JsonObject> mailEnvelopeContent(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path("mailId") String mailId);

    /**
     * Order mail content
     *
     * @param orderId
     * @param folderId
     * @param mailId
     * @return
     */
    @GET("eorder/{orderId}/f/{folderId}/m/{mailId}.eml")
    Call<JsonObject> mailOrderContent(@Path("orderId") String orderId, @Path("folderId") String folderId, @Path("mailId") String mailId, @Query("xslt") String xslt);

    /**
     * Invoice mail content
     *
     * @param invoiceId
     * @param folderId
     * @param mailId
     * @return
     */
    @GET("einvoice/{invoiceId}/f/{folderId}/m/{mailId}.eml")
    Call<JsonObject> mailInvoiceContent(@Path("invoiceId") String invoiceId, @Path("folderId") String folderId, @Path("mailId") String mailId, @Query("xslt") String xslt);

    /**
     * Invoice mail printout
     *
     * @param invoiceId
     * @param folderId
     * @param mailId
     * @return
     */
    @Streaming
    @GET("einvoice/{invoiceId}/f/{folderId}/m/{mailId}.pdf")
    Call<ResponseBody> printInvoice(@Path("invoiceId") String invoiceId, @Path("folderId") String folderId, @Path(value = "mailId", encoded = true) String mailId, @Query("xslt") String xslt);

    /**
     * Order mail printout
     *
     * @param orderId
     * @param folderId
     * @param mailId
     * @return
     */
    @Streaming
    @GET("eorder/{orderId}/f/{folderId}/m/{mailId}.pdf")
    Call<ResponseBody> printOrder(@Path("orderId") String orderId, @Path("folderId") String folderId, @Path(value = "mailId", encoded = true) String mailId, @Query("xslt") String xslt);

    /**
     * attachment data
     *
     * @param accountId
     * @param folderId
     * @param mailId
     * @param attachmentId
     * @param attachmentIdHeader
     * @param attachmentSizeHeader
     * @return
     */
    @Streaming
    @GET("mail/{mailboxId}/f/{folderId}/m/{mailId}/a/{attachId}")
    Call<ResponseBody> downloadAttachment(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path(value = "mailId", encoded = true) String mailId, @Path("attachId") String attachmentId,
                                          @Header("attachment_id") String attachmentIdHeader, @Header("attachment_size") String attachmentSizeHeader);

    /**
     * Envelope Attachment data
     *
     * @param accountId
     * @param folderId
     * @param mailId
     * @param attachmentId
     * @param attachmentIdHeader
     * @param attachmentSizeHeader
     * @return
     */
    @Streaming
    @GET("mail/{mailboxId}/f/{folderId}/m/{mailId}/envelope/a/{attachId}")
    Call<ResponseBody> downloadEnvelopeAttachment(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path(value = "mailId") String mailId, @Path("attachId") String attachmentId,
                                                  @Header("attachment_id") String attachmentIdHeader, @Header("attachment_size") String attachmentSizeHeader);
    /**
     * Delete an attachment from a draft
     *
     * @param accountId
     * @param folderId
     * @param virtualId
     * @param attachmentId
     * @return
     */
    @DELETE("mail/{mailboxId}/f/{folderId}/m/{virtualId}/a/{attachId}")
    Call<JsonObject>removeDraftAttachment(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path("virtualId") String virtualId, @Path("attachId") String attachmentId);

    /**
     * mails multi delete
     *
     * @param deleteData :
     *      [{
     *          "folder": "DRAFT",
     *          "id": "INBOX-9999999999999999999999999999999999"
     *      }]
     * @return
     */
    @HTTP(method = "DELETE", path = "mail", hasBody = true)
    Call<MailActionNetworkCall.ResponseBody> deleteMail(@Body JsonArray deleteData);

    /**
     * Call<Void> discards any response body, so success is judged by the status code alone. No
     * mailbox id appears in the path; everything travels in the body.
     */
    @PUT("mail")
    Call<Void> markMail(@Body JsonObject markData);

    /**
     * mails multi move
     *
     * @param accountId
     * @param folderId
     * @param moveData
     *         {
     *             "items": [
     *                 {
     *                   "folder": "DRAFT",
     *                   "id": "INBOX:9999999999999999999999999999999"
     *                 }
     *             ]
     *         }
     * @return
     */
    @POST("mail/{mailboxId}/f/{folderId}/move")
    Call<MailActionNetworkCall.ResponseBody> moveMail(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Body JsonObject moveData);

    /**
     * marks mails as spam (if they aren't)
     *
     * {
     *     "items": [
     *         {
     *             "folder": "INBOX",
     *             "id": "CJaineRP7RIvIjwWsSx50TJc/6Dus9f0p8oYxLi7Q8s"
     *         },
     *         {
     *             "folder": "INBOX",
     *             "id": "MWBmuImLxGu8o8L6uKw2a2zeaMRw7Fw1"
     *         }
     *     ]
     * }
     *
     * @return
     */
    @POST("mail/m/spam")
    Call<MailActionNetworkCall.ResponseBody> markMailAsSpam(@Body JsonObject folders);

    /**
     * create draft mail
     *
     * @param accountId
     * @return
     */
    @POST("mail/{mailboxId}/draft")
    Call<JsonObject> createDraft(@Path("mailboxId") String accountId, @Body JsonObject draftData);

    /**
     * update draft mail
     *
     * @param accountId
     * @param folderId
     * @param virtualId
     * @return
     */
    @PUT("mail/{mailboxId}/f/{folderId}/m/{virtualId}")
    Call<JsonObject> updateDraft(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path("virtualId") String virtualId, @Body JsonObject draftData,
                                 @Query("returnContent")boolean returnContent);
    /**
     * Editable draft content
     *
     * @param accountId
     * @param draftFolder draft folder
     * @param mailId
     * @return
     */
    @GET("mail/{mailboxId}/f/{draftFolderId}/m/{draftMailId}/edit")
    Call<JsonObject> editDraft(@Path("mailboxId") String accountId, @Path("draftFolderId") String draftFolder, @Path(value = "draftMailId", encoded = true) String mailId);

    /**
     * Eml original mail content
     *
     * @param accountId
     * @param folderId
     * @param mailId
     * @return
     */
    @GET("mail/{mailboxId}/f/{folderId}/m/{mailId}/a/{attachmentId}.eml")
    Call<JsonObject> emlOriginalContent(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path(value = "mailId", encoded = true) String mailId, @Path("attachmentId") String attachmentId);

    /**
     * send mail draft
     *
     * @param accountId
     * @param folderId draft folder
     * @param draftId
     * @return
     */
    @POST("mail/{mailboxId}/f/{folderId}/m/{virtualId}/send")
    Call<JsonObject> sendDraft(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path("virtualId") String draftId);

    /**
     * add attachments in draft mail
     *  @param accountId
     * @param folderId draft folder
     * @param draftId
     * @return
     */
    @Multipart
    @POST("mail/{mailboxId}/f/{folderId}/m/{virtualId}/a")
    Call<JsonObject> addDraftAttachment(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path("virtualId") String draftId, @Part("file") RequestBody file, @Part("b64filename")RequestBody encodedFileName);

    /**
     * preview mail item data
     *
     * @param previewJson:
     *      [{
     *         "folder": "INBOX",
     *         "id": "AmPWHyAuzaY7bKtORPO1J9AuyQzbphGW2oZaYSRAJHc"
     *      }]
     * @return
     */
    @POST("mail/m/preview")
    Call<List<MailPreviewNetworkCall.ResponseBodyItem>> previewMails(@Body JsonArray previewJson);

    /**
     * folder status data
     *
     * @param statusJson:
     *      [{
     *         "folder": "INBOX",
     *         "name": "INBOX"
     *      }]
     * @return
     */
    @POST("mail/f/status")
    Call<List<FolderStatusNetworkCall.ResponseBodyItem>> folderStatus(@Body JsonArray statusJson);

    /**
     * draft from mail
     *
     * @param accountId
     * @param folderId
     * @param id
     * @param type
     * @return
     */
    @POST("mail/{mailboxId}/f/{folderId}/m/{mailId}/draft")
    Call<JsonObject> draftFromMail(@Path("mailboxId") String accountId, @Path("folderId") String folderId, @Path(value = "mailId", encoded = true) String id, @Query("type") String type);

    /**
     * print mail
     *
     * @param mailboxId
     * @param folderId
     * @param id
     */
    @Streaming
    @POST("mail/{mailboxId}/f/{folderId}/m/{mailId}/print")
    Call<ResponseBody> printMail(@Path("mailboxId") String mailboxId, @Path("folderId") String folderId, @Path(value = "mailId", encoded = true) String id);

    /**
     * search in mails
     *
     * @param searchJson:
     *      {
     *         "scope": "INBOX",
     *         "filter": [{
     *             "field": "string"
     *         }]
     *      }
     * @param first
     * @param last
     * @param orderBy
     * @param filterBy
     * @return
     */
    @POST("mail/search")
    Call<JsonObject> searchMail(@Body JsonObject searchJson, @Query("first") int first, @Query("last") int last, @Query("orderBy") String orderBy, @Query("filterBy") String filterBy);

    /**
     * push notification registration
     *
     * @param accountId
     * @param registerJson
     *  {
     *      "deviceId": "ABCDEF0123456789",
     *      "devicePlatform": "ios",
     *      "discoveryToken": "6253846716258361287648162148634"
     *  }
     * @return
     */
    @POST("mail/{mailboxId}/filters")
    Call<ResponseBody> register(@Path("mailboxId") String accountId, @Body JsonObject registerJson);

    /**
     * push unregistration notification
     *
     * @param accountId
     * @param tokenId
     * @return
     */
    @DELETE("mail/{mailboxId}/filters/push/{tokenId}")
    Call<ResponseBody> unregister(@Path("mailboxId") String accountId, @Path("tokenId") String tokenId);

    /**
     * Returns the SMS notification settings as a JSON array. The request has no body and changes
     * nothing.
     */
    @GET("mail/{mailboxId}/settings/sms")
    Call<JsonArray> SMSState(@Path("mailboxId") String accountId);

    /**
     * ";action=deactivate" is a literal part of the path, sent unchanged after "sms". The change
     * is made by a PUT with the array as its body, and Call<Void> leaves only the status code to
     * check.
     */
    @PUT("mail/{mailboxId}/settings/sms;action=deactivate")
    Call<Void> deactivateSMSNotification(@Path("mailboxId") String accountId, @Body JsonArray jsonArray);

}
