/*
 * Chat object describing a file attachment, built in two ways. attachmentFromEvent decrypts an
 * incoming event's data and reads url plus a meta block holding ref, originalName, mimetype and
 * desc. The JSONObject constructor restores a copy written by jsonObject. getEvent packs the same
 * url and meta keys into an attachment event and encrypts it when given a session key. Status and
 * type are int codes from the constants below, with the type derived from the MIME type.
 */
package com.jalverex.sdk.model.chat;

import android.net.Uri;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.JalverexEvent;

import java.util.Date;

import org.json.JSONObject;

public class JalverexAttachment extends JalverexChatObject {

  public String filepath;
  public String filename;
  public String mimeType;
  public String url;
  public String referenceId;
  public String description;
  public int attachmentStatus;
  public int attachmentType;
  public int fileSize;
  public boolean isOutgoing;
  public String rawJSON;
  public Uri fileUri;

  /**
   * Status codes stored in attachmentStatus. An attachment built by attachmentFromEvent is always
   * set to OK.
   */
  public static final int JalverexAttachmentStatusUnknown = -1;
  public static final int JalverexAttachmentStatusUploading = 1;
  public static final int JalverexAttachmentStatusFailed = 2;
  public static final int JalverexAttachmentStatusOK = 3;
  public static final int JalverexAttachmentStatusDownloading = 4;

  /**
   * Type codes returned by getAttachmentType and stored in attachmentType.
   */
  public static final int JalverexAttachmentTypeImage = 1;
  public static final int JalverexAttachmentTypeVideo = 2;
  public static final int JalverexAttachmentTypeAudio = 3;
  public static final int JalverexAttachmentTypePDF = 4;
  public static final int JalverexAttachmentTypeOther = 5;

  /**
   * Returns null when the event is null or its data is not a JSONObject.
   */
  public static JalverexAttachment attachmentFromEvent(JalverexEvent event, String sessionKey) {
    if (event == null || ! (event.eventData instanceof JSONObject))
      return null;

    JalverexAttachment newAtt = new JalverexAttachment();
    JSONObject rawData = (JSONObject) JalverexUtils.decryptJSON((JSONObject) event.eventData, sessionKey);

    // rawJSON is set only when decryption yields an object; otherwise it stays null.
    if (rawData != null)
      newAtt.rawJSON = rawData.toString();

    // read the decrypted content
    boolean isOutgoing = ! JalverexUtils.getJSONBoolean(rawData, "agent");
    JSONObject metaData = JalverexUtils.getJSONObject(rawData, "meta");
    String fileUrl = JalverexUtils.getJSONString(rawData, "url");
    String ref = JalverexUtils.getJSONString(metaData, "ref");
    String name = JalverexUtils.getJSONString(metaData, "originalName");
    String mimetype = JalverexUtils.getJSONString(metaData, "mimetype");
    String description = JalverexUtils.getJSONString(metaData, "desc");

    newAtt.attachmentType = JalverexAttachment.getAttachmentType(mimetype);
    newAtt.filename = name;
    newAtt.mimeType = mimetype;
    newAtt.referenceId = ref;
    // A missing ref is replaced by a random UUID without dashes, so every attachment built here
    // has a reference ID.
    if (newAtt.referenceId == null) {
      newAtt.referenceId = JalverexUtils.getRandomUUIDNoDashes();
    }
    newAtt.url = fileUrl;
    newAtt.isOutgoing = isOutgoing;
    newAtt.description = description;
    newAtt.attachmentStatus = JalverexAttachmentStatusOK;
    // The timestamp is the local parse time, not a time taken from the event.
    newAtt.timestamp = new Date();

    return newAtt;
  }

  /**
   * Checks run in the order image, video, audio by substring, so "image/png" gives Image and
   * "video/mp4" gives Video. Only the exact text application/pdf, in any case, gives PDF. Null or
   * any other value gives Other.
   */
  public static int getAttachmentType(String mimeType) {
    int type = JalverexAttachmentTypeOther;
    if (mimeType != null) {
      if (mimeType.contains("image/"))
        type = JalverexAttachmentTypeImage;
      else if (mimeType.contains("video/"))
        type = JalverexAttachmentTypeVideo;
      else if (mimeType.contains("audio/"))
        type = JalverexAttachmentTypeAudio;
      else if (mimeType.equalsIgnoreCase("application/pdf"))
        type = JalverexAttachmentTypePDF;
    }

    return type;
  }

  public JalverexAttachment() {}

  /**
   * Reads the keys written by jsonObject; filepath, fileSize, rawJSON and fileUri are not
   * restored.
   */
  public JalverexAttachment(JSONObject jsonObject) {
    super(jsonObject);
    this.isOutgoing = JalverexUtils.getJSONBoolean(jsonObject, "isOutgoing");
    this.mimeType = JalverexUtils.getJSONString(jsonObject, "mimeType");
    this.url = JalverexUtils.getJSONString(jsonObject, "url");
    this.filename = JalverexUtils.getJSONString(jsonObject, "filename");
    this.description = JalverexUtils.getJSONString(jsonObject, "description");
    this.referenceId = JalverexUtils.getJSONString(jsonObject, "referenceId");
    this.attachmentStatus = JalverexUtils.getJSONInt(jsonObject, "attStatus");
    this.attachmentType = JalverexUtils.getJSONInt(jsonObject, "attType");
  }

  @Override
  public JSONObject jsonObject() {
    // Extends the base JSON (text, ID, timestamp) with the attachment keys read back by the
    // JSONObject constructor.
    JSONObject cache = super.jsonObject();
    if (cache != null) {
      JalverexUtils.putJSONBoolean(cache, "isOutgoing", this.isOutgoing);
      JalverexUtils.putJSONString(cache, "mimeType", this.mimeType);
      JalverexUtils.putJSONString(cache, "url", this.url);
      JalverexUtils.putJSONString(cache, "filename", this.filename);
      JalverexUtils.putJSONString(cache, "description", this.description);
      JalverexUtils.putJSONString(cache, "referenceId", this.referenceId);
      JalverexUtils.putJSONInt(cache, "attStatus", this.attachmentStatus);
      JalverexUtils.putJSONInt(cache, "attType", this.attachmentType);

      // reload fields from the serialized values
      this.attachmentStatus = JalverexUtils.getJSONInt(cache, "attStatus");
      this.attachmentType = JalverexUtils.getJSONInt(cache, "attType");
    }
    return cache;
  }

  /**
   * Builds data with the same url and meta keys that attachmentFromEvent reads. A null session key
   * sends the data unencrypted.
   */
  public JalverexEvent getEvent(String sessionKey) {
    JalverexEvent event = new JalverexEvent();
    event.eventName = "attachment";

    // build the event data
    JSONObject eventData = new JSONObject();
    JalverexUtils.putJSONString(eventData, "url", this.url);
    JalverexUtils.putJSONString(eventData, "type", "attachment");

    // meta data
    JSONObject metaData = new JSONObject();
    JalverexUtils.putJSONString(metaData, "mimetype", this.mimeType);
    JalverexUtils.putJSONString(metaData, "originalName", this.filename);
    JalverexUtils.putJSONString(metaData, "desc", this.description);
    JalverexUtils.putJSONString(metaData, "ref", this.referenceId);

    // Attach meta data to event
    JalverexUtils.putJSONObject(eventData, "meta", metaData);

    // is this an encrypted payload?
    if (sessionKey != null)
      eventData = (JSONObject)JalverexUtils.encryptJSON(eventData, sessionKey);

    event.eventData = eventData;
    return event;
  }

  @Override
  public String className() {
    // Class.toString gives "class " followed by the fully qualified name, so each subclass reports
    // its own name.
    return this.getClass().toString();
  }

  public String getRawJSON() {
    return this.rawJSON;
  }
}
