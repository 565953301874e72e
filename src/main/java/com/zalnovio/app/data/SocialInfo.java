/*
 * Holds the texts of one share as plain mutable fields, each with a getter and a setter. Nothing
 * is checked or defaulted, so an unset field reads as null.
 */
package com.zalnovio.app.data;

/** What a share offers: link, title and the texts for each channel. */
public class SocialInfo {

    private String mUrl;
    private String mTitle;
    private String mShortDesc;
    /**
     * Each channel's text is kept apart from the generic title and short description, and nothing
     * here falls back from one to the other.
     */
    private String mEmailBody;
    private String mFbDesc;
    private String mTwitterTitle;

    public String getUrl() { return mUrl; }
    public void setUrl(String url) { mUrl = url; }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public String getShortDesc() { return mShortDesc; }
    public void setShortDesc(String shortDesc) { mShortDesc = shortDesc; }
    public String getEmailBody() { return mEmailBody; }
    public void setEmailBody(String emailBody) { mEmailBody = emailBody; }
    public String getFbDesc() { return mFbDesc; }
    public void setFbDesc(String fbDesc) { mFbDesc = fbDesc; }
    public String getTwitterTitle() { return mTwitterTitle; }
    public void setTwitterTitle(String twitterTitle) { mTwitterTitle = twitterTitle; }
}
