package eu.branevex.peakfinder.model;

/**
 * Status obecności użytkownika
 */
public enum PresenceStatus {
    /**
     * Jest online
     */
    ONLINE(1),

    /**
     * Niedostępny
     */
    OFFLINE(0),

    /**
     * Jest online ale nieaktywny
     */
    AWAY(2);

    /**
     * Wire codes differ from declaration order, since ONLINE is ordinal 0 but value 1. Use value,
     * not ordinal().
     */
    public int value;

    PresenceStatus(int value) {
        this.value = value;
    }
}
