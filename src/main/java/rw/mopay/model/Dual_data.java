/*
 * A value holder for an id and one or two texts. The two-argument constructor leaves text2 null,
 * and getText2 then returns that null.
 */
package rw.mopay.model;

/**
 * An id with one or two texts, e.g. a class or course title, or a book's title and author.
 */
public class Dual_data {
    int id;
    String text1, text2;

    public Dual_data(int id, String text1) {
        this.id = id;
        this.text1 = text1;
    }

    public Dual_data(int id, String text1, String text2) {
        this.id = id;
        this.text1 = text1;
        this.text2 = text2;
    }

    public int getId() {
        return id;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }
}
