/*
 * Stand-in for the WildTangent in-game purchase SDK's PurchaseServiceClient: the game only names the type.
 */
package com.wildtangent.igp;

public class PurchaseServiceClient {
}
