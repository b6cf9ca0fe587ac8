/*
 * Callback for login and register, carrying an error text or a token.
 */
package com.eldavel.digital.digitaldripped.network;

public abstract class OnLoginRequestComplete {
    public abstract void onComplete(String error, String userData);
}
