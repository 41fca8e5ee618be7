/*
 * Polls pending withdrawals on an 800 ms fixed delay, logs the SIM balance from getSoldeMTN before
 * each one, and drives the modem through a generated macro. The macro walks the USSD menu, waits a
 * minute, then lists and deletes received SMS. retraitMtnCmCommandAT sets PENDING3 first, runs the
 * macro and reads its log. It sends the log or a timeout note through sendResponse or
 * sendResponseDelaydepasse, then writes the final status. checkRetrait, verificationRetrait and
 * retraitMTNCm form a separate re-check path that shares nbt and isVerify.
 */
package com.beldedor.mtn.cmmtn;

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

@Component("mtnRetrait")
public class Retrait {
	
	private static final Logger log = LoggerFactory.getLogger(Retrait.class);
	
	/**
	 * nbt counts remaining re-check attempts and drops on every verificationRetrait call. isVerify
	 * becomes true only in retraitMTNCm and is never reset, so after one verified withdrawal later
	 * verificationRetrait calls only log. Both fields live in a singleton bean and are shared
	 * across transactions.
	 */
	int nbt = 2;
	Boolean isVerify = false;
	/**
	 * Whole phrases, not single words. FAILED_2 and FAILED_4 differ only in case because contains
	 * is case-sensitive.
	 */
	public static String SUCESS_1 = "effectue avec succes";
	public static String SUCESS_2 = "has been successfully completed" ;
	public static String SUCESS_3 = "Fee paid";
	public static String SUCESS_4 = "successfully initiated";
	public static String FAILED_1 = "insuffisant" ;
	public static String FAILED_2 = "echec" ;
	public static String FAILED_3 = "introuvable" ;
	public static String FAILED_4 = "Echec" ;
	public static String FAILED_5 = "Desole";
	public static String FAILED_6 = "Sorry";

	BEUtilVue utilVue = BEUtilVue.getInstance();

	/**
	 * The next run starts 800 ms after this one ends, and each transaction blocks for at least the
	 * 3000 ms wait.
	 */
	@Scheduled(fixedDelay = 800, initialDelay = 25, zone = "Africa/Dakar")
	public void doWork() throws IOException, JSONException, InterruptedException  
	{
		 
		int nbTrx = 1;
		String port = "4";
		String CMsimSecretRetrait = utilVue.getParametre("mtnRetrait.simSecret");
		String CMsimNumberRetrait = "600000000";
		
		
		Log.logInfo("### --- - Start getListRetraits : "+ nbTrx);
		// Requests at most one pending entry with the code 1169.
		String rspList = utilVue.getListPending(nbTrx, 1169);
		JSONObject jo = new JSONObject(rspList);
		Log.logInfo("### --- s info - > jo length : " + jo.length());
		
		
		/*
		 * on verifie si le retournée par l'appel au web service est 200 on vérifie que jo.statut_code == 200 
		 * pour s'assurer que nous avons le bon format de reponse. 
		 */
		if(jo.has("statut_code") && jo.has("message") && jo.has("data") && jo.getInt("statut_code") == 200) {
			Log.logInfo("### --- s info - > data : " + jo.getJSONArray("data"));
			JSONArray arr = jo.getJSONArray("data");
			
			//Vérifions si cette liste n'est pas vide... !
			if(arr.isEmpty()) 
			{
				
			}else {
				for (int i = 0; i < arr.length(); i++)
				{ 
					//Vérifions le solde de simSecret
					String solde = utilVue.getSoldeMTN(CMsimSecretRetrait, port, CMsimNumberRetrait);
					double soldeDebut = Double.parseDouble(solde);
					Log.logInfo("solde avant trans : " + soldeDebut);
					
					JSONObject data = arr.getJSONObject(i);
					// The record returned must provide id, port, destination, amount and
					// simSecret.
					retraitMtnCmCommandAT(utilVue.getTrxPending(data.toString(), port, CMsimNumberRetrait, CMsimSecretRetrait));
				}
			}
		}

		Log.logInfo("### --- s info - > End getListRetrait");
		
	}
	
	/**
	 * Processes one withdrawal and returns its input unchanged. The PENDING3 update sits outside
	 * the try, so a record without id fails there and propagates; later errors are logged and
	 * leave PENDING3. The SMS text or timeout note is sent before the status is changed.
	 */
	public String retraitMtnCmCommandAT(String rwReload) {
		Log.logInfo("### Appel la fonction getSolde ###");
		//Traitement de la transaction
		JSONObject jo = new JSONObject(rwReload);
		
		Log.logInfo("### Changement de statut en PENDIG3 ###");
		String trxId = jo.getString("id");
		String transactionId = "PIX_" + trxId;
		JSONObject joDebut = new JSONObject(utilVue.updateTrxs(transactionId, "PENDING3"));
		Log.logInfo("###--- Transaction en cours de traitement... ---###" + joDebut);
		
		File file = null;
		BufferedWriter bw = null;
		try {
			// Checked before any file is created; a rejected id or port leaves nothing written and
			// the status in PENDING3.
			String macroId = commandArgument(jo.getString("id"));
			String comPort = commandArgument(jo.getString("port"));
			// Creation d'un fichier AT
			file = new File("C:\\macro\\retrait\\cm\\mtn\\" + macroId +".ttl");
			FileOutputStream fos = new FileOutputStream(file);
			bw = new BufferedWriter(new OutputStreamWriter(fos));
			// Menu path: dial the code, choose 2 then 1, then send the destination, amount and SIM
			// secret, pausing between replies for each prompt.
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
			bw.write("pause 1");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\"*126#\",15\'");
			bw.newLine();
			bw.write("pause 4");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\"2\",15\'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\"1\",15\'");
			bw.newLine();
			bw.write("pause 2");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\""+commandArgument(jo.getString("destination"))+"\",15\'");
			bw.newLine();
			bw.write("pause 2");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\""+jo.getInt("amount")+"\",15\'");
			bw.newLine();
			bw.write("pause 2");
			bw.newLine();
			bw.write("sendln \'AT+CUSD=1,\""+commandArgument(jo.getString("simSecret"))+"\",15\'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			// This gives the customer a minute to confirm. AT+CMGL="ALL" then lists every stored
			// SMS into the log, and AT+CMGD=1,4 deletes all stored messages so the next log holds
			// only new ones.
			bw.write("pause 60");
			bw.newLine();
			bw.write("sendln \'AT+CMGL=\"ALL\"\'");
			bw.newLine();
			bw.write("pause 3");
			bw.newLine();
			bw.write("sendln \'AT+CMGD=1,4\'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			bw.write("closett");
			bw.newLine();
			bw.write("end");
			bw.newLine();
			bw.close();
			
			String command1 = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C="+ comPort
		            + " /M=C:\\macro\\retrait\\cm\\mtn\\"+ macroId + ".ttl"+" /L=C:\\macro\\retrait\\cm\\mtn\\log\\"
		            + macroId+".log";
			
			
			utilVue.setCMD(command1);
			// The log is read after this fixed 3000 ms wait, while the macro's own pauses add up
			// to 79 seconds.
			utilVue.AwaitingTime(3000);
			
			// VERIFICATION SMS
			String command = "C:\\macro\\retrait\\cm\\mtn\\log\\" + macroId + ".log";
			String rs = BEUtilVue.getInstance().readFile(command);
			if (rs != null) {
				Log.logInfo("DEBUT MESSAGE A TRAITER : |" + rs + "| FIN MESSAGE A TRAITER");
				//on verifie si le retrait est valider...
				String state = "";
				StringBuilder sb=new StringBuilder();
				// Success is tested first, so a log with both "Fee paid" and "Sorry" counts as
				// SUCCESSFUL. Example: a log containing "has been successfully completed" is sent
				// whole through sendResponse, then the status becomes SUCCESSFUL.
				if (rs.contains(SUCESS_1) || rs.contains(SUCESS_2) || rs.contains(SUCESS_3)|| rs.contains(SUCESS_4)) {
					// envoi le de la transactions ID et la ressources
					Log.logInfo("MISE A JOUR RETRAIT SUCCESS EN COURS ...");
				
					sb.append("PIX_");
					sb.append(jo.getString("id"));
					Log.logInfo("id transaction en success..." + sb.toString());
					state = "SUCCESSFUL";
					//appel a la fonction envoi des Resources du sms.
					JSONObject joSendresponse = new JSONObject(utilVue.sendResponse(sb.toString(),rs));
					// Only a 200 reply with all three keys is logged; any other reply is ignored
					// and the status is still updated.
					if(joSendresponse.has("statut_code") && joSendresponse.has("message") 
							&& joSendresponse.has("data") && joSendresponse.getInt("statut_code") == 200) {
						JSONObject data = joSendresponse.getJSONObject("data");
						System.out.println("resultation en json");
						Log.logInfo("### response sendResponse ### : " + data.toString());
					}
					

				} else if (rs.contains(FAILED_1) || rs.contains(FAILED_2) || rs.contains(FAILED_3) || rs.contains(FAILED_4) 
						   || rs.contains(FAILED_5) || rs.contains(FAILED_6)) 
				{
					Log.logInfo("MISE A JOUR FAILED EN COURS ...");
					sb.append("PIX_");
					sb.append(jo.getString("id"));
					state = "FAILED";
					//appel a la fonction envoi des Resources du sms.
					JSONObject joSendresponse = new JSONObject(utilVue.sendResponse(sb.toString(),rs));
					if(joSendresponse.has("statut_code") && joSendresponse.has("message") 
							&& joSendresponse.has("data") && joSendresponse.getInt("statut_code") == 200) {
						JSONObject data = joSendresponse.getJSONObject("data");
						System.out.println("resultation en json");
						System.out.println(data);
					}
				} else if((!rs.contains(SUCESS_1) ||
						!rs.contains(SUCESS_2) ||
						!rs.contains(SUCESS_3) ||
						!rs.contains(SUCESS_4) ||
						!rs.contains(FAILED_1) ||
						!rs.contains(FAILED_2) ||
						!rs.contains(FAILED_3) ||
						!rs.contains(FAILED_4) ||
						!rs.contains(FAILED_5) || 
						!rs.contains(FAILED_6)))
				{
					Log.logInfo("... DELAI DE VALIDATION DEPASSE MISE A JOUR FAILED EN COURS ...");
					sb.append("PIX_");
					sb.append(jo.getString("id"));
					state = "FAILED";
					JSONObject joSendresponse = new JSONObject(utilVue.sendResponseDelaydepasse(sb.toString(),"transaction Failed because customer is not validate on time..."));
					if(joSendresponse.has("statut_code") && joSendresponse.has("message") 
							&& joSendresponse.has("data") && joSendresponse.getInt("statut_code") == 200) {
						JSONObject data = joSendresponse.getJSONObject("data");
						System.out.println("resultation en json");
						System.out.println(data);
					}
				}	
				
				// Runs after whichever branch was taken; a null log skips it and leaves PENDING3.
				if(!state.equals("")) {
					String transaId = "PIX_" + jo.getString("id");
					JSONObject joFinal = new JSONObject(utilVue.updateTrxs(transaId, state));
					Log.logInfo("updateTrxs response " + joFinal);
				}
			}
		} catch (Exception e1) {
			Log.logInfo("=== === = === === erreur : " + e1.getMessage());
		} finally {
			// Matters only when writing threw; after the normal close this second close has no
			// effect.
			try { if (bw != null) bw.close(); } catch (Exception e2) { }
		}
		return rwReload;
	}
	
	
	
	/**
	 * Uses its own single-thread scheduler. The 11-minute task shuts that scheduler down and marks
	 * the transaction FAILED without reading isVerify, so it overrides any earlier verification.
	 */
	private void checkRetrait(final String trxId,final String port) {
		final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		Log.logInfo("----------LANCEMENT DU CHECK RETRAIT-------------");
		int[] delays = { 1, 2 };
		for(int delay : delays) {
			scheduler.schedule(new Runnable() {
		         public void run() {
		         }
		       }, delay, TimeUnit.MINUTES);
		 }
		
         scheduler.schedule(new Runnable() {
	         public void run() {
	        	 // lorsque le delai de retrait expire on stop le scheduller et on notifie sur l'api que le Retrait a echoue donc que le statut passe à Failed
	        	 scheduler.shutdown();
	        	 Log.logInfo(">>> - --- - Verification terminee -- changement Status en FAILED");
	        	 
	        	 String transaction_id = "PIX_" + trxId;
	        	 Log.logInfo("############# Id a changer : " + transaction_id + " : ###########");
	        	 JSONObject jo = new JSONObject(utilVue.updateTrxs(transaction_id, "FAILED"));
	        	 Log.logInfo("####### transaction Failed #######" + jo);
	         }
	       }, 11, TimeUnit.MINUTES);
         
    }
	
	
	
	/**
	 * Each call runs one SMS check and uses one nbt attempt. nbt is only logged and decremented
	 * here, never compared.
	 */
	private void verificationRetrait(String trxId, String port) {
    	if(!this.isVerify) {
    		Log.logInfo(">>> - --- - Verification retrait \ufffd : " + utilVue.formateLaDate(new Date()));
    		Log.logInfo(">>> - --- - Nb tentative retrait restant " + nbt);
        	
        	this.retraitMTNCm(trxId, port);
        	this.nbt--;
    	}else {
    		Log.logInfo(">>---- VERIFICATION TERMINEe !!!");
    	}
	}
    
	/**
	 * Writes a macro that only lists stored SMS, runs it on the given port and waits 3000 ms. If
	 * the log contains SUCESS_1, it marks the transaction SUCCESSFUL and sets isVerify; no other
	 * phrase is checked. The macro reuses the withdrawal macro's file name for the same id and
	 * overwrites it.
	 */
	private void retraitMTNCm(String id, String port) {
		// lit les messages recus pour verifier si le retrait est effectue avec succes
		File file = null;
		try {
			// The validated values replace the parameters; invalid input goes to the catch below
			// and is only logged.
			id = commandArgument(id);
			port = commandArgument(port);
			file = new File("C:\\macro\\retrait\\cm\\mtn\\" + id +".ttl");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			bw.newLine();
			bw.write("sendln \'AT+CMGL=\"ALL\"\'");
			bw.newLine();
			bw.write("pause 3");
			bw.newLine();
			bw.write("closett");
			bw.newLine();
			bw.write("end");
			bw.newLine();
			bw.close();
			
			String command1 = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C="+ port+
									" /M=C:\\macro\\retrait\\cm\\mtn\\"+ id + ".ttl" +
								    " /L=C:\\macro\\retrait\\cm\\mtn\\log\\"+
								    id+".log";
			utilVue.setCMD(command1);
			BEUtilVue.getInstance().AwaitingTime(3000);
			
			// VERIFICATION SMS
			String command = "C:\\macro\\retrait\\cm\\mtn\\log\\" + id + ".log";
			String rs = BEUtilVue.getInstance().readFile(command);
			if (rs != null) {
				Log.logInfo("DEBUT MESSAGE A TRAITER : |" + rs + "| FIN MESSAGE A TRAITER");
				
				if(rs.contains(SUCESS_1)) {
					Log.logInfo("MISE A JOUR VErIFICATION RETRAIT EN COURS ...");
					
					StringBuilder sb=new StringBuilder();
					sb.append("PIX_");
					sb.append(id);

					JSONObject jo = new JSONObject(utilVue.updateTrxs(sb.toString(),"SUCCESSFUL"));
					this.isVerify = true;
					Log.logInfo("updateTrxs response " + jo);
				}
				
				
			} 
		} catch (Exception e1) {
			Log.logInfo("=== === = === === erreur : " + e1.getMessage());
		}
	}

	/**
	 * Same checks as in Depot: empty values, whitespace, control characters and the listed shell
	 * and path characters are rejected.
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
