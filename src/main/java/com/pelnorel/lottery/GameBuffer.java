/*
 * Keeps process-wide running win totals for one site, keyed by lottery type, bet target and bet
 * type, with a per-partner breakdown under the same keys. A static initializer reads the site code
 * from config.properties on the classpath and builds every level for each enum combination, so
 * callers can chain get calls for that site without null checks. The getters hand out the live
 * maps, so callers read and update the shared totals in place.
 */
package com.pelnorel.lottery;

import com.pelnorel.lottery.enums.BetOn;
import com.pelnorel.lottery.enums.BetType;
import com.pelnorel.lottery.enums.LotteryType;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class GameBuffer {
	private static final Logger logger = Logger.getLogger(GameBuffer.class);
	// site code -> lottery type -> bet on -> bet type -> site win
	private static Map<String, Map<LotteryType, Map<BetOn, Map<BetType, BigDecimal>>>> totalWin = new HashMap<String, Map<LotteryType, Map<BetOn, Map<BetType, BigDecimal>>>>();
	// site code -> lottery type -> bet on -> bet type -> partner code -> partner win
	private static Map<String, Map<LotteryType, Map<BetOn, Map<BetType, Map<String, BigDecimal>>>>> partnerTotalWin = new HashMap<String, Map<LotteryType, Map<BetOn, Map<BetType, Map<String, BigDecimal>>>>>();
	
	static {
		Properties prop = new Properties();
		InputStream config = GameBuffer.class.getResourceAsStream("/config.properties");
		try {
			prop.load(config);
			config.close();
		} catch (IOException e) {
			logger.warn("IOException raised while loading config: " + e.getMessage());
			e.printStackTrace();
		}
		
		// With no siteCode property this is null, and HashMap accepts a null key, so both trees
		// are then built under null.
		String siteCode = prop.getProperty("siteCode");
		totalWin.put(siteCode, new HashMap<LotteryType, Map<BetOn, Map<BetType, BigDecimal>>>());
		partnerTotalWin.put(siteCode, new HashMap<LotteryType, Map<BetOn, Map<BetType, Map<String, BigDecimal>>>>());
		// With 3 lottery types, 3 bet targets and 4 bet types, each map ends with 36 leaves.
		for (LotteryType lotteryType : LotteryType.values()) {
			totalWin.get(siteCode).put(lotteryType, new HashMap<BetOn, Map<BetType, BigDecimal>>());
			partnerTotalWin.get(siteCode).put(lotteryType, new HashMap<BetOn, Map<BetType, Map<String, BigDecimal>>>());
			for (BetOn betOn : BetOn.values()) {
				totalWin.get(siteCode).get(lotteryType).put(betOn, new HashMap<BetType, BigDecimal>());
				partnerTotalWin.get(siteCode).get(lotteryType).put(betOn, new HashMap<BetType, Map<String, BigDecimal>>());
				for (BetType betType : BetType.values()) {
					// Site totals start at zero rather than absent, so a later add needs no null
					// check.
					totalWin.get(siteCode).get(lotteryType).get(betOn).put(betType, BigDecimal.ZERO);
					// Partner maps start empty; a partner code appears only once a win is put for
					// it.
					partnerTotalWin.get(siteCode).get(lotteryType).get(betOn).put(betType, new HashMap<String, BigDecimal>());
				}
			}
		}
	}
	
	public static Map<String, Map<LotteryType, Map<BetOn, Map<BetType, BigDecimal>>>> getTotalWin() {
		return totalWin;
	}
	
	public static Map<String, Map<LotteryType, Map<BetOn, Map<BetType, Map<String, BigDecimal>>>>> getPartnerTotalWin() {
		return partnerTotalWin;
	}
}
