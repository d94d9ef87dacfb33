/*
 * Lists saved addresses and searches for new ones, with shownAddresses as the single list behind
 * the adapter. Each edit calls search, which clears both result lists and starts a local lookup,
 * answered in onSuccess, and, when online, a server request, answered in onWeatherResult. An
 * answer is dropped unless it matches the current query, and showResults merges the two lists
 * without duplicate names; an empty query switches back to the saved addresses. listChanged is set
 * by the switch, by a tapped search result and by a removal, and it decides whether the result
 * Intent reports a changed list.
 */
package com.valmelin.weather.free.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.utility.DebugLog;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.base.BaseActivity;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.models.search.SearchAddress;
import com.valmelin.weather.free.models.search.SearchAddressEntity;
import com.valmelin.weather.free.network.ApiRequestTask;
import com.valmelin.weather.free.network.ApiUrls;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.utils.WeatherUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage locations: the saved addresses (the current-location entry first while that setting is
 * on) with a switch for the current location, and a search of the famous, local and earlier found
 * cities and, when online, of the address service. Started for result 110: a tapped search result
 * is saved, and the screen returns KEY_FORMATTED_ADDRESS (the address to show) and
 * KEY_ADDRESS_LIST_BE_CHANGED when the saved list changed.
 */
public class MyLocationActivity extends BaseActivity implements ApplicationModules.SearchLocalListener {

    /**
     * The rows the adapter shows: the saved addresses while query is empty, otherwise the merged
     * search results.
     */
    private final List<Address> shownAddresses = new ArrayList<>();
    /**
     * Filled only by onSuccess and emptied by each new search, so results for an older query never
     * mix in.
     */
    private final List<Address> localResults = new ArrayList<>();
    /**
     * Filled only by onWeatherResult and emptied by each new search.
     */
    private final List<Address> onlineResults = new ArrayList<>();
    private final AddressAdapter adapter = new AddressAdapter();
    /**
     * The trimmed search text. Empty means the saved list is on screen, which also controls the
     * remove buttons and whether a tapped row is saved.
     */
    private String query = "";
    private boolean listChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        setTitle(R.string.drawer_location);
        ListView listView = (ListView) findViewById(R.id.lv_locations);
        listView.setAdapter(adapter);
        // Rows map to shownAddresses by position, so that list must not change without notifying
        // the adapter.
        listView.setOnItemClickListener((parent, view, position, id) -> onAddressClick(shownAddresses.get(position)));
        Switch currentLocationSwitch = (Switch) findViewById(R.id.sw_current_location);
        currentLocationSwitch.setChecked(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this));
        currentLocationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", isChecked, this);
            listChanged = true;
            // While a search is showing, the saved list is not redrawn; it is read again once the
            // text is cleared.
            if (query.isEmpty()) showSavedAddresses();
        });
        EditText searchText = (EditText) findViewById(R.id.et_search_location);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke starts a new local lookup and, when
                // online, a new server request.
                search(s.toString());
            }
        });
        showSavedAddresses();
    }

    /** A blank text shows the saved list; any other looks it up locally and, online, on the server. */
    private void search(String text) {
        // Trimming makes blank input count as empty and lets " ab " search the same way as "ab".
        query = text.trim();
        localResults.clear();
        onlineResults.clear();
        if (query.isEmpty()) {
            showSavedAddresses();
            return;
        }
        // Draws the now-empty result list at once, so the rows from the previous query disappear
        // before any answer arrives.
        showResults();
        ApplicationModules.getInstance().searchLocal(this, query, this);
        if (WeatherUtils.isNetworkAvailable(this)) {
            new ApiRequestTask().request(ApiUrls.getSearchAddressUrl(query), query, false, this, RequestType.SEARCH_ADDRESS);
        }
    }

    @Override
    public void onSuccess(String addressSearch, List<Address> listAddressSearched) {
        // A local answer can arrive after the text has changed; without this check, an answer for
        // an older query would replace the current results.
        if (!addressSearch.equals(query)) return;
        localResults.clear();
        localResults.addAll(listAddressSearched);
        showResults();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onWeatherResult(RequestType requestType, String result, String url) {
        // Only the answer for the text now in the field is shown.
        if (requestType != RequestType.SEARCH_ADDRESS || query.isEmpty() || !url.equals(ApiUrls.getSearchAddressUrl(query))) return;
        // Malformed JSON is logged and ignored, leaving the current results as they are.
        SearchAddress searchAddress;
        try {
            searchAddress = new Gson().fromJson(result, SearchAddress.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return;
        }
        // A null body, or one without results, also leaves the current results unchanged.
        if (searchAddress == null || searchAddress.results == null) return;
        // Tags the parsed answer with the query it belongs to before it is stored.
        searchAddress.key = query;
        onlineResults.clear();
        // Each server entry becomes an Address holding only a name and coordinates.
        for (SearchAddressEntity entity : searchAddress.results) {
            Address address = new Address();
            address.setFormatted_address(entity.address_name);
            address.setGeometry(new Geometry(new Location(entity.latitude, entity.longitude)));
            onlineResults.add(address);
        }
        showResults();
        // Kept so that later searches find these places offline.
        ApplicationModules.getInstance().saveAddressSearched(this, searchAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saved -> DebugLog.logd("search kept: " + saved), error -> DebugLog.loge((Throwable) error));
    }

    private void showSavedAddresses() {
        shownAddresses.clear();
        // Read from storage on each call, so a removal shows at once.
        shownAddresses.addAll(ApplicationModules.getAddressList(this));
        adapter.notifyDataSetChanged();
    }

    /** The local results, then the server's, each place once. */
    private void showResults() {
        shownAddresses.clear();
        List<Address> results = new ArrayList<>(localResults);
        results.addAll(onlineResults);
        // Duplicates are matched by name, ignoring case, and the first one wins. Because local
        // results come first, local "Hanoi" and server "HANOI" show as one row, the local one.
        for (Address result : results) {
            boolean known = false;
            for (Address shown : shownAddresses) {
                known |= result.getFormatted_address().equalsIgnoreCase(shown.getFormatted_address());
            }
            if (!known) shownAddresses.add(result);
        }
        adapter.notifyDataSetChanged();
    }

    private void onAddressClick(Address address) {
        // Only a search result is saved; tapping a saved address just returns it.
        if (!query.isEmpty()) {
            Preference.saveAddress(this, address);
            listChanged = true;
        }
        // Both kinds of tap finish with RESULT_OK and the address name, so the caller learns which
        // address to show.
        Intent data = resultData();
        data.putExtra("KEY_FORMATTED_ADDRESS", address.getFormatted_address());
        setResult(RESULT_OK, data);
        finish();
    }

    private void removeAddress(Address address) {
        Preference.removeAddressInDB(this, address.getFormatted_address());
        listChanged = true;
        showSavedAddresses();
    }

    private Intent resultData() {
        Intent data = new Intent();
        // Present only when the list changed; its value simply repeats the key.
        if (listChanged) data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        return data;
    }

    @Override
    public void onBackAction() {
        // Without a change, no result is set here, and the caller sees RESULT_CANCELED unless one
        // was set earlier.
        if (listChanged) setResult(RESULT_OK, resultData());
        super.onBackAction();
    }

    /** A row per address; saved addresses other than the current location can be removed. */
    private class AddressAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownAddresses.size();
        }

        @Override
        public Address getItem(int position) {
            return shownAddresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the remove button's visibility and listener are set on every
            // bind, not only when a row is inflated.
            View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_my_location, parent, false);
            Address address = getItem(position);
            ((TextView) row.findViewById(R.id.tv_location_name)).setText(address.getFormatted_address());
            View removeButton = row.findViewById(R.id.btn_remove_location);
            // Hidden during a search and for the current-location entry, which only the switch
            // turns off.
            removeButton.setVisibility(query.isEmpty() && !address.isCurrentAddress ? View.VISIBLE : View.GONE);
            // The listener is replaced on each bind, so a recycled row never removes the address
            // it showed before.
            removeButton.setOnClickListener(v -> removeAddress(address));
            return row;
        }
    }
}
