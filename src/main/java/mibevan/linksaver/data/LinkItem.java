package mibevan.linksaver.data;

/**
 * One saved link: the link itself, the time it was saved and its title.
 */
public class LinkItem {

    public String link, time, title;

    public LinkItem(String link, String time, String title) {
        this.link = link;
        this.time = time;
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }
}
