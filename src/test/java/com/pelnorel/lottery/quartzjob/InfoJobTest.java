/*
 * Checks InfoJob from outside: the scheduled jobs and their timing, the form body Info60sJob posts
 * from GameBuffer's totals, and that Info90sJob closes its connection after the reply. The HTTP
 * tests bind the host and port of InfoJob.drawingMachineUrl, so that address must be free. All
 * tests share GameBuffer's static maps and the default Quartz scheduler, so values one test writes
 * stay visible to later tests in the same JVM.
 */
package com.pelnorel.lottery.quartzjob;

import static org.junit.Assert.assertEquals;

import com.pelnorel.lottery.GameBuffer;
import com.pelnorel.lottery.enums.BetOn;
import com.pelnorel.lottery.enums.BetType;
import com.pelnorel.lottery.enums.LotteryType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;
import org.quartz.DateBuilder;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

public class InfoJobTest {

	@Test
	public void startSchedulesOneJobPerRoundTimeFiveSecondsBeforeRoundEnds() throws Exception {
		new InfoJob().startInfoJob();
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		try {
			Set<String> jobs = new HashSet<String>();
			for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
				// Only the first trigger of each job is checked, and the cast fails if it is not a
				// SimpleTrigger.
				SimpleTrigger trigger = (SimpleTrigger) scheduler.getTriggersOfJob(key).get(0);
				assertEquals(SimpleTrigger.REPEAT_INDEFINITELY, trigger.getRepeatCount());
				// A 60000 ms interval gives "every 60 s"; a start time 55 s after today's midnight
				// gives "from second 55".
				jobs.add(scheduler.getJobDetail(key).getJobClass().getSimpleName() + " every " + trigger.getRepeatInterval() / 1000
						+ " s from second " + (trigger.getStartTime().getTime() - DateBuilder.todayAt(0, 0, 0).getTime()) / 1000);
			}
			// Comparing sets ignores order, but any missing or extra job fails.
			assertEquals(new HashSet<String>(Arrays.asList("Info60sJob every 60 s from second 55", "Info90sJob every 90 s from second 85")), jobs);
		} finally {
			// Waits for running jobs to complete before returning.
			scheduler.shutdown(true);
		}
	}

	@Test
	public void executePostsSummedWinsOfBetsThatHaveAny() throws Exception {
		// Replaces the initial zero with a site win of 10.
		GameBuffer.getTotalWin().get(InfoJob.siteCode).get(LotteryType.PK10).get(BetOn.BALL_1).put(BetType.BIG, new BigDecimal("10"));
		// This is the live leaf map, so the puts below change GameBuffer directly.
		Map<String, BigDecimal> partnerWins = GameBuffer.getPartnerTotalWin().get(InfoJob.siteCode).get(LotteryType.PK10).get(BetOn.BALL_1).get(BetType.BIG);
		partnerWins.put("partner1", new BigDecimal("2"));
		partnerWins.put("partner2", new BigDecimal("3.5"));
		// This bet gets a partner win only; its site total stays zero.
		GameBuffer.getPartnerTotalWin().get(InfoJob.siteCode).get(LotteryType.SSC).get(BetOn.SUM).get(BetType.ODD).put("partner1", new BigDecimal("4"));
		
		// One-element array so the anonymous handler can hand the body back through a final local.
		final String[] body = new String[1];
		URI url = URI.create(InfoJob.drawingMachineUrl);
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				body[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				// A length of -1 sends no response body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			// No job context is passed, so the job is expected to run without one; the server is
			// stopped only after execute returns, so the post must finish inside it.
			new Info60sJob().execute(null);
		} finally {
			server.stop(0);
		}
		
		Map<String, String> fields = new HashMap<String, String>();
		for (NameValuePair field : URLEncodedUtils.parse(body[0], Consts.UTF_8)) {
			fields.put(field.getName(), field.getValue());
		}
		assertEquals("[\"PK10\",\"SSC\"]", fields.get("lotteryTypes"));
		// 15.5 is the site win 10 plus partner wins 2 and 3.5.
		assertEquals("{\"BALL_1\":{\"BIG\":15.5}}", fields.get("PK10"));
		// 4 comes from the partner win alone, so a bet is posted when any of its wins is non-zero.
		assertEquals("{\"SUM\":{\"ODD\":4}}", fields.get("SSC"));
		// Exactly three fields: none of the 34 all-zero bets, and no K3 entry, may be posted.
		assertEquals(3, fields.size());
	}

	@Test
	public void executeClosesItsConnection() throws Exception {
		URI url = URI.create(InfoJob.drawingMachineUrl);
		// Backlog of 1 is enough for the single connection the job opens.
		ServerSocket server = new ServerSocket(url.getPort(), 1, InetAddress.getByName(url.getHost()));
		try {
			// The job runs on its own thread because execute blocks on the reply that this thread
			// must send.
			new Thread() {
				public void run() {
					try {
						// Failures are only printed; the test's verdict comes from the read below.
						new Info90sJob().execute(null);
					} catch (JobExecutionException e) {
						e.printStackTrace();
					}
				}
			}.start();
			Socket connection = server.accept();
			// A minimal reply with Content-Length 0 lets the client finish without waiting for a
			// body.
			connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
			// readAllBytes returns only at end of stream, which comes when the job's side closes;
			// this caps the wait at 5000 ms.
			connection.setSoTimeout(5000);
			// times out while the job keeps the connection open
			connection.getInputStream().readAllBytes();
		} finally {
			// Frees the port for other tests that bind the same address.
			server.close();
		}
	}
}
