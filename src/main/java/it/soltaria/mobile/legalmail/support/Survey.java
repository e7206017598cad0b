/*
 * Mutable holder for one chat survey: the contact id it belongs to, a rating, a note, an email
 * address and whether a chat report is requested. SupportManager.sendSurvey reads the contact id
 * through the public getter, and SurveyData reads the other four values through package-private
 * getters.
 */
package it.soltaria.mobile.legalmail.support;

public class Survey {
    private String contact;
    private String rating;
    private String note;
    private String emailAddress;
    private boolean chatReport;

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Defaults to false, which SurveyData sends as "off".
     */
    boolean getChatReport() {
        return chatReport;
    }

    public void setChatReport(boolean chatReport) {
        this.chatReport = chatReport;
    }

    String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
