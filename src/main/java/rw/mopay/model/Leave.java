/*
 * Holds one leave request and converts its coded fields for display. Type and status codes become
 * localized strings, and status also picks a color. from_date and to_date, stored as Unix seconds,
 * become yyyy-MM-dd text through a shared Calendar and SimpleDateFormat, with each getter
 * resetting the Calendar before formatting.
 */
package rw.mopay.model;

import android.content.Context;
import android.graphics.Color;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import rw.mopay.schoolmopaypos.R;

public class Leave {

    int id;
    /**
     * from_date and to_date are seconds since the epoch; day_request is stored as given and is not
     * checked against the span between them.
     */
    int type, day_request, from_date, to_date, status;
    private String reason, address;
    Calendar c = Calendar.getInstance();
    /**
     * Uses yyyy-MM-dd, unlike the dd-MM-yyyy in BookRecord, so dates from the two models print in
     * different orders.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    public Leave(int id, int type, String reason, int day_request, int from_date, int to_date, String address, int status) {
        this.type = type;
        this.reason = reason;
        this.day_request = day_request;
        this.from_date = from_date;
        this.to_date = to_date;
        this.address = address;
        this.id = id;
        this.status = status;
    }

    public int getType() {
        return type;
    }

    /**
     * Codes 0 to 3 select one of four leave-type strings; any other code, e.g. 7, is shown as "7".
     */
    public String getTypeStr(Context context) {
        String text = "";
        switch (type) {
            case 0:
                text = context.getString(R.string.sick_leave);
                break;
            case 1:
                text = context.getString(R.string.maternity_leave);
                break;
            case 2:
                text = context.getString(R.string.annual_leave);
                break;
            case 3:
                text = context.getString(R.string.unpaid_leave);
                break;

            default:
                text = this.type + "";
                break;
        }

        return text;
    }

    public String getReason() {
        return reason;
    }

    public int getDay_request() {
        return day_request;
    }

    public String getFrom_date() {
        // 1000L keeps the multiplication in long arithmetic, because an int product would wrap for
        // any value above 2,147,483 seconds.
        c.setTimeInMillis(from_date * 1000L);

        return df.format(c.getTime());
    }

    public String getTo_date() {
        c.setTimeInMillis(to_date * 1000L);

        return df.format(c.getTime());
    }

    public String getAddress() {
        return address;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    /*
    pending = 0;
    accepted = 1;
    rejected = 2
     */
    public String getStatusStr(Context context) {
        String status = "";

        switch (this.status) {
            case 0:
                status = context.getString(R.string.pending);
                break;
            case 1:
                status = context.getString(R.string.accepted);
                break;
            case 2:
                status = context.getString(R.string.rejected);
                break;
            default:
                status = this.status + "";
                break;
        }
        return status;
    }

    /**
     * Each of the three known statuses gets its own color, and any other value stays black.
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
            case 2:
                color = Color.parseColor("#A22B06");
                break;
        }

        return color;
    }
}
