/*
 * Two kinds of year, natural and leap, with no fields or methods.
 */
package com.lannedor.market.util.date;

enum KWYearTypeEnum {
	KW_NATURAL,
	KW_LEAP
}
