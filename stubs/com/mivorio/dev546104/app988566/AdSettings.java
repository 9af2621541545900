// Stand-in for the ad service's settings: only the placements that the app names.
package com.mivorio.dev546104.app988566;

public class AdSettings {

    public enum AdPlacement {
        CONTENT
    }
}
