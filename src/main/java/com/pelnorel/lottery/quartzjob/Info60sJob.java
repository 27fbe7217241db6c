/*
 * Runs the shared info job for lottery types keyed to 60-second rounds.
 */
package com.pelnorel.lottery.quartzjob;

public class Info60sJob extends InfoJob {
	
	public Info60sJob() {
		this.gameTime = 60;
	}

}
