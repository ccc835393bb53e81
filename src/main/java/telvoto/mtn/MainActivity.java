/*
 * Hosts a single container view and swaps one fragment at a time into it, starting with a
 * TransactionFragment on a fresh launch. The options menu either puts another fragment in the
 * container or starts a separate activity. Fragments reach back through setTitleHtml and
 * setWalletText to change the title bar and the wallet line, which sit outside the container.
 */
package telvoto.mtn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The start: the wallet line above the screen that the options menu picks, the transaction
 * history first.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A saved state means the fragment manager has already restored the shown screen; without
        // this check a rotation would throw it away and reopen the history.
        if (savedInstanceState == null) {
            showFragment(new TransactionFragment(), "Transaction");
        }
    }

    public void setTitleHtml(String title) {
        // setTitle is given the Spanned that Html.fromHtml builds, so a title can carry markup.
        setTitle(Html.fromHtml(title));
    }

    public void setWalletText(String text) {
        ((TextView) findViewById(R.id.wallet)).setText(text);
    }

    public void showFragment(Fragment fragment, String tag) {
        // replace removes the fragments already in the container, so one screen shows at a time.
        // The tag is what findFragmentByTag looks up, as the tests do with "Transaction".
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.transactions) {
            showFragment(new TransactionFragment(), "Transaction");
        } else if (id == R.id.fund_wallet) {
            showFragment(new FundWalletFragment(), "FundWallet");
        } else if (id == R.id.decoder) {
            showFragment(new DecoderFragment(), "Decoder");
        } else if (id == R.id.news) {
            showFragment(new NewsFragment(), "News");
        } else if (id == R.id.security) {
            showFragment(new SecurityFragment(), "Security");
        } else if (id == R.id.change_password) {
            showFragment(new ChangePasswordFragment(), "ChangePassword");
        } else if (id == R.id.admin) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (id == R.id.phonebook) {
            startActivity(new Intent(this, SPo.class));
        } else {
            // Unknown ids go to the superclass, and its result is returned as it is instead of
            // true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
