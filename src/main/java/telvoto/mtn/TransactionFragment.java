/*
 * Shows the user's transaction history with pull-to-refresh. onResume and each swipe start
 * fetchHistory on a worker thread when a network is available. fetchHistory posts the stored
 * username and hands each response line to parseTransactions on the UI thread. parseTransactions
 * reads the line as a JSON array, feeds the transactions to the adapter, and saves wallet, number
 * and retailer to the preferences and the activity's wallet label. The refresh indicator is
 * stopped by parseTransactions for each line, by fetchHistory after a failure, or at once when
 * offline.
 */
package telvoto.mtn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionFragment extends android.support.v4.app.Fragment {

    /**
     * Static, so it refers to the list of the most recently created view.
     */
    public static ListView transactionList;
    TransactionAdapter adapter;
    View rootView;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Runs on the worker thread. Only the preferences and the network are used directly here; all
     * view work is posted to the UI thread.
     */
    private void fetchHistory(){


        try {
            // Construct data

            String username = prefs.getString("username"," ");

            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            URL url = new URL("https://www.vendor.example/mtnlite/app/history.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            // Read Server Response
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Hand each response line to the parser on the UI thread

                final String finalLine = line;

                // If the fragment is detached while lines are still arriving, getActivity()
                // returns null and this call throws, ending the loop in the catch block.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        parseTransactions(finalLine);





                    }
                });



            }

            wr.close();
            reader.close();




        }
        catch (Exception e) {

            if (getActivity() == null) { // the screen was left meanwhile
                return;
            }
            // Stops the refresh indicator after any failure. No message is shown to the user.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    swipeRefresh.setRefreshing(false);





                }
            });



        }



    }

    /**
     * Must run on the UI thread because it updates swipeRefresh, the adapter and the activity. The
     * indicator is stopped first, so even an unparsable line ends the refresh.
     */
    private ArrayList<Transaction> parseTransactions(String response){

        ArrayList<Transaction> transactions = new ArrayList<>();


        swipeRefresh.setRefreshing(false);

        try {

            // A line that is not a JSON array throws here, is absorbed by the outer catch, and
            // yields an empty list.
            JSONArray transactionArray = new JSONArray(response);


            for (int counter = 0; counter < transactionArray.length(); counter++) {

                // Each element is parsed on its own. An element missing any of the ten keys, for
                // example "retailer", is skipped while the others are still added.
                try {

                    JSONObject t = transactionArray.getJSONObject(counter);

                    String id = t.getString("id");

                    String name = t.getString("name");
                    String description = t.getString("description");
                    String amount = t.getString("amount");
                    String recipient = t.getString("recipient");
                    String status = t.getString("status");
                    String date = t.getString("date");

                    String wallet = t.getString("ewallet");
                    String number = t.getString("number");
                    String retailer = t.getString("retailer");


                    // Thousands separators are removed, so "1,250.00" becomes "1250.00".
                    amount = amount.replace(",","");



                    Transaction transaction = new Transaction(id,name,description,amount,recipient,status,date);
                    transactions.add(transaction);

                    // Besides this direct append to adapter.items, the finished list is also
                    // passed to setItems below.
                    adapter.items.add(transaction);



                   // Wallet, number and retailer are written for each element, so after the loop
                   // the preferences and the wallet label hold the values of the last parsed
                   // element.
                   prefsEditor.putString("wallet",wallet);
                    prefsEditor.putString("number", number);
                    prefsEditor.putString("retailer",retailer);
                    prefsEditor.commit();

                    ((MainActivity)getActivity()).setWalletText("Wallet: #"+wallet);




                } catch (Exception e){




                }



            }

            // An empty result, from an empty array or from one where every element failed, leaves
            // the adapter untouched.
            if(!transactions.isEmpty()) {

                adapter.setItems(transactions);

            }


        } catch (Exception e) {

        }

        return transactions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_transaction, container, false);

        ((MainActivity)getActivity()).setTitleHtml("MTN Lite");

        prefs = getActivity().getSharedPreferences("proudlynaija",
                Context.MODE_PRIVATE);

        prefsEditor = prefs.edit();

        // Starts empty; rows appear only after a fetch.
        adapter = new TransactionAdapter(getActivity(),new ArrayList<Transaction>());

        transactionList = (ListView) rootView.findViewById(R.id.listView);
        transactionList.setAdapter(adapter);


        hideKeyboard();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // When offline, the swipe indicator is stopped at once and no request is made.
                if(isNetworkAvailable()){

                    new Thread(new Runnable() {
                        public void run() {
                            // a potentially time consuming task
                            fetchHistory();
                        }
                    }).start();

                }else{

                    swipeRefresh.setRefreshing(false);

                }

            }
        });

        return rootView;
    }



    void hideKeyboard(){
        View focus = getActivity().getCurrentFocus();
        if(focus != null && focus.getParent()!=null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Starts a fetch each time the fragment resumes. swipeRefresh is looked up again from
     * rootView, which onCreateView must already have set.
     */
    @Override
    public void onResume() {
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);


        if(isNetworkAvailable()){

            // The indicator is turned on here by hand because setRefreshing(true) does not call
            // the refresh listener.
            swipeRefresh.setRefreshing(true);

            new Thread(new Runnable() {
                public void run() {
                    // a potentially time consuming task
                    fetchHistory();
                }
            }).start();

        }else{

            swipeRefresh.setRefreshing(false);

        }

        super.onResume();
    }
}
