/*
 * Lists FavouriteRecord entries with a checkbox per row, keeps the numbers of ticked rows in the
 * selected list, and narrows the rows by name through a filter. items is what the list shows and
 * allItems is the full set. The filter searches allItems on a background thread, and
 * publishResults swaps items on the UI thread, after which getCount, getItem and getView read the
 * new list. setItems replaces both lists and redraws.
 */
package telvoto.mtn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PhonebookAdapter extends BaseAdapter implements Filterable {
    SPo context;
    ArrayList<FavouriteRecord> items;
    /**
     * Keeps the whole list, which the filter searches: the constructor's, or the one given to
     * setItems. Filtering replaces items but not this reference.
     */
    private ArrayList<FavouriteRecord> allItems;
    /**
     * A record counts as ticked when an entry's number equals its items field, and getView loops
     * over this list, so it must be assigned before rows are drawn. Two records sharing a number
     * add two equal entries when both are ticked, and unticking either one removes both.
     */
    ArrayList<CheckedEntry> selected;
    ContactFilter filter;
    private LayoutInflater inflater = null;

    public PhonebookAdapter (SPo context, ArrayList<FavouriteRecord> items) {
        this.context = context;
        this.items = items;
        allItems = items;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems (ArrayList<FavouriteRecord> favItems){
        items = favItems;
        allItems = favItems;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter(){
        // Created once and reused, so repeated calls return the same filter.
        if (filter == null){
            filter = new ContactFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the first index whose element equals this item, so equal records share one id; for
        // distinct records the id is simply the position.
        return items.indexOf(getItem(position));
    }

    public class ViewHolder {
        TextView titleView;
        TextView summaryView;
        CheckBox checkBox;
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so a recycled row's tick cannot
     * carry over to another record. Name and number are shown upper-cased, but ticks are matched
     * against record.items as stored.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        final FavouriteRecord record = items.get(position);
        convertView = inflater.inflate(R.layout.item_sphonebook, null);
        holder.titleView = (TextView) convertView.findViewById(R.id.title);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

        holder.summaryView = (TextView) convertView.findViewById(R.id.summary);
        holder.titleView.setText(record.name.toUpperCase());
        holder.summaryView.setText(record.items.toUpperCase());
        // A row whose number is selected is drawn ticked.
        for (CheckedEntry entry : selected) {
            if (entry.number.equals(record.items)) {
                holder.checkBox.setChecked(true);
            }
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking adds an entry, holding record.items; unchecking removes the row's entries.
                if (holder.checkBox.isChecked()) {
                    Toast.makeText(context, "CHECKED",Toast.LENGTH_SHORT).show();
                    CheckedEntry d = new CheckedEntry(record.items);
                    selected.add(d);
                    // Redraws every row, so other records with the same number also show ticked.
                    notifyDataSetChanged();
                } else {
                    // Walks backwards so that removing index i does not shift entries still to be
                    // checked, e.g. [A, B, A] loses index 2, then index 0, leaving [B].
                    for (int i = selected.size() - 1; i >= 0; i--) {
                        if (selected.get(i).number.equals(record.items)) {
                            selected.remove(i);
                        }
                    }
                }
            }
        });
        return convertView;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults result = new FilterResults();
            // Upper-casing both sides makes the substring match ignore case, e.g. "off" matches a
            // record named Office.
            CharSequence constraint = charSequence.toString().toUpperCase();
            // An empty constraint shows every record again.
            if(constraint != null && constraint.toString().length() > 0)
            {
                ArrayList<FavouriteRecord> filterList = new ArrayList<FavouriteRecord>();
                // Searches every record, so a shorter search shows again what a longer one hid.
                for(int i = 0; i < allItems.size(); i++ ) {
                    FavouriteRecord bean = allItems.get(i);
                    if( allItems.get(i).name.toUpperCase().contains(constraint.toString().toUpperCase()))
                    {
                        filterList.add(bean);
                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            }
            else
            {
                synchronized(this)
                {
                    result.count = allItems.size();
                    // Hands back the allItems reference itself, so after publishing, items and
                    // allItems are the same list.
                    result.values = allItems;
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults newFilteredItems) {
            // Runs on the UI thread after performFiltering; the cast holds because both branches
            // store an ArrayList<FavouriteRecord>.
            items = (ArrayList<FavouriteRecord>) newFilteredItems.values;
            notifyDataSetChanged();
        }
    }
}
