package hu.welvirel.onlineradioapplication.model;

/**
 * Which station list is on screen
 */
public enum ListState {
    ORDER,
    LIKE,
    SEARCH
}
