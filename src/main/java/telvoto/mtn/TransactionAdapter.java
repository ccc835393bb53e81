/*
 * Feeds a list of Transaction rows into an Android list view and wires each row's pay, cancel and
 * delete buttons to confirmation dialogs and to form posts against a remote API. getView fills a
 * freshly inflated row, enables buttons by the transaction's status and attaches listeners. The
 * YES or wallet choices show a ProgressDialog and start a background thread that calls deleteItem,
 * cancelItem or payItem. Those methods post url-encoded fields, read the reply, and hop back to
 * the UI thread through MainActivity.runOnUiThread to update the list or show a toast. The
 * progressDialog and dialog fields are shared by every row, so each new action replaces the one a
 * running background call will later dismiss.
 */
package telvoto.mtn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

public class TransactionAdapter extends BaseAdapter{

    /**
     * The context must be a MainActivity: the network methods cast it to reach runOnUiThread, and
     * it is also used to inflate rows, read preferences and launch intents.
     */
    Context context;
    /**
     * items is the list the adapter shows and edits; removals in deleteItem and cancelItem act on
     * the same list object the caller passed in, since the constructor stores the reference
     * directly.
     */
    ArrayList<Transaction> items;
    /**
     * Holds the reference given at construction and is left unchanged by setItems.
     */
    private ArrayList<Transaction> originalItems;

    /**
     * Re-read on every getView call from the private preferences file to fetch the stored
     * username.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Shared across all rows: each delete, cancel or wallet payment click stores a new
     * ProgressDialog here, and the background call dismisses whatever is stored when it finishes.
     */
    ProgressDialog progressDialog;
    /**
     * The payment chooser built in the pay listener; the card listener and payItem dismiss it
     * through this field, so they reach the most recently shown chooser.
     */
    AlertDialog dialog;

    private static LayoutInflater inflater = null;

    public TransactionAdapter(Context context, ArrayList<Transaction>  mainItems) {
        this.context = context;
        items = mainItems;
        originalItems=mainItems;
    }

    /**
     * Groups one row's views; getView builds a new one per call and the listeners capture it, so
     * its views are always those of that row.
     */
    public class ViewHolder {
        TextView titleView;
        TextView summaryView;
        TextView amountView;
        TextView recipientView;
        TextView timeView;
        TextView statusView;
        Button deleteButton;
        Button cancelButton;
        Button payButton;
    }

    // Formats a unix timestamp (seconds) as a relative "... ago" string
    private String timeAgo(long timestamp) {
        // Compares against the current clock in seconds, so timestamp must be in seconds too; a
        // timestamp in the future gives a negative diff and falls into "just now".
        long time=System.currentTimeMillis()/1000;



        long diff = time - timestamp;
        int minuten,stunden,tage,wochen,monate,jahre;
        // Each unit is a whole count from integer division before rounding, so it truncates: diff
        // 5000 gives minuten 83 and stunden 1.
        minuten=Math.round(diff / 60);
        stunden=Math.round(diff / (60 * 60));
        tage=Math.round(diff / (60 * 60 * 24));
        wochen=Math.round(diff / (60 * 60 * 24 * 7));
        monate=Math.round(diff / 2600640L);
        jahre=Math.round(diff / 31207680L);

        String ret;
        // The first matching band wins. Tracing diff 5000: not within 60, minuten 83 exceeds 60,
        // stunden 1 fits, giving "1 hr ago". Tracing 40 days (3456000): tage 40 and wochen 5 both
        // fail, monate is 1, giving "1 month ago".
        if (diff <= 60) {
            ret = "just now";
        } else if (minuten <= 60) {
            ret = minuten == 1 ? "1 min ago" : minuten + " mins ago";
        } else if (stunden <= 24) {
            ret = stunden == 1 ? "1 hr ago" : stunden + " hrs ago";
        } else if (tage <= 7) {
            ret = tage == 1 ? "yesterday" : tage + " days ago";
        } else if (wochen <= 4.3) {
            ret = wochen == 1 ? "1 week ago" : wochen + " weeks ago";
        } else if (monate <= 12) {
            ret = monate == 1 ? "1 month ago" : monate + " month ago";
        } else {
            ret = jahre == 1 ? "1 year ago" : jahre + " year ago";
        }
        return ret;
    }

    /**
     * Runs on a worker thread started from the delete confirmation, so the network call stays off
     * the UI thread; its list change and toasts are posted through runOnUiThread.
     */
    private void deleteItem(final String username, final String id, final int position){
        try {
            // Builds a form-encoded body of username, id and session, with each key and value
            // encoded as UTF-8.
            String data = URLEncoder.encode("username", "UTF-8")
                    + "=" + URLEncoder.encode(username, "UTF-8");

            data += "&" + URLEncoder.encode("id", "UTF-8")
                    + "=" + URLEncoder.encode(id, "UTF-8");

            data += "&" + URLEncoder.encode("session", "UTF-8")
                    + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL("https://www.api.example/app/delete.php?username="+username+"&password=" + data);
            // setDoOutput(true) makes the connection send the body as a POST once the output
            // stream is opened; the encoded fields are also appended to the query string.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String response="";
            // Only the last line of the reply survives the loop, trimmed; an empty reply leaves
            // response empty and so takes the error branch.
            while ((line = rd.readLine()) != null) {
                response=line.trim();

            }
            // Success means the last line contains "success" anywhere as a substring.
            if(response.contains("success")){

                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Removal and notifyDataSetChanged run together on the UI thread so the
                        // list view sees the shorter list together with a refresh; position is the
                        // row index captured when the row was built.
                        items.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }else{
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context,
                                "Error Occurred! Try again later",
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }



            // Reached for both success and error replies, so the spinner closes either way.
            progressDialog.dismiss();

            wr.close();
            rd.close();

        } catch (Exception e) {

            ((MainActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context,
                            "Network Error!",
                            Toast.LENGTH_SHORT).show();
                }
            });
            // Any exception, including a failed connection or an HTTP error status thrown by
            // getInputStream, lands here with a generic toast and the spinner closed.
            progressDialog.dismiss();
        }
    }

    /**
     * Called from the wallet option's worker thread; unlike delete and cancel it also sends the
     * amount and, on success, relabels the row's pay button and status view in place instead of
     * removing the row.
     */
    private void payItem(final String username, final String id, final Button payButton, final String amount, final TextView statusView){
        try {
            String data = URLEncoder.encode("username", "UTF-8")
                    + "=" + URLEncoder.encode(username, "UTF-8");

            data += "&" + URLEncoder.encode("id", "UTF-8")
                    + "=" + URLEncoder.encode(id, "UTF-8");

            data += "&" + URLEncoder.encode("amount", "UTF-8")
                    + "=" + URLEncoder.encode(amount, "UTF-8");

            data += "&" + URLEncoder.encode("session", "UTF-8")
                    + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL("https://www.api.example/app/pay.php?username="+username+"&date=" + data);
            // Same post-and-read sequence as deleteItem, aimed at the pay endpoint.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String response="";
            while ((line = rd.readLine()) != null) {
                response=line.trim();

            }
            if(response.contains("success")){

                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        payButton.setText("Paid!");
                        statusView.setText("Paid");
                        payButton.setEnabled(false);
                    }
                });
            }else{
                // The failing reply's last line is copied into a final local so the UI runnable
                // can show the server's own message as the toast.
                final String message=response;
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context,
                                message,
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }


            // Closes the payment chooser as well as the spinner, on both success and error
            // replies.
            dialog.dismiss();
            progressDialog.dismiss();

            wr.close();
            rd.close();

        } catch (Exception e) {

            ((MainActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context,
                            "Network Error!",
                            Toast.LENGTH_SHORT).show();
                }
            });
            dialog.dismiss();
            progressDialog.dismiss();
        }
    }
    /**
     * Mirrors deleteItem against the cancel endpoint: on a success reply the row is removed from
     * items rather than relabeled.
     */
    private void cancelItem(final String username, final String id, final int position){
        try {
            String data = URLEncoder.encode("username", "UTF-8")
                    + "=" + URLEncoder.encode(username, "UTF-8");

            data += "&" + URLEncoder.encode("id", "UTF-8")
                    + "=" + URLEncoder.encode(id, "UTF-8");

            data += "&" + URLEncoder.encode("session", "UTF-8")
                    + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            // Send data
            URL url = new URL("https://www.api.example/app/admincancel.php?username="+username+"&password=" + data);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String response="";
            while ((line = rd.readLine()) != null) {
                response=line.trim();

            }
            if(response.contains("success")){

                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        items.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }else{
                ((MainActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context,
                                "Error Occurred! Try again later",
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }



            progressDialog.dismiss();

            wr.close();
            rd.close();

        } catch (Exception e) {

            ((MainActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context,
                            "Network Error!",
                            Toast.LENGTH_SHORT).show();
                }
            });
            progressDialog.dismiss();
        }
    }


    /**
     * Later removals act on this new list, because deleteItem and cancelItem read the items field
     * at the moment they run.
     */
    public void setItems(ArrayList<Transaction> items) {
        this.items = items;
       notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the first index holding an item equal to the one at position, which is position
        // itself unless an earlier element is equal to it.
        return items.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call and convertView is ignored, so every row starts from
        // the layout's defaults before the status rules below run.
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder=new ViewHolder();

        final Transaction transaction=items.get(position);
        final View item = mInflater.inflate(R.layout.item_main, null);
        holder.titleView=(TextView)item.findViewById(R.id.title);
        holder.summaryView=(TextView)item.findViewById(R.id.summary);
        holder.amountView=(TextView)item.findViewById(R.id.textView8);
        holder.recipientView=(TextView)item.findViewById(R.id.textView9);
        holder.timeView=(TextView)item.findViewById(R.id.textView10);
        holder.statusView=(TextView)item.findViewById(R.id.textView11);
        holder.deleteButton=(Button)item.findViewById(R.id.button7);
        holder.cancelButton=(Button)item.findViewById(R.id.button8);
        holder.payButton=(Button)item.findViewById(R.id.button6);






        preferences =context.getSharedPreferences("proudlynaija", Context.MODE_PRIVATE);
        preferencesEditor =preferences.edit();
        // Falls back to a single space when no username is stored; that value is still sent by the
        // delete, cancel and pay actions.
        final String username=preferences.getString("username"," ");

        holder.titleView.setText(transaction.title.toUpperCase());

        // Status checks ignore case. Together they give: cancelled disables pay and cancel; paid
        // labels and disables pay; delete stays enabled only for delivered or cancelled. For
        // example "Pending" leaves pay and cancel enabled and delete disabled, while "Delivered"
        // leaves only delete enabled.
        if(transaction.status.equalsIgnoreCase("Cancelled")){
            holder.payButton.setEnabled(false);
            holder.cancelButton.setEnabled(false);
        }
        // Descriptions longer than 170 characters are cut to their first 170 plus an ellipsis.
        if(transaction.description.length()>170)
        holder.summaryView.setText(transaction.description.substring(0,170)+"...");
        else
            holder.summaryView.setText(transaction.description);

        holder.amountView.setText("Amount: #"+transaction.amount);

        holder.statusView.setText(transaction.status);
        // For the airtime-to-naira title the recipient holds bank details and is shown whole;
        // other recipients are cut to 100 characters plus an ellipsis.
        if(transaction.title.equalsIgnoreCase("mtn Airtime to Naira")) {
            holder.payButton.setText("Transfer");
            holder.recipientView.setText("Bank Details: " + transaction.recipient);
        }else{
            if(transaction.recipient.length()>100)
        holder.recipientView.setText("Recipient: "+transaction.recipient.substring(0,100)+"...");
        else
                holder.recipientView.setText("Recipient: "+transaction.recipient);
        }
        // The timestamp is read as whole seconds since the epoch and shown relative to now by
        // timeAgo.
        holder.timeView.setText(timeAgo(Integer.valueOf(transaction.timestamp)));
        if(transaction.status.equalsIgnoreCase("paid")){
            holder.payButton.setText("Paid!");
            holder.payButton.setEnabled(false);
        }

        if(!transaction.status.equalsIgnoreCase("delivered") && !transaction.status.equalsIgnoreCase("cancelled")){
            holder.deleteButton.setEnabled(false);
        }
        if(transaction.status.equalsIgnoreCase("delivered") || transaction.status.equalsIgnoreCase("cancelled")){

            holder.payButton.setEnabled(false);
            holder.cancelButton.setEnabled(false);
        }

        // Builds the payment chooser anew on each click and stores it in the shared dialog field
        // before showing it.
        holder.payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Get the layout inflater
                LayoutInflater inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                View view=inflater.inflate(R.layout.payment, null);
                builder.setView(view);



                final Button transferButton=(Button)view.findViewById(R.id.button8);
                final  Button bankDepositButton=(Button)view.findViewById(R.id.button10);
                final  Button cardButton=(Button)view.findViewById(R.id.button13);
                final  Button walletButton=(Button)view.findViewById(R.id.button11);
                final TextView bodyText=(TextView)view.findViewById(R.id.textView15);
                final TextView titleText=(TextView)view.findViewById(R.id.textView14);


                bankDepositButton.setVisibility(View.GONE);
                // Matches either of the two casings shown; this branch leaves only the transfer
                // button, which opens the messaging app with a prefilled transfer message instead
                // of calling the API.
                if(transaction.title.contains("Airtime to Naira") || transaction.title.contains("AIRTIME TO NAIRA")){
                    builder.setTitle("Transfer Option");
                    titleText.setVisibility(View.GONE);
                    bankDepositButton.setVisibility(View.GONE);
                    walletButton.setVisibility(View.GONE);
                    cardButton.setVisibility(View.GONE);
                    transferButton.setText("Transfer");
                    bodyText.setText("You are to transfer the airtime of #"+transaction.amount+" to +2348000000000. \n\nYour bank account will be credited once verified. If crediting delays please call your account manager, Thank you!");
                    transferButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // ACTION_VIEW on an sms: URI with an sms_body extra asks a
                                // messaging app to open a draft; if no activity handles it,
                                // startActivity throws and the toast reports it.
                                Intent i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("sms: 777"));
                                i.putExtra("sms_body", "Transfer 08000000000 "+transaction.amount+" your_pin");
                                context.startActivity(i);
                            } catch (Exception e) {
                                Toast.makeText(context, "Error: Could not send sms.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }else {
                    builder.setTitle("How do you want to pay?");
                    // The chain is ordered and the first match wins: a wallet-related title or
                    // description keeps only the card button, relabeled; every other branch,
                    // including the final else, keeps only the wallet button. So a title
                    // containing both WALLET and Data gets the card option.
                    if(transaction.title.contains("WALLET") || transaction.description.contains("Wallet")){

                        walletButton.setVisibility(View.GONE);
                        transferButton.setVisibility(View.GONE);
                        bankDepositButton.setVisibility(View.GONE);
                        cardButton.setText("ATM CARD PAYMENT (INSTANT)");
                        bodyText.setText("");
                        titleText.setText("");
                    }
                    else
                    if(transaction.title.contains("Subscription")){

                        transferButton.setVisibility(View.GONE);
                        bankDepositButton.setVisibility(View.GONE);
                        cardButton.setVisibility(View.GONE);
                        bodyText.setText("");
                        titleText.setText("");
                    }
                    else
                    if(transaction.title.contains("Data") || transaction.description.contains("Data")){

                        transferButton.setVisibility(View.GONE);
                        bankDepositButton.setVisibility(View.GONE);
                        cardButton.setVisibility(View.GONE);
                        bodyText.setText("");
                        titleText.setText("");
                    }
                    else
                    if(transaction.title.contains("SMS")){

                        transferButton.setVisibility(View.GONE);
                        bankDepositButton.setVisibility(View.GONE);
                        cardButton.setVisibility(View.GONE);
                        bodyText.setText("");
                        titleText.setText("");
                    }

                    else
                    if(transaction.title.contains("VTU")){

                        transferButton.setVisibility(View.GONE);
                        bankDepositButton.setVisibility(View.GONE);
                        cardButton.setVisibility(View.GONE);
                        bodyText.setText("");
                        titleText.setText("");
                    }
                    else{
                        transferButton.setVisibility(View.GONE);
                        bankDepositButton.setVisibility(View.GONE);
                        cardButton.setVisibility(View.GONE);
                        bankDepositButton.setVisibility(View.GONE);
                        bodyText.setText("");
                        titleText.setText("");

                    }

                    bankDepositButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            titleText.setText("Bank Deposit/Atm Transfer/Mobile Transfer");
                            bodyText.setText("You are to deposit or transfer the amount of #"+transaction.amount+" into our bank account stated below. Use your registered username/number as depositors name, narration or remarks(esp for mobile transfer). \n\nNote: if your wallet is not auto credited within 10mins after you have been charged by your bank, Kindly send payment evidence to our customer service via sms/whatsapp on 08000000000. \n\n\nYour account will be funded as soon your payment is confirmed.\n\nBank Name: First Bank\nAccount Name: Account Holder\nAccount Number: 0000000000");

                        }
                    });

                    cardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses the chooser before starting CardPayment, passing the
                            // amount and id under that activity's own keys.
                            dialog.dismiss();
                            Intent cardPayment = new Intent(context, CardPayment.class);
                            cardPayment.putExtra(CardPayment.amountKey, transaction.amount);
                            cardPayment.putExtra(CardPayment.idKey, transaction.id);
                            context.startActivity(cardPayment);
                        }
                    });
                    walletButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the chooser text, shows a spinner and runs payItem off the UI
                            // thread; payItem closes both the chooser and the spinner when it
                            // ends.
                            bodyText.setText("");
                            titleText.setText("");
                            progressDialog = ProgressDialog.show(context, "", "Initiating Payment....", true);
                            new Thread(new Runnable() {

                                public void run() {

                                    // holder is captured from this row, so a success relabels this
                                    // row's pay button and status even though the chooser is gone.
                                    payItem(username,transaction.id,holder.payButton,transaction.amount,holder.statusView);
                                }
                            }).start();

                        }
                    });
                }
                // The positive slot is labeled Cancel with no listener, so it only closes the
                // chooser.
                builder.setPositiveButton("Cancel", null);

                // Assigned before show so the card and wallet listeners, which read the field when
                // clicked, find this chooser.
                dialog = builder.create();


                dialog.show();
            }
        });

        // Delete asks for confirmation first; NO does nothing beyond closing the dialog.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Are You Sure To Delete?");
                builder.setMessage("This Cannot Be Undone!")
                        .setCancelable(true)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {

                            }
                        })
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                // Spinner first, then the worker thread, so deleteItem has a
                                // progressDialog to dismiss when it finishes.
                                progressDialog = ProgressDialog.show(context, "", "Deleting....", true);
                                new Thread(new Runnable() {

                                    public void run() {

                                        deleteItem(username,transaction.id,position);
                                    }
                                }).start();
                            }
                        });



                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Cancel follows the same confirm, spinner and worker-thread pattern as delete, but calls
        // cancelItem.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Are You Sure To Cancel?");
                builder.setMessage("This Cannot Be Undone!")
                        .setCancelable(true)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {

                            }
                        })
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                progressDialog = ProgressDialog.show(context, "", "Cancelling....", true);
                                new Thread(new Runnable() {

                                    public void run() {

                                        cancelItem(username,transaction.id,position);
                                    }
                                }).start();
                            }
                        });



                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // Returns the new row with all listeners bound to this position's transaction.
        return item;
    }

}
