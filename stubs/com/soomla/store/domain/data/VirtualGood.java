/*
 * Replacement for the store library's domain class: a good sold for currency (the games sell none).
 */
package com.soomla.store.domain.data;

/**
 * Empty here; the library's VirtualGood carries a name, description and item id.
 */
public class VirtualGood {
}
