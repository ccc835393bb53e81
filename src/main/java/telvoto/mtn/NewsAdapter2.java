/*
 * Feeds a list view with news rows and lets a text search narrow the list. Each row shows the
 * title rendered from HTML, a relative age worked out from the item's timestamp and a picture
 * loaded with Glide, and a tap opens NewsActivity with the item's fields as extras. The
 * constructor and setNewsItems point both newsItems and allNewsItems at the same list. The filter
 * later points newsItems at a new list of matches, or back at allNewsItems.
 */
package telvoto.mtn;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows show news items. The filter swaps the shown list, and allNewsItems keeps the whole list,
 * which the filter searches.
 */
public class NewsAdapter2 extends BaseAdapter implements Filterable {
    Context context;
    ArrayList<NewsItem2> newsItems;
    private ArrayList<NewsItem2> allNewsItems;
    Thread thread = null;
    List<String> labels = new ArrayList<>();
    private LayoutInflater inflater = null;
    NewsFilter filter;

    /**
     * Replaces the whole list, which is shown until the next search.
     */
    public void setNewsItems(ArrayList<NewsItem2> newsItems) {
        this.newsItems = newsItems;
        allNewsItems = newsItems;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView titleView;
        TextView dateView;
        ImageView imageView;

    }

    public NewsAdapter2(Context context, ArrayList<NewsItem2> newsItems) {
        this.context = context;
        this.newsItems = newsItems;
        allNewsItems = newsItems;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // This counts the shown list, so after a search it is the number of matches.
        return newsItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new NewsFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the NewsItem2 at that position.
        return position;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final NewsItem2 item = newsItems.get(position);
        // Each call inflates a new row from item_news with no parent; convertView is not used.
        View vi = inflater.inflate(R.layout.item_news, null);
        holder = new ViewHolder();
        holder.titleView = (TextView) vi.findViewById(R.id.title);
        holder.dateView = (TextView) vi.findViewById(R.id.date);
        holder.imageView = (ImageView) vi.findViewById(R.id.imageView);
        holder.titleView.setText(Html.fromHtml(item.title));
        // timestamp holds Unix seconds as a decimal string; Integer.parseInt throws
        // NumberFormatException for anything else, and the int is widened to long for timeAgo.
        holder.dateView.setText(timeAgo(Integer.parseInt(item.timestamp)));
        // The image source falls back in order: image, then images, then the bundled nophoto
        // drawable. A field counts as set only when it is longer than 5 characters. Load
        // exceptions are swallowed so the row still shows its text.
        if (item.image.length() > 5) {
        try {
            Glide.with(context).load(item.image).apply(new RequestOptions().centerCrop()).into(holder.imageView);

        } catch (Exception e) {
        }

        } else if (item.images.length() > 5) {
        try {
            Glide.with(context).load(item.images).apply(new RequestOptions().centerCrop()).into(holder.imageView);

        } catch (Exception e) {
        }

        } else {
        try {
            Glide.with(context).load(R.drawable.nophoto).apply(new RequestOptions().centerCrop()).into(holder.imageView);
        } catch (Exception e) {
        }
        }
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(context, NewsActivity.class);
                i.putExtra("newsName", item.title);
                i.putExtra("newsMsg", item.message);
                // The news screen reads images under the key time and image under newsimg.
                i.putExtra("time", item.images);
                i.putExtra("newsimg", item.image);
                i.putExtra("newsId", item.id);
                context.startActivity(i);
            }
        });

        return vi;
    }

    /**
     * timestamp is a Unix time in seconds, compared against the current clock in seconds.
     */
    private String timeAgo(long timestamp) {
        // A future timestamp gives a negative difference, which lands in just now.
        long diffInSec = (System.currentTimeMillis() / 1000L) - timestamp;
        // Each division is integer division on longs, so the value is floored before Math.round
        // sees it: 119 seconds gives min 1, and 7199 seconds gives hour 1.
        long min = Math.round(diffInSec / 60);
        long hour = Math.round(diffInSec / (60 * 60));
        long day = Math.round(diffInSec / (24 * 60 * 60));
        long week = Math.round(diffInSec / (24 * 60 * 60 * 7));
        // a month counted as 30.1 days
        long month = Math.round(diffInSec / 2600640L);
        // a year counted as 12 such months
        long year = Math.round(diffInSec / 31207680L);

        // The branches test the smallest unit first: 7200 seconds gives min 120, over 60, then
        // hour 2, so 2 hrs ago; 10 days gives day 10, then week 1, so 1 week ago.
        if (diffInSec <= 60) {
            return "just now";
        } else if (min <= 60) {
            if (min == 1) {
                return "1 min ago";
            } else {
                return min + " mins ago";
            }

        } else if (hour <= 24) {
            if (hour == 1) {
                return "1 hr ago";
            } else {
                return hour + " hrs ago";
            }
        } else if (day <= 7) {
            if (day == 1) {
                return "yesterday";
            } else {
                return day + " days ago";
            }
        } else if (week <= 4.3) {// 4.3 == 52/12
            if (week == 1) {
                return "1 week ago";
            } else {
                return week + " weeks ago";
            }
        } else if (month <= 12) {
            if (month == 1) {
                return "1 month ago";
            } else {
                return month + " month ago";
            }
        } else {
            // Past 12 months the age is counted in years; 400 days gives month 13, then year 1.
            if (year == 1) {
                return "1 year ago";
            } else {
                return year + " year ago";
            }
        }

    }

    private class NewsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            FilterResults result = new FilterResults();
            // Both the query and each searchText are upper-cased, so the match ignores case: news
            // finds an item whose searchText contains NEWS.
            text = text.toString().toUpperCase();
            // An empty query shows the whole list again.
            if (text != null && text.toString().length() > 0) {
                ArrayList<NewsItem2> filteredList = new ArrayList<>();
                // Searches the whole list, so a wider query shows again what a narrower one hid.
                for (int i = 0; i < allNewsItems.size(); i++) {
                    NewsItem2 item = allNewsItems.get(i);
                    if (allNewsItems.get(i).searchText.toUpperCase().contains(text.toString().toUpperCase())) {
                        filteredList.add(item);
                    }
                }
                result.count = filteredList.size();
                result.values = filteredList;
            } else {
                synchronized (this) {
                    // With an empty query the result is the full list itself, so newsItems and
                    // allNewsItems again refer to one list.
                    result.count = allNewsItems.size();
                    result.values = allNewsItems;
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches of performFiltering store an ArrayList<NewsItem2> in values, which is
            // what this cast expects.
            newsItems = (ArrayList<NewsItem2>) results.values;
            notifyDataSetChanged();
        }

    }

}
