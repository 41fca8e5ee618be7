/*
 * Runs the MTN deposit and withdrawal workers against api.py and the modem state file, both
 * restored from stubs/ before each test. Tests drive worker methods directly, then read back
 * transaction status, response text and balances through StandIns. Expected balances are written
 * as sums so each successful amount can be seen.
 */
package com.beldedor.mtn.cmmtn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm.om.StandIns;

import afrik.cm.om.utiles.BEUtilVue;

class MtnTest {

	/**
	 * A fresh copy of the data for every test means no test depends on another's changes or on run
	 * order.
	 */
	@BeforeEach
	void start() throws Exception {
		StandIns.start();
	}

	@AfterEach
	void stop() {
		StandIns.stop();
	}

	@Test
	void depositSucceedsWhenTheSimCoversAKnownNumber() throws Exception {
		Depot depot = new Depot();
		// After four runs, the assertions expect 1001 to 1004 all settled.
		for (int i = 0; i < 4; i++) {
			depot.runTask();
		}
		assertEquals("SUCCESSFUL", StandIns.transaction("1001").getString("status"));
		assertEquals("FAILED", StandIns.transaction("1002").getString("status")); // unknown number
		assertEquals("FAILED", StandIns.transaction("1003").getString("status")); // the SIM can't cover it
		assertEquals("SUCCESSFUL", StandIns.transaction("1004").getString("status"));
		// Only the two successes move money: SIM 6 goes from 50000 to 43000 (5000 and 2000 out),
		// and the customer gains only the 5000 sent to the known number.
		assertEquals(50000 - 5000 - 2000, StandIns.balance("sims", "6"));
		assertEquals(20000 + 5000, StandIns.balance("customers", "670000001"));
	}

	@Test
	void withdrawalGivesTheSmsBackWithItsOutcome() throws Exception {
		Retrait retrait = new Retrait();
		for (int i = 0; i < 3; i++) {
			retrait.doWork();
		}
		JSONObject ok = StandIns.transaction("2001");
		assertEquals("SUCCESSFUL", ok.getString("status"));
		assertTrue(ok.getString("response").contains("effectue avec succes"));
		JSONObject refused = StandIns.transaction("2002"); // the customer can't cover it
		assertEquals("FAILED", refused.getString("status"));
		assertTrue(refused.getString("response").contains("insuffisant"));
		JSONObject late = StandIns.transaction("2003"); // never confirmed
		assertEquals("FAILED", late.getString("status"));
		assertTrue(late.getString("response").contains("not validate on time"));
		// SIM 4 gains the one successful 3000 (100000 to 103000) and the customer loses it (20000
		// to 17000). The refused and late withdrawals move nothing.
		assertEquals(100000 + 3000, StandIns.balance("sims", "4"));
		assertEquals(20000 - 3000, StandIns.balance("customers", "670000001"));
	}

	@Test
	void withdrawalOnTheSecondSim() throws Exception {
		Retrait2 retrait = new Retrait2();
		for (int i = 0; i < 2; i++) {
			retrait.doWork2();
		}
		assertEquals("SUCCESSFUL", StandIns.transaction("2001").getString("status"));
		assertEquals("FAILED", StandIns.transaction("2002").getString("status"));
		assertTrue(StandIns.transaction("2002").getString("response").contains("insuffisant"));
		// The second worker credits SIM 6 instead of SIM 4: 50000 plus 3000 gives 53000.
		assertEquals(50000 + 3000, StandIns.balance("sims", "6"));
	}

	@Test
	void aCustomerWhoNeverConfirmsGetsTheTimeOutResponseOnThatTransaction() throws Exception {
		// Skips polling: getTrxPending adds port 6, the SIM number and the secret to transaction
		// 2003, and the withdrawal runs on it at once.
		new Retrait2().retraitMtnCmCommandAT(BEUtilVue.getInstance().getTrxPending(
				StandIns.transaction("2003").toString(), "6", "600000000", "SIM_SECRET"));
		assertEquals("FAILED", StandIns.transaction("2003").getString("status"));
		assertEquals("transaction Failed because customer is not validate on time...",
				StandIns.transaction("2003").getString("response"));
	}

	@Test
	void aLongIdIsUpdatedUnderItsFullIdOnly() throws Exception {
		String trx = StandIns.transaction("2005000001").toString();
		new Retrait().retraitMtnCmCommandAT(BEUtilVue.getInstance().getTrxPending(trx, "4", "600000000", "00000"));
		new Retrait2().retraitMtnCmCommandAT(BEUtilVue.getInstance().getTrxPending(trx, "6", "600000000", "SIM_SECRET"));
		// Both workers process 2005000001. The check below expects the 8-character id 20050000 to
		// still read SUCCESSFUL afterwards.
		assertEquals("SUCCESSFUL", StandIns.transaction("2005000001").getString("status"));
		// an earlier transaction whose id is the first 8 characters of this one
		assertEquals("SUCCESSFUL", StandIns.transaction("20050000").getString("status"));
	}

	@Test
	void anIdUnfitForTheCommandLineStopsTheRunBeforeAnyMacro() throws Exception {
		// The id contains &, which cmd treats as a command separator. The test expects no macro
		// file for that id and SIM 6 still at 50000.
		String trx = new JSONObject().put("id", "10&01").put("port", "6").put("destination", "670000001")
				.put("amount", 500).put("simSecret", "00000").toString();
		new Depot().depotMtnCm(trx);
		assertFalse(Files.exists(Path.of("C:\\macro\\depot\\cm\\mtn\\10&01.ttl")));
		assertEquals(50000, StandIns.balance("sims", "6"));
	}
}
