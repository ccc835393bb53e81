/*
 * Binds transaction rows for a SearchActivity list and lets the user confirm, cancel or delete
 * each one through a backend request. getView builds each row from a Transaction2, enables buttons
 * by status and gives each action a confirmation dialog. Accepting a dialog shows a progress
 * dialog kept in a shared field and starts a worker thread that runs one of the three request
 * methods. Each method posts form-encoded fields, reads the reply, and removes the row on the UI
 * thread when the last reply line contains "success". Otherwise it shows an error toast, and in
 * both cases it dismisses the progress dialog.
 */
package telvoto.mtn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TransactionAdapter2 extends BaseAdapter {
    private static LayoutInflater inflater = null;
    Context context;
    /**
     * The list the adapter shows; getCount, getItem and the request methods all read this field.
     */
    ArrayList<Transaction2> transactions;
    /**
     * Keeps the list passed to the constructor; setTransactions does not touch it, so after a swap
     * it and transactions refer to different lists.
     */
    private ArrayList<Transaction2> allTransactions;
    /**
     * Holds the progress dialog most recently shown by a YES press; whichever request method
     * finishes dismisses what is in this field at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Both are reassigned on every getView call from the same "proudlynaija" preferences.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * context has to be a SearchActivity because the request methods cast it back to post UI work
     * with runOnUiThread.
     */
    public TransactionAdapter2(SearchActivity context,ArrayList<Transaction2> transactions) {
        this.context = context;
        this.transactions = transactions;
        allTransactions = transactions;
    }
    /**
     * Holder for one row's views; getView fills a new one on each call and does not attach it to
     * the row view.
     */
    public class ViewHolder {
        TextView titleView,amountView,summaryView,timeView,recipientView,statusView;
        Button deleteButton,cancelButton,confirmButton;
    }

    /**
     * Turns a timestamp in seconds into a relative label, with now also in seconds. Each unit is a
     * whole-number division of diff done before Math.round, so partial units are dropped. Trace:
     * diff 150 gives minutes 2, so "2 mins ago"; diff 7200 gives minutes 120 and hours 2, so "2
     * hrs ago"; diff 90000 gives hours 25 and days 1, so "yesterday".
     */
    private String timeAgo(long timestamp) {
        long now = System.currentTimeMillis() / 1000;
        long diff = now - timestamp;
        int minutes = Math.round(diff / 60);
        int hours = Math.round(diff / 3600);
        int days = Math.round(diff / 86400);
        int weeks = Math.round(diff / 604800);
        int months = Math.round(diff / 2600640);
        int years = Math.round(diff / 31207680);

        // Tested top down, and the first unit within its limit wins; a timestamp in the future
        // gives a negative diff, which also lands on "just now".
        return (diff <= 60 ? "just now"
                : minutes <= 60 ? (minutes == 1 ? "1 min ago" : minutes
                + " mins ago") : hours <= 24 ? (hours == 1 ? "1 hr ago"
                : hours + " hrs ago") : days <= 7 ? (days == 1 ? "yesterday"
                : days + " days ago") : weeks <= 4.3 ? (weeks == 1 ? "1 week ago"
                : weeks + " weeks ago") : months <= 12 ? (months == 1 ? "1 month ago"
                : months + " month ago") : (years == 1 ? "1 year ago"
                : years + " year ago"));
    }

    /**
     * Runs on the worker thread started by the delete dialog. It sends username, id and session as
     * a form-encoded body, and setting doOutput makes the HTTP connection send the request as a
     * POST once the body is written.
     */
    private void deleteTransaction(String username, final int position, String id) {
        try {
            // Defined URL  where to send data
            String link = "https://www.backend.example/mtnlite/app/admindelete.php?username=" + username;
            // Send data
            String data  = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("SESSION_TOKEN_PLACEHOLDER", "UTF-8");

            link += "&id=" + data;

            URL url = new URL(link);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // Opening the input stream sends the request and waits for the reply, so the worker
            // thread blocks here until the server answers.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null, response = "";

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Keep the last line of the server response
                response = line.trim();
            }
            // Only the last line, trimmed, is tested, and a substring match is enough, so a last
            // line such as "success: removed" counts as success.
            if (response.contains("success")) {
                ((SearchActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list change and notifyDataSetChanged run on the UI thread because
                        // the ListView reads this list there; position is the index captured when
                        // the row was bound.
                        transactions.remove(position);
                        notifyDataSetChanged();
                    }
                });

            } else {
                ((SearchActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"Error Occurred! Try again later", Toast.LENGTH_SHORT).show();
                    }
                });

            }
            // Reached after either reply branch, so the dialog closes whether or not the server
            // reported success.
            progressDialog.dismiss();
            wr.close();
            reader.close();
        } catch (Exception ex) {
            ((SearchActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"Network Error!", Toast.LENGTH_SHORT).show();
                }
            });
            // Any exception, from encoding through reading, ends here with a network toast and
            // also closes the dialog.
            progressDialog.dismiss();
        }

    }

    /**
     * Same request flow as deleteTransaction but to the confirm endpoint. It adds the
     * transaction's title, amount and owner as name, amount and user, and username here is the
     * name read from preferences in getView, not the transaction's owner.
     */
    private void confirmTransaction(String username,String id,final int position,String name,String amount,String user) {
        try {
            // Defined URL  where to send data
            String link = "https://www.backend.example/mtnlite/app/adminconfirm.php?username=" + username;
            // Send data
            String data  = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("SESSION_TOKEN_PLACEHOLDER", "UTF-8");
            data += "&" + URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(name, "UTF-8");
            data += "&" + URLEncoder.encode("amount", "UTF-8") + "=" + URLEncoder.encode(amount, "UTF-8");
            data += "&" + URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8");

            link += "&date=" + data;

            URL url = new URL(link);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null, response = "";

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Keep the last line of the server response
                response = line.trim();
            }
            // On success the confirmed row is removed from the shown list, just like a deleted
            // one.
            if (response.contains("success")) {
                ((SearchActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        transactions.remove(position);
                        notifyDataSetChanged();
                    }
                });

            } else {
                ((SearchActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"Error Occurred. Check Code!", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            progressDialog.dismiss();
            wr.close();
            reader.close();
        } catch (Exception ex) {
            ((SearchActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"Network Error!", Toast.LENGTH_SHORT).show();
                }
            });
            progressDialog.dismiss();
        }

    }

    /**
     * Same flow and same three fields as deleteTransaction; only the endpoint differs.
     */
    private void cancelTransaction(String username,final int position,String id) {
        try {
            // Defined URL  where to send data
            String link = "https://www.backend.example/mtnlite/app/admincancel.php?username=" + username;
            // Send data
            String data  = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("SESSION_TOKEN_PLACEHOLDER", "UTF-8");

            link += "&id=" + data;

            URL url = new URL(link);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null, response = "";

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Keep the last line of the server response
                response = line.trim();
            }
            if (response.contains("success")) {
                ((SearchActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancelled row is removed from the list rather than redrawn with a new
                        // status.
                        transactions.remove(position);
                        notifyDataSetChanged();
                    }
                });

            } else {
                ((SearchActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"Error Occurred! Try again later", Toast.LENGTH_SHORT).show();
                    }
                });

            }
            progressDialog.dismiss();
            wr.close();
            reader.close();
        } catch (Exception ex) {
            ((SearchActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,"Network Error!", Toast.LENGTH_SHORT).show();
                }
            });
            progressDialog.dismiss();
        }

    }

    /**
     * Replaces the list that getCount, getItem and getView read, then asks the list view to
     * redraw.
     */
    public void setTransactions(ArrayList<Transaction2> transactions ) {
        this.transactions = transactions;
        notifyDataSetChanged();

    }
    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf compares with equals, so with no duplicates the id equals position; if equal
        // items sit at 0 and 2, position 2 yields id 0.
        return transactions.indexOf(getItem(position));
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder viewHolder = new ViewHolder();
        final Transaction2 transaction = transactions.get(position);

        // A new row view is inflated on every call instead of reusing convertView, so every button
        // starts enabled before the status check below.
        View vi = mInflater.inflate(R.layout.item_admin, null);
        viewHolder.titleView = (TextView) vi.findViewById(R.id.title);
        viewHolder.summaryView = (TextView) vi.findViewById(R.id.summary);
        viewHolder.amountView = (TextView) vi.findViewById(R.id.textView8);
        viewHolder.recipientView = (TextView) vi.findViewById(R.id.textView9);
        viewHolder.timeView = (TextView) vi.findViewById(R.id.textView10);
        viewHolder.statusView = (TextView) vi.findViewById(R.id.textView11);
        viewHolder.deleteButton = (Button) vi.findViewById(R.id.button7);
        viewHolder.cancelButton = (Button) vi.findViewById(R.id.button8);
        viewHolder.confirmButton = (Button) vi.findViewById(R.id.button6);
        prefs = context.getSharedPreferences("proudlynaija",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The name stored under "username", or a single space if none is stored. Only the confirm
        // request sends it; delete and cancel send the transaction's own username.
        final String username = prefs.getString("username"," ");
        viewHolder.titleView.setText(transaction.title.toUpperCase());
        viewHolder.summaryView.setText(transaction.summary);
        viewHolder.amountView.setText("Amount: #" + transaction.amount);
        viewHolder.statusView.setText(transaction.status);
        // Rows whose title contains "Airtime to Naira" show the recipient as bank details and
        // leave out the username line.
        if (transaction.title.contains("Airtime to Naira")) {
            viewHolder.recipientView.setText("Bank Details: " + transaction.recipient);
        } else {
            viewHolder.recipientView.setText("Recipient: " + transaction.recipient + "\nUsername: " + transaction.username);
        }
        // Finished rows (delivered or cancelled, in any letter case) can only be deleted; every
        // other status can be confirmed or cancelled but not deleted.
        if (transaction.status.equalsIgnoreCase("delivered") || transaction.status.equalsIgnoreCase("cancelled") ) {
            viewHolder.confirmButton.setEnabled(false);
            viewHolder.cancelButton.setEnabled(false);
        } else {
            viewHolder.deleteButton.setEnabled(false);
        }

        // The timestamp is parsed as an Integer and widened to long for timeAgo.
        viewHolder.timeView.setText(timeAgo(Integer.valueOf(transaction.timestamp)));

        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Are You Sure To Confirm?");
                    builder.setMessage("This Cannot Be Undone!");
                    builder.setCancelable(true);
                    // NO needs no code because the dialog closes itself when any of its buttons is
                    // pressed.
                    builder.setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // An indeterminate dialog that stays up until the request
                                    // method dismisses it; storing it in the shared field is what
                                    // lets that method reach it.
                                    progressDialog = ProgressDialog.show(context, "", "Confirming....", true);
                                    // The request runs on a new thread because Android rejects
                                    // network calls on the main thread.
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            confirmTransaction(username,transaction.id,position,transaction.title,transaction.amount,transaction.username);
                                        }

                                    }).start();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Are You Sure To Delete?");
                builder.setMessage("This Cannot Be Undone!");
                builder.setCancelable(true);
                builder.setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                progressDialog = ProgressDialog.show(context, "", "Deleting....", true);
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Delete sends the transaction owner's username, not the
                                        // name stored in preferences.
                                        deleteTransaction(transaction.username,position,transaction.id);
                                    }

                                }).start();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Are You Sure To Cancel?");
                builder.setMessage("This Cannot Be Undone!");
                builder.setCancelable(true);
                builder.setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel uses the same dialog, progress and thread sequence as
                                // confirm and delete.
                                progressDialog = ProgressDialog.show(context, "", "Cancelling....", true);
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        cancelTransaction(transaction.username,position,transaction.id);
                                    }

                                }).start();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        vi.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the recipient text to the clipboard with the transaction's username as
                // the clip label.
                ClipData clip = ClipData.newPlainText(transaction.username, transaction.recipient);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied!",
                        Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed, so other long-click handling
                // on the row can still run.
                return false;
            }
        });
        return vi;
    }
}
