/*
 * Holds the title and summary that NewsActivity passes to NewsAdapter.
 */
package telvoto.mtn;

public class NewsItem {

    public String title;
    public String summary;

    public NewsItem(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }
}
