/*
 * Answers two lookups over the collections passed to its constructor: a product's details by id,
 * and whether an id is among the purchases.
 */
package o;

import java.util.Collection;
import java.util.Map;

/**
 * Inventory: the details of the products the billing service knows, and the ids bought.
 */
public final class aux {

    private final Map<String, Ć> details;
    private final Collection<String> purchased;

    public aux(Map<String, Ć> details, Collection<String> purchased) {
        this.details = details;
        this.purchased = purchased;
    }

    /** The details of the product, or null when the service does not know it. */
    public Ć 鷭(String id) {
        return details.get(id);
    }

    /** The product is bought. */
    public boolean 櫯(String id) {
        // This is a membership test only, so an id missing from the details map can still count as
        // bought.
        return purchased.contains(id);
    }
}
