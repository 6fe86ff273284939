/*
 * Stand-in for the billing library's transaction model (net.robotmedia.billing): only its
 * purchase states.
 */
package net.robotmedia.billing.model;

public class Transaction {

    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED
    }
}
