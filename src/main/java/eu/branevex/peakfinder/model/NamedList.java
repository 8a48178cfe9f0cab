/*
 * A list of PeakCollection values that also carries a name, which is empty by default.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;

public class NamedList extends ArrayList<PeakCollection> {
    public String name = "";

    public NamedList(String name) {
        super();
        this.name = name;
    }
}
