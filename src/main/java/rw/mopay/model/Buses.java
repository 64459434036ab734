/*
 * Plain data holder for a bus: an id, make, model, plate and number of places, all set in the
 * constructor and read back through getters, with no validation.
 */
package rw.mopay.model;

public class Buses {
    int id,places;
    String make, model, plate;

    /**
     * places is the last argument even though it is declared together with id.
     */
    public Buses(int id, String make, String model, String plate, int places) {
        this.id = id;
        this.make = make;
        this.model = model;
        this.plate = plate;
        this.places = places;
    }

    public int getId() {
        return id;
    }

    public int getPlaces() {
        return places;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getPlate() {
        return plate;
    }
}
