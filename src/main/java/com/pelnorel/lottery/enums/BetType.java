/*
 * Lists the four bet outcomes used as keys in the win totals.
 */
package com.pelnorel.lottery.enums;

public enum BetType {
	BIG, SMALL, ODD, EVEN
}
