/*
 * Stand-in for a MongoDB server: none can be installed on these machines, so this lets the three
 * programs and their tests run here. Storage and queries are handed to mongo-java-server's in-memory
 * backend; this class adds only the SCRAM-SHA-1 login that the driver performs for the credentials in
 * the programs' connection strings, and the loading of sample data at start.
 *
 * Usage: MongoStandIn <port> [<JSON file: collection name to an array of documents, loaded into parablu001>]
 */
package standin;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public class MongoStandIn extends MemoryBackend {

	// The accounts written in the programs' connection strings.
	private static final Map<String, String> ACCOUNTS = Map.of("USERNAME", "PASSWORD", "<username>", "<password>");
	private static final int ITERATIONS = 10000;

	// Per connection: the SCRAM conversation in progress.
	private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

	private record Conversation(String authMessageStart, String nonce, byte[] saltedPassword, boolean verified) {
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		start(port);
		if (args.length > 1) {
			load(port, new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		}
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
	}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoStandIn());
		server.bind("127.0.0.1", port);
		return server;
	}

	@SuppressWarnings("unchecked")
	private static void load(int port, String json) {
		try (MongoClient client = new MongoClient("127.0.0.1", port)) {
			MongoDatabase db = client.getDatabase("parablu001");
			org.bson.Document data = org.bson.Document.parse(json);
			for (String collection : data.keySet()) {
				db.getCollection(collection).insertMany((List<org.bson.Document>) data.get(collection));
			}
		}
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		// The mechanism field is never read, so any mechanism named in saslStart is answered as
		// SCRAM-SHA-1. MongoDB checks the mechanism.
		if (command.equals("saslStart")) {
			return saslStart(channel, payload(query));
		}
		if (command.equals("saslContinue")) {
			return saslContinue(channel, payload(query));
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	// client-first-message "n,,n=<user>,r=<client nonce>"
	private Document saslStart(Channel channel, String clientFirst) {
		String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
		Map<String, String> attributes = attributes(clientFirstBare);
		// Users come only from the fixed ACCOUNTS map, and databaseName is ignored. MongoDB looks
		// the user up in the authentication database.
		String password = ACCOUNTS.get(attributes.get("n"));
		if (password == null) {
			throw authenticationFailed();
		}
		// A new random salt is drawn for every login. MongoDB keeps one salt with each stored
		// user.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		String nonce = attributes.get("r") + UUID.randomUUID().toString().replace("-", "");
		String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		// MongoDB's SCRAM-SHA-1 password is the hex MD5 of "<user>:mongo:<password>".
		String mongoPassword = DigestUtils.md5Hex(attributes.get("n") + ":mongo:" + password);
		conversations.put(channel, new Conversation(clientFirstBare + "," + serverFirst, nonce,
				pbkdf2(mongoPassword, salt), false));
		return reply(false, serverFirst);
	}

	// client-final-message "c=biws,r=<nonce>,p=<proof>", then an empty message once the server is verified
	private Document saslContinue(Channel channel, String clientFinal) {
		Conversation conversation = conversations.remove(channel);
		if (conversation == null) {
			throw authenticationFailed();
		}
		if (conversation.verified()) {
			return reply(true, "");
		}
		int proofStart = clientFinal.lastIndexOf(",p=");
		if (proofStart < 0) {
			throw authenticationFailed();
		}
		// The c attribute is never checked against the expected channel binding, as MongoDB checks
		// it.
		Map<String, String> attributes = attributes(clientFinal);
		String authMessage = conversation.authMessageStart() + "," + clientFinal.substring(0, proofStart);
		byte[] clientKey = hmac(conversation.saltedPassword(), "Client Key");
		byte[] clientSignature = hmac(DigestUtils.sha1(clientKey), authMessage);
		byte[] expectedProof = new byte[clientKey.length];
		for (int i = 0; i < clientKey.length; i++) {
			expectedProof[i] = (byte) (clientKey[i] ^ clientSignature[i]);
		}
		if (!conversation.nonce().equals(attributes.get("r"))
				|| !MessageDigest.isEqual(expectedProof, Base64.getDecoder().decode(attributes.get("p")))) {
			throw authenticationFailed();
		}
		byte[] serverSignature = hmac(hmac(conversation.saltedPassword(), "Server Key"), authMessage);
		conversations.put(channel, new Conversation(null, null, null, true));
		return reply(false, "v=" + Base64.getEncoder().encodeToString(serverSignature));
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> attributes(String message) {
		Map<String, String> attributes = new HashMap<>();
		for (String attribute : message.split(",")) {
			if (attribute.length() > 1 && attribute.charAt(1) == '=') {
				attributes.put(attribute.substring(0, 1), attribute.substring(2));
			}
		}
		return attributes;
	}

	private static Document reply(boolean done, String payload) {
		// conversationId is always 1 and saslContinue never compares it; conversations are keyed
		// by connection instead.
		return new Document("conversationId", 1).append("done", done)
				.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1);
	}

	private static MongoServerError authenticationFailed() {
		return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
	}

	private static byte[] hmac(byte[] key, String message) {
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmac(message);
	}

	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
