package com.beldedor.mtn.cmmtn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm.om.StandIns;

class MtnTest {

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
		for (int i = 0; i < 4; i++) {
			depot.runTask();
		}
		assertEquals("SUCCESSFUL", StandIns.transaction("1001").getString("status"));
		assertEquals("FAILED", StandIns.transaction("1002").getString("status")); // unknown number
		assertEquals("FAILED", StandIns.transaction("1003").getString("status")); // the SIM can't cover it
		assertEquals("SUCCESSFUL", StandIns.transaction("1004").getString("status"));
		assertEquals(50000 - 5000 - 2000, StandIns.balance("sims", "6"));
		assertEquals(20000 + 5000, StandIns.balance("customers", "670000001"));
	}

	@Test
	void anIdUnfitForTheCommandLineStopsTheRunBeforeAnyMacro() throws Exception {
		String trx = new JSONObject().put("id", "10&01").put("port", "6").put("destination", "670000001")
				.put("amount", 500).put("simSecret", "00000").toString();
		new Depot().depotMtnCm(trx);
		assertFalse(Files.exists(Path.of("C:\\macro\\depot\\cm\\mtn\\10&01.ttl")));
		assertEquals(50000, StandIns.balance("sims", "6"));
	}
}
