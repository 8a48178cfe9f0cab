package eu.branevex.peakfinder.model;

import java.util.ArrayList;

/**
 * getItems returns the live trail list, not a copy.
 */
public class ItemList {
    private ArrayList<Trail> items = new ArrayList<>();

    public ArrayList<Trail> getItems() {
        return items;
    }
}
