// Stand-in for the Paystack card SDK: the card details and their checks.
package co.paystack.android.model;

import java.util.Calendar;

public class Card {

    private final String number, cvc;
    private final Integer expiryMonth, expiryYear;
    private String name;

    public Card(String number, Integer expiryMonth, Integer expiryYear, String cvc) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Digits with a right Luhn sum, a month 1 to 12, a 2- or 4-digit year not past, a 3 or 4 digit cvv. */
    public boolean isValid() {
        if (number == null || !number.matches("\\d{12,19}") || cvc == null || !cvc.matches("\\d{3,4}")
                || expiryMonth == null || expiryMonth < 1 || expiryMonth > 12 || expiryYear == null) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        int year = expiryYear;
        if (year < 100) {
            year += 2000;
        } else if (year < 1000) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR), thisMonth = now.get(Calendar.MONTH) + 1;
        return sum % 10 == 0 && (year > thisYear || (year == thisYear && expiryMonth >= thisMonth));
    }
}
