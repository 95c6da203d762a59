/* Stand-in for the Paper server API, written from HoloStations' calls; not the real API. */
package org.bukkit.persistence;

/** The type a value is stored and read back as. */
public final class PersistentDataType<C> {
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);

    private final Class<C> complexType;

    private PersistentDataType(Class<C> complexType) {
        this.complexType = complexType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
