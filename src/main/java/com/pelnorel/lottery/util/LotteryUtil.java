/*
 * Serializes any object to a JSON string through one shared Gson instance.
 */
package com.pelnorel.lottery.util;

import com.google.gson.Gson;

public class LotteryUtil {
	private static final Gson gson = new Gson();

	public static String toJson(Object object) {
		return gson.toJson(object);
	}
}
