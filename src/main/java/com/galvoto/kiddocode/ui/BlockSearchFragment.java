/*
 * Lets the user choose a block type in a spinner, narrow that type's names with a search field,
 * check one name in a list and ask the host activity to find it. The host activity must implement
 * OnInteractionListener. While attached, the fragment is registered with the BlockRegistry
 * singleton: type changes call refreshNames, the registry answers through onNamesChanged to refill
 * the list, and onCountChanged either turns Find into Next/Previous mode or shows a not-found
 * dialog. The resize button hides the list, search field and type row, and reports the collapsed
 * or full size to the host using dimensions captured at the first collapse.
 */
package com.galvoto.kiddocode.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvoto.kiddocode.R;
import com.galvoto.kiddocode.util.BlockRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BlockSearchFragment extends BaseDialogFragment2 implements BlockRegistry.RegistryListener {

    /**
     * Combined height of the views hidden on collapse; 0f means not yet measured, and the first
     * measured value is kept for later collapses.
     */
    private float headerHeight = 0f;
    /**
     * Full fragment height and width, captured at the first collapse and reused for both the
     * collapsed and expanded onResize reports.
     */
    private float viewHeight = 0f;
    private float viewWidth = 0f;

    /**
     * Registry keys indexed by spinner position, so this order must match the three display
     * strings added in onCreateView.
     */
    private List<String> blockTypes = new ArrayList<>();
    private OnInteractionListener listener;
    private Button findButton;
    private Button prevButton;
    private LinearLayout typeLayout;
    private Spinner typeSpinner;
    private EditText searchField;
    private ListView infoList;
    private ImageButton resizeButton;
    private BlockAdapter adapter;
    /**
     * Name last tapped in the list; null before any tap and after resetSelection, and a Find click
     * does nothing while it is null.
     */
    private String selectedItem;

    public BlockSearchFragment() {
        // Block type keys, in the same order as the spinner entries
        blockTypes.add("blockTypeFunction");
        blockTypes.add("blockTypeVariable");
        blockTypes.add("blockTypeButton");
    }

    public static BlockSearchFragment newInstance() {
        return new BlockSearchFragment();
    }

    public interface OnInteractionListener {
        void onResize(float width, float height);
        void onFind(String type, String name);
        void onNext();
        void onPrevious();
    }

    private void setSelectedItem(String item) {
        selectedItem = item;
    }

    private String getBlockType(int position) {
        return blockTypes.get(position);
    }

    private void measureHeader() {
        if (headerHeight == 0f) {
            // Summed before the views are set to GONE, so it reads their laid-out heights rather
            // than the zero of hidden views.
            headerHeight = infoList.getHeight() + searchField.getHeight() + typeLayout.getHeight();
        }
    }

    private void search(String text) {
        adapter.applyFilter(text);
    }

    private void measureView() {
        if (viewHeight == 0f) {
            viewHeight = (float)getView().getHeight();
        }
        if (viewWidth == 0f) {
            viewWidth = (float)getView().getWidth();
        }
    }

    /**
     * List visibility serves as the collapsed/expanded state; collapsing measures first and then
     * hides. Example: view 600 high, header 450, so the host gets onResize(width, 150); expanding
     * reports the full 600.
     */
    private void toggleResize() {
        if (infoList.getVisibility() == View.VISIBLE) {
            measureHeader();
            measureView();
            infoList.setVisibility(View.GONE);
            searchField.setVisibility(View.GONE);
            typeLayout.setVisibility(View.GONE);
            resizeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_gray_24dp));
            // Views are toggled before this check, so the fragment still collapses when no host is
            // attached.
            if (listener == null) {
                return;
            }
            listener.onResize(viewWidth, viewHeight - headerHeight);
        }
        else {
            infoList.setVisibility(View.VISIBLE);
            searchField.setVisibility(View.VISIBLE);
            typeLayout.setVisibility(View.VISIBLE);
            resizeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_gray_24dp));
            if (listener == null) {
                return;
            }
            listener.onResize(viewWidth, viewHeight);
        }
    }

    private void clearChoices() {
        infoList.clearChoices();
        infoList.requestLayout();
    }

    /**
     * Returns the registry key for the spinner position, or "" before the spinner exists;
     * onNamesChanged compares incoming types against this value.
     */
    private String getSelectedType() {
        if (typeSpinner != null) {
            return blockTypes.get(typeSpinner.getSelectedItemPosition());
        }
        else {
            return "";
        }
    }

    private String getSelectedItem() {
        return selectedItem;
    }

    private void clearSelectedItem() {
        selectedItem = null;
    }

    /**
     * Run before the list content changes so a name from the old content can't be sent to onFind.
     */
    private void resetSelection() {
        disableFind();
        clearChoices();
        clearSelectedItem();
    }

    private void clearSearch() {
        // Focus is cleared before the text so the TextWatcher's focus test fails and no search
        // runs; clearFilter only resets the stored text, and the full list returns when the
        // refreshed names arrive through updateItems.
        searchField.clearFocus();
        searchField.setText("");
        adapter.clearFilter();
    }

    /**
     * The Find button has three modes: disabled Find, enabled Find, and Next with Prev visible;
     * isPrevShown reads the mode back from Prev's visibility.
     */
    private void disableFind() {
        findButton.setText(getResources().getString(R.string.find));
        findButton.setEnabled(false);
        prevButton.setVisibility(View.INVISIBLE);
    }

    private void enableFind() {
        findButton.setText(getResources().getString(R.string.find));
        findButton.setEnabled(true);
        prevButton.setVisibility(View.INVISIBLE);
    }

    private void showNext() {
        findButton.setText(getResources().getString(R.string.next));
        findButton.setEnabled(true);
        prevButton.setVisibility(View.VISIBLE);
    }

    /**
     * Prev visible means a search found results, so a Find click then means "next match".
     */
    private boolean isPrevShown() {
        return prevButton.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that lacks OnInteractionListener throws at once; registration
        // here is paired with removeListener in onDetach.
        if (context instanceof OnInteractionListener) {
            listener = (OnInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnInteractionListener");
        }
        BlockRegistry.getInstance().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        BlockRegistry.getInstance().removeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        findButton = (Button )view.findViewById(R.id.buttonFind);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // In Next mode the click steps through results; otherwise it starts a find for
                    // the current type and checked name.
                    if (isPrevShown()) {
                        listener.onNext();
                    }
                    else {
                        String type = getSelectedType();
                        String item = getSelectedItem();
                        if (type != null && item != null) {
                            listener.onFind(type, item);
                        }
                    }
                }
            }
        });
        prevButton = (Button )view.findViewById(R.id.buttonPrev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPrevious();
                }
            }
        });
        // Called after both buttons are assigned because it touches findButton and prevButton.
        disableFind();

        resizeButton = (ImageButton )view.findViewById(R.id.buttonResize);
        resizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleResize();
            }
        });

        searchField = (EditText)view.findViewById(R.id.editSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s,  int start,   int count,  int after) {
            }

            public void onTextChanged(CharSequence s,  int start,   int before,  int count)
            {
                // Only edits made while the field has focus trigger filtering, which keeps the
                // programmatic setText in clearSearch from running a search.
                if (getActivity().getCurrentFocus() == searchField) {
                    resetSelection();
                    search(s.toString());
                }
            }
        });

        typeLayout = (LinearLayout)view.findViewById(R.id.blockTypeLayout);

        // Display strings in the same order as blockTypes, so a spinner position maps to the
        // matching key.
        List<String> types = new ArrayList<>();
        types.add(getResources().getString(R.string.functions));
        types.add(getResources().getString(R.string.variables));
        types.add(getResources().getString(R.string.buttonEvents));

        ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, types);
        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSpinner = (Spinner)view.findViewById(R.id.blockTypeSpinner);
        typeSpinner.setAdapter(typesAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new type drops the selection and the search text, then asks the registry for
                // that type's names, which arrive later through onNamesChanged.
                resetSelection();
                clearSearch();
                BlockRegistry.getInstance().refreshNames(getBlockType(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Starts empty; names are filled in by onNamesChanged.
        adapter = new BlockAdapter(getContext(),
                android.R.layout.simple_list_item_checked, new ArrayList<String>());
        infoList = (ListView)view.findViewById(R.id.blockMoreInfoList);
        infoList.setAdapter(adapter);

        infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap records the name and enables Find; with an empty adapter the stored name
                // is cleared instead.
                if (parent.getAdapter().getCount() != 0) {
                    setSelectedItem((String)parent.getItemAtPosition(position));
                    enableFind();
                }
                else {
                    clearSelectedItem();
                }
            }
        });

        // Requests names for the initial spinner position, which is 0 ("blockTypeFunction") in a
        // freshly created view.
        BlockRegistry.getInstance().refreshNames(getSelectedType());
        return view;
    }

    @Override
    public void onCountChanged(int count) {
        // A count above zero switches the buttons to Next/Previous; zero leaves them as they are
        // and warns that the block wasn't found.
        if (count != 0) {
            showNext();
        }
        else {
            showOkDialog(getResources().getString(R.string.warning), getResources().getString(R.string.blockNotFound), null);
        }
    }

    @Override
    public void onNamesChanged(String type, Set<String> names) {
        // Names for any type other than the one shown are ignored; the set is copied to a list
        // that setItems then sorts.
        if (type.equals(getSelectedType())) {
            resetSelection();
            adapter.updateItems(new ArrayList(names));
        }
    }

    // List Adapter
    class BlockAdapter extends ArrayAdapter implements Filterable {

        private List<String> items;
        private List<String> filtered;
        private BlockFilter filter = new BlockFilter();
        private String filterText = "";
        private Context context;
        private int layoutRes;

        /**
         * Case-insensitive substring match; the search can be anywhere in the name, so "var"
         * matches "myVar". Filtering runs off the UI thread, and publishResults swaps the list on
         * the UI thread.
         */
        class BlockFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Example: constraint "Ab" becomes "ab"; sorted names "Abc", "cab", "xy" give
                // "Abc", "cab", keeping the sorted order.
                String prefixString = constraint.toString().toLowerCase();
                final List<String> list = items;

                int count = list.size();
                final ArrayList<String> nlist = new ArrayList<String>(count);

                String filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterableString.toLowerCase().contains(prefixString)) {
                        nlist.add(filterableString);
                    }
                }

                FilterResults results = new FilterResults();
                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the shown list and redraws; items keeps the unfiltered names.
                filtered = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        }

        /**
         * Set items and sort them
         */
        private void setItems(List<String> items) {
            // Both fields refer to the list passed in, sorted in place, until a filter publishes a
            // new filtered list.
            this.items = items;
            this.filtered = items;
            Collections.sort(this.items);
            Collections.sort(this.filtered);
        }

        /**
         *  Get filtered item
         */
        public @Nullable String getFilteredItem(int position) {
            return filtered.get(position);
        }

        /**
         * Clear filter
         */
        void clearFilter() {
            // Resets only the remembered text so the next updateItems shows everything; the
            // current filtered list is left as is.
            filterText = "";
        }

        /**
         * Apply filter
         */
        void applyFilter(String text) {
            // The text is stored so updateItems can re-run it on new names; filter() returns
            // before the result is published.
            filterText = text;
            getFilter().filter(text);
        }

        /**
         * Update items and filter old filtered text
         */
        public void updateItems(List<String> items) {
            setItems(items);
            // With no search text the full sorted list is shown; otherwise the new names are
            // filtered again, e.g. text "ab" keeps only matching names from the refreshed set.
            if (filterText.length() == 0) {
                notifyDataSetChanged();
            }
            else {
                applyFilter(filterText);
            }
        }

        @Override
        public int getCount() {
            return filtered.size();
        }

        public BlockAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) {
            // The list is also passed to the base ArrayAdapter, but display goes through the
            // overridden getCount, getItem and getView.
            super(context, resource, objects);
            this.context = context;
            this.layoutRes = resource;
            setItems(objects);
        }

        @Override
        public @NonNull Filter getFilter() {
            return filter;
        }

        @Override
        public @Nullable Object getItem(int position) {
            return getFilteredItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Position serves as the id because the filtered list is replaced whenever the search
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            if (convertView != null) {
                view = convertView;
            }
            else {
                // Inflates the checked-row layout when no recycled view is offered; its text1
                // TextView receives the name.
                view = LayoutInflater.from(context).inflate(layoutRes, null);
            }
            
            String item = getFilteredItem(position);

            if (item != null) {
                TextView textView = (TextView)view.findViewById(android.R.id.text1);
                if (textView != null) {
                    textView.setText(item);
                }
            }

            return view;
        }
    }
}
