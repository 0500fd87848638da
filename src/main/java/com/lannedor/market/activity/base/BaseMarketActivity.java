/*
 * Empty subclass of the ad-showing base that market screens extend.
 */
package com.lannedor.market.activity.base;

public class BaseMarketActivity extends BaseAdmobActivity {

}
