// Stand-in for the Google Translate v2 REST API (translate and detect) that BrasaRio.translate and
// BrasaRio.detectLanguage call. It works from a small word table: a word the table knows is
// translated word by word, other words stay as they are; the language is the one whose words
// match most. Replies have the v2 shape (data.translations[0].translatedText /
// detectedSourceLanguage, data.detections[0][0].language) and HTML-escape the text as v2 does.
package com.brasario.stubs.server;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers Google Translate v2 translate and detect requests from a fixed word table instead of the
 * real service's models, so a translation is only a word-for-word swap. Detection counts table
 * hits per language, and translateReply calls detect() only when no source is given.
 */
public class TranslateStandIn {

	static final String[] LANGUAGES = { "en", "pt", "es", "fr", "de", "it" };

	// One row per meaning, columns in LANGUAGES order
	static final String[][] WORDS = {
			{ "hello", "ola", "hola", "bonjour", "hallo", "ciao" },
			{ "friend", "amigo", "amigo", "ami", "freund", "amico" },
			{ "friends", "amigos", "amigos", "amis", "freunde", "amici" },
			{ "good", "bom", "bueno", "bon", "gut", "buono" },
			{ "morning", "manha", "manana", "matin", "morgen", "mattina" },
			{ "night", "noite", "noche", "nuit", "nacht", "notte" },
			{ "thanks", "obrigado", "gracias", "merci", "danke", "grazie" },
			{ "yes", "sim", "si", "oui", "ja", "si" },
			{ "no", "nao", "no", "non", "nein", "no" },
			{ "love", "amor", "amor", "amour", "liebe", "amore" },
			{ "music", "musica", "musica", "musique", "musik", "musica" },
			{ "coffee", "cafe", "cafe", "cafe", "kaffee", "caffe" },
			{ "beach", "praia", "playa", "plage", "strand", "spiaggia" },
			{ "party", "festa", "fiesta", "fete", "feier", "festa" },
			{ "where", "onde", "donde", "ou", "wo", "dove" },
			{ "you", "voce", "tu", "tu", "du", "tu" },
			{ "are", "esta", "estas", "es", "bist", "sei" },
			{ "how", "como", "como", "comment", "wie", "come" },
			{ "today", "hoje", "hoy", "aujourd'hui", "heute", "oggi" },
			{ "tomorrow", "amanha", "manana", "demain", "morgen", "domani" },
			{ "city", "cidade", "ciudad", "ville", "stadt", "citta" },
			{ "the", "o", "el", "le", "der", "il" },
			{ "is", "e", "es", "est", "ist", "e" },
			{ "and", "e", "y", "et", "und", "e" },
			{ "i", "eu", "yo", "je", "ich", "io" },
			{ "happy", "feliz", "feliz", "heureux", "glucklich", "felice" },
			{ "see", "ver", "ver", "voir", "sehen", "vedere" },
			{ "let's", "vamos", "vamos", "allons", "lass", "andiamo" },
			{ "dance", "dancar", "bailar", "danser", "tanzen", "ballare" },
			{ "welcome", "bem-vindo", "bienvenido", "bienvenue", "willkommen", "benvenuto" } };

	/** The language whose table words match most words of the text, or null when none match. */
	public String detect(String text) {
		int best = -1, bestCount = 0;
		String[] words = split(text);
		for (int l = 0; l < LANGUAGES.length; l++) {
			int count = 0;
			for (String w : words)
				if (row(w, l) >= 0)
					count++;
			// Ties go to the earlier language
			if (count > bestCount) {
				best = l;
				bestCount = count;
			}
		}
		return best < 0 ? null : LANGUAGES[best];
	}

	/** Word-by-word translation; unknown words and punctuation stay as they are. */
	public String translate(String text, String source, String target) {
		int from = index(source), to = index(target);
		// A source or target outside LANGUAGES gives the text back unchanged here, while v2
		// answers an unsupported target with a 400 error.
		if (from < 0 || to < 0 || from == to)
			return text;
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int j = i;
			while (j < text.length() && isWordChar(text.charAt(j)))
				j++;
			if (j == i) {
				out.append(text.charAt(i));
				i++;
				continue;
			}
			String word = text.substring(i, j);
			int r = row(word.toLowerCase(Locale.ROOT), from);
			if (r < 0) {
				out.append(word);
			} else {
				String t = WORDS[r][to];
				// Keep a leading capital
				if (Character.isUpperCase(word.charAt(0)))
					t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
				out.append(t);
			}
			i = j;
		}
		return out.toString();
	}

	/** GET language/translate/v2 with q, target and an optional source. */
	public JSONObject translateReply(Map<String, String> params) throws JSONException {
		// Only one q is read and no API key is checked, while v2 accepts repeated q values and
		// requires credentials.
		String q = params.get("q");
		String target = params.get("target");
		if (q == null || target == null)
			return error(400, "Required parameter: " + (q == null ? "q" : "target"));
		String source = params.get("source");
		String detected = source == null ? detect(q) : null;
		String from = source != null ? source : (detected != null ? detected : "en");
		JSONObject translation = new JSONObject();
		translation.put("translatedText", escape(translate(q, from, target)));
		if (source == null)
			translation.put("detectedSourceLanguage", from);
		JSONObject data = new JSONObject();
		data.put("translations", new JSONArray().put(translation));
		return new JSONObject().put("data", data);
	}

	/** GET language/translate/v2/detect with q. */
	public JSONObject detectReply(Map<String, String> params) throws JSONException {
		String q = params.get("q");
		if (q == null)
			return error(400, "Required parameter: q");
		String language = detect(q);
		JSONObject detection = new JSONObject();
		detection.put("language", language == null ? "und" : language);
		// isReliable and confidence are fixed values here, while v2 computes them from the text.
		detection.put("isReliable", false);
		detection.put("confidence", language == null ? 0.0 : 0.5);
		JSONObject data = new JSONObject();
		data.put("detections", new JSONArray().put(new JSONArray().put(detection)));
		return new JSONObject().put("data", data);
	}

	private JSONObject error(int code, String message) throws JSONException {
		JSONObject e = new JSONObject();
		e.put("code", code);
		e.put("message", message);
		return new JSONObject().put("error", e);
	}

	private static int index(String language) {
		if (language == null)
			return -1;
		for (int i = 0; i < LANGUAGES.length; i++)
			if (LANGUAGES[i].equalsIgnoreCase(language))
				return i;
		return -1;
	}

	private static int row(String word, int language) {
		for (int r = 0; r < WORDS.length; r++)
			if (WORDS[r][language].equals(word))
				return r;
		return -1;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '\'' || c == '-';
	}

	private static String[] split(String text) {
		Map<Integer, String> words = new LinkedHashMap<Integer, String>();
		int i = 0, n = 0;
		while (i < text.length()) {
			int j = i;
			while (j < text.length() && isWordChar(text.charAt(j)))
				j++;
			if (j > i)
				words.put(n++, text.substring(i, j).toLowerCase(Locale.ROOT));
			i = Math.max(j, i + 1);
		}
		return words.values().toArray(new String[0]);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
