/*
 * A class with no fields and no behaviour beyond its empty no-argument constructor.
 */
package eu.branevex.peakfinder.model;

public class EmptyHolder {


    public EmptyHolder() {
    }

}
