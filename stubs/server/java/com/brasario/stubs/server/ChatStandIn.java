// Stand-in for the app's XMPP chat server (MessageService connects to it with Smack): an embedded
// Apache Vysper server on loopback with the service name the app uses ("host"). Messages to a user
// who is offline are kept and delivered at the next login, as chat servers do. Vysper always
// requires TLS, so a self-signed key pair is made at start (keytool) together with a trust store
// holding its certificate, which the client is given through javax.net.ssl.trustStore. Accounts are
// added by the REST stand-in when the app calls registerxmpp.
package com.brasario.stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;

public class ChatStandIn {

	public static final String KEY_PASSWORD = "standin";
	public static final String TRUST_PASSWORD = "changeit";

	private final String domain;
	private XMPPServer server;
	private LoopbackEndpoint endpoint;
	private AccountManagement accounts;
	private File dir;
	private File trustStore;

	public ChatStandIn(String domain) {
		this.domain = domain;
	}

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public void start(int port) throws Exception {
		dir = Files.createTempDirectory("brasario-xmpp").toFile();
		File keyStore = new File(dir, "server.jks");
		makeKeyStore(keyStore);
		trustStore = new File(dir, "trust.jks");
		makeTrustStore(keyStore, trustStore);

		MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		registry.add(new MemoryOfflineStorageProvider());
		accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
		server = new XMPPServer(domain);
		server.setStorageProviderRegistry(registry);
		endpoint = new LoopbackEndpoint(port);
		server.addEndpoint(endpoint);
		server.setTLSCertificateInfo(keyStore, KEY_PASSWORD);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop();
		server = null;
		if (dir != null) {
			File[] files = dir.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
			dir.delete();
		}
	}

	public int getPort() {
		return endpoint.getPort();
	}

	public String getDomain() {
		return domain;
	}

	public File getTrustStore() {
		return trustStore;
	}

	/** Adds (or re-keys) the account node@domain. */
	public void addUser(String node, String password) throws Exception {
		EntityImpl jid = EntityImpl.parse(node + "@" + domain);
		if (accounts.verifyAccountExists(jid))
			accounts.changePassword(jid, password);
		else
			accounts.addUser(jid, password);
	}

	public boolean hasUser(String node) {
		return accounts.verifyAccountExists(EntityImpl.parseUnchecked(node + "@" + domain));
	}

	private void makeKeyStore(File keyStore) throws IOException, InterruptedException {
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=" + domain, "-storetype", "JKS",
				"-keystore", keyStore.getAbsolutePath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD);
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(dir, "keytool.log"));
		Process p = pb.start();
		if (p.waitFor() != 0 || !keyStore.exists())
			throw new IOException("keytool failed: " + new String(Files.readAllBytes(new File(dir, "keytool.log").toPath())));
	}

	private static void makeTrustStore(File keyStore, File trust) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(keyStore);
		try {
			ks.load(in, KEY_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		Certificate cert = ks.getCertificate("xmpp");
		KeyStore ts = KeyStore.getInstance("JKS");
		ts.load(null, null);
		ts.setCertificateEntry("brasario-xmpp", cert);
		OutputStream out = new FileOutputStream(trust);
		try {
			ts.store(out, TRUST_PASSWORD.toCharArray());
		} finally {
			out.close();
		}
	}

	/** Vysper's TCP endpoint, bound to the loopback address instead of all interfaces. */
	static class LoopbackEndpoint implements Endpoint {
		private ServerRuntimeContext context;
		private NioSocketAcceptor acceptor;
		private final int port;

		LoopbackEndpoint(int port) {
			this.port = port;
		}

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		public void start() throws IOException {
			NioSocketAcceptor a = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			chain.addLast("loggingFilter", new StanzaLoggingFilter());
			a.setFilterChainBuilder(chain);
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(context);
			a.setHandler(handler);
			a.setReuseAddress(true);
			a.bind(new InetSocketAddress("127.0.0.1", port));
			acceptor = a;
		}

		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}

		int getPort() {
			return acceptor.getLocalAddress().getPort();
		}
	}
}
