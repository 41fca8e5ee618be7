/*
 * Polls a pending-withdrawal service on a fixed delay and, for each pending item, writes a
 * terminal macro that walks a USSD menu on a modem, runs it, and reads the macro's log to decide
 * the outcome. doWork2 fetches the list and passes each item, enriched by getTrxPending, to
 * retraitMtnCmCommandAT. That method marks the transaction PENDING3, drives the modem, matches the
 * log against the SUCESS_ and FAILED_ phrases, then reports through sendResponse and updateTrxs.
 * Every value spliced into a path or command line first passes checkCommandArgument.
 * verificationRetrait and retraitMTNCm form a shorter path that only lists stored SMS and updates
 * the instance fields isVerify and nbt.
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

@Component(value = "mtnRetrait2")
public class Retrait2
{
    private final static Logger log = LoggerFactory.getLogger(Retrait2.class);

    /**
     * Attempts counter: verificationRetrait logs it and decrements it after each retraitMTNCm
     * call.
     */
    int nbt = 2;
    /**
     * Set to true by retraitMTNCm once a log contains SUCESS_1, after which verificationRetrait
     * only logs; nothing in this class resets it.
     */
    Boolean isVerify = false;

    /**
     * Success phrases, matched as case-sensitive substrings with String.contains;
     * retraitMtnCmCommandAT accepts any of the three, retraitMTNCm only the first.
     */
    public static String SUCESS_1 = "effectue avec succes";
    public static String SUCESS_2 = "has been successfully completed";
    public static String SUCESS_3 = "Fee paid";

    /**
     * Failure phrases are tested only when no success phrase matched, so a log containing both
     * counts as a success; FAILED_2 and FAILED_4 both exist because contains is case-sensitive.
     */
    public static String FAILED_1 = "insuffisant";
    public static String FAILED_2 = "echec";
    public static String FAILED_3 = "introuvable";
    public static String FAILED_4 = "Echec";
    public static String FAILED_5 = "Desole";
    public static String FAILED_6 = "Sorry";

    /**
     * Shared helper through which every remote call, command launch, wait and file read in this
     * class goes.
     */
    BEUtilVue utilVue = BEUtilVue.getInstance();

    /**
     * With fixedDelay the next run starts 800 ms after this one returns, so runs of this method
     * never overlap even though each item blocks for at least 3 s.
     */
    @Scheduled(fixedDelay = 800, initialDelay = 25, zone = "Africa/Dakar")
    public void doWork2() throws IOException, JSONException, InterruptedException
    {
        int nbTrx = 1;
        String port = "6";
        // Port and SIM number are fixed here; only the secret comes from the parameter key
        // mtnRetrait2.simSecret.
        String CMsimSecretRetrait = utilVue.getParametre("mtnRetrait2.simSecret");
        String CMsimNumberRetrait = "600000000";

        Log.logInfo("### Get configuration pour le port " + port + " ###");
        Log.logInfo("### --- - Start getListRetraits : " + nbTrx);

        // A reply that is not valid JSON throws JSONException out of doWork2; a valid one is
        // processed only if it has statut_code, message and data and statut_code is 200.
        JSONObject jo = new JSONObject(utilVue.getListPending(nbTrx, 1169));

        Log.logInfo("### --- s info - > jo length : " + jo.length());
        if (jo.has("statut_code") && jo.has("message") && jo.has("data") && jo.getInt("statut_code") == 200)
        {
            Log.logInfo("### --- s info - > data : " + jo.getJSONArray("data"));

            JSONArray arr = jo.getJSONArray("data");

            if (!arr.isEmpty())
            {
                for (int i = 0; i < arr.length(); i++)
                {

                    // The balance is fetched and parsed before every item; a non-numeric reply
                    // makes parseDouble throw NumberFormatException, which ends this run and skips
                    // the remaining items.
                    String solde = utilVue.getSoldeMTN(CMsimSecretRetrait, port, CMsimNumberRetrait);
                    double soldeNum = Double.parseDouble(solde);

                    JSONObject data = arr.getJSONObject(i);
                    // The JSON returned by getTrxPending must hold id, port, destination, amount
                    // and simSecret, which retraitMtnCmCommandAT reads.
                    retraitMtnCmCommandAT(utilVue.getTrxPending(data.toString(), port, CMsimNumberRetrait, CMsimSecretRetrait));

                }
            }

        }
        Log.logInfo("### --- s info - > End getListRetrait");
    }


    /**
     * Returns rwReload unchanged whatever the outcome; failures inside the try block are only
     * logged, but a parse error or an updateTrxs failure before it propagates to doWork2.
     */
    public String retraitMtnCmCommandAT(String rwReload)
    {
        JSONObject jo = new JSONObject(rwReload);
        Log.logInfo("### Changement de statut en PENDIG3 ###");
        String trxId = jo.getString("id");
        String transactionId = "PIX_" + trxId;

        // The status moves to PENDING3 before any modem step; for id 42 the key is PIX_42, the
        // same key later used for the final state.
        JSONObject joDebut = new JSONObject(utilVue.updateTrxs(transactionId, "PENDING3"));

        Log.logInfo("###--- Transaction en cours de traitement... ---###" + joDebut);

        File file = null;
        FileOutputStream fos = null;
        BufferedWriter bw = null;

        try
        {
            // An id such as "a b" or "a/b" throws IllegalArgumentException, which is caught below
            // before any update, so the transaction stays PENDING3.
            String id = checkCommandArgument(jo.getString("id"));
            String comPort = checkCommandArgument(jo.getString("port"));

            // Tera Term macro driving the USSD withdrawal on the modem
            file = new File("C:\\macro\\retrait\\cm\\mtn\\" + id + ".ttl");
            // FileOutputStream truncates an existing file, so a repeated id overwrites its earlier
            // macro; a missing directory raises FileNotFoundException, caught below.
            fos = new FileOutputStream(file);
            bw = new BufferedWriter(new OutputStreamWriter(fos));

            bw.newLine();
            bw.write("sendln 'AT+QURCCFG=\"URCPORT\",\"UART1\"'");
            bw.newLine();
            bw.write("pause 1");
            bw.newLine();
            // AT+CMGF=1 selects SMS text mode and AT+CUSD=2 closes any open USSD session before
            // the next line opens a new one; each sendln is followed by a pause so the modem can
            // answer.
            bw.write("sendln 'AT+CMGF=1'");
            bw.newLine();
            bw.write("pause 1");
            bw.newLine();
            bw.write("sendln 'AT+CUSD=2'");
            bw.newLine();
            bw.write("pause 1");
            bw.newLine();
            bw.write("sendln 'AT+CUSD=1,\"*126#\",15'");
            bw.newLine();
            // The pauses in this macro add up to 44 seconds.
            bw.write("pause 4");
            bw.newLine();
            bw.write("sendln 'AT+CUSD=1,\"2\",15'");
            bw.newLine();
            bw.write("pause 1");
            bw.newLine();
            bw.write("sendln 'AT+CUSD=1,\"1\",15'");
            bw.newLine();
            bw.write("pause 2");
            bw.newLine();
            bw.write("sendln 'AT+CUSD=1,\"" + checkCommandArgument(jo.getString("destination")) + "\",15'");
            bw.newLine();
            bw.write("pause 2");
            bw.newLine();
            // The amount is read with getInt instead of going through checkCommandArgument; a
            // value that cannot be read as an int throws JSONException, caught below.
            bw.write("sendln 'AT+CUSD=1,\"" + jo.getInt("amount") + "\",15'");
            bw.newLine();
            bw.write("pause 2");
            bw.newLine();
            bw.write("sendln 'AT+CUSD=1,\"" + checkCommandArgument(jo.getString("simSecret")) + "\",15'");
            bw.newLine();
            bw.write("pause 1");
            bw.newLine();
            // The long pause precedes AT+CMGL="ALL", which lists every stored SMS so the replies
            // land in the log; AT+CMGD=1,4 then deletes all stored messages so the next listing
            // holds only new ones.
            bw.write("pause 25");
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
            // Closing here flushes the macro to disk before the command reads it; the close in
            // finally is then a second close, which has no effect on a BufferedWriter.
            bw.close();

            // Baud rate, COM port, macro path and log path all derive from the validated id and
            // port, so macro and log share the id as file name.
            String command = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C=" + comPort + " /M=C:\\macro\\retrait\\cm\\mtn\\" + id + ".ttl /L=C:\\macro\\retrait\\cm\\mtn\\log\\" + id + ".log";
            utilVue.setCMD(command);
            // Fixed 3000 ms wait between launching the command and reading the log.
            utilVue.AwaitingTime(3000);

            String commandeFinLecture = "C:\\macro\\retrait\\cm\\mtn\\log\\" + id + ".log";
            String rs = BEUtilVue.getInstance().readFile(commandeFinLecture);
            // A null log leads to no report and no final update, leaving the transaction in
            // PENDING3.
            if (rs != null)
            {
                Log.logInfo("DEBUT MESSAGE A TRAITER : |" + rs + "| FIN MESSAGE A TRAITER");

                String state = "";
                //cas succes
                StringBuilder sb = new StringBuilder();

                // Success is tested first, so this branch wins whenever a success phrase appears
                // anywhere in the log.
                if (rs.contains(SUCESS_1) || rs.contains(SUCESS_2) || rs.contains(SUCESS_3))
                {
                    Log.logInfo("MISE A JOUR RETRAIT SUCCESS EN COURS ...");

                    sb.append("PIX_");

                    sb.append(jo.getString("id"));

                    Log.logInfo("id transaction en success..." + sb.toString());

                    state = "SUCCESSFUL";
                    // The whole log text goes to sendResponse; its data is printed only on a 200
                    // reply, and the state update below runs either way.
                    JSONObject joSendresponse = new JSONObject(utilVue.sendResponse(sb.toString(), rs));
                    if (joSendresponse.has("statut_code") && joSendresponse.has("message") && joSendresponse.has("data") && joSendresponse.getInt("statut_code") == 200)
                    {
                        JSONObject data = joSendresponse.getJSONObject("data");
                        System.out.println("resultation en json");
                        System.out.println(data);
                    }
                }
                else if (rs.contains(FAILED_1) || rs.contains(FAILED_2) || rs.contains(FAILED_3) ||
                        rs.contains(FAILED_4) || rs.contains(FAILED_5) || rs.contains(FAILED_6))
                {
                    Log.logInfo("MISE A JOUR FAILED EN COURS ...");

                    sb.append("PIX_");

                    sb.append(jo.getString("id"));

                    state = "FAILED";
                    JSONObject joSendresponse = new JSONObject(utilVue.sendResponse(sb.toString(), rs));
                    if (joSendresponse.has("statut_code") && joSendresponse.has("message") && joSendresponse.has("data") && joSendresponse.getInt("statut_code") == 200)
                    {
                        JSONObject data = joSendresponse.getJSONObject("data");
                        System.out.println("resultation en json");
                        System.out.println(data);
                    }


                }

                else
                {
                    // Neither phrase set matched, so the case is reported as a validation timeout
                    // with a fixed message and the state becomes FAILED.
                    Log.logInfo("... DELAI DE VALIDATION DEPASSE ...");
                    sb.append("PIX_");
                    sb.append(jo.getString("id"));
                    state = "FAILED";
                    JSONObject joSendresponse = new JSONObject(utilVue.sendResponseDelaydepasse(sb.toString(), "transaction Failed because customer is not validate on time..."));
                    if (joSendresponse.has("statut_code") && joSendresponse.has("message") && joSendresponse.has("data") && joSendresponse.getInt("statut_code") == 200)
                    {
                        JSONObject data = joSendresponse.getJSONObject("data");
                        System.out.println("resultation en json");
                        System.out.println(data);
                    }
                }
                // Every branch above sets state, so this update always runs when a log was read,
                // replacing PENDING3 with SUCCESSFUL or FAILED.
                if (!state.equals(""))
                {
                    String transaId = "PIX_" + jo.getString("id");
                    JSONObject joFinal = new JSONObject(utilVue.updateTrxs(transaId, state));
                    Log.logInfo("updateTrxs response " + joFinal);
                }
            }
        }

        catch (Exception e)
        {
            // Only the exception message is logged; the method still returns rwReload.
            Log.logInfo("=== === = === === erreur : " + e.getMessage());
        }
        finally
        {
            // Closes the writer when an exception struck between opening and the explicit close;
            // errors from close are ignored.
            try { if (bw != null) bw.close(); } catch (IOException e) { }
        }

        return rwReload;
    }



    /**
     * Uses a single-thread scheduler: two tasks with empty bodies are queued at 1 and 2 minutes,
     * and at 11 minutes a last task marks PIX_ plus trxId as FAILED.
     */
    private void checkRetrait(final String trxId, final String port)
    {
        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        Log.logInfo("----------LANCEMENT DU CHECK RETRAIT-------------");

        int[] dynamicDelays = {1, 2};

        for (int dynamicdelay : dynamicDelays)
        {
            scheduler.schedule(new Runnable()
            {
                @Override
                public void run()
                {

                }
            }, dynamicdelay, TimeUnit.MINUTES);

        }

        scheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                // Shutdown runs inside the last scheduled task; the tasks at 1 and 2 minutes have
                // already run, so the pool ends once this task returns.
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
     * Runs one retraitMTNCm check and decrements nbt while isVerify is false; once a check has
     * succeeded it only logs.
     */
    private void verificationRetrait(String trxId, String port)
    {
        if (!isVerify)
        {
            Log.logInfo(">>> - --- - Verification retrait \ufffd : " + utilVue.formateLaDate(new Date()));
            Log.logInfo(">>> - --- - Nb tentative retrait restant " + nbt);
            retraitMTNCm(trxId, port);
            nbt--;
        }
        else
        {
            Log.logInfo(">>---- VERIFICATION TERMINEe !!!");
        }

    }

    /**
     * Throws on null, empty, whitespace, control characters or any listed character, otherwise
     * returns the value unchanged so it can be used inline; "ABC123" passes while "12 34" throws.
     * Since / \ and : are rejected, the value stays a single file-name segment in the paths built
     * from it.
     */
    private static String checkCommandArgument(String value)
    {
        if (value == null || value.isEmpty())
        {
            throw new IllegalArgumentException("argument vide");
        }
        for (char c : value.toCharArray())
        {
            if (Character.isWhitespace(c) || Character.isISOControl(c) || "&|<>^\"'%!()\\/:*?".indexOf(c) >= 0)
            {
                throw new IllegalArgumentException("argument invalide : " + value);
            }
        }
        return value;
    }

    /**
     * Writes a short macro that only lists stored SMS, runs it, and on finding SUCESS_1 sets PIX_
     * plus id to SUCCESSFUL and isVerify to true; any other log leaves both unchanged. It reuses
     * the .ttl and .log names of retraitMtnCmCommandAT for the same id, overwriting them.
     */
    private void retraitMTNCm(String id, String port)
    {

        File file = null;
        FileOutputStream fos = null;
        BufferedWriter bw = null;

        try
        {
            // The returned values are not used; these calls only throw for an invalid id or port,
            // aborting before any file is written.
            checkCommandArgument(id);
            checkCommandArgument(port);

            file = new File("C:\\macro\\retrait\\cm\\mtn\\" + id + ".ttl");
            fos = new FileOutputStream(file);
            bw = new BufferedWriter(new OutputStreamWriter(fos));


            bw.newLine();
            bw.write("sendln 'AT+CMGL=\"ALL\"'");
            bw.newLine();
            bw.write("pause 3");
            bw.newLine();
            bw.write("closett");
            bw.newLine();
            bw.write("end");
            bw.newLine();
            bw.close();

            String command = "cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C=" + port + " /M=C:\\macro\\retrait\\cm\\mtn\\" + id + ".ttl /L=C:\\macro\\retrait\\cm\\mtn\\log\\" + id + ".log";
            utilVue.setCMD(command);

            // Same fixed 3000 ms wait before the log is read.
            BEUtilVue.getInstance().AwaitingTime(3000);

            String commandeFinLecture = "C:\\macro\\retrait\\cm\\mtn\\log\\" + id + ".log";
            String rs = BEUtilVue.getInstance().readFile(commandeFinLecture);

            if (rs != null)
            {
                Log.logInfo("DEBUT MESSAGE A TRAITER : |" + rs + "| FIN MESSAGE A TRAITER");


                // Only SUCESS_1 is checked here, and failure phrases are not examined.
                if (rs.contains(SUCESS_1))
                {
                    Log.logInfo("MISE A JOUR VErIFICATION RETRAIT EN COURS ...");

                    StringBuilder sb = new StringBuilder();
                    sb.append("PIX_");
                    sb.append(id);
                    JSONObject jo = new JSONObject(utilVue.updateTrxs(sb.toString(), "SUCCESSFUL"));

                    isVerify = true;
                    Log.logInfo("updateTrxs response " + jo);
                }
            }
        }

        catch (Exception e)
        {
            Log.logInfo("=== === = === === erreur : " + e.getMessage());
        }
    }

}
