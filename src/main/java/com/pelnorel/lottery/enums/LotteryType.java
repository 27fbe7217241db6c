/*
 * Lists the three lottery kinds that head each site's win totals.
 */
package com.pelnorel.lottery.enums;

public enum LotteryType {
	PK10, SSC, K3
}
