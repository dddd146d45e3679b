/*
 * Holds a product's price, title and description, set once in the constructor and read back
 * through 櫯, ˮ͈ and ȃ in that order.
 */
package o;

/**
 * Details of one product, as the billing service gives them.
 */
public final class Ć {

    private final String price;
    private final String title;
    private final String description;

    /**
     * The values are stored as given, with no null check.
     */
    public Ć(String price, String title, String description) {
        this.price = price;
        this.title = title;
        this.description = description;
    }

    /** The price, formatted by the service. */
    public String 櫯() {
        return price;
    }

    public String ˮ͈() {
        return title;
    }

    public String ȃ() {
        return description;
    }
}
