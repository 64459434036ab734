/*
 * Holds one route's id, title, details and price. price has no getter, so only code in this
 * package can read it, through the field.
 */
package rw.mopay.model;

/**
 * Holder for one bus route. Every field is set by the constructor and none has a setter.
 */
public class Routes {
    int id, price;
    String title, details;

    public Routes(int id, String title, String details, int price) {
        this.id = id;
        this.title = title;
        this.details = details;
        this.price = price;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }
}
