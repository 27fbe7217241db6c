/*
 * Periodically posts combined site and partner win totals for each lottery type to a drawing
 * machine URL. A static block reads the site code, the URL and the lottery types, grouped by round
 * length, from a classpath properties file. startInfoJob then schedules, for each round length,
 * the matching Info<seconds>sJob subclass to repeat every round. On each run, the subclass's
 * gameTime picks the lottery types to report. Their totals are read from GameBuffer, summed,
 * serialized as JSON and sent as a URL-encoded form.
 */
package com.pelnorel.lottery.quartzjob;

import com.pelnorel.lottery.GameBuffer;
import com.pelnorel.lottery.enums.BetOn;
import com.pelnorel.lottery.enums.BetType;
import com.pelnorel.lottery.enums.LotteryType;
import com.pelnorel.lottery.util.LotteryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class InfoJob implements Job {
	private static final Logger logger = Logger.getLogger(InfoJob.class);
	/**
	 * The leading slash makes getResourceAsStream resolve from the classpath root, not this
	 * package.
	 */
	private static String configFileName = "/config.properties";
	protected static String drawingMachineUrl;
	protected static String siteCode;
	/**
	 * Keyed by round length in seconds, parsed from the property name suffix.
	 */
	protected static Map<Integer, List<LotteryType>> lotteryTypes = new HashMap<Integer, List<LotteryType>>();
	/**
	 * Set only by subclass constructors; it selects which lotteryTypes entry execute reports on.
	 */
	protected int gameTime;
	
	static {
		Properties prop = new Properties();
		InputStream fis = InfoJob.class.getResourceAsStream(configFileName);
		try {
			prop.load(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		siteCode = prop.getProperty("siteCode");
		drawingMachineUrl = prop.getProperty("drawingMachineUrl");
		// Every property whose name starts with "lotteryType" is read as a comma-separated list.
		// Each trimmed name goes through LotteryType.valueOf, so an unknown name throws during
		// class initialization.
		for (String propName : prop.stringPropertyNames()) {
			if (propName.startsWith("lotteryType")) {
				List<LotteryType> typeList = new ArrayList<LotteryType>();
				
				for (String type : prop.getProperty(propName).split(",")) {
					typeList.add(LotteryType.valueOf(type.trim()));
				}
				// Removes the prefix and parses the rest, so "lotteryType_90" becomes key 90.
				lotteryTypes.put(Integer.parseInt(propName.replaceAll("lotteryType_", "")), typeList);
			}
		}
	}
	/**
	 * Static, so it holds the one started default scheduler shared by every instance.
	 */
	private static Scheduler scheduler;
	
	public void startInfoJob() {
		logger.info("Starting Info job...");
		
		try {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
			
			// One job and one trigger are created per configured round length.
			for (Integer roundTime : lotteryTypes.keySet()) {
				// first run fires five seconds before the round boundary
				int seconds = roundTime % 60 == 0 ? 55 : roundTime %60 - 5;
				// Example: 60 gives seconds 55 and minutes 0, so the first fire is today at
				// 00:00:55. 90 gives 25 and 1, so 00:01:25. After that the trigger repeats every
				// roundTime seconds.
				int minutes = roundTime % 60 == 0 ? roundTime / 60 -1 : roundTime / 60;
				try {
					// The class name is built from the round length, so key 90 needs Info90sJob.
					// If that class is missing, the error is printed and that round length gets no
					// schedule.
					scheduler.scheduleJob(JobBuilder.newJob(Class.forName("com.pelnorel.lottery.quartzjob.Info" + roundTime + "sJob").asSubclass(Job.class))
										 .build(),
	    							  TriggerBuilder.newTrigger()
	    							  .withSchedule(SimpleScheduleBuilder.simpleSchedule()
	    								  		   .withIntervalInSeconds(roundTime)
	    								  		   .repeatForever())
	    							  .startAt(DateBuilder.dateOf(0, minutes, seconds))
	    							  .build());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first form field lists the configured lottery types. Each lottery type then adds one
	 * field holding its summed wins.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("Info" + gameTime + "Job running...");
		CloseableHttpClient httpclient = HttpClients.createDefault();
    	
    	List <NameValuePair> formparams = new ArrayList <NameValuePair>();
    	formparams.add(new BasicNameValuePair("lotteryTypes", LotteryUtil.toJson(lotteryTypes.get(gameTime))));
    	
    	for (LotteryType lotteryType : lotteryTypes.get(gameTime)) {
    		logger.info("Info " + lotteryType.toString() + " is running...");
        	Map<BetOn, Map<BetType, BigDecimal>> betMap = new HashMap<BetOn, Map<BetType, BigDecimal>>();
        	// Walks the site's win totals by bet-on, then by bet-type. GameBuffer must hold
        	// entries for this siteCode and lottery type.
        	for (Map.Entry<BetOn, Map<BetType, BigDecimal>> betOnEntry : GameBuffer.getTotalWin().get(siteCode).get(lotteryType).entrySet()) {
        		for (Map.Entry<BetType, BigDecimal> betTypeEntry : betOnEntry.getValue().entrySet()) {
        			// skip bet types with no site win and no partner wins
        			if (betTypeEntry.getValue().signum() != 0 || GameBuffer.getPartnerTotalWin().get(siteCode).get(lotteryType).get(betOnEntry.getKey()).get(betTypeEntry.getKey()).size() != 0) {
        				// The inner map is created lazily, so a bet-on whose bet types were all
        				// skipped does not appear in the JSON.
        				if (betMap.get(betOnEntry.getKey()) == null) {
	        				betMap.put(betOnEntry.getKey(), new HashMap<BetType, BigDecimal>());
	        			}

	        			// The site's win plus every partner's win for the same bet. For example, a
	        			// site win of 10 with partner wins of 5 and 2 gives 17.
	        			BigDecimal win = betTypeEntry.getValue();
	        			for (BigDecimal partnerWin : GameBuffer.getPartnerTotalWin().get(siteCode).get(lotteryType).get(betOnEntry.getKey()).get(betTypeEntry.getKey()).values()) {
	        				win = win.add(partnerWin);
	        			}
	        			betMap.get(betOnEntry.getKey()).put(betTypeEntry.getKey(), win);
        			} 
        		}
        	}
        	// The field name is the lottery type's toString.
        	formparams.add(new BasicNameValuePair(lotteryType.toString(), LotteryUtil.toJson(betMap)));
    	}
    	
    	UrlEncodedFormEntity entity = null;
    	try {
			entity = new UrlEncodedFormEntity(formparams, "utf-8");
		} catch (UnsupportedEncodingException e) {
			logger.warn("UnsupportedEncodingException raised while encoding for params: " + e.getMessage());
			e.printStackTrace();
		}
    	HttpPost httppost = new HttpPost(drawingMachineUrl);
    	httppost.setEntity(entity);
    	
    	try {
			CloseableHttpResponse response = httpclient.execute(httppost);
			// The response body is read fully and discarded, which lets the connection be released
			// before closing.
			EntityUtils.consume(response.getEntity());
			response.close();
		} catch (ClientProtocolException e) {
			logger.warn("ClientProtocolException raised while execute http request: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			logger.warn("IOException raised wile execute http request: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// A new client is created on each run and closed here on every path.
			HttpClientUtils.closeQuietly(httpclient);
		}
    		
	}
}
