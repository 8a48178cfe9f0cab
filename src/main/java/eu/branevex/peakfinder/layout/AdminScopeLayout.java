/*
 * Builds a vertical cascade of spinners, one per level of the scope tree from
 * AdminScope.buildFullScope(true), so the user can drill down level by level. Each spinner lists
 * the child names of the scope it holds. Choosing an item drops every spinner below it and appends
 * one for the chosen child, but only if that child has children of its own. The child views are
 * the only selection state, and their order is the path order. getSelectedAdminScope reads the
 * spinners from the top and joins their choices into a DotPath.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.model.AdminScope;
import eu.branevex.peakfinder.model.DotPath;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.Objects;

public class AdminScopeLayout extends LinearLayout {
    private AdminScope adminScopes;

    public AdminScopeLayout(Context context) {
        super(context);
        init();
    }

    private void addNextLevel() {
        AdminScope scope = null;
        // With no spinners yet, the first level lists the root's children.
        if (getChildCount() == 0) {
            scope = this.adminScopes;
        } else {
            View prevLevel = getChildAt(getChildCount() - 1);
            // Descends from the last spinner's selected name; if findChild yields null, no further
            // level is added.
            if (prevLevel instanceof AdminScopeSpinner) {
                String selectedValue = (String) ((AdminScopeSpinner) prevLevel).getSelectedItem();
                scope = ((AdminScopeSpinner) prevLevel).scope.findChild(selectedValue);

            }
            if (scope == null)
                scope = null;
        }
        // A scope with no children adds no spinner, which ends the cascade at a leaf.
        if (scope != null && scope.children.size() > 0) {
            final AdminScopeSpinner spinner = new AdminScopeSpinner(getContext(), scope);
            spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Levels below the top start at position 1 when they have at least two entries; the
            // top spinner keeps position 0.
            if (getChildCount() > 0 && spinner.adapter.getCount() > 1)
                spinner.setSelection(1);
            addView(spinner);
            // addNextLevel never recurses directly, so deeper levels are only built from this
            // listener, including the Spinner's report of its initial selection.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // drop every level below the changed spinner, then rebuild the next one
                    for (int idx = getChildCount() - 1; idx >= 0; idx--) {
                        // The scan runs from the bottom up and stops at the changed spinner, so
                        // that spinner and all levels above it survive.
                        if (getChildAt(idx).equals(adapterView))
                            break;
                        removeViewAt(idx);
                    }
                    addNextLevel();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    private void init() {
        adminScopes = AdminScope.buildFullScope(true);
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP | Gravity.START);
        addNextLevel();
    }


    public DotPath getSelectedAdminScope() {
        DotPath path = new DotPath();
        for (int i = 0; i < getChildCount(); i++) {
            // The cast holds because addNextLevel only ever adds AdminScopeSpinner children.
            AdminScopeSpinner spinner = (AdminScopeSpinner) getChildAt(i);
            String selected = spinner.getSelectedAdminScopeElement();
            if (selected != null) {
                // An empty choice ends the path, so no spinner below it is read; choices "A", "B",
                // "" yield a path of A then B.
                if (Objects.equals(selected, ""))
                    break;
                path.add(selected);
            }
        }
        return path;
    }

    /**
     * Each spinner keeps the scope whose children it lists, and the layout reads that scope to
     * resolve the next level.
     */
    public static class AdminScopeSpinner extends AppCompatSpinner {
        public AdminScope scope = new AdminScope();
        public ScopeElementAdapter adapter;

        public AdminScopeSpinner(Context context, AdminScope scope) {
            super(context);
            this.scope = scope;
            initAdapter();
        }


        private void initAdapter() {
            adapter = new ScopeElementAdapter(getContext());
            adapter.addAll(scope.getChildNames());
            setAdapter(adapter);
        }

        public String getSelectedAdminScopeElement() {
            if (getSelectedItem() instanceof String)
                return (String) getSelectedItem();
            return null;
        }


        /**
         * Replaces the scope and refills the adapter with the new scope's child names.
         */
        public void setAdminScopeElements(AdminScope scope) {
            this.scope = scope;
            if (adapter == null) {
                adapter = new ScopeElementAdapter(getContext());
            }
            adapter.clear();
            adapter.addAll(scope.getChildNames());
        }


        /**
         * The item resource is 0, so both view methods below build their TextViews in code instead
         * of relying on the base adapter's inflation.
         */
        public static class ScopeElementAdapter extends ArrayAdapter<String> {
            public ScopeElementAdapter(Context context) {
                super(context, 0);
            }

            public TextView createTextView() {
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // 12 dp of side padding and 7 dp of vertical padding, converted to pixels for the
                // current screen density.
                int paddingHorizontal = DisplayUtils.dpToPx(getContext(), 12.0);
                int paddingVertical = DisplayUtils.dpToPx(getContext(), 7.0);
                textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                return textView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                String name = getItem(position);
                // A recycled convertView is assumed to be a TextView that createTextView made
                // earlier.
                if (convertView == null)
                    convertView = createTextView();
                // A null item leaves whatever text the recycled view already held.
                if (name != null)
                    ((TextView) convertView).setText(name);
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String name = getItem(position);
                if (convertView == null)
                    convertView = createTextView();
                if (name != null)
                    ((TextView) convertView).setText(name);
                return convertView;
            }
        }
    }
}
