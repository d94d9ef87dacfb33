/*
 * Gives each address screen the same lifecycle. A factory stores the address as JSON in the
 * arguments, and onCreate reads it back. onCreateView inflates the subclass layout and calls
 * refresh at once. onDestroyView drops the view so that later refresh calls can tell it is gone.
 */
package com.valmelin.weather.free.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.WeatherEntity;

/**
 * A screen for one address (its page, its forecast or its alerts): the address travels in the
 * arguments, and refresh() redraws the view from the cached weather.
 */
public abstract class AddressFragment extends Fragment {

    private static final String ARG_ADDRESS = "ADDRESS";
    protected Address address;
    protected View root;

    static <F extends AddressFragment> F withAddress(F fragment, Address address) {
        Bundle args = new Bundle();
        // Going through the arguments bundle lets the address survive the fragment being recreated
        // by its manager.
        args.putString(ARG_ADDRESS, new Gson().toJson(address));
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract int getLayoutRes();

    public abstract void refresh();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set through withAddress; without them getArguments() returns
        // null here.
        address = new Gson().fromJson(getArguments().getString(ARG_ADDRESS), Address.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(getLayoutRes(), container, false);
        refresh();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Subclasses' refresh returns early on a null root, so calls arriving after this do
        // nothing.
        root = null;
        super.onDestroyView();
    }

    protected WeatherEntity getCachedWeather() {
        return ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
    }
}
