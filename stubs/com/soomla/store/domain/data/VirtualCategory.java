/*
 * Replacement for the store library's domain class: a category of the catalogue.
 */
package com.soomla.store.domain.data;

public class VirtualCategory {
    private final String name;
    private final int id;

    public VirtualCategory(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
