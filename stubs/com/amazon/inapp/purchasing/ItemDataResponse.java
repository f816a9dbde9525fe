/*
 * Stand-in for the Amazon Appstore in-app purchasing client (not available here):
 * the answer to an item data request, which the stand-in never sends.
 */
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
