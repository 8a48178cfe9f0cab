package eu.branevex.peakfinder.model;

import java.util.ArrayList;

/**
 * Both getters return the live lists, so a caller's changes are seen here.
 */
public class RouteLists {
    private ArrayList<Peak> reverseItems = new ArrayList<>();

    public ArrayList<Peak> getReverseItems() {
        return reverseItems;
    }
    private ArrayList<Peak> forwardItems = new ArrayList<>();

    public ArrayList<Peak> getForwardItems() {
        return forwardItems;
    }
}
