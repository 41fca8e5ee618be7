/*
 * Every 800 ms after the previous run ends, runTask asks the backend for pending transactions of
 * service 1172 and reads the SIM balance. It passes each transaction to getTrxPending and hands
 * the returned JSON to depotOmCm. depotOmCm marks the transaction PENDING3, writes and launches a
 * modem macro that dials the deposit over USSD, then sets SUCCESSFUL or FAILED when the log holds
 * one of the keyword constants. runTask then reads the balance again and marks the transaction by
 * comparing the two readings. A transaction can be updated twice: by keyword under "PIX_" + id and
 * by balance under transaction_id.
 */
package com.beldedor.orange.cmom;

import afrik.cm.om.utiles.BEUtilVue;
import afrik.cm.om.utiles.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component("orangeDepot")
public class Depot {
	
	/**
	 * Success keywords are matched with contains, so case matters; either one marks the
	 * transaction SUCCESSFUL before any failure keyword is checked.
	 */
	public static String SUCESS_1 = "reussi";
	public static String SUCESS_2 = "effectue";
	
	/**
	 * Failure keywords are checked only when no success keyword matched; FAILED_2 and FAILED_5
	 * differ only by case because contains is case-sensitive.
	 */
	public static String FAILED_1 = "insuffisant";
	public static String FAILED_2 = "echec";
	public static String FAILED_3 = "introuvable";
	public static String FAILED_4 = "inferieur";
	public static String FAILED_5 = "Echec";
	
	/**
	 * Every backend call, shell command, pause and file read in this class goes through this
	 * helper.
	 */
	BEUtilVue utilVue = BEUtilVue.getInstance();
	
	@Scheduled(fixedDelay = 800, initialDelay = 25, zone = "Africa/Dakar")
	public void runTask() {
		Log.logInfo("### --- - Start getListDepot : ");
		String port = "10";
		String CMsimSecretDepot = utilVue.getParametre("orangeDepot.simSecret");
		String CMsimNumberDepot = "600000000";
		int nbTrx = 1;
		int serviceIdDepot = 1172;
		// The response must hold statut_code, message and data, or the run ends with only the
		// closing log line.
		JSONObject jo = new JSONObject(utilVue.getListPending(nbTrx,serviceIdDepot));
		Log.logInfo("### --- s info - > jo : " + jo);
		if (jo.has("statut_code") && jo.has("message") && jo.has("data"))
		{
			if (jo.getInt("statut_code") == 200)
			{
				Log.logInfo("### --- s info - > data : " + jo.getJSONArray("data"));
				JSONArray arr = jo.getJSONArray("data");
				for (int i = 0; i < arr.length(); i++){ 
					Log.logInfo("### VERIFICATION SOLDE AVANT TRANSACTIONS ###");
					// Double.parseDouble throws on a non-numeric balance reply, and that exception
					// ends the whole run.
					String solde = utilVue.getSoldeOrange(CMsimNumberDepot, port, CMsimSecretDepot);
					double soldeDebut = Double.parseDouble(solde);
					Log.logInfo("solde avant trans : " + soldeDebut);
					JSONObject data = arr.getJSONObject(i);
					// The returned JSON supplies the id, port, amount, destination and simSecret
					// that depotOmCm reads.
					String rwReload = utilVue.getTrxPending(data.toString(), port, CMsimNumberDepot, CMsimSecretDepot);
					depotOmCm(rwReload);
					Log.logInfo("### VERIFICATION SOLDE APRES TRANSACTIONS ###");
					String sold2 = utilVue.getSoldeOrange(CMsimNumberDepot, port, CMsimSecretDepot);
					double soldeFinal = Double.parseDouble(sold2);
					// a deposit lowers the SIM balance
					if(soldeDebut> soldeFinal) {
						Log.logInfo("### Validation en SUCCESS ###");
						// Example: 5000 before and 4000 after marks SUCCESSFUL, while an equal or
						// higher reading marks FAILED.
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
		Log.logInfo("### --- s info - > End getListDepot");
	}

	public String depotOmCm(String rwReload) {
		JSONObject jo = new JSONObject(rwReload);
		Log.logInfo("### Changement de statut en PENDIG3 ###");
		// A missing id throws here, outside the try, so the exception reaches runTask before any
		// file is written.
		JSONObject joDebut = new JSONObject(utilVue.updateTrxs("PIX_" + jo.getString("id") , "PENDING3"));
		Log.logInfo("###--- Transaction en cours de traitement... ---###" + joDebut);
		File file = null;
		BufferedWriter bw = null;
		try {
			// Tera Term macro sending the USSD deposit and reading back the SMS inbox
			String id = nomFichier(jo.getString("id"));
			// A non-numeric port, or an id that nomFichier rejects, jumps to the catch before the
			// macro file exists.
			int numPort = Integer.parseInt(jo.getString("port"));
			file = new File("C:\\macro\\depot\\cm\\om\\" + id + ".ttl");
			FileOutputStream fos = new FileOutputStream(file);
			bw = new BufferedWriter(new OutputStreamWriter(fos));
			
			// Pauses are in seconds; AT+CMGF=1 puts SMS into text mode, and AT+CUSD=2 cancels any
			// open USSD session before the new request.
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
			
			bw.write("sendln 'AT+CUSD=2'");
			bw.newLine();
			bw.write("pause 2");
			bw.newLine();
			// amount must be a JSON number, and destination is parsed to int, so "0612" becomes
			// 612 and values above 2147483647 throw; 15 is the USSD data coding scheme.
			bw.write("sendln 'AT+CUSD=1,\"#149#1*" + jo.getInt("amount") + "*" + Integer.parseInt(jo.getString("destination"))+ "*" + jo.getString("simSecret") + "\",15'");
			bw.newLine();
			bw.write("pause 10");
			bw.newLine();
			// After the USSD wait, CMGL lists every stored SMS into the log and CMGD=1,4 deletes
			// them all.
			bw.write("sendln 'AT'");
			bw.newLine();
			bw.write("pause 5");
			bw.newLine();
			bw.write("sendln 'AT+CMGL=\"ALL\"'");
			bw.newLine();
			bw.write("pause 3");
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
			// The && chain needs a Windows shell; /C selects the COM port, /M the macro and /L the
			// log that is read below.
			String command1 = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C=" + numPort + " /M=C:\\macro\\depot\\cm\\om\\" + id +".ttl /L=C:\\macro\\depot\\cm\\om\\log\\" + id +".log";
			utilVue.setCMD(command1);
			// The macro's own pauses add up to 24 seconds, and here the code waits 5000.
			utilVue.AwaitingTime(5000);

			String command =  "C:\\macro\\depot\\cm\\om\\log\\"  + id +".log";
			String rs = BEUtilVue.getInstance().readFile(command);
			
			// A null read, or a log with neither kind of keyword, leaves the status at PENDING3
			// until the balance check in runTask.
			if (rs!= null) {
				
				Log.logInfo("DEBUT MESSAGE A TRAITER : |" + rs + "| FIN MESSAGE A TRAITER");
				
				// A log holding both "reussi" and "echec" is marked SUCCESSFUL, because success is
				// tested first.
				if (rs.contains(SUCESS_1) || rs.contains(SUCESS_2)) {
					Log.logInfo("MISE A JOUR SUCCESS EN COURS ...");
					JSONObject joFinal = new JSONObject(utilVue.updateTrxs("PIX_" + jo.getString("id") , "SUCCESSFUL"));
					Log.logInfo("updateTrxs response " + joFinal);
				}else {
					if (rs.contains(FAILED_1) || rs.contains(FAILED_2) || rs.contains(FAILED_3) || rs.contains(FAILED_4) || rs.contains(FAILED_5)) {
						Log.logInfo("MISE A JOUR FAILED EN COURS ...");
						JSONObject joFinal = new JSONObject(utilVue.updateTrxs("PIX_" + jo.getString("id") , "FAILED"));
						Log.logInfo("updateTrxs response " + joFinal);
					}
				}
			}
		} catch (Exception e1) {
			// Errors are only logged; the input is still returned, and runTask goes on to the
			// balance check.
			Log.logInfo("=== === = === === erreur : " +  e1.getMessage());
		} finally {
			// On the normal path bw is already closed, and closing it again has no effect; this
			// close covers a failure partway through writing.
			try { if (bw != null) bw.close(); } catch (Exception e2) { }
		}
		return rwReload;
	}

	/**
	 * Rejects an empty id or any whitespace, control or listed character before the id is spliced
	 * into file paths and the shell command; "A12B" passes, while "A 12" or "a\b" throws
	 * IllegalArgumentException.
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
