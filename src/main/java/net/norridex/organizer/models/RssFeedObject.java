package net.norridex.organizer.models;

public class RssFeedObject {

    /**
     * Title
     */
    public String title;
    /**
     * Url
     */
    public String url;
    /**
     * Active
     */
    public int active;

    /**
     * Constructor
     *
     * @param newTitle
     * @param newUrl
     * @param newActive
     */
    public RssFeedObject(String newTitle, String newUrl, int newActive) {
        this.title = newTitle;
        this.url = newUrl;
        this.active = newActive;
    }
	
}
