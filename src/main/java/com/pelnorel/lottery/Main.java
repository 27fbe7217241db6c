/*
 * Entry point: main only hands off to InfoJob's startInfoJob.
 */
package com.pelnorel.lottery;

import com.pelnorel.lottery.quartzjob.InfoJob;

public class Main {

	public static void main(String[] args) {
		new InfoJob().startInfoJob();
	}

}
