/*
 * Declares whether the app has a home page; the app engine implements it.
 */
package com.zalnovio.app.data;

public interface INavigationProvider {

    boolean hasHomePage();
}
