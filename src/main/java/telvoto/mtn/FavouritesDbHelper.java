/*
 * Opens the favourites SQLite database and makes sure its tdata table exists, with an
 * auto-incrementing id plus name and tarray text columns.
 */
package telvoto.mtn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavouritesDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;



    static final String DATABASE_NAME = "Gteract.favouritedb";

    public FavouritesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Both create methods run the same statement. IF NOT EXISTS makes a repeated call a no-op,
     * which onUpgrade relies on when it runs both.
     */
    public static void createTable(SQLiteDatabase db){

        db.execSQL("CREATE TABLE IF NOT EXISTS tdata (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT ,tarray TEXT  )");

    }

    public static void createFavouritesTable(SQLiteDatabase db){

        db.execSQL("CREATE TABLE IF NOT EXISTS tdata (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT ,tarray TEXT  )");

    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        createFavouritesTable(sqLiteDatabase);



    }

    /**
     * Downgrades reuse onUpgrade, so a lower requested version keeps the existing table and rows
     * instead of raising the default downgrade error.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Only creates the table when it is missing. An existing table keeps its rows and columns
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        createTable(sqLiteDatabase);


        onCreate(sqLiteDatabase);
    }



}
