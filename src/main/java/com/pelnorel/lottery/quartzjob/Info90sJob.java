/*
 * Runs the shared info job for lottery types keyed to 90-second rounds.
 */
package com.pelnorel.lottery.quartzjob;

public class Info90sJob extends InfoJob {
	
	public Info90sJob() {
		this.gameTime = 90;
	}

}
