/*
 * Collects card details, charges them through the Paystack SDK and then reports the resulting
 * transaction reference to a server. onCreate reads the amount and id extras from the launching
 * Intent, sets the title and wires two buttons; each button runs validateInputs, builds a Card and
 * calls chargeCard on a new thread. The SDK callback passes the reference to verifyPayment, which
 * posts it with the stored username and the original amount. An indefinite Snackbar held in one
 * field shows progress until dismissSnackbar closes it.
 */
package telvoto.mtn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;

public class CardPayment extends AppCompatActivity{
	/**
	 * Keys under which the launching Intent carries the amount and id as strings; the amount must
	 * parse as an integer, because onCreate and chargeCard call Integer.valueOf on it.
	 */
	public static String amountKey="amount", idKey="id";
	int year, month;
	EditText holderName, cardNumber, cardMonth, cardYear, cardCvv;
	ImageView addImage, cancelImage;
	LinearLayout addLayout;
	/**
	 * Last trimmed line of the server reply, written on the worker thread and read by the UI
	 * runnable that shows it when the reply is not a success.
	 */
	String response="";
	/**
	 * Holds only the most recent progress bar; each showSnackbar call replaces the reference, so
	 * dismissSnackbar closes only the newest one.
	 */
	Snackbar snackbar;
	
	/**
	 * Does its network I/O on a separate thread, because Android does not allow blocking network
	 * calls on the main thread; results go back to the UI through runOnUiThread.
	 */
	private void verifyPayment(final String reference, final String amount){
		showSnackbar("Updating payment........");
		Thread th=new Thread(new Runnable() {
			@Override
			public void run() {
				try{
//--------------------prepare data for server--------------------------------
					SharedPreferences pref = getSharedPreferences("proudlynaija", MODE_PRIVATE);
					String username=pref.getString("username", "");
					// Each key and value is URL-encoded and joined with & into a form body, for
					// example reference=user_123&id=7&session=...&username=user&amount=2000.
					String data= URLEncoder.encode("reference", "UTF-8") + "=" + URLEncoder.encode(reference, "UTF-8");
					data+="&"+URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(getIntent().getStringExtra(idKey), "UTF-8");
					data+="&"+URLEncoder.encode("session", "UTF-8") + "=" + URLEncoder.encode("787898", "UTF-8");
					data+="&"+URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
					data+="&"+URLEncoder.encode("amount", "UTF-8") + "=" + URLEncoder.encode(amount, "UTF-8");
					String link="https://server.example/app/paystack.php";
//--------------------connect with server------------------------------------
					URL url = new URL(link);
					URLConnection conn = url.openConnection();
					// Enabling output makes the connection send the body as a POST.
					conn.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write( data );
					wr.flush();
					// Opening the input stream sends the request and blocks until the reply
					// arrives.
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
//--------------------read from server----------------------------------------
					while ((line = reader.readLine()) != null){
						response= line.trim();
					}
					// This is a substring match: any reply containing "success" closes the
					// activity, and any other reply is shown to the user as it stands.
					if(response.contains("success")){
						CardPayment.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CardPayment.this, "Payment was successful",
									Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					}else{
						CardPayment.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CardPayment.this, response,
									Toast.LENGTH_LONG).show();
							}
						});
					}
					dismissSnackbar();
					wr.close();
					reader.close();
				}catch(Exception e){
					// Any exception from encoding, connecting or reading ends up here and is
					// reported through showAlert on the UI thread.
					CardPayment.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAlert("Payment was successful. If account is not credited "+
							"within 5-15mins, please call your account mannager");
							dismissSnackbar();
						}
					});
				}
			}
		});
		th.start();
	}
	/**
	 * Checks only the trimmed lengths, in field order, and sets an error on the first field that
	 * fails. The method returns true only when every check passes. The number length includes the
	 * spaces that the TextWatcher inserts, so "1234 5678 9012 3456" counts as 19.
	 */
	private Boolean validateInputs(){
		String holder=holderName.getText().toString().trim();
		int month=cardMonth.getText().toString().trim().length();
		int year=cardYear.getText().toString().trim().length();
		int cvv=cardCvv.getText().toString().trim().length();
		int number=cardNumber.getText().toString().trim().length();
	//------------check the lengths of the inputs------------------------
		if(holder.length()<2){
			holderName.setError("holder name is invalid");
		}else if(number<16){
			cardNumber.setError("card number is invalid");
		}else if(month<1 || month>2){
			cardMonth.setError("month is invalid");
		}else if(year<2 || year>4 || year==3){
			cardYear.setError("year is invalid");
		}else if(cvv<3){
			cardCvv.setError("cvv is invalid");
		}else{
			return true;
		}
		return false;
	}
	/**
	 * Called on a worker thread started by the click handlers; it builds the Charge and hands it
	 * to the SDK, whose callback drives the remaining steps.
	 */
	public void chargeCard(Card card){
		SharedPreferences pref = getSharedPreferences("proudlynaija", MODE_PRIVATE);
		String email=pref.getString("email", "");
		String username=pref.getString("username", "");
	//---------------------hide keyboard -----------------
			hideKeyboard();
	//---------------------build  request ----------------------------
			Charge charge=new Charge();
		// Amounts below 10000 get 50 added before the value is multiplied by 100 into the smallest
		// currency unit. For example, "2000" becomes (2000+50)*100 = 205000, while "10000" becomes
		// 1000000. onCreate applies the same threshold to the title.
		if(Integer.valueOf(getIntent().getStringExtra(amountKey))<10000){
			charge.setAmount((Integer.valueOf(getIntent().getStringExtra(amountKey))+50)*100);
		}else{
			charge.setAmount(Integer.valueOf(getIntent().getStringExtra(amountKey))*100);
		}
		try {
			// If the metadata cannot be added, the stack trace is printed and the charge still
			// goes ahead.
			charge.putMetadata("display_name", username);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			charge.setEmail(email);
			// The reference is the username plus the current time in milliseconds, so charges by
			// one user get distinct references unless two are made in the same millisecond.
			charge.setReference(username+"_"+System.currentTimeMillis());
			charge.setCard(card);
		showSnackbar("Processing........");
	//-------------------------- charge card ----------------------------
			Paystack.TransactionCallback transactionListener=new Paystack.TransactionCallback(){
		//-------------------------- success -------------------------------
		@Override
		public void onSuccess(Transaction transaction) {
			// Sends the amount extra as it was received, without the 50 that chargeCard added to
			// the charge.
			verifyPayment(transaction.getReference(), getIntent().getStringExtra(amountKey));
		}
		//-------------------------- fail ---------------------------------
		@Override
		public void onError(Throwable error, Transaction transaction) {
			// Shows the raw error text and closes the progress bar; the transaction is not
			// verified with the server.
			Toast.makeText(CardPayment.this, error.toString(), Toast.LENGTH_LONG).show();
			dismissSnackbar();
		}
		@Override
		public void beforeValidate(Transaction paramTransaction) {
			}
		};
		PaystackSdk.chargeCard(this, charge, transactionListener);
	}
	/**
	 * Snackbar.make needs a view; getCurrentFocus can return null, and any failure is swallowed,
	 * so the message is simply not shown and snackbar keeps its previous value.
	 */
	void showSnackbar(String msg){
		try{
			snackbar = Snackbar.make(getCurrentFocus(), msg, Snackbar.LENGTH_INDEFINITE);
			snackbar.show();
		}catch(Exception ex){}
	}
	/**
	 * Posts to the UI thread itself, so worker threads can call it; the dialog cannot be cancelled
	 * and closes only through OK.
	 */
	public void showAlert(final String message){
		CardPayment.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(CardPayment.this);
				builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				}
			});
		}
	void dismissSnackbar(){
		if(snackbar!=null){
			snackbar.dismiss();
		}
	}
	/**
	 * Hides the keyboard only when a focused view is attached, because its window token is needed
	 * for the call.
	 */
	void hideKeyboard(){
		View focus=CardPayment.this.getCurrentFocus();
		if(focus!=null && focus.getParent()!=null){
			((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_payment);
	//--------------setup card collector--------------------------------------
		PaystackSdk.initialize(this);
		// The public key must be set after initialize and before any charge is made.
		PaystackSdk.setPublicKey("YOUR_PAYSTACK_PUBLIC_KEY");
	//--------------set the title and read the current month and year---------------------
		final Calendar calender= Calendar.getInstance();
		// The title shows the amount in whole units, using the same rule as chargeCard: "2000" is
		// displayed as #2050.
		if(Integer.valueOf(getIntent().getStringExtra(amountKey))<10000){
			super.setTitle("Card Payment - #"+(Integer.valueOf(getIntent().getStringExtra(amountKey))+50));
		}else{
			super.setTitle("Card Payment - #"+Integer.valueOf(getIntent().getStringExtra(amountKey)));
		}
		// Calendar.MONTH is zero-based, so 1 is added to get a value from 1 to 12.
		month=calender.get(Calendar.MONTH);
		month+=1;
		year=calender.get(Calendar.YEAR);
	//--------------initiate the views-------------------------------------
		holderName=(EditText)findViewById(R.id.holder_name);
		cardNumber=(EditText)findViewById(R.id.card_number);
		cardMonth=(EditText)findViewById(R.id.card_month);
		cardYear=(EditText)findViewById(R.id.card_year);
		cardCvv=(EditText)findViewById(R.id.card_cvv);
		addImage=(ImageView)findViewById(R.id.img_add);
		addLayout=(LinearLayout)findViewById(R.id.linear_add);
		cancelImage=(ImageView)findViewById(R.id.img_cancel);
	//--------------listen for clicks---------------------------------------------
		cancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CardPayment.this.finish();
			}
		});
		// addLayout and addImage run the same sequence of validate, build Card and charge; this
		// handler also hides the keyboard first.
		addLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validateInputs()){
				//---------------------------get inputs from edittexts---------------------------
					hideKeyboard();
					showSnackbar("Loading........");
					final String holder=holderName.getText().toString().trim();
					final String number=cardNumber.getText().toString().trim();
					final String month=cardMonth.getText().toString().trim();
					final String year=cardYear.getText().toString().trim();
					final String cvv=cardCvv.getText().toString().trim();
				//-------------------------------------------
					final Card card=new Card(number.replaceAll(" ", ""), Integer.valueOf(month),
						Integer.valueOf(year), cvv);
					card.setName(holder);
				//-------------------------------------------
				if(card.isValid()){
					Thread th=new Thread(new Runnable() {
						@Override
						public void run() {
								chargeCard(card);
							}
						});
					th.start();
				}else{
					dismissSnackbar();
					Toast.makeText(CardPayment.this, "invalid card", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		addImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validateInputs()){
				//---------------------------get inputs from edittexts---------------------------
					showSnackbar("Loading........");
					String holder=holderName.getText().toString().trim();
					String number=cardNumber.getText().toString().trim();
					String month=cardMonth.getText().toString().trim();
					String year=cardYear.getText().toString().trim();
					String cvv=cardCvv.getText().toString().trim();
				//-------------------------------------------
					final Card card=new Card(number.replaceAll(" ", ""), Integer.valueOf(month),
						Integer.valueOf(year), cvv);
					card.setName(holder);
				//-------------------------------------------
					if(card.isValid()){
						Thread th=new Thread(new Runnable() {
							@Override
							public void run() {
							chargeCard(card);
							}
							});
						th.start();
					}else{
						dismissSnackbar();
						Toast.makeText(CardPayment.this, "invalid card", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	//--------------add space to card number EditText----------------------------------
		cardNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// before == 0 means characters were added, not deleted or replaced. When the
				// length reaches 4, 9, 14 or 19, a space is appended, which groups the digits by
				// four: typing the fourth digit turns "1234" into "1234 ". The appended space
				// triggers this callback again with length 5, which is not in the list, so the
				// listener does not recurse.
				if (before == 0 && (s.length() == 4 || s.length() == 9
					|| s.length() == 14 || s.length() == 19)) {
					cardNumber.append(" ");
				}
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// log only the length, never the card number itself
				Log.e("after", String.valueOf(s.length()));
			}
		});
	}
}
