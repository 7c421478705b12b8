package com.galrivan.rbm.utilities;

/**
 * Addresses of the admin panel. Here they point at its stand-in (stubs/AdminPanel.java) on this
 * machine.
 */
public class Config {
    public static final String ADMIN_PANEL_URL = "http://localhost:8089/";
    public static final String URL_ADD_MEMBER = ADMIN_PANEL_URL + "add-member.php";
    public static final String URL_FETCH_MEMBERS = ADMIN_PANEL_URL + "fetch-members.php";
    public static final String URL_FETCH_PRODUCTS = ADMIN_PANEL_URL + "fetch-products.php";
    public static final String URL_ADD_TRANSCATION = ADMIN_PANEL_URL + "add-transcation.php";
}
