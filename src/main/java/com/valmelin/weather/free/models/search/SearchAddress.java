package com.valmelin.weather.free.models.search;

import java.util.List;

/**
 * The results of one address search, with the text that was searched.
 */
public class SearchAddress {
    public String key;
    public List<SearchAddressEntity> results;
}
