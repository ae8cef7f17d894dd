// Stand-in for Google's consent SDK, which no registry serves.
package com.google.ads.consent;

public class AdProvider {
    private String name;

    public String getName() {
        return name;
    }
}
