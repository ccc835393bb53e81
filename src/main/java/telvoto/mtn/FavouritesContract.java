/*
 * Supplies the null-column hack value that FavouritesStore passes to SQLiteDatabase.insert.
 */
package telvoto.mtn;

import android.provider.BaseColumns;

public final class FavouritesContract {

    public static abstract class FavouritesEntry implements BaseColumns {

        public static final String nullColumnHack = null;

    }
}
