/*
 * Polls a pending-transaction list on an 800 ms fixed delay and, for each entry, drives a modem
 * through a generated terminal macro that walks a USSD menu to make a deposit. The transaction
 * status is then set from the macro's log. runTask fetches the list through BEUtilVue, asks
 * getTrxPending for the full record of each entry and hands it to depotMtnCm. depotMtnCm marks the
 * record PENDING3 before any modem work, writes the .ttl macro, launches the terminal program
 * through setCMD, waits, then maps marker substrings in the log to SUCCESSFUL or FAILED.
 * commandArgument guards every string spliced into the macro or the shell command.
 */
package com.beldedor.mtn.cmmtn;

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

@Component("mtnDepot")
public class Depot {
	
	/**
	 * Substrings searched for in the terminal log. The success test runs first, so any success
	 * marker wins over every failure marker. Matching is case-sensitive, so "Sorry" does not match
	 * "sorry".
	 */
	public static String SUCESS_1 = "successfully";
	public static String SUCESS_2 = "Fee paid";
	public static String SUCESS_3 = "completed";
	public static String SUCESS_4 = "effectue";
	public static String SUCESS_5 = "succes";
	public static String FAILED_1 = "failed";
	public static String FAILED_3 = "introuvable";
	public static String FAILED_4 = "insufficient";
	public static String FAILED_6 = "Sorry";

	/**
	 * The remote calls, the shell launch, the wait and the log read all go through this one helper
	 * instance.
	 */
	BEUtilVue utilVue = BEUtilVue.getInstance();
	
	/**
	 * fixedDelay counts from the end of the previous run, so runs of this task never overlap even
	 * though each transaction blocks for at least the 5000 ms wait below.
	 */
	@Scheduled(fixedDelay = 800, initialDelay = 25, zone = "Africa/Dakar")
	public void runTask() {
			
		Log.logInfo("### --- - Start getListDepot : ");
		
		// These values are passed to getTrxPending with each record; the macro itself uses the
		// port field of the record that call returns, not this local.
		String port = "6";
		String CMsimSecretDepot = utilVue.getParametre("mtnDepot.simSecret");
		String CMsimNumberDepot = "600000000";
		int nbTrx = 1;

		
		// Requests at most nbTrx (here 1) pending entries with the code 1170.
		String rspList = utilVue.getListPending(nbTrx, 1170);
		JSONObject jo = new JSONObject(rspList);
		Log.logInfo("### --- s info - > jo : " + jo);
 
		// Any reply other than a 200 with all three keys is skipped silently. If the reply is not
		// JSON, or statut_code is not numeric, the exception leaves runTask.
		if(jo.has("statut_code") && jo.has("message") && jo.has("data") && jo.getInt("statut_code") == 200) {
			Log.logInfo("### --- s info - > data : " + jo.getJSONArray("data"));
			
			JSONArray arr = jo.getJSONArray("data");
			for (int i = 0; i < arr.length(); i++)
			{ 
				JSONObject data = arr.getJSONObject(i);
				// The returned JSON must carry id, port, destination, amount and simSecret,
				// because depotMtnCm reads all five.
				String rwReload = utilVue.getTrxPending(data.toString(), port, CMsimNumberDepot, CMsimSecretDepot);
				depotMtnCm(rwReload);
			}
			
		}

		Log.logInfo("### --- s info - > End getListDepot");
		
	}
	
	/**
	 * Runs one deposit end to end and returns its input unchanged; the outcome shows only in the
	 * status updates. The PENDING3 update sits before the try, so a parse error there propagates.
	 * Any failure after it is only logged and leaves the transaction in PENDING3.
	 */
	public String depotMtnCm(String rwReload) {
		
		//Traitement de la transaction
		JSONObject jo = new JSONObject(rwReload);
		
		Log.logInfo("### Changement de statut en PENDIG3 ###");
		JSONObject joDebut = new JSONObject(utilVue.updateTrxs("PIX_"+jo.getString("id"), "PENDING3"));
		Log.logInfo("###--- Transaction en cours de traitement... ---###" + joDebut);
		File file = null;
		BufferedWriter bw = null;
		try {
			// Validation runs before the file is created. An id or port containing a space, colon,
			// slash, quote or shell metacharacter therefore aborts with nothing written. Example:
			// "A12" passes, "A 12" throws.
			String macroId = commandArgument(jo.getString("id"));
			String comPort = commandArgument(jo.getString("port"));
			// Creation d'un fichier AT
			file = new File("C:\\macro\\depot\\cm\\mtn\\" + macroId +".ttl");
			FileOutputStream fos = new FileOutputStream(file);
			bw = new BufferedWriter(new OutputStreamWriter(fos));
			// Macro sequence: route result codes to UART1, set SMS text mode and cancel any open
			// USSD session. It then dials the menu code and answers choice 1, the destination, the
			// amount and the SIM secret, pausing the given seconds before each reply so the
			// network's prompt arrives first.
			bw.write("pause 1");
			bw.newLine();
			bw.write("sendln \'AT+QURCCFG=\"URCPORT\",\"UART1\"\'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			bw.write("sendln \'AT+CMGF=1\'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=2\'");
			bw.newLine();
			bw.write("pause 2");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\"*126#\",15\'");
			bw.newLine();
			bw.write("pause 2");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\"1\",15\'");
			bw.newLine();
			bw.write("pause 3");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\""+commandArgument(jo.getString("destination"))+"\",15\'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			// getInt truncates a fractional amount such as 1500.7 to 1500 and throws if the field
			// is not numeric.
			bw.write("sendln \'AT+CUSD=1,\""+jo.getInt("amount")+"\",15\'");
			bw.newLine();
			bw.write("pause 4");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\""+commandArgument(jo.getString("simSecret"))+"\",15\'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			bw.write("closett");
			bw.newLine();
			bw.write("end");
			bw.newLine();
			bw.close();
	 
			
			// The cd and && need a cmd shell. The macro runs on the record's COM port at 115200
			// baud, and /L writes the session log that the check below reads under the same id.
			String command1 = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C="+ 
								comPort + " /M=C:\\macro\\depot\\cm\\mtn\\"+
			                    macroId + ".ttl" +
			                    " /L=C:\\macro\\depot\\cm\\mtn\\log\\"+
			                    macroId+".log";
			                    
			utilVue.setCMD(command1);
			// The log is read after this fixed 5000 ms wait, with no check that the macro has
			// finished.
			utilVue.AwaitingTime(5000);
			
			//VERIFICATION SMS
			String command = "C:\\macro\\depot\\cm\\mtn\\log\\" + macroId + ".log";
			String rs = BEUtilVue.getInstance().readFile(command);
			// A null log, or one matching neither marker list, changes no status, so the
			// transaction stays PENDING3.
			if (rs != null) {
				Log.logInfo("DEBUT MESSAGE A TRAITER : |" + rs + "| FIN MESSAGE A TRAITER");
				if(rs.contains(SUCESS_1) || rs.contains(SUCESS_2)  || rs.contains(SUCESS_3) ||rs.contains(SUCESS_4) ||rs.contains(SUCESS_5) )
				{
					Log.logInfo("MISE A JOUR SUCCESS EN COURS ...");
					StringBuilder sb=new StringBuilder();
					sb.append("PIX_");
					sb.append(jo.getString("id"));
					JSONObject joFinal = new JSONObject(utilVue.updateTrxs(sb.toString(), "SUCCESSFUL"));
					Log.logInfo("updateTrxs response " + joFinal);
				} 
				else if(rs.contains(FAILED_1) || rs.contains(FAILED_3) ||rs.contains(FAILED_4) ||rs.contains(FAILED_6))
				{
					Log.logInfo("MISE A JOUR FAILED EN COURS ...");
					StringBuilder sb = new StringBuilder();
					sb.append("PIX_");
					sb.append(jo.getString("id"));
					JSONObject joFinal = new JSONObject(utilVue.updateTrxs(sb.toString(), "FAILED"));
					Log.logInfo("updateTrxs response " + joFinal);
				}
			} 
		} catch (Exception e1) {
			Log.logInfo("=== === = === === erreur : " + e1.getMessage());
		} finally {
			// Matters only when writing threw; closing an already closed BufferedWriter has no
			// effect.
			try { if (bw != null) bw.close(); } catch (Exception e2) { }
		}
			return rwReload;
		}

	/**
	 * Rejects the empty string and any whitespace, control character or one of & | < > ^ " ' % / \
	 * : * ?, so a value cannot end the quoted macro string, chain shell commands or alter a path.
	 * Valid values are returned unchanged.
	 */
	private static String commandArgument(String value) {
		if (value.isEmpty()) {
			throw new IllegalArgumentException("Valeur vide");
		}
		for (char c : value.toCharArray()) {
			if (Character.isWhitespace(c) || Character.isISOControl(c) || "&|<>^\"'%/\\:*?".indexOf(c) >= 0) {
				throw new IllegalArgumentException("Valeur invalide : " + value);
			}
		}
		return value;
	}
}
