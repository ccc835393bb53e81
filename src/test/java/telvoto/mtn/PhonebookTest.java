/*
 * Drives the phonebook screen through Robolectric and checks the favourites database beneath it.
 * One test adds two entries through the form, then filters and ticks them; the other inserts
 * records directly, runs the schema upgrade by hand, then looks numbers up by name.
 */
package telvoto.mtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhonebookTest extends TestBackend {

    @Test
    public void savesSearchesAndTicksEntries() throws Exception {
        MainActivity main = TestBackend.openApp().get();
        shadowOf(main).clickMenuItem(R.id.phonebook);
        // The menu click only records the started intent; building an activity from that intent
        // gives the phonebook screen the app asked for.
        SPo phonebook = Robolectric.buildActivity(SPo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String[][] entries = {{"Ali Musa", "08031111111"}, {"Bola Ade", "08032222222"}};
        for (String[] entry : entries) {
            TestBackend.type(phonebook, phonebook.findViewById(R.id.editText), entry[0]);
            TestBackend.type(phonebook, phonebook.findViewById(R.id.editText2), entry[1]);
            phonebook.findViewById(R.id.button4).performClick();
        }
        ListView list = phonebook.findViewById(R.id.listView);
        assertEquals(2, list.getCount());

        EditText search = phonebook.findViewById(R.id.search);
        TestBackend.type(phonebook, search, "bol");
        // The filter result lands later, so the count is polled with the main looper running;
        // "bol" matching "Bola Ade" shows the match ignores case.
        TestBackend.waitFor(() -> list.getCount() == 1);
        PhonebookAdapter adapter = (PhonebookAdapter) list.getAdapter();
        // A view built with no recycled row still carries the adapter's checkbox listener for
        // position 0, the only row left.
        adapter.getView(0, null, list).findViewById(R.id.checkBox).performClick();
        assertEquals("08032222222", phonebook.selected.get(0).number);
        // drawn again, the row keeps its tick, and a second tap takes it off
        CheckBox box = adapter.getView(0, null, list).findViewById(R.id.checkBox);
        assertTrue(box.isChecked());
        box.performClick();
        assertTrue(phonebook.selected.isEmpty());

        search.setText("");
        TestBackend.waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void getFavouritesReturnsOnlyTheNamedNumbers() {
        String[][] records = {{"Ali", "0801"}, {"Bola", "0802"}, {"Ali", "0803"}};
        for (String[] r : records) {
            FavouritesStore.insertFavourite(RuntimeEnvironment.getApplication(), new FavouriteRecord(r[0], r[1]));
        }
        // a new version of the database keeps the table and its rows, each with its own id
        FavouritesDbHelper helper = new FavouritesDbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Called directly with versions 1 and 2 on the open handle; the cursor must then give ids
        // 1, 2 and 3 in that order.
        helper.onUpgrade(db, 1, 2);
        Cursor ids = db.rawQuery("SELECT _id FROM tdata", null);
        for (long id = 1; id <= 3; id++) {
            assertTrue(ids.moveToNext());
            assertEquals(id, ids.getLong(0));
        }
        ids.close();
        db.close();
        // Both "Ali" rows match, so two numbers come back in insertion order, and the "Bola"
        // number is left out.
        assertEquals(Arrays.asList("0801", "0803"), FavouritesStore.getFavourites(RuntimeEnvironment.getApplication(), "Ali"));
    }
}
