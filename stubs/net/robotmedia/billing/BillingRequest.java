/*
 * Stand-in for the billing library's request type (net.robotmedia.billing): only its response
 * codes.
 */
package net.robotmedia.billing;

public class BillingRequest {

    /**
     * Lists fewer codes than the library's enum, which also has RESULT_USER_CANCELED,
     * RESULT_BILLING_UNAVAILABLE and RESULT_ITEM_UNAVAILABLE.
     */
    public enum ResponseCode {
        RESULT_OK, RESULT_SERVICE_UNAVAILABLE, RESULT_ERROR, RESULT_DEVELOPER_ERROR
    }
}
