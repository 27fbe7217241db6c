/*
 * Lists the three bet targets used as keys in the win totals.
 */
package com.pelnorel.lottery.enums;

public enum BetOn {
	BALL_1, BALL_2, SUM
}
