/*
 * Declares an empty public class with no fields or methods.
 */
package com.lannedor.market.service.bluetooth;

public class AppBluetoothService {
}
