/*
 * Wraps one number string, kept by PhonebookAdapter for each checked row.
 */
package telvoto.mtn;

public class CheckedEntry {
    public String number;
    public CheckedEntry (String n){
        number = n;
    }
}
