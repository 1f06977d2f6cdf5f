// Part of the rating prompt stand-in (see AppRating): where a low rating's feedback mail goes.
package com.suddenh4x.ratingdialog.preferences;

public class MailSettings {
    public final String mailAddress;
    public final String subject;
    public final String text;
    public final String errorToastText;

    public MailSettings(String mailAddress, String subject, String text, String errorToastText) {
        this.mailAddress = mailAddress;
        this.subject = subject;
        this.text = text;
        this.errorToastText = errorToastText;
    }
}
