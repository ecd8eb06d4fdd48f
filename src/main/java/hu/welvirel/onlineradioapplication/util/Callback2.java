package hu.welvirel.onlineradioapplication.util;

/**
 * Delivers two results together
 */
public interface Callback2<A, B> {
    void handle(A a, B b);
}
