/*
 * Holds the Placement enum, whose single value DEFAULT callers pass to AdLoader.
 */
package unnamed;

/**
 * Where an ad would go on a screen.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement {
        DEFAULT
    }
}
