/*
 * Looks up another user's transactions. The button trims the typed name and runs search on a new
 * thread. search posts the username and a session value as a form body, parses each JSON array
 * line of the reply into Transaction2 rows, and hands the list to the shared adapter on the UI
 * thread. A failure of the connection, or a line that is not an array, ends with whatever rows
 * were parsed, possibly none.
 */
package telvoto.mtn;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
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

/**
 * The admin list: the transactions of the user whose name is searched, from the same history.php
 * that TransactionFragment reads, each with its confirm, cancel and delete buttons.
 */
public class SearchActivity extends AppCompatActivity {

    TransactionAdapter2 adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setTitle("Admin");
        adapter = new TransactionAdapter2(this, new ArrayList<Transaction2>());
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        final EditText usernameField = (EditText) findViewById(R.id.editText);
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the UI thread before the worker starts, so the worker never
                // touches the view.
                final String username = usernameField.getText().toString().trim();
                new Thread(new Runnable() {
                    public void run() {
                        search(username);
                    }
                }).start();
            }
        });
    }

    private void search(final String username) {
        final ArrayList<Transaction2> transactions = new ArrayList<>();
        try {
            // Each key and value is URL-encoded, so a name holding spaces or & cannot split the
            // form pairs.
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            URLConnection conn = new URL("https://www.vendor.example/mtnlite/app/history.php").openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // Each line is parsed on its own, so an array must arrive whole on one line; a
                    // line that fails to parse adds nothing.
                    JSONArray array = new JSONArray(line);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject t = array.getJSONObject(i);
                        // The server's description becomes summary and date becomes timestamp, and
                        // the searched username is attached to each row.
                        transactions.add(new Transaction2(t.getString("id"), t.getString("name"),
                                t.getString("description"), t.getString("amount"), t.getString("recipient"),
                                t.getString("status"), t.getString("date"), username));
                    }
                } catch (Exception e) {
                    // not a list of transactions, e.g. the server's message for an unknown user
                }
            }
            wr.close();
            reader.close();
        } catch (Exception e) {
        }
        // Runs even after an exception, so every search replaces the old rows, with an empty list
        // if nothing parsed.
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.setTransactions(transactions);
            }
        });
    }
}
