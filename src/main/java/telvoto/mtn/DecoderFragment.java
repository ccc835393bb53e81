/*
 * Sends a TV decoder subscription request. The first spinner picks the decoder and refills the
 * plan spinner from a matching string array. The button checks the decoder, plan and smart card
 * number, then starts sendDecoderRequest on a worker thread. sendDecoderRequest reads the same
 * three widgets again and posts them with the stored username as an encoded form. It reacts to
 * each response line, moving to the transaction screen on "success" and showing any other line in
 * a dialog. The progressDialog field, set by the click handler, is dismissed on every path, and
 * the UI updates are posted back to the UI thread.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class DecoderFragment extends android.support.v4.app.Fragment {


    /**
     * Created by the click handler right before the worker starts. sendDecoderRequest dismisses
     * it, once per response line and again after the loop.
     */
    ProgressDialog progressDialog;

    private Spinner decoderSpinner;
    private Spinner planSpinner;

    /**
     * Loaded in onCreateView. sendDecoderRequest reads the username from it on the worker thread.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    View rootView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_decoder, container, false);



        ((MainActivity)getActivity()).setTitleHtml("Decoder Service");

        prefs = getActivity().getSharedPreferences("proudlynaija", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();





        decoderSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        planSpinner = (Spinner) rootView.findViewById(R.id.spinner2);

        // The plan list is chosen by a substring match on the selected decoder label. The three
        // keywords are tested in order and the first one found picks its array. Any other label,
        // including the placeholder, loads the choose array.
        decoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Fill the plan list for the chosen decoder

                if(decoderSpinner.getSelectedItem().toString().contains("GOtv")){

                    // Each branch builds a fresh adapter, so switching decoder replaces the whole
                    // plan list rather than adding to it.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.GOtv));
                    planSpinner.setAdapter(dataAdapter);



                }else if(decoderSpinner.getSelectedItem().toString().contains("DStv")){

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.DStv));
                    planSpinner.setAdapter(dataAdapter);


                }else if(decoderSpinner.getSelectedItem().toString().contains("Startimes")){

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.Startimes));
                    planSpinner.setAdapter(dataAdapter);


                }else{

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.choose));
                    planSpinner.setAdapter(dataAdapter);

                }



            }

            // Nothing to do here; the plan spinner keeps its last list.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button subscribeButton = (Button) rootView.findViewById(R.id.button4);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These lookups return the same widgets the fields already hold from onCreateView.
                decoderSpinner = (Spinner) rootView.findViewById(R.id.spinner);
                planSpinner = (Spinner) rootView.findViewById(R.id.spinner2);

                String decoder = decoderSpinner.getSelectedItem().toString();
                String plan = planSpinner.getSelectedItem().toString();

                EditText account = (EditText) rootView.findViewById(R.id.editText);


                String iNumber = account.getText().toString();


                // Checks run in order: decoder, plan, then number. A label containing "Choose"
                // marks the placeholder entry. Only this branch returns explicitly, but every
                // failing branch ends the click anyway, because the request starts only in the
                // final else.
                if(decoder.contains("Choose")){


                    Toast.makeText(getActivity(), "Please select Decoder", Toast.LENGTH_SHORT).show();
                    return;


                }else if(plan.contains("Choose")){

                    Toast.makeText(getActivity(), "Please a choose plan", Toast.LENGTH_SHORT).show();


                }else if(iNumber.length() < 5){

                    // The only check on the card number is its length. At least five characters
                    // are needed, so "12345" passes and "1234" is rejected; letters are not
                    // refused.
                    Toast.makeText(getActivity(), "Invalid Smart Card Number.", Toast.LENGTH_SHORT).show();



                } else{

                    // Shown on the UI thread before the worker starts, so it already exists when
                    // sendDecoderRequest dismisses it.
                    progressDialog = ProgressDialog.show(getActivity(), "", "Initiating Transaction....", true);

                    new Thread(new Runnable() {
                        public void run() {
                            // a potentially time consuming task
                            sendDecoderRequest();

                        }
                    }).start();




                }



            }
        });


        return rootView;
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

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
     * Runs on the worker thread and reads the spinner and text values straight from the views,
     * rather than receiving them from the click handler, so it uses whatever the widgets hold when
     * the thread runs.
     */
    public void sendDecoderRequest(){

        try {

            decoderSpinner = (Spinner) rootView.findViewById(R.id.spinner);
            planSpinner = (Spinner) rootView.findViewById(R.id.spinner2);

            // A missing username is sent as a single space, which URLEncoder turns into "+".
            String username = prefs.getString("username", " ");

            String decoder = decoderSpinner.getSelectedItem().toString();
            String plan = planSpinner.getSelectedItem().toString();
            String number = ((EditText) rootView.findViewById(R.id.editText)).getText().toString();


            // Construct data
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("plan", "UTF-8") + "=" + URLEncoder.encode(plan, "UTF-8");
            data += "&" + URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(number, "UTF-8");
            data += "&" + URLEncoder.encode("decoder", "UTF-8") + "=" + URLEncoder.encode(decoder, "UTF-8");
            data += "&" + URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("YOUR_SESSION_KEY", "UTF-8");

            URL url = new URL("https://www.vendor.example/mtnlite/app/decoder.php");
            URLConnection conn = url.openConnection();
            // setDoOutput(true) turns the request into a POST carrying the form as its body.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;

            // Read Server Response

            while((line = reader.readLine()) != null){


                // Each line is judged on its own. For a reply of "success", the app moves to the
                // transaction screen. For a two-line reply, each line that is not "success" gets
                // its own dialog.
                if(line.trim().equalsIgnoreCase("success")){ // transaction accepted

                    // If the fragment has been detached, getActivity() returns null and this call
                    // throws, which lands in the first branch of the catch block. The cast assumes
                    // a MainActivity host.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getActivity(), "Transaction Initiated", Toast.LENGTH_SHORT).show();
                            ((MainActivity)getActivity()).showFragment(new TransactionFragment(),"Transaction");



                        }
                    });


                    progressDialog.dismiss();
                }

                else{

                    showMessage(line);

                    progressDialog.dismiss();

                }

            }

            progressDialog.dismiss(); // also when the answer is empty

            wr.close();
            reader.close();


        } catch (Exception e) {
            // A Exception has been found, possible no internet

            if(getActivity() == null) { // the screen was left meanwhile

                // With no activity attached, showMessage would fail, so only the dialog is closed.
                progressDialog.dismiss();

            } else if(!isNetworkAvailable()) {

                showMessage("Network connection error");
                progressDialog.dismiss();


            } else {

                // Here the dialog is dismissed before the timeout message is queued, and the stack
                // trace is written to the log.
                progressDialog.dismiss();
                showMessage("Network Connection Timeout");

                e.printStackTrace();

            }



        }



    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


}
