/*
 * Shows a scrolling news feed fetched from a web service, with pull-to-refresh and automatic
 * loading of further pages at the end of the list. onCreateView wires up the list, adapter, footer
 * spinner and listeners, then starts a background thread that calls requestNews. requestNews and
 * requestMoreNews post the same form body and hand each response line, on the UI thread, to
 * parseNews or parseMoreNews, which turn a JSON array into NewsItem2 rows in the adapter. The
 * first load and every refresh ask with id "0", while paging sends the current row count. The
 * loadingMore flag keeps the scroll listener from starting a page request while one is pending.
 */
package telvoto.mtn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    View rootView;
    TextView statusText;
    NewsAdapter2 adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * The list of this instance's view, which both loaders use.
     */
    public ListView listView;
    /**
     * Read from preferences in onCreateView, empty if none was stored, and sent with every
     * request.
     */
    String username;
    /**
     * True from the moment a page request starts until its first response line is parsed or the
     * request fails; written on both the UI thread and the request thread.
     */
    boolean loadingMore;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Progress row shown below the list while a page loads; inflated once, then added and removed
     * as needed.
     */
    View footerView;

    /**
     * Runs on a worker thread, since Android refuses network calls on the main thread. It writes
     * username, id and session as a URL-encoded form body, which setDoOutput makes a POST. It then
     * reads the reply line by line, and each line is parsed by parseNews as its own JSON array.
     */
    private void requestNews(final String username, final String id){
        try {
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            String url = "https://newsfeed.example/app/news.php";
            URL urlObj = new URL(url);
            URLConnection conn = urlObj.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Parse each response line on the UI thread
                final String response = line;
                // Views may only be changed on the UI thread, so each line is handed over there
                // rather than parsed here.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseNews(response);
                    }
                });
            }
            wr.close();
            reader.close();
        }
        catch (Exception e){
            // Any failure, including a dropped connection or an unreadable response stream, stops
            // the spinner and shows the reload message, unless the screen was left meanwhile.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("Error Occurred, Please Reload");
                }
            });
        }
    }

    /**
     * Called on the UI thread for one response line. It first stops the refresh spinner and hides
     * the status text, then builds a NewsItem2 from each element's seven string fields, appending
     * it to the adapter's list and redrawing. A missing field makes getString throw, which skips
     * just that element and shows the raw response. A line that is not a JSON array also shows the
     * raw response.
     */
    private ArrayList<NewsItem2> parseNews(String response){
        ArrayList<NewsItem2> newsItems = new ArrayList<NewsItem2>();
        swipeRefresh.setRefreshing(false);
        statusText.setVisibility(View.GONE);
        try {
            JSONArray jArray = new JSONArray(response);
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject jObject = jArray.getJSONObject(i);
                    String id = jObject.getString("id");
                    String title = jObject.getString("title");
                    String image = jObject.getString("image");
                    String author = jObject.getString("author");
                    String content = jObject.getString("content");
                    String time = jObject.getString("time");
                    String images = jObject.getString("images");
                    NewsItem2 newsItem = new NewsItem2(id, title, image, author, content, time, images);
                    newsItems.add(newsItem);
                    adapter.newsItems.add(newsItem);
                    adapter.notifyDataSetChanged();
                }
                catch (Exception e){
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(response);
                }
            }
            // Only when at least one element parsed are the new items handed to setNewsItems; an
            // array such as "[]" leaves the adapter as it was.
            if (!newsItems.isEmpty()){
                adapter.setNewsItems(newsItems);
            }
        } catch (Exception e) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(response);
        }
        return newsItems;
    }

    /**
     * Sends the same request as requestNews, but id carries the number of rows already listed, and
     * each line goes to parseMoreNews. On failure it clears loadingMore, so the next scroll to the
     * end can try again, and removes the footer spinner on the UI thread.
     */
    private void requestMoreNews(final String username, final String id){
        try {
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            String url = "https://newsfeed.example/app/news.php";
            URL urlObj = new URL(url);
            URLConnection conn = urlObj.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Parse each response line on the UI thread
                final String response = line;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parseMoreNews(response);
                    }
                });
            }
            wr.close();
            reader.close();
        }
        catch (Exception e){
            // Cleared before the activity check, so the flag resets even when the screen is gone.
            loadingMore = false;
            if (getActivity() == null) { // the screen was left meanwhile
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.removeFooterView(footerView);
                }
            });
        }
    }

    /**
     * Handles one page line on the UI thread. The footer is removed and loadingMore cleared before
     * parsing, so a later line from the same reply skips that first removal. Items go straight
     * into adapter.newsItems, and one notifyDataSetChanged redraws them together. Unlike
     * parseNews, it neither calls setNewsItems nor touches the refresh spinner.
     */
    private ArrayList<NewsItem2> parseMoreNews(String response){
        ArrayList<NewsItem2> newsItems = new ArrayList<NewsItem2>();
        statusText.setVisibility(View.INVISIBLE);
        if (loadingMore) {
            listView.removeFooterView(footerView);
        }
        loadingMore = false;
        try{
            JSONArray jArray = new JSONArray(response);
            for (int i=0;i<jArray.length();i++){
                try {
                    JSONObject jObject = jArray.getJSONObject(i);
                    String id = jObject.getString("id");
                    String title = jObject.getString("title");
                    String image = jObject.getString("image");
                    String author = jObject.getString("author");
                    String content = jObject.getString("content");
                    String time = jObject.getString("time");
                    String images = jObject.getString("images");
                    NewsItem2 newsItem = new NewsItem2(id, title, image, author, content, time, images);
                    newsItems.add(newsItem);
                    adapter.newsItems.add(newsItem);
                }
                catch (Exception e){
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(response);
                }
            }
            if (!newsItems.isEmpty()){
                adapter.notifyDataSetChanged();
            }
            else {
                // Reached when the line parses to an array that yields no usable item.
                listView.removeFooterView(footerView);
            }
        }
        catch (Exception e){
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(response);
        }
        return newsItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view and starts the first load. The cast requires the host activity to be
     * MainActivity. The adapter starts over an empty list that parseNews fills, and the footer is
     * inflated with no parent so that it can be added to the list later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_news_fragment, container, false);
        MainActivity main = (MainActivity) getActivity();
        main.setTitleHtml("Latest News NG");
        statusText = (TextView) rootView.findViewById(R.id.textView3);
        ArrayList<NewsItem2> newsItems = new ArrayList<>();
        adapter = new NewsAdapter2(getActivity(), newsItems);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        LayoutInflater footerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = footerInflater.inflate(R.layout.progress, null, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        prefs = getActivity().getSharedPreferences("proudlynaija", Context.MODE_PRIVATE);
        editor = prefs.edit();
        username = prefs.getString("username", "");
        // When offline, no request starts, and the status text is shown with the text it has in
        // the layout.
        if (isOnline()) {
            swipeRefresh.setRefreshing(true);
            Thread task = new Thread(new Runnable() {
                @Override
                public void run() {
                    requestNews(username, "0");
                }
            });
            task.start();
        }
        else {
            statusText.setVisibility(View.VISIBLE);
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline, the gesture's spinner is stopped at once; when online, it keeps
                // spinning until parseNews or the error path in requestNews stops it.
                if (!isOnline()) {
                    statusText.setVisibility(View.INVISIBLE);
                    swipeRefresh.setRefreshing(false);
                }
                else {
                    Thread task = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            requestNews(username, "0");
                        }
                    });
                    task.start();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // True when the last visible row is the list's last row, e.g. rows 22 to 29
                // visible out of 30 gives 22 + 8 == 30. The total also counts the footer while it
                // is attached.
                boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

                // Paging begins only once at least 30 items are listed, so a feed of fewer than 30
                // items is not paged.
                if (loadMore && adapter.newsItems.size() > 29) {
                    if (loadingMore == false) {
                        if (isOnline()) {
                            // Set here, so that the next scroll event starts no other request.
                            loadingMore = true;
                            listView.addFooterView(footerView);
                            Thread task = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // totalItemCount is the row count when the end was reached,
                                    // before the footer was added, e.g. "30" after the first 30
                                    // items.
                                    requestMoreNews(username, String.valueOf(totalItemCount));
                                }
                            });
                            task.start();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Finds the same view held in statusText and hides it on any change of scroll
                // state, including the start of a drag.
                TextView textView3 = (TextView) rootView.findViewById(R.id.textView3);
                textView3.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the lookup gives null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
