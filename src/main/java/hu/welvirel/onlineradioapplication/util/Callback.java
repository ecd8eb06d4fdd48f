package hu.welvirel.onlineradioapplication.util;

/**
 * Delivers one result
 */
public interface Callback<T> {
    void handle(T t);
}
