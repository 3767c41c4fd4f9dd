/*
 * Declares an empty class with no fields or methods.
 */
package com.renvomex.purchases;

public class PurchaseProduct {
}
