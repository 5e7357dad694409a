/*
 * Wraps one Product given at construction and exposes it read-only through getProduct.
 */
package com.valronix.fastore.events;

import com.valronix.fastore.models.Product;

public class FilterProductEvent {
    private Product product;

    public FilterProductEvent(Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }
}
