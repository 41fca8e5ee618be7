/*
 * Gathers the helpers the workers share in one eager singleton. It reads application.properties
 * once, lets system properties override it, and uses one HTTP client to fetch and update
 * transactions on the payment API. API calls always return a JSON string, even when the server
 * can't be reached, so callers parse one shape. A balance check runs in a fixed order: write a
 * Tera Term macro, run Tera Term through cmd /c and wait for it, then read the modem log and pull
 * the amount out with a regex.
 */
package afrik.cm.om.utiles;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outils partages par les workers : appels a l'API de paiement, commandes Tera Term, lecture des
 * logs du modem et solde des SIM.
 */
public class BEUtilVue {

	private static final BEUtilVue instance = new BEUtilVue();

	private final Properties config = new Properties();
	/**
	 * One client serves every call: HTTP/1.1 and a 10-second connect limit, with the 30-second
	 * whole-request limit set per request in appelApi.
	 */
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(Duration.ofSeconds(10)).build();

	private BEUtilVue() {
		// Any failure here, including a missing resource (load on a null stream throws), is only
		// logged, so config stays empty and getParametre then answers from system properties
		// alone.
		try (InputStream in = BEUtilVue.class.getResourceAsStream("/application.properties")) {
			config.load(in);
		} catch (Exception e) {
			Log.logInfo("### Configuration illisible : " + e.getMessage() + " ###");
		}
	}

	public static BEUtilVue getInstance() {
		return instance;
	}

	/** GET quand corps est null, sinon POST du corps en JSON ; la reponse JSON de l'API. */
	private String appelApi(String chemin, JSONObject corps) {
		String url = getParametre("api.url") + chemin;
		Log.logInfo("### Appel API : " + url + (corps == null ? "" : " " + corps) + " ###");
		try {
			// Any failure in building or sending the request, such as a null api.url, an
			// unreachable host or a timeout, ends in the catch below. HTTP error statuses are not
			// checked, so their bodies come back unchanged.
			HttpRequest.Builder requete = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
			if (corps != null) {
				requete.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(corps.toString()));
			}
			String reponse = client.send(requete.build(), HttpResponse.BodyHandlers.ofString()).body();
			Log.logInfo("### Reponse API : " + reponse + " ###");
			return reponse;
		} catch (Exception e) {
			Log.logInfo("### API injoignable : " + e + " ###");
			// The fallback mirrors the API's shape, {"statut_code":503,"message":...,"data":[]},
			// so a caller reading "data" gets an empty list instead of an exception.
			return new JSONObject().put("statut_code", 503).put("message", "API injoignable : " + e)
					.put("data", new JSONArray()).toString();
		}
	}

	/** Parametre de application.properties, remplace par la propriete systeme de meme nom. */
	public String getParametre(String cle) {
		// The system property wins. StandIns and MainTest point api.url at a local port this way
		// without touching the file.
		return System.getProperty(cle, config.getProperty(cle));
	}

	public String getListPending(int nbTrx, int serviceId) {
		return appelApi("/transactions/pending?service_id=" + serviceId + "&limit=" + nbTrx, null);
	}

	public String getTrxPending(String data, String port, String simNumber, String simSecret) {
		// Makes no API call: it parses data as a JSON object, sets the three keys (replacing any
		// with the same name) and hands back the enriched text that the worker methods take. It
		// throws JSONException if data is not a JSON object.
		return new JSONObject(data).put("port", port).put("simNumber", simNumber).put("simSecret", simSecret).toString();
	}

	public String updateTrxs(String transactionId, String status) {
		return appelApi("/transactions/status", new JSONObject().put("transaction_id", transactionId).put("status", status));
	}

	public String sendResponse(String transactionId, String sms) {
		return appelApi("/transactions/response", new JSONObject().put("transaction_id", transactionId).put("response", sms));
	}

	public String sendResponseDelaydepasse(String transactionId, String message) {
		return sendResponse(transactionId, message);
	}

	/** Lance la ligne de commande par cmd /c, comme sur l'hote Windows, et attend sa fin. */
	public void setCMD(String command) {
		Log.logInfo("### Commande : " + command + " ###");
		try {
			// Merging stderr into stdout and reading all of it before waitFor keeps a chatty
			// command from blocking on a full pipe. There is no timeout, so this call lasts as
			// long as the command.
			Process process = new ProcessBuilder("cmd", "/c", command).redirectErrorStream(true).start();
			String sortie = new String(process.getInputStream().readAllBytes());
			Log.logInfo("### Fin de commande (code " + process.waitFor() + ") : " + sortie + " ###");
		} catch (IOException e) {
			Log.logInfo("### Commande impossible : " + e.getMessage() + " ###");
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller and returns without logging the exit
			// code.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The parameter order differs from getSoldeOrange (secret first here, number first there), so
	 * callers must match each signature. MTN sends two codes one after the other.
	 */
	public String getSoldeMTN(String simSecret, String port, String simNumber) {
		return getSolde("mtn", port, simNumber, "*126#", "4", simSecret);
	}

	public String getSoldeOrange(String simNumber, String port, String simSecret) {
		// Orange sends a single code with the SIM secret appended. For secret 4321 the macro line
		// becomes sendln 'AT+CUSD=1,"#149#4*4321",15', which OrangeTest checks.
		return getSolde("om", port, simNumber, "#149#4*" + simSecret);
	}

	/** Envoie les codes USSD de la demande de solde sur le port et lit le montant dans la reponse. */
	private String getSolde(String operateur, String port, String simNumber, String... codes) {
		String dossier = "C:\\macro\\solde\\" + operateur + "\\";
		// Overwrites the macro for this port on every call. AT+CMGF=1 sets text mode and AT+CUSD=2
		// ends any open USSD session before the codes go out.
		try (BufferedWriter bw = Files.newBufferedWriter(Path.of(dossier + port + ".ttl"))) {
			bw.write("sendln 'AT+CMGF=1'");
			bw.newLine();
			bw.write("pause 1");
			bw.newLine();
			bw.write("sendln 'AT+CUSD=2'");
			bw.newLine();
			for (String code : codes) {
				bw.write("pause 3");
				bw.newLine();
				bw.write("sendln 'AT+CUSD=1,\"" + code + "\",15'");
				bw.newLine();
			}
			bw.write("pause 3");
			bw.newLine();
			bw.write("closett");
			bw.newLine();
			bw.write("end");
			bw.newLine();
		} catch (IOException e) {
			Log.logInfo("### Macro de solde impossible : " + e.getMessage() + " ###");
			// Tera Term is not started when the macro can't be written, so a null balance can mean
			// no run at all.
			return null;
		}
		setCMD("cd C:\\Program Files (x86)\\teraterm5\\ && ttermpro.exe /BAUD=115200 /C=" + port + " /M=" + dossier
				+ port + ".ttl /L=" + dossier + "log\\" + port + ".log");
		// A missing log gives null, which is matched as empty text. The result is then null, the
		// same as when no amount is found.
		String rs = readFile(dossier + "log\\" + port + ".log");
		// Takes the first amount after "solde est de": a log with "solde est de 12500.50 FCFA"
		// gives "12500.50", and one with "solde est de 800" gives "800".
		Matcher m = Pattern.compile("solde est de ([0-9]+(?:\\.[0-9]+)?)").matcher(rs == null ? "" : rs);
		String solde = m.find() ? m.group(1) : null;
		Log.logInfo("### Solde de la SIM " + simNumber + " (port " + port + ") : " + solde + " ###");
		return solde;
	}

	public String readFile(String path) {
		try {
			return Files.readString(Path.of(path));
		} catch (Exception e) {
			Log.logInfo("### Lecture impossible : " + path + " ###");
			// Every read error turns into null, so callers must check for it.
			return null;
		}
	}

	public void AwaitingTime(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt cuts the wait short and keeps the flag set.
			Thread.currentThread().interrupt();
		}
	}

	public String formateLaDate(Date date) {
		// A new formatter each call means no SimpleDateFormat is shared between worker threads. It
		// formats in the default time zone.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
	}
}
