/*
 * Adapts a list of NewsItem entries to a list view. Each row shows the title as plain text and the
 * summary rendered from HTML. The list passed in is kept by reference, so the row count and
 * contents follow whatever that list holds.
 */
package telvoto.mtn;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

    Context context;
    ArrayList<NewsItem> items;
    /**
     * Static, so every adapter uses the inflater set by the most recently constructed one.
     */
    private static LayoutInflater inflater = null;

    public NewsAdapter(NewsActivity context, ArrayList<NewsItem> items) {
        this.context = context;
        this.items = items;

        inflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the position itself rather than the NewsItem, so callers must read items from the
     * list directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        TextView title;
        TextView summary;





    }

    /**
     * A new row is inflated on every call and the recycled view is ignored. Inflating with a null
     * parent also means the row root's layout parameters are not applied.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        View rowView;
        final NewsItem t = items.get(position);
        rowView = inflater.inflate(R.layout.item_comments, null);

        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.summary = (TextView) rowView.findViewById(R.id.summary);


        holder.title.setText(t.title);

        holder.summary.setText(Html.fromHtml(t.summary));

        if(!items.isEmpty()) {
            rowView.setVisibility(View.VISIBLE);
        }else{

            rowView.setVisibility(View.VISIBLE);
        }



        return rowView;
    }

}
