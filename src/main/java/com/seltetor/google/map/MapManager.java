package com.seltetor.google.map;

import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MarkerInfo;

import java.util.List;

/**
 * Keeps the markers for the in-app map. The app carries no maps library and MainActivity's map
 * fragment methods are empty, so nothing draws them.
 */
public class MapManager {

    private List<MarkerInfo> markers;

    public MapManager(MainActivity activity) {
    }

    public void setUpMapIfNeeded(List<MarkerInfo> markers) {
        // Replaces any earlier markers; the list is held as passed.
        this.markers = markers;
    }
}
