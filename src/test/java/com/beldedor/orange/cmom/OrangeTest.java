/*
 * Runs the Orange deposit and withdrawal workers against api.py and the modem state file, restored
 * before each test. By the test names, an operation counts as successful when the SIM balance
 * moved the right way. The tests read back status and balances through StandIns, and one also
 * reads the balance macro the run left on disk.
 */
package com.beldedor.orange.cmom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm.om.StandIns;

import afrik.cm.om.utiles.BEUtilVue;

class OrangeTest {

	@BeforeEach
	void start() throws Exception {
		StandIns.start();
	}

	@AfterEach
	void stop() {
		StandIns.stop();
	}

	@Test
	void depositSucceedsWhenTheSimBalanceWentDown() throws Exception {
		Depot depot = new Depot();
		for (int i = 0; i < 3; i++) {
			depot.runTask();
		}
		assertEquals("SUCCESSFUL", StandIns.transaction("3001").getString("status"));
		assertEquals("FAILED", StandIns.transaction("3002").getString("status")); // unknown number
		assertEquals("FAILED", StandIns.transaction("3003").getString("status")); // the SIM can't cover it
		// Only 3001 succeeds, so SIM 10 goes from 60000 to 55000 and customer 690000001 from 20000
		// to 25000.
		assertEquals(60000 - 5000, StandIns.balance("sims", "10"));
		assertEquals(20000 + 5000, StandIns.balance("customers", "690000001"));
	}

	@Test
	void withdrawalSucceedsWhenTheSimBalanceWentUp() throws Exception {
		Retrait retrait = new Retrait();
		for (int i = 0; i < 3; i++) {
			retrait.doWork();
		}
		assertEquals("SUCCESSFUL", StandIns.transaction("4001").getString("status"));
		assertEquals("FAILED", StandIns.transaction("4002").getString("status")); // the customer can't cover it
		assertEquals("FAILED", StandIns.transaction("4003").getString("status")); // never confirmed
		// One successful 2000 withdrawal: SIM 10 rises to 62000 and the customer falls to 18000.
		assertEquals(60000 + 2000, StandIns.balance("sims", "10"));
		assertEquals(20000 - 2000, StandIns.balance("customers", "690000001"));
	}

	@Test
	void withdrawalOnTheSecondSim() throws Exception {
		Retrait2 retrait = new Retrait2();
		// getParametre prefers system properties, so this sets the second SIM's PIN for the runs.
		// It is cleared before the assertions so it doesn't leak into later tests in the same JVM.
		System.setProperty("orangeRetrait2.simSecret", "4321");
		for (int i = 0; i < 2; i++) {
			retrait.doWork();
		}
		System.clearProperty("orangeRetrait2.simSecret");
		assertEquals("SUCCESSFUL", StandIns.transaction("4001").getString("status"));
		assertEquals("FAILED", StandIns.transaction("4002").getString("status"));
		// SIM 7 goes from 80000 to 82000. The macro check then expects the PIN right before the
		// closing quote of the AT+CUSD line that getSolde writes.
		assertEquals(80000 + 2000, StandIns.balance("sims", "7"));
		// the balance request goes out with the SIM's PIN, taken from the settings
		assertTrue(Files.readString(Path.of("C:\\macro\\solde\\om\\7.ttl")).contains("#149#4*4321\""));
	}

	@Test
	void aLongIdIsMarkedPending3UnderItsFullIdOnly() throws Exception {
		String trx = StandIns.transaction("4005000001").toString();
		new Retrait().retraitOmCm(BEUtilVue.getInstance().getTrxPending(trx, "10", "600000000", "0000"));
		new Retrait2().retraitOmCm(BEUtilVue.getInstance().getTrxPending(trx, "7", "690000000", "0000"));
		// The full id must end in PENDING3, while the 8-character id 40050000 keeps SUCCESSFUL.
		assertEquals("PENDING3", StandIns.transaction("4005000001").getString("status"));
		// an earlier transaction whose id is the first 8 characters of this one
		assertEquals("SUCCESSFUL", StandIns.transaction("40050000").getString("status"));
	}

	@Test
	void aSuccessMarkerWinsOverAFailureMarker() throws Exception {
		// Adds a failure SMS to SIM 10's messages and saves the state before the deposit runs.
		// 3001 must still come out SUCCESSFUL.
		JSONObject state = StandIns.modem();
		state.getJSONObject("sims").getJSONObject("10").getJSONArray("sms")
				.put("Echec du retrait de 100 FCFA: solde du client 690000002 insuffisant.");
		StandIns.modem(state);
		new Depot().depotOmCm(BEUtilVue.getInstance().getTrxPending(StandIns.transaction("3001").toString(), "10",
				"600000000", "0000"));
		assertEquals("SUCCESSFUL", StandIns.transaction("3001").getString("status"));
	}
}
