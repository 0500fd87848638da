/*
 * Declares a class with no fields or methods.
 */
package com.lannedor.market.util;

public class CandoLogger {
}
