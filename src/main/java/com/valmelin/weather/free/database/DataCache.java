/*
 * Holds objects in memory for the life of the process in three separate maps keyed by class, by
 * int and by String. push stores, get reads, and pop reads then removes. Each map is created on
 * the first push of its kind, so a get or pop of a kind never pushed throws NullPointerException.
 * Values come back through an unchecked cast to whatever type the caller expects.
 */
package com.valmelin.weather.free.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    private static DataCache instance;
    private Map<Class<?>, Object> dataMap;
    private Map<Integer, Object> dataListMap;
    private Map<String, Object> dataListMap2;

    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live map itself, which is null until the first String-keyed push.
     */
    public Map<String, Object> getDataListMap2() {
        return dataListMap2;
    }

    /**
     * The key is the object's runtime class, so a pushed ArrayList is found by
     * get(ArrayList.class) but not by get(List.class). A later push of the same class replaces the
     * earlier object.
     */
    public <T> void push(T kindObject) {
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap.put(kindObject.getClass(), kindObject);
    }

    public <T> T pop(Class c) {
        T object = (T) dataMap.get(c);
        dataMap.remove(c);
        return object;
    }

    public <T> T get(Class c) {
        T object = (T) dataMap.get(c);
        return object;
    }

    public <T> void push(int key, T listObject) {
        if (dataListMap == null) {
            dataListMap = new HashMap<>();
        }
        dataListMap.put(key, listObject);
    }

    public <T> T pop(int key) {
        T object = (T) dataListMap.get(key);
        dataListMap.remove(key);
        return object;
    }

    public <T> T get(int key) {
        T object = (T) dataListMap.get(key);
        return object;
    }


    public <T> void push(String key, T listObject) {
        if (dataListMap2 == null) {
            dataListMap2 = new HashMap<>();
        }
        dataListMap2.put(key, listObject);
    }

    public <T> T pop(String key) {
        T object = (T) dataListMap2.get(key);
        dataListMap2.remove(key);
        return object;
    }

    public <T> T get(String key) {
        T object = (T) dataListMap2.get(key);
        return object;
    }

}
