/*
 * Keeps a phonebook of name and number pairs. The add button writes a record through
 * FavouritesStore, clears both fields and rebuilds the list from the tdata table. Typing in the
 * search field hands the text to the current adapter's filter. Each rebuild creates a fresh
 * PhonebookAdapter but gives it the same selected list object, so entries collected under earlier
 * adapters stay in it.
 */
package telvoto.mtn;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The saved phonebook: saves a name and number to the favourites database, lists every saved
 * record, filters them by name, and collects the numbers of ticked rows in selected.
 */
public class SPo extends AppCompatActivity {

    /**
     * Shared with every PhonebookAdapter this activity creates, so it outlives each of them.
     */
    ArrayList<CheckedEntry> selected = new ArrayList<>();
    PhonebookAdapter adapter;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spo);
        setTitle("Phonebook");
        listView = (ListView) findViewById(R.id.listView);
        showFavourites();

        final EditText name = (EditText) findViewById(R.id.editText);
        final EditText number = (EditText) findViewById(R.id.editText2);
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavouritesStore.insertFavourite(SPo.this,
                        new FavouriteRecord(name.getText().toString(), number.getText().toString()));
                name.setText("");
                number.setText("");
                // Reloads so that the new record shows; this replaces the adapter field, which the
                // search listener reads again.
                showFavourites();
            }
        });
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the adapter field at each keystroke, so it filters whichever adapter
                // showFavourites set last.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showFavourites() {
        ArrayList<FavouriteRecord> records = new ArrayList<>();
        SQLiteDatabase db = new FavouritesDbHelper(getApplicationContext()).getReadableDatabase();
        // Column 0 is the name and column 1, tarray, is the second FavouriteRecord argument, the
        // same order used when inserting.
        Cursor cursor = db.query("tdata", new String[]{"name", "tarray"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            records.add(new FavouriteRecord(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        db.close();
        adapter = new PhonebookAdapter(this, records);
        adapter.selected = selected;
        listView.setAdapter(adapter);
    }
}
