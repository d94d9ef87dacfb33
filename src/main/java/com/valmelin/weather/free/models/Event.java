package com.valmelin.weather.free.models;

/**
 * Messages posted on the EventBus.
 */
public enum Event {
    DARK_BACKGROUND_ENABLE,
    RECREATE_APP,
    OPEN_NAV_MENU,
    CHECK_AUTO_START_MANAGER,
    WEATHER_NEWS_STATUS_CHANGED,
    CURRENT_ADDRESS_CHANGED
}
