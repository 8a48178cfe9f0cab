/*
 * Collects the adapter items whose positions are marked true in a SparseBooleanArray, keeping
 * adapter order and adding an item only once when equals matches an earlier one.
 */
package app.location;

import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class CheckedItems {

    public static <T> ArrayList<T> getCheckedItems(ArrayAdapter<T> adapter, SparseBooleanArray checked) {
        ArrayList<T> itemList = new ArrayList<>();
        for (int i=0; i<adapter.getCount(); i++) {
            // Positions that have no entry in checked read as false.
            boolean isChecked = checked.get(i);
            T item = adapter.getItem(i);
            if (isChecked && !itemList.contains(item)) {
                itemList.add(item);
            }
        }
        return itemList;
    }

}
