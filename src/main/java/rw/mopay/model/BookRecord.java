/*
 * Holds one book loan row and turns its raw numbers into display values. Term and status codes
 * become localized strings from the app resources, and status also becomes a color. The three
 * dates, stored as Unix seconds, become dd-MM-yyyy text. The date getters share one Calendar and
 * one SimpleDateFormat, and each call resets the Calendar's time before formatting it.
 */
package rw.mopay.model;

import android.content.Context;
import android.graphics.Color;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import rw.mopay.schoolmopaypos.R;

public class BookRecord {

    int id;
    String title;
    String author;
    int book_id;
    int student_id;
    int academic_year;
    int term;
    /**
     * borrow_date, return_due_date and return_date hold seconds since the epoch, and the getters
     * multiply them by 1000 to get milliseconds.
     */
    int borrow_date;
    int return_due_date;
    int return_date;
    int status;
    Calendar c;
    /**
     * Formats in the device's default time zone and locale, so the same stored second can show as
     * a different day on devices in other zones.
     */
    DateFormat df = new SimpleDateFormat("dd-MM-yyyy");

    public BookRecord(int id, int book_id, int student_id, int academic_year, int term, int borrow_date, int return_due_date, int return_date, int status, String title, String author) {
        this.id = id;
        this.book_id = book_id;
        this.student_id = student_id;
        this.academic_year = academic_year;
        this.term = term;
        this.borrow_date = borrow_date;
        this.return_due_date = return_due_date;
        this.return_date = return_date;
        this.status = status;
        this.title = title;
        this.author = author;

        c = Calendar.getInstance();

    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public int getBook_id() {
        return book_id;
    }

    public int getStudent_id() {
        return student_id;
    }

    public int getAcademic_year() {
        return academic_year;
    }

    public int getTerm() {
        return term;
    }

    /**
     * Codes 1 to 3 map to the three term strings; any other value is shown as its number, e.g. a
     * term of 0 gives "0".
     */
    public String getTermStr(Context context) {
        String term = "";
        switch (this.term) {
            case 1:
                term = context.getString(R.string.first_term);
                break;
            case 2:
                term = context.getString(R.string.second_term);
                break;
            case 3:
                term = context.getString(R.string.third_term);
                break;
            default:
                term = this.term + "";
                break;
        }

        return term;
    }


    public String getBorrow_date() {
        // The 1000L literal makes the product a long; an int product would wrap for any value
        // above 2,147,483 seconds, e.g. 1,700,000,000 × 1000.
        c.setTimeInMillis(borrow_date * 1000L);

        return df.format(c.getTime());
    }

    public String getReturn_due_date() {
        c.setTimeInMillis(return_due_date * 1000L);

        return df.format(c.getTime());
    }

    public String getReturn_date() {
        // A return_date of 0 formats as the epoch day in the local zone, not as an empty string.
        c.setTimeInMillis(return_date * 1000L);

        return df.format(c.getTime());
    }

    public int getStatus() {
        return status;
    }

    /*

    1 Returned
    0 borrowed

     */
    public String getStatusStr(Context context) {
        String status = "";

        switch (this.status) {
            case 0:
                status = context.getString(R.string.borrowed);
                break;
            case 1:
                status = context.getString(R.string.returned);
                break;
            // Codes other than 0 and 1 fall back to their digits, e.g. status 5 gives "5".
            default:
                status = this.status + "";
                break;
        }
        return status;
    }

    /**
     * Statuses 0 and 1 each get their own color, and any other code keeps the initial black.
     */
    public int getStatusColor() {
        int color = Color.parseColor("#000000");

        switch (this.status) {
            case 0:
                color = Color.parseColor("#FF5722");
                break;
            case 1:
                color = Color.parseColor("#0C9911");
                break;
        }

        return color;
    }
}
