/*
 * Holds the tag strings that publishers put on events and subscribers register with
 * EventDispatcher. Only the string value matters: the dispatcher looks subscribers up in a HashMap
 * by tag, so a publisher and a subscriber match exactly when their strings are equal, whatever the
 * constant is called. The values must therefore stay distinct, or two kinds of event would reach
 * each other's subscribers. The class only holds constants and cannot be instantiated.
 */
package it.soltaria.mobile.legalmail.dispatcher;

/**
 * List of all the event tags dispatched on {@link EventDispatcher}.
 */
public final class Events {
    // App
    public static final String ActionHandled = "Action added";

    // Attachment
    @Deprecated public static final String CancelDownloadAttachment     = "Cancel Download Attachment";
    /**
     * Pairs with the deprecated CancelDownloadAttachment above; the two values differ, so a
     * subscriber to one never sees events published with the other.
     */
    public static final String DownloadAttachmentCancelled = "Download Attachment Cancelled";
    /**
     * Deprecated, but its value still differs from every other download tag, so it keys its own
     * subscriber list.
     */
    @Deprecated public static final String DownloadAttachment           = "Download Attachment";
    /**
     * Progress, failure, cancellation and completion each have their own tag; subscribe takes
     * several tags at once, so a listener can register for all of them in one call.
     */
    public static final String DownloadAttachmentProgress  = "Download Attachment Progress";
    public static final String DownloadAttachmentFailed    = "Download Attachment Failed";
            /**
             * Completion tag for the attachment download events above.
             */
            public static final String AttachmentDownloaded             = "Attachment Downloaded";

    // Delete account
            public static final String DeleteAccountSuccess             = "Delete Account success";
            /**
             * Success and failure of one operation are separate tags; a listener that needs both
             * outcomes has to subscribe to both.
             */
            public static final String DeleteAccountFailure             = "Delete Account failure";

    // NetCalls
            public static final String AuthSuccess                      = "AuthNetCallSuccess";
            /**
             * From here on each network call has a Success and a Failure tag; most values are the
             * name plus NetCall, but some shorten it to NC and some differ from the constant name,
             * so comparing against the constant rather than a literal written from its name keeps
             * them matched.
             */
            public static final String AuthFailure                      = "AuthNetCallFailure";
            public static final String CreateDraftSuccess               = "CreateDraftNetCallSuccess";
            public static final String CreateDraftFailure               = "CreateDraftNetCallFailure";
    public static final String CreateFolderSuccess              = "CreateFolderNetCallSuccess";
    public static final String CreateFolderFailure              = "CreateFolderNetCallFailure";
    public static final String DeactivateSMSSuccess             = "DeactivateSMSNetCallSuccess";
    public static final String DeactivateSMSFailure             = "DeactivateSMSNetCallFailure";
    /**
     * The value uses NC in place of NetCall, unlike the DeleteFolder tags just below.
     */
    public static final String DeleteFolderContentSuccess       = "DeleteFolderContentNCSuccess";
    public static final String DeleteFolderContentFailure       = "DeleteFolderContentNCFailure";
    public static final String DeleteFolderSuccess              = "DeleteFolderNetCallSuccess";
    public static final String DeleteFolderFailure              = "DeleteFolderNetCallFailure";
    public static final String DeleteMailSuccess                = "DeleteMailNetCallSuccess";
    public static final String DeleteMailFailure                = "DeleteMailNetCallFailure";
    /**
     * The value starts with CreateDraftFromMail although the constant is named DraftFromMail.
     */
    public static final String DraftFromMailSuccess             = "CreateDraftFromMailNCSuccess";
    public static final String DraftFromMailFailure             = "CreateDraftFromMailNCFailure";
    public static final String DraftListSuccess                 = "DraftListNetCallSuccess";
    public static final String DraftListFailure                 = "DraftListNetCallFailure";
    public static final String EditDraftSuccess                 = "EditDraftNetCallSuccess";
    public static final String EditDraftFailure                 = "EditDraftNetCallFailure";
    public static final String FolderListSuccess                = "FolderListNetCallSuccess";
    public static final String FolderListFailure                = "FolderListNetCallFailure";
    public static final String FolderStatusSuccess              = "FolderStatusNetCallSuccess";
    public static final String FolderStatusFailure              = "FolderStatusNetCallFailure";
    public static final String MailListSuccess                  = "MailListNetCallSuccess";
    public static final String MailListFailure                  = "MailListNetCallFailure";
    public static final String MailboxInfoSuccess               = "MailboxInfoNetCallSuccess";
    public static final String MailboxInfoFailure               = "MailboxInfoNetCallFailure";
    public static final String MarkMailAsSpamSuccess            = "MarkMailAsSpamNetCallSuccess";
    public static final String MarkMailAsSpamFailure            = "MarkMailAsSpamNetCallFailure";
    public static final String MoveMailSuccess                  = "MoveMailNetCallSuccess";
    public static final String MoveMailFailure                  = "MoveMailNetCallFailure";
    public static final String PrintInvoiceSuccess              = "PrintInvoiceNetCallSuccess";
    public static final String PrintInvoiceFailure              = "PrintInvoiceNetCallFailure";
    public static final String PrintMailSuccess                 = "PrintMailNetCallSuccess";
    public static final String PrintMailFailure                 = "PrintMailNetCallFailure";
    public static final String PrintOrderSuccess                = "PrintOrderNetCallSuccess";
    public static final String PrintOrderFailure                = "PrintOrderNetCallFailure";
    /**
     * The value drops the word Notification that the constant name carries.
     */
    public static final String PushNotificationRegisterSuccess  = "PushRegisterNetCallSuccess";
    public static final String PushNotificationRegisterFailure  = "PushRegisterNetCallFailure";
    public static final String PushNotificationUnregisterSuccess= "PushUnregisterNetCallSuccess";
    public static final String PushNotificationUnregisterFailure= "PushUnregisterNetCallFailure";
    public static final String RemoveAttachmentSuccess          = "RemoveAttachmentNetCallSuccess";
    public static final String RemoveAttachmentFailure          = "RemoveAttachmentNetCallFailure";
    public static final String RenameFolderSuccess              = "RenameFolderNetCallSuccess";
    public static final String RenameFolderFailure              = "RenameFolderNetCallFailure";
    public static final String SearchMailSuccess                = "SearchMailNetCallSuccess";
    public static final String SearchMailFailure                = "SearchMailNetCallFailure";
    public static final String SendDraftSuccess                 = "SendDraftNetCallSuccess";
    public static final String SendDraftFailure                 = "SendDraftNetCallFailure";
    public static final String SessionSuccess                   = "SessionNetCallSuccess";
    public static final String SessionFailure                   = "SessionNetCallFailure";
    public static final String SMSStateSuccess                  = "SMSStateNetCallSuccess";
    public static final String SMSStateFailure                  = "SMSStateNetCallFailure";
    public static final String UpdateDraftSuccess               = "UpdateDraftNetCallSuccess";
    public static final String UpdateDraftFailure               = "UpdateDraftNetCallFailure";
    public static final String UploadAttachmentSuccess          = "UploadAttachmentNetCallSuccess";
    public static final String UploadAttachmentFailure          = "UploadAttachmentNetCallFailure";
    public static final String MailContentSuccess               = "MailContentNetCallSuccess";
    public static final String MailContentFailure               = "MailContentNetCallFailure";
    public static final String EmlContentSuccess               = "EmlContentNetCallSuccess";
    public static final String EmlContentFailure               = "EmlContentNetCallFailure";

    // Biometrics
            public static final String BiometricAsked                   = "BiometricAsked";

    //region CONSTRUCTORS (eg INITIALIZERS)
    private Events() {
        // Throws even if the private constructor is reached through reflection, so no instance can
        // exist.
        throw new AssertionError();
    }
    //endregion
}
