/*
 * Names the two supported services and lists them, in that order, in SUPPORTED_SERVICES.
 */
package com.lannedor.market.service;

public class Services {
    public final static String SERVICE_CANDO = "Cando";

    public final static String SERVICE_PROTECTION = "Protection";

    public final static String[] SUPPORTED_SERVICES = new String[]{
        SERVICE_CANDO,
        SERVICE_PROTECTION
    };
}
