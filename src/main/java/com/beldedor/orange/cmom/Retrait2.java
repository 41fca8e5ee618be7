/*
 * Polls for pending withdrawals on a fixed delay and carries each one out by driving a modem
 * through a generated Tera Term macro. For each item, doWork reads the SIM balance, asks utilVue
 * for the transaction details and passes them to retraitOmCm. It then reads the balance again and
 * sets the status to SUCCESSFUL or FAILED from the comparison. retraitOmCm first sets the status
 * to PENDING3, then writes an AT-command macro named after the transaction id, builds the ttermpro
 * command line and reads the log back. commandArgument checks every id before it is put into a
 * file path or command string.
 */
package com.beldedor.orange.cmom;

import afrik.cm.om.utiles.BEUtilVue;
import afrik.cm.om.utiles.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component(value = "orangeRetrait2")
public class Retrait2 {

	private static final Logger log = LoggerFactory.getLogger(Retrait2.class);

	/**
	 * nbt is decremented by verificationRetrait once per attempt, and isVerify decides whether
	 * that method runs an attempt at all.
	 */
	int nbt = 2;

	Boolean isVerify = false;

	public static String SUCESS_1 = "commission de";
	public static String SUCESS_2 = "Solde";
	public static String SUCESS_3 = "Montant net";

	public static String FAILED_1 = "insuffisant";
	public static String FAILED_2 = "echec";
	public static String FAILED_3 = "introuvable";

	public static String FAILED_4 = "Echec";
	public static String FAILED_5 = "Desole";

	BEUtilVue utilVue = BEUtilVue.getInstance();

	/**
	 * With fixedDelay, the next run starts 800 ms after the previous one returns, so runs of this
	 * method never overlap, and a long macro run pushes back the next poll.
	 */
	@Scheduled(fixedDelay = 800, initialDelay = 25, zone = "Africa/Dakar")
	public void doWork() throws IOException, JSONException, InterruptedException {
		int nbTrx = 1;
		String port = "7";
		String CMsimSecretRetrait = utilVue.getParametre("orangeRetrait2.simSecret");
		int serviceIdRetrait = 1171;
		String CMsimNumberRetrait = "690000000";
		
		
		Log.logInfo("### --- - Start getListRetraits : " + nbTrx);
		// Requests nbTrx pending items for service serviceIdRetrait; the reply is processed only
		// when it has statut_code, message and data and the code is 200, otherwise the run just
		// logs its end.
		JSONObject jo = new JSONObject(utilVue.getListPending(nbTrx, serviceIdRetrait));
		Log.logInfo("### --- s info - > jo length : " + jo.length());
		if (jo.has("statut_code") && jo.has("message") && jo.has("data")) {
			//// Si j'ai 200 comme code retour
			if (jo.getInt("statut_code") == 200) {
				Log.logInfo("### --- s info - > data : " + jo.getJSONArray("data"));
				JSONArray arr = jo.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++) {
					/// Verification solde avant transaction
					String solde = utilVue.getSoldeOrange(CMsimNumberRetrait, port, CMsimSecretRetrait);
					
					// The balance string must parse as a number; otherwise a NumberFormatException
					// escapes doWork, skipping the rest of the batch and the status update.
					double soldeDebut = Double.parseDouble(solde);
					Log.logInfo("solde avant trans : " + soldeDebut);

					JSONObject data = arr.getJSONObject(i);
	
					Log.logInfo("la transaction à traiter : " + data.toString());
					
					//// Lancement du retrait
					retraitOmCm(utilVue.getTrxPending(data.toString(), port, CMsimNumberRetrait, CMsimSecretRetrait));
					
					Log.logInfo("### VERIFICATION SOLDE APRES TRANSACTIONS ###");
					String solde2 = utilVue.getSoldeOrange(CMsimNumberRetrait, port, CMsimSecretRetrait);
					
					double soldeFinal = Double.parseDouble(solde2);
					// Success is inferred only from a strictly higher balance: 5000 before and
					// 14800 after gives SUCCESSFUL, while an unchanged 5000 or any drop gives
					// FAILED.
					if (soldeFinal > soldeDebut) {
						Log.logInfo("### Validation en SUCCESS ###");
						/// Changement de status en SUCCESSFUL
						JSONObject joFinal = new JSONObject(utilVue.updateTrxs(data.getString("transaction_id"), "SUCCESSFUL"));
						Log.logInfo("updateTrxs response " + joFinal);
					} else {
						Log.logInfo("### Validation en FAILED ###");
						/// Changement de status en Failed
						JSONObject joFinal = new JSONObject(utilVue.updateTrxs(data.getString("transaction_id"), "FAILED"));
						Log.logInfo("updateTrxs response " + joFinal);
					}
					
				}
			}

		}

		Log.logInfo("### --- s info - > End getListRetrait");

	}

	/**
	 * Expects the JSON from getTrxPending with id, port, amount, destination and simSecret, and
	 * returns it unchanged; every failure after the PENDING3 update is only logged, so doWork
	 * still goes on to the balance check.
	 */
	public String retraitOmCm(String rwReload) {
		JSONObject jo = new JSONObject(rwReload);
		Log.logInfo("### Changement de statut en PENDIG3 ###");
		String trxId = jo.getString("id");
		// The status service gets "PIX_" plus the id, while the macro and log files use the bare
		// id: id 4521 updates PIX_4521 and writes 4521.ttl.
		String transactionId = "PIX_" + trxId;
		
		JSONObject joDebut = new JSONObject(utilVue.updateTrxs(transactionId, "PENDING3"));
		Log.logInfo("###--- Transaction en cours de traitement... ---###" + joDebut);

		File file = null;
		BufferedWriter bw = null;
		try {

			// An id rejected here leaves the transaction in PENDING3 and no macro is written,
			// because the exception is caught below.
			String id = commandArgument(jo.getString("id"));
			// The COM port comes from the transaction JSON, not from the port variable in doWork.
			int comPort = Integer.parseInt(jo.getString("port"));

			file = new File("C:\\macro\\retrait\\cm\\om\\" + id + ".ttl");
			FileOutputStream fos = new FileOutputStream(file);
			bw = new BufferedWriter(new OutputStreamWriter(fos));
			bw.write("pause 1");
			bw.newLine();
			// A pause follows each command so the modem can answer; the macro sends setup
			// commands, then the USSD request built from amount, destination and simSecret, waits
			// 120 s, lists stored SMS with AT+CMGL and deletes them with AT+CMGD=1,4 before
			// closing Tera Term.
			bw.write("sendln 'AT+QURCCFG=\"URCPORT\",\"UART1\"'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();

			bw.write("sendln 'AT+CMGF=1'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();

			bw.write("sendln 'AT+CUSD=2'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();

			// destination goes through Integer.parseInt, so a non-numeric or out-of-int-range
			// value throws and is only logged, and leading zeros are dropped from the request.
			bw.write(
					"sendln 'AT+CUSD=1,\"#149#2*1*" + jo.getInt("amount") + "*" + Integer.parseInt(jo.getString("destination")) + "*" + jo.getString("simSecret") + "\",15'");
			bw.newLine();
			bw.write("pause 2");
			bw.newLine();

			bw.newLine();
			bw.write("pause 1");
			bw.newLine();

			bw.newLine();
			bw.write("pause 120");
			bw.newLine();

			bw.write("sendln 'AT+CMGL=\"ALL\"'");
			bw.newLine();

			bw.write("pause 5");
			bw.newLine();

			bw.write("sendln 'AT+CMGD=1,4'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();

			bw.write("closett");
			bw.newLine();

			bw.write("end");
			bw.newLine();

			// Closing here flushes the macro to disk before Tera Term is started; the second close
			// in finally does nothing to an already closed writer.
			bw.close();

			// /C selects the COM port, /BAUD the speed, /M the macro to run and /L the log file
			// read back below; the cd into the install folder lets ttermpro.exe be found by name.
			String command1 = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C="
					+ comPort + " /M=C:\\macro\\retrait\\cm\\om\\" + id
					+ ".ttl /L=C:\\macro\\retrait\\cm\\om\\log\\" + id + ".log";

			utilVue.setCMD(command1);

			utilVue.AwaitingTime(1000);

			// This path must match the /L path in command1; what readFile returns is not used
			// here.
			String command = "C:\\macro\\retrait\\cm\\om\\log\\" + id + ".log";

			//// lecture du fichier
			BEUtilVue.getInstance().readFile(command);
			
			
		} catch (Exception e1) {
			Log.logInfo("=== === = === === erreur : " + e1.getMessage());
		} finally {
			try { if (bw != null) bw.close(); } catch (Exception e2) { }
		}

		return rwReload;
	}

	/**
	 * Schedules two tasks at 1 and 2 minutes with empty bodies and a final task at 11 minutes that
	 * shuts the local pool down and marks PIX_trxId as FAILED whatever its current status.
	 */
	private void checkRetrait(final String trxId, final String port) {
		final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

		Log.logInfo("----------LANCEMENT DU CHECK RETRAIT-------------");

		int[] delays = { 1, 2 };

		for (int delay : delays) {
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {

				}
			}, delay, TimeUnit.MINUTES);

		}

		// Lancer la dernière tâche après un délai de 11 minutes
		scheduler.schedule(new Runnable() {
			@Override
			public void run() {

				scheduler.shutdown(); // Arrêter le ScheduledExecutorService
				Log.logInfo(">>> - --- - Verification terminee -- changement Status en FAILED");

				String transaction_id = "PIX_" + trxId;
				Log.logInfo("############# Id a changer : " + transaction_id + " : ###########");
				JSONObject jo = new JSONObject(utilVue.updateTrxs(transaction_id, "FAILED"));
				Log.logInfo("####### transaction Failed #######" + jo);
			}
		}, 11, TimeUnit.MINUTES);

	}

	/**
	 * While isVerify is false it runs one listing macro for the id and then decrements nbt; once
	 * isVerify is true it only logs.
	 */
	private void verificationRetrait(String trxId, String port) {
		if (isVerify == false) {
			Log.logInfo(">>> - --- - Verification retrait \ufffd : " + utilVue.formateLaDate(new Date()));
			Log.logInfo(">>> - --- - Nb tentative retrait restant " + nbt);
			Log.logInfo(">> - --- - Je suis dans ma fonction ");
			retraitOmCm(trxId, port);

			nbt--;
		} else {
			Log.logInfo(">>---- VERIFICATION TERMINEe !!!");
		}

	}

	/**
	 * Writes a macro that only lists stored SMS and closes, under the same id.ttl and log names as
	 * the withdrawal macro so it overwrites them, then hands the command to setCMD and waits;
	 * errors are only logged.
	 */
	private void retraitOmCm(String id, String port) {
		File file = null;
		try {

			// The return value is ignored; the call matters only because it throws for an invalid
			// id before any file is created.
			commandArgument(id);
			int comPort = Integer.parseInt(port);

			file = new File("C:\\macro\\retrait\\cm\\om\\" + id + ".ttl");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

			bw.newLine();
			bw.write("sendln 'AT+CMGL=\"ALL\"'");
			bw.newLine();

			bw.write("pause 5");
			bw.newLine();

			bw.write("closett");
			bw.newLine();

			bw.write("end");
			bw.newLine();

			bw.close();

			String command1 = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C=" + comPort
					+ " /M=C:\\macro\\retrait\\cm\\om\\" + id + ".ttl /L=C:\\macro\\retrait\\cm\\om\\log\\" + id
					+ ".log";

			utilVue.setCMD(command1);

			BEUtilVue.getInstance().AwaitingTime(3000);

		} catch (Exception e1) {
			Log.logInfo("=== === = === === erreur : " + e1.getMessage());
		}

	}

	/**
	 * Returns value unchanged when every character is allowed, else throws
	 * IllegalArgumentException at the first whitespace, control character or one of
	 * &|<>^"%()!\/:*? that could split the cmd line or alter the path; "A12_3" passes, "12 && x"
	 * fails at the space, and an empty string passes.
	 */
	private static String commandArgument(String value) {
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			if (Character.isWhitespace(c) || Character.isISOControl(c) || "&|<>^\"%()!\\/:*?".indexOf(c) >= 0) {
				throw new IllegalArgumentException("Identifiant invalide : " + value);
			}
		}
		return value;
	}

}
