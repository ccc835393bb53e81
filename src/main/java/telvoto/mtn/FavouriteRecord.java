/*
 * Holds one favourite's name and its items text for FavouritesStore.
 */
package telvoto.mtn;

public class FavouriteRecord {


    public String items;
    public String name;

    public FavouriteRecord(String name, String items) {

        this.name = name;
        this.items = items;
    }
}
