package telvoto.mtn;

/**
 * One news item as news.php sends it. timestamp is the item's time in epoch seconds; images holds
 * the second image source, which NewsAdapter2 falls back to when image is empty.
 */
public class NewsItem2 {

    public String id, title, image, author, message, timestamp, images, searchText;

    public NewsItem2(String id, String title, String image, String author, String content, String time, String images) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.author = author;
        this.message = content;
        this.timestamp = time;
        this.images = images;
        this.searchText = title;
    }
}
