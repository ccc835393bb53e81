/*
 * Reads and writes favourites in the tdata table. Each call opens a new helper and database and
 * closes the database before returning. insertFavourite maps a FavouriteRecord's name and items to
 * the name and tarray columns, and getFavourites returns every tarray value stored under a given
 * name.
 */
package telvoto.mtn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FavouritesStore {


    public static long insertFavourite(Context context, FavouriteRecord favouriteRecord){
        FavouritesDbHelper dbHelper = new FavouritesDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues contentValues = toContentValues(favouriteRecord);

        // Returns the new row id, or -1 when SQLite rejects the insert.
        long row = db.insert("tdata", FavouritesContract.FavouritesEntry.nullColumnHack,contentValues);

            db.close();

            return row;

    }

    private static ContentValues toContentValues(FavouriteRecord favouriteRecord){

        ContentValues contentValues = new ContentValues();

       contentValues.put("name",favouriteRecord.name);
        contentValues.put("tarray",favouriteRecord.items);


        return contentValues;




    }

    public static List<String> getFavourites(Context context, String name) {

        List<String> favourites = new ArrayList<String>();



        FavouritesDbHelper dbHelper = new FavouritesDbHelper(context.getApplicationContext());

        SQLiteDatabase db = dbHelper.getWritableDatabase();



        String selectQuery = "SELECT * FROM tdata WHERE name=?";
        // The name is bound as a query argument. A null name becomes the text "null" through
        // String.valueOf, so it matches only rows with that literal name. An unknown name yields
        // an empty list, not null.
        Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(name)});

        if(cursor.moveToFirst()){


            do {

                favourites.add(cursor.getString(cursor.getColumnIndex("tarray")));



            }while (cursor.moveToNext());}

        cursor.close();

        db.close();


        return favourites;
    }


}
