/*
 * Lets the signed-in user change their password. onCreateView reads the stored username and
 * password from the "proudlynaija" preferences and wires the button. A click validates the three
 * fields on the UI thread, then runs changePassword on a new background thread. changePassword
 * posts a form-encoded request and reads the reply; on "success" it saves the new password and
 * switches MainActivity to the transaction screen, and any other reply or an exception is shown
 * through showMessage, which hops back to the UI thread. The progressDialog field is created by
 * the click handler and must exist before changePassword runs, because each of its outcomes
 * dismisses it.
 */
package telvoto.mtn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class ChangePasswordFragment extends android.support.v4.app.Fragment {


    /**
     * Shown by the click handler just before the worker thread starts, and dismissed by
     * changePassword on success, on a server message or on an exception.
     */
    ProgressDialog progressDialog;
    View rootView;

    /**
     * Runs on a worker thread, so it does blocking network I/O itself and reaches views only
     * through runOnUiThread or showMessage. Every value is URL-encoded in UTF-8, so a password
     * such as "a&b" is sent as "a%26b" and cannot split the form into extra fields.
     */
    private void changePassword(final String username, final String newPassword){
        try {
            // Construct data
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(newPassword, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            URL url = new URL("https://www.vendor.example/mtnlite/app/changepassword.php");
            // setDoOutput(true) makes the connection send the written form as the request body,
            // that is, as a POST.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            // Flushing before getInputStream sends the whole form before the response is read.
            wr.flush();

            // Get the server response
            String result = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // After the loop below, result holds only the last response line, trimmed. An empty
            // body leaves it empty, which falls through to the server-message branch and shows a
            // dialog with no text.
            String line = null;

            // Read Server Response

            while ((line = reader.readLine()) != null) {
                // Keep the last line of the response
                result = line.trim();
            }

            // The match ignores case, so "SUCCESS" or "Success" also count as a successful change.
            if(result.equalsIgnoreCase("success")){ // password changed

                // kept, for the old password check of the next change
                rootView.getContext().getSharedPreferences("proudlynaija", Context.MODE_PRIVATE).edit()
                        .putString("password", newPassword).commit();
                // The toast and the fragment swap touch views, so they are posted to the UI
                // thread. The cast assumes the host activity is MainActivity.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getActivity(), "Password has been changed successfully", Toast.LENGTH_SHORT).show();
                        ((MainActivity)getActivity()).showFragment(new TransactionFragment(),"Transaction");



                    }
                });


            }else{

                // A reply containing "<" is treated as markup, such as an HTML error page, rather
                // than a readable server message, so a generic connection text is shown instead.
                if(result.contains("<")) {               // connection error

                    showMessage("Connection error. Make sure you have a working data connection");

                }else{  // message from the server

                    showMessage(result);

                }

            }

            // Reached after both branches, so the progress dialog closes whether or not the change
            // succeeded.
            progressDialog.dismiss();
            wr.close();
            reader.close();





        }
        catch (Exception e) {
            // A Exception has been found, possible no internet

            if(getActivity() == null) { // the screen was left meanwhile

                // With no activity attached, showMessage and isNetworkAvailable would both need
                // getActivity(), so only the dialog is closed.
                progressDialog.dismiss();

            } else if(!isNetworkAvailable()) {

                // Reached when the device reports no connected active network. Otherwise the
                // failure is reported as a timeout, although any exception, including an I/O
                // error, lands in that branch too.
                showMessage("Network connection error");
                progressDialog.dismiss();


            } else {

                showMessage("Network Connection Timeout");
                progressDialog.dismiss();


            }



        }


    }


    /**
     * Reads the username and stored password once, so the old-password check uses the value stored
     * when this view was created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_change_password, container, false);

        ((MainActivity)getActivity()).setTitleHtml("Change Password");


        SharedPreferences prefs = getActivity().getBaseContext().getSharedPreferences("proudlynaija",
                Context.MODE_PRIVATE);

       final String username = prefs.getString("username", "");
        // When no password is stored, the fixed default is compared instead, so the check passes
        // only if the user types that exact string.
        final String password = prefs.getString("password","09876543r!#$$^%@$#$!^^##");

        Button changePassButton = (Button) rootView.findViewById(R.id.button4);

        changePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard();

                final EditText oldPass = (EditText) rootView.findViewById(R.id.editText2);
                final EditText newPass = (EditText) rootView.findViewById(R.id.editText3);
                final EditText newPass2 = (EditText) rootView.findViewById(R.id.editText4);


                String oldPassS = oldPass.getText().toString();
                final String newPassS = newPass.getText().toString();
                String newPassS2 = newPass2.getText().toString();


                // Each field needs at least one character. Spaces count, because the text is not
                // trimmed.
                if(oldPassS.length() < 1 || newPassS.length() < 1 || newPassS2.length() < 1){

                    Toast.makeText(getActivity(), "All Fields are Compulsory!", Toast.LENGTH_SHORT).show();

                }else{

                    // The comparison is exact and case-sensitive against the password read in
                    // onCreateView.
                    if(!oldPassS.equals(password)){

                        Toast.makeText(getActivity(), "Old password not correct", Toast.LENGTH_SHORT).show();

                    }else{

                        // The checks run in order: empty fields, wrong old password, then
                        // mismatched new passwords. Only the first failing check shows a toast.
                        if(newPassS.equals(newPassS2)) { // new password matches

                            progressDialog = ProgressDialog.show(getActivity(), "",
                                    "Changing password....", true);

                            // The request runs on a new thread because Android refuses network
                            // calls on the main thread with NetworkOnMainThreadException.
                            new Thread(new Runnable() {
                                public void run() {
                                    // a potentially time consuming task
                                    changePassword(username, newPassS);
                                }
                            }).start();

                        }else{

                            Toast.makeText(getActivity(), "Passwords do not match", Toast.LENGTH_SHORT).show();
                        }

                    }


                }



            }
        });


        return rootView;

    }
    /**
     * Hides the soft keyboard for whichever view holds focus. Nothing happens when no view is
     * focused or the focused view is detached.
     */
    void hideKeyboard(){
        View focus = getActivity().getCurrentFocus();
        if(focus != null && focus.getParent()!=null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
    /**
     * Can be called from the worker thread because it posts the dialog to the UI thread. The
     * dialog cannot be cancelled with back, and its OK button only closes it.
     */
    public void showMessage(final String message){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                            }

                        });

                android.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });



    }
    /**
     * True only when an active network exists and reports itself connected. Used after a failure
     * to choose between the two error texts.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
