/*
 * Shows a wallet top-up form, checks the typed amount, then posts the username, the amount and a
 * session value as a form to a remote script and reacts to its reply. onCreateView must run first,
 * because it inflates the view, opens the stored preferences and wires the button that fundWallet
 * depends on. The click handler opens the shared progressDialog and starts a worker thread.
 * fundWallet runs on that thread, reads the amount field again and closes the dialog on each path.
 * Replies and errors reach the user through runOnUiThread, either as a toast plus a switch to the
 * transaction screen or as a modal message.
 */
package telvoto.mtn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class FundWalletFragment extends android.support.v4.app.Fragment {
    View view;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    ProgressDialog progressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.activity_fund, container, false);
        ((MainActivity) getActivity()).setTitleHtml("Fund Wallet");
        preferences = getActivity().getSharedPreferences("proudlynaija",
                Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        Button fund = (Button) view.findViewById(R.id.button4);
        fund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                String amount = ((EditText) FundWalletFragment.this.view.findViewById(R.id.editText)).getText().toString();
                // Both bounds are inclusive, so 100 and 90000 pass. The request then runs on a
                // worker thread because Android forbids network calls on the main thread. The
                // progress dialog stays up until fundWallet dismisses it.
                // The field takes digits only: an empty one is below the minimum, and one with more
                // digits than an int holds is above the maximum.
                if (amount.isEmpty() || amount.length() < 10 && Integer.valueOf(amount) < 100) {
                    Toast.makeText(getActivity(), "Minimum amount you can fund is #100", Toast.LENGTH_SHORT).show();
                } else if (amount.length() >= 10 || Integer.valueOf(amount) > 90000) {
                    Toast.makeText(getActivity(), "Maximum amount you can fund is #90,000", Toast.LENGTH_SHORT).show();
                } else {
                    progressDialog = ProgressDialog.show(getActivity(), "", "Processing....", true);
                    new Thread(new Runnable() {
                        public void run() {
                            fundWallet();
                        }
                    }).start();
                }


            }
        });

        return view;
    }

    void hideKeyboard() {
        // hide the keyboard of the focused view, if a view has the focus
        View focus = getActivity().getCurrentFocus();
        if (focus != null && focus.getParent() != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * This is called from the worker thread, so the dialog is built and shown on the UI thread. It
     * cannot be cancelled by back or outside taps, but the OK button still closes it, because
     * builder buttons dismiss the dialog by default.
     */
    public void showMessage(final String message) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }


    /**
     * The username falls back to a single space when none is stored, and each key and value is
     * URL-encoded as UTF-8, so user1 funding 500 gives a body that starts
     * username=user1&amount=500&session=.
     */
    public void fundWallet() {
        try {
            final String amount = ((EditText) view.findViewById(R.id.editText)).getText().toString();
            String user = preferences.getString("username", " ");
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8");
            data += "&" + URLEncoder.encode("amount", "UTF-8") + "=" + URLEncoder.encode(amount, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("SESSION_KEY_PLACEHOLDER", "UTF-8");
            String text = "";
            BufferedReader reader = null;
            // Send data
            URL url = new URL("https://www.wallet-service.example/mtnlite/app/fundwallet.php");
            URLConnection conn = url.openConnection();
            // setDoOutput(true) makes the HTTP connection send the body as a POST; the body is
            // written and flushed before the input stream is opened to read the reply.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            // Get the server response
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Read Server Response
            while ((line = reader.readLine()) != null) {
                text = line.trim();
            }
            if (text.equalsIgnoreCase("success")) {
                // The toast and the fragment switch touch views, so they run on the UI thread,
                // where showFragment puts a new TransactionFragment in place of this screen.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), "Transaction Queued. Account will be credited once payment is confirmed", Toast.LENGTH_SHORT).show();

                        ((MainActivity)getActivity()).showFragment(new TransactionFragment(),"Transaction");
                    }
                });
                progressDialog.dismiss();

            } else {
                showMessage("Error Occurred. Try Again");

            }
            progressDialog.dismiss();
            wr.close();
            reader.close();
        } catch (Exception e) {
            if (getActivity() != null) { // null once the screen has been left
                showMessage("Network connection error");
            }
            progressDialog.dismiss();

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
