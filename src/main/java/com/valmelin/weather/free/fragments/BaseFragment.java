package com.valmelin.weather.free.fragments;

import android.support.v4.app.Fragment;

/**
 * The app's base support-library fragment; the drawer fragments extend it.
 */
public class BaseFragment extends Fragment {
}
