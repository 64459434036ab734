/*
 * Holds a student's display data and has two constructors: the full one also sets sex, term and
 * card, while the short one leaves them at their defaults. getTerm turns the numeric term into a
 * localized label, and getTermInt returns the raw value.
 */
package rw.mopay.model;

import android.content.Context;

import rw.mopay.schoolmopaypos.R;

public class StudentModel {

    int id, term;
    String name, regno, classe, sex, card, photo;

    public StudentModel(int id, String name, String regno, String classe, String sex, String photo, int term, String card) {
        this.id = id;
        this.name = name;
        this.regno = regno;
        this.classe = classe;
        this.sex = sex;
        this.photo = photo;
        this.term = term;
        this.card = card;
    }

    /**
     * sex and card stay null and term stays 0, so getTerm returns "0" and getSex and getCard
     * return null for objects built here.
     */
    public StudentModel(int id, String name, String regno, String classe, String photo) {
        this.id = id;
        this.name = name;
        this.regno = regno;
        this.classe = classe;
        this.photo = photo;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegno() {
        return regno;
    }

    public String getClasse() {
        return classe;
    }

    public String getSex() {
        return sex;
    }

    public String getPhoto() {
        return photo;
    }


    /**
     * Terms 1 to 3 map to resource strings; any other value, including 0 from the short
     * constructor, is returned as its digits.
     */
    public String getTerm(Context context) {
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

    public int getTermInt() {
        return this.term;
    }

    public String getCard() {
        return card;
    }
}
