/*
 * Every 800 ms after the previous run ends, doWork fetches pending withdrawals for service 1171,
 * reads the SIM balance, resolves each transaction through getTrxPending and runs retraitOmCm on
 * the result. retraitOmCm marks the transaction PENDING3, writes a modem macro that dials the
 * withdrawal over USSD, waits 120 seconds for the SMS and lists the inbox, then launches it and
 * reads the log without testing it. The final SUCCESSFUL or FAILED status comes from doWork
 * comparing the balance after the withdrawal with the balance before. The fields nbt and isVerify
 * are shared with verificationRetrait, which runs a two-argument retraitOmCm overload that only
 * lists stored SMS; checkRetrait sets up a timed FAILED update.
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

@Component("orangeRetrait")
public class Retrait {
	
    private static final Logger log = LoggerFactory.getLogger(Retrait.class);
    
	/**
	 * nbt starts at 2 and drops by one each time verificationRetrait runs a check; isVerify must
	 * be false for a check to run.
	 */
	int nbt = 2;
	Boolean isVerify = false;
	
	/**
	 * These keyword constants are public and non-final, so any code holding the class can replace
	 * them at runtime.
	 */
	public static String SUCESS_1 = "commission de";
	public static String SUCESS_2 = "Solde";
	public static String SUCESS_3 = "Montant net";
	
	public static String FAILED_1 = "insuffisant";
	public static String FAILED_2 = "echec";
	public static String FAILED_3 = "introuvable";
	public static String FAILED_4 = "Echec";
	public static String FAILED_5 = "Desole";
	
	BEUtilVue utilVue = BEUtilVue.getInstance();
	
	@Scheduled(fixedDelay = 800, initialDelay = 25, zone = "Africa/Dakar")
	public void doWork() throws IOException, JSONException, InterruptedException {

		int nbTrx = 1;
		String port = "10";
		// The SIM secret comes from the parameter store, while the port and SIM number are fixed
		// values in this method.
		String CMsimSecretRetrait = utilVue.getParametre("orangeRetrait.simSecret");
		int serviceIdRetrait = 1171;
		String CMsimNumberRetrait = "600000000";
		Log.logInfo("### --- - Start getListRetraits : " + nbTrx);
		// Any status other than 200, or a missing key, makes the run do nothing but log.
		JSONObject jo = new JSONObject(utilVue.getListPending(nbTrx,serviceIdRetrait));
		Log.logInfo("### --- s info - > jo length : " +jo.length());
		if (jo.has("statut_code") && jo.has("message") && jo.has("data"))
		{
			if (jo.getInt("statut_code") == 200)
			{
				Log.logInfo("### --- s info - > data : " + jo.getJSONArray("data"));
				JSONArray arr = jo.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++){ 
					// A non-numeric balance reply makes parseDouble throw out of doWork, which
					// ends this run.
					String solde = utilVue.getSoldeOrange(CMsimNumberRetrait, port, CMsimSecretRetrait);
					double soldeDebut = Double.parseDouble(solde);
					Log.logInfo("solde avant trans : " + soldeDebut);
					JSONObject data = arr.getJSONObject(i);
					Log.logInfo("la transaction à traiter : " + data.toString());
					String rwReload = utilVue.getTrxPending(data.toString(), port, CMsimNumberRetrait, CMsimSecretRetrait);
					// retraitOmCm waits only 1000 after launching a macro that pauses about 133
					// seconds, so whether the macro has finished before the next balance read
					// depends on how setCMD runs it.
					retraitOmCm(rwReload);
					Log.logInfo("### VERIFICATION SOLDE APRES TRANSACTIONS ###");
					String sold2 = utilVue.getSoldeOrange(CMsimNumberRetrait, port, CMsimSecretRetrait);
					double soldeFinal = Double.parseDouble(sold2);
					// a withdrawal raises the SIM balance
					if(soldeFinal> soldeDebut) {
						Log.logInfo("### Validation en SUCCESS ###");
						// Example: 5000 before and 5500 after marks SUCCESSFUL, while an unchanged
						// or lower balance marks FAILED; the key used here is transaction_id, not
						// "PIX_" + id.
						JSONObject joFinal = new JSONObject(utilVue.updateTrxs(data.getString("transaction_id") , "SUCCESSFUL"));
						Log.logInfo("updateTrxs response " + joFinal);
						
					}else {
						Log.logInfo("### Validation en FAILED ###");
						JSONObject joFinal = new JSONObject(utilVue.updateTrxs(data.getString("transaction_id") , "FAILED"));
						Log.logInfo("updateTrxs response " + joFinal);
					}

				}
			}
		}
		Log.logInfo("### --- s info - > End getListRetrait");
	}

	public String retraitOmCm(String rwReload) {
		JSONObject jo = new JSONObject(rwReload);
		Log.logInfo("### Changement de statut en PENDIG3 ###");
		
		// A missing id throws here, before the PENDING3 update and outside the try.
		String trxId = jo.getString("id");
	    String transactionId = "PIX_" + trxId;

	    JSONObject joDebut = new JSONObject(utilVue.updateTrxs(transactionId, "PENDING3"));
	    Log.logInfo("###--- Transaction en cours de traitement... ---###" + joDebut);
		
		File file = null;
		BufferedWriter bw = null;
		try {
			// Tera Term macro sending the USSD withdrawal and reading back the SMS inbox
			String id = nomFichier(jo.getString("id"));
			// A non-numeric port, or an id that nomFichier rejects, lands in the catch with no
			// macro written.
			int numPort = Integer.parseInt(jo.getString("port"));
			file = new File("C:\\macro\\retrait\\cm\\om\\" + id + ".ttl");
			FileOutputStream fos = new FileOutputStream(file);
			bw = new BufferedWriter(new OutputStreamWriter(fos));
			
			bw.write("pause 1");
			bw.newLine();
			bw.write("sendln 'AT+QURCCFG=\"URCPORT\",\"UART1\"'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			bw.write("sendln 'AT+CMGF=1'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			// AT+CUSD=2 ends any earlier USSD session so that the new request starts a fresh one.
			bw.write("sendln 'AT+CUSD=2'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			// amount must be a JSON number, and destination is parsed to int, which drops leading
			// zeros ("0612" becomes 612); 15 is the data coding scheme.
			bw.write("sendln 'AT+CUSD=1,\"#149#2*1*" + jo.getInt("amount") + "*" + Integer.parseInt(jo.getString("destination"))+ "*" + jo.getString("simSecret") + "\",15'");
			bw.newLine();
			bw.write("pause 2");
			bw.newLine();
			
			// Bare newLine calls write empty macro lines that run nothing; the 120-second pause is
			// the wait for the withdrawal SMS before the inbox is listed.
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			bw.newLine();
			bw.write("pause 120");
			bw.newLine();
			// CMGL dumps every stored SMS into the log, then CMGD=1,4 deletes them all.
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
			bw.close();
			String command1 = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C=" + numPort + " /M=C:\\macro\\retrait\\cm\\om\\" + id +".ttl /L=C:\\macro\\retrait\\cm\\om\\log\\" + id +".log";
			utilVue.setCMD(command1);
			// 1000 is passed straight to AwaitingTime before the log is read.
			utilVue.AwaitingTime(1000);
						
			String command =  "C:\\macro\\retrait\\cm\\om\\log\\"  + id +".log";
			// The log contents are discarded; the status after PENDING3 is set by the balance
			// comparison in doWork.
			BEUtilVue.getInstance().readFile(command);

		} catch (Exception e1) {
			// Failures are only logged, and the input JSON is still returned to doWork.
			Log.logInfo("=== === = === === erreur : " +  e1.getMessage());
		} finally {
			try { if (bw != null) bw.close(); } catch (Exception e2) { }
		}
		return rwReload;
	}
	
	

	/**
	 * Schedules two empty tasks at 1 and 2 minutes. At 11 minutes it shuts the scheduler down and
	 * marks "PIX_" + trxId FAILED whatever happened before.
	 */
	private void checkRetrait(final String trxId, final String port) {
		// The single-thread scheduler keeps its thread alive until the 11-minute task calls
		// shutdown.
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		Log.logInfo("----------LANCEMENT DU CHECK RETRAIT-------------");
		int delays[] = { 1, 2 };
		for (int delay : delays) {
			scheduler.schedule(new Runnable() {
				@Override
				public void run() {

				}
			}, delay, TimeUnit.MINUTES);
		}
	    // The 1- and 2-minute tasks have already run by the time this one fires, so shutdown only
	    // lets the pool end.
	    scheduler.schedule(new Runnable() {
			  @Override
			  public void run() {
			    scheduler.shutdown();
			    Log.logInfo(">>> - --- - Verification terminee -- changement Status en FAILED");
			    
			    // The "PIX_" prefix matches the key that retraitOmCm uses for its PENDING3 update.
			    String transaction_id = "PIX_" + trxId;

			    Log.logInfo("############# Id a changer : " + transaction_id + " : ###########");
			    JSONObject jo = new JSONObject(utilVue.updateTrxs(transaction_id, "FAILED"));
			    Log.logInfo("####### transaction Failed #######" + jo);
			  }
		 
	    }, 11, TimeUnit.MINUTES);
	}
	
	/**
	 * Each call while isVerify is false runs one inbox check and lowers nbt, so two calls take it
	 * from 2 to 0.
	 */
	private void verificationRetrait(String trxId, String port) {
		if(isVerify == false) {
			Log.logInfo(">>> - --- - Verification retrait \ufffd : " + utilVue.formateLaDate(new Date()));
			Log.logInfo(">>> - --- - Nb tentative retrait restant " + nbt);
			Log.logInfo(">> - --- - Je suis dans ma fonction ");
			// Two String arguments select the short inbox-only overload, not the JSON-based one.
			retraitOmCm(trxId, port);
			nbt--;
		}else {
			Log.logInfo(">>---- VERIFICATION TERMINEe !!!");
		}
	}

	/**
	 * Writes a macro that only lists stored SMS and closes, with no USSD and no deletion, then
	 * waits 3000 after launch.
	 */
	private void retraitOmCm(String id, String port) {
		File file = null;
		try {
			// The return value is ignored; the call is made only for its checks, so a bad id skips
			// the file and the command.
			nomFichier(id);
			int numPort = Integer.parseInt(port);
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
			// The command uses the same macro and log paths as the main withdrawal macro for the
			// same id.
			String command1 = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C=" + numPort + " /M=C:\\macro\\retrait\\cm\\om\\" + id +".ttl /L=C:\\macro\\retrait\\cm\\om\\log\\" + id +".log";
			utilVue.setCMD(command1);
			BEUtilVue.getInstance().AwaitingTime(3000);
		} catch (Exception e1) {
			Log.logInfo("=== === = === === erreur : " +  e1.getMessage());
		}
		
	}

	/**
	 * Same check as in the main flow: an empty id or any whitespace, control or listed character
	 * throws before the id reaches a path or a shell command.
	 */
	private static String nomFichier(String id) {
		if (id.isEmpty()) {
			throw new IllegalArgumentException("identifiant de transaction vide");
		}
		for (char c : id.toCharArray()) {
			if (Character.isWhitespace(c) || Character.isISOControl(c) || "\\/:*?\"<>|&^%!".indexOf(c) >= 0) {
				throw new IllegalArgumentException("identifiant de transaction invalide : " + id);
			}
		}
		return id;
	}
	

}
