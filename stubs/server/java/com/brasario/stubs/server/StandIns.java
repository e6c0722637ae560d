// Entry point for the backend stand-ins: starts, on loopback, the REST backend with its image host,
// translation and reverse-geocoding stand-ins (RestStandIn) and the XMPP chat server (ChatStandIn),
// and points the app at them through the system properties the app reads:
//   brasario.api.url        REST base URL (BrasaRioRestClient)              http://127.0.0.1:<port>/
//   brasario.image.url      image host base URL (BrasaRioRestClient)        http://127.0.0.1:<port>/images/
//   brasario.translate.url  translate URL (BrasaRio.translate/detectLanguage) language/translate/v2
//   brasario.geocode.url    reverse-geocoding URL (BrasaRio.reverseGeoCode) reverse
//   brasario.xmpp.host / brasario.xmpp.port  chat server (MessageService.setupConnection)
//   javax.net.ssl.trustStore / javax.net.ssl.trustStorePassword  trust for the chat server's certificate
// The translate and geocode URLs are relative: BrasaRioRestClient.get() takes a URL as absolute only
// when it has no port, and resolves any other against brasario.api.url, where RestStandIn serves them.
//
// Ports: start(httpPort, xmppPort), or the properties brasario.stub.httpPort / brasario.stub.xmppPort,
// or main's arguments; 0 or none picks free ports.
package com.brasario.stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIns {

	/** Where the stand-ins listen, and the property values that point the app at them. */
	public static final class Info {
		public int httpPort;
		public int xmppPort;
		public String apiUrl;
		public String imageUrl;
		public String translateUrl;
		public String geocodeUrl;
		public String xmppHost;
		public String xmppDomain;
		public String trustStore;
		public String trustStorePassword;

		public Map<String, String> properties() {
			Map<String, String> p = new LinkedHashMap<String, String>();
			p.put("brasario.api.url", apiUrl);
			p.put("brasario.image.url", imageUrl);
			p.put("brasario.translate.url", translateUrl);
			p.put("brasario.geocode.url", geocodeUrl);
			p.put("brasario.xmpp.host", xmppHost);
			p.put("brasario.xmpp.port", String.valueOf(xmppPort));
			p.put("javax.net.ssl.trustStore", trustStore);
			p.put("javax.net.ssl.trustStorePassword", trustStorePassword);
			return p;
		}
	}

	// The XMPP service name the app uses (R.string.host)
	public static final String XMPP_DOMAIN = "host";

	private static RestStandIn rest;
	private static ChatStandIn chat;
	private static Info info;

	private StandIns() {
	}

	/** Starts on the ports from brasario.stub.httpPort / brasario.stub.xmppPort (default: free ports). */
	public static synchronized Info start() throws Exception {
		return start(Integer.getInteger("brasario.stub.httpPort", 0), Integer.getInteger("brasario.stub.xmppPort", 0));
	}

	/**
	 * Starts both servers (0 = a free port) and sets the system properties of Info.properties(),
	 * so that an app running in this JVM uses them. Calling it again while running returns the same Info.
	 */
	public static synchronized Info start(int httpPort, int xmppPort) throws Exception {
		if (info != null)
			return info;
		chat = new ChatStandIn(XMPP_DOMAIN);
		chat.start(xmppPort);
		rest = new RestStandIn();
		try {
			rest.start(httpPort, chat);
		} catch (Exception e) {
			chat.stop();
			chat = null;
			throw e;
		}
		Info i = new Info();
		i.httpPort = rest.getPort();
		i.xmppPort = chat.getPort();
		i.apiUrl = rest.getBaseUrl();
		i.imageUrl = rest.getImageUrl();
		i.translateUrl = RestStandIn.TRANSLATE_PATH;
		i.geocodeUrl = RestStandIn.GEOCODE_PATH;
		i.xmppHost = "127.0.0.1";
		i.xmppDomain = chat.getDomain();
		i.trustStore = chat.getTrustStore().getAbsolutePath();
		i.trustStorePassword = ChatStandIn.TRUST_PASSWORD;
		for (Map.Entry<String, String> p : i.properties().entrySet())
			System.setProperty(p.getKey(), p.getValue());
		info = i;
		return i;
	}

	/** Stops both servers and clears the properties start() set. All state is dropped. */
	public static synchronized void stop() {
		if (info != null)
			for (String key : info.properties().keySet())
				System.clearProperty(key);
		if (rest != null)
			rest.stop();
		if (chat != null)
			chat.stop();
		rest = null;
		chat = null;
		info = null;
	}

	/** The running REST stand-in (its state and test hooks such as markPurchasePaid), or null. */
	public static synchronized RestStandIn rest() {
		return rest;
	}

	/** The running chat stand-in, or null. */
	public static synchronized ChatStandIn chat() {
		return chat;
	}

	/** Usage: StandIns [httpPort [xmppPort]]. Runs until the process is stopped. */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("brasario.stub.httpPort", 0);
		int xmppPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("brasario.stub.xmppPort", 0);
		Info i = start(httpPort, xmppPort);
		System.out.println("REST and images on 127.0.0.1:" + i.httpPort + ", XMPP (domain " + i.xmppDomain + ") on 127.0.0.1:" + i.xmppPort);
		for (Map.Entry<String, String> p : i.properties().entrySet())
			System.out.println("-D" + p.getKey() + "=" + p.getValue());
		Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stop));
		Thread.currentThread().join();
	}
}
