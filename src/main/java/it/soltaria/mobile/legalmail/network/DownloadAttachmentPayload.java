package it.soltaria.mobile.legalmail.network;

import it.soltaria.mobile.legalmail.model.Attachment;

/**
 * A simple POJO holding an attachment and whether it is an envelope.
 */
@Deprecated
public class DownloadAttachmentPayload {

    /**
     * Package-private and final: both values are fixed once the payload is built.
     */
    final Attachment attachment;
    final boolean isEnvelope;

    public DownloadAttachmentPayload(Attachment attachment, boolean isEnvelope) {
        this.attachment = attachment;
        this.isEnvelope = isEnvelope;
    }
}
