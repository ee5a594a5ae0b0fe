/*
 * Tests the three maintenance programs end to end. Each test seeds collections of parablu001 on an
 * in-memory MongoDB server that is started once for the class, writes test.properties into a fresh
 * temporary directory, and runs the program's main in a child JVM with that directory as its
 * working directory. run waits until the child exits, a finished condition holds or 60 seconds
 * pass, then kills the child and loads serverOutput.txt into output, which the assertions and
 * failures() parse. The database is dropped before each test, so tests share the server but no
 * data.
 */
package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.MongoStandIn;

/**
 * Runs each program's main in a child JVM, in a temporary working directory, against the MongoDB stand-in.
 */
class MaintenanceProgramsTest {

	// The failure lines of dev-1's report seeded by seedReport, less their thread names.
	private static final Set<String> REPORT_FAILURES = Set.of(
			"|docs|e.txt|alice|dev-1|laptop|REASON: bkpimage - chunk file not found.",
			"|docs|f.txt|alice|dev-1|laptop|REASON: chunk detail not found.",
			"|docs|g.txt|alice|dev-1|laptop|REASON: chunk detail not found.",
			"|docs|h.txt|alice|dev-1|laptop|REASON: File not exists.");

	private static MongoServer server;
	private static MongoClient client;
	private static MongoDatabase db;

	/**
	 * A new directory for each test; it is the child's working directory and its baseStoragePath,
	 * and it holds the chunk files, test.properties, console.txt and serverOutput.txt.
	 */
	@TempDir
	Path dir;
	/**
	 * Text of serverOutput.txt from the latest run, set by run and read by the assertions and
	 * failures().
	 */
	private String output;

	@BeforeAll
	static void startStandIn() {
		// Port 0 lets the OS choose a free port; run writes the actual port into each child's
		// properties file.
		server = MongoStandIn.start(0);
		client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
		db = client.getDatabase("parablu001");
	}

	@AfterAll
	static void stopStandIn() {
		client.close();
		server.shutdownNow();
	}

	@BeforeEach
	void emptyDatabase() {
		// Dropping parablu001 keeps one test's collections, including finished-device records,
		// from leaking into the next test.
		db.drop();
	}

	@Test
	void odbFolderNamesAreRebuiltForEveryDevice() throws Exception {
		db.getCollection("DEVICE").insertMany(List.of(new Document("deviceUUID", "dev-1").append("userName", "alice"),
				new Document("userName", "bob")));
		MongoCollection<Document> mapping = db.getCollection("ODB_FOLDER_NAME_DEVICEUUID_MAPPING");
		// The old entry must not survive: the expected map has only two keys, and toMap throws on
		// a duplicate key.
		mapping.insertOne(new Document("deviceUUID", "old"));

		// The finished condition is always false, so run waits for the program to exit on its own,
		// up to 60 seconds.
		assertEquals(0, run(OdbUniqueNamesOfDeviceUUIDs.class, "127.0.0.1", "", false, false, () -> false));

		Map<String, String> folderNames = mapping.find().into(new ArrayList<>()).stream()
				.collect(Collectors.toMap(d -> d.getString("userName") + ":" + d.getString("deviceUUID"),
						d -> d.getString("OdbFolderName")));
		// bob's record has no deviceUUID, so getString returns null, concatenation yields the key
		// "bob:null", and his folder name is expected to be empty.
		assertEquals(Map.of("alice:dev-1", "r17bb882ons1", "bob:null", ""), folderNames);
		assertTrue(output.contains("Script finished....."));
	}

	@ParameterizedTest
	@ValueSource(classes = { OdbUniqueNamesOfDeviceUUIDs.class, LatestVerUpdateWithThreadNew.class,
			ClientDedupMissingChunkFinder.class })
	void emptyMongoIpEndsBeforeConnecting(Class<?> program) throws Exception {
		// Each program must exit with a nonzero code on an empty mongoIP, before it ever reports
		// connectivity.
		assertNotEquals(0, run(program, "", "", false, false, () -> false));
		assertTrue(output.contains("mongoIP or port cannot be empty in config file..."));
		assertFalse(output.contains("connectivity success"));
	}

	@Test
	void latestVersionReportCoversSelectedDevicesNotYetFinished() throws Exception {
		seedReport("DEVICE");
		MongoCollection<Document> finished = db.getCollection("RECONCILE_FINISHED_DEVICES");
		// dev-2 is already recorded as finished with timestamp 0, so of the two selected devices
		// only dev-1 is processed, and dev-2's old deviceName must stay untouched.
		finished.insertOne(new Document("deviceUUID", "dev-2").append("timestamp", 0L).append("deviceName", "old"));

		// The selection text is written as both deviceUUID and userName, and the run stops once
		// one record has a timestamp above 0.
		runThreaded(LatestVerUpdateWithThreadNew.class, "[dev-1, dev-2]", false, false, finished, 1);

		assertEquals(REPORT_FAILURES, failures());
		assertTrue(output.contains("total device size is....1"));
		// Without brevity, files that pass are logged too, with a "File exists." reason.
		assertTrue(output.contains("Check file exist or not for:") && output.contains("REASON: File exists."));
		assertEquals(Set.of("dev-1:laptop", "dev-2:old"), finished.find().into(new ArrayList<>()).stream()
				.map(d -> d.getString("deviceUUID") + ":" + d.getString("deviceName")).collect(Collectors.toSet()));
	}

	@Test
	void latestVersionBrevityKeepsOnlyFailuresAndStartOverDropsOldRecords() throws Exception {
		seedReport("DEVICE");
		MongoCollection<Document> finished = db.getCollection("RECONCILE_FINISHED_DEVICES");
		finished.insertOne(new Document("deviceUUID", "stale").append("timestamp", 0L));

		// An empty selection covers all three devices, and startOver must delete the stale record
		// before they are recorded.
		runThreaded(LatestVerUpdateWithThreadNew.class, "", true, true, finished, 3);

		Set<String> expected = new HashSet<>(REPORT_FAILURES);
		expected.add("|docs|f.txt|bob|dev-2|desktop|REASON: chunk detail not found.");
		expected.add("|docs|f.txt|carol|dev-3|tablet|REASON: chunk detail not found.");
		assertEquals(expected, failures());
		assertFalse(output.contains("Check file exist") || output.contains("File exists."));
		assertEquals(0, finished.countDocuments(Filters.eq("deviceUUID", "stale")));
	}

	@Test
	void clientDedupReportCoversSelectedUserEntriesNotYetFinished() throws Exception {
		seedReport("USER");
		MongoCollection<Document> finished = db.getCollection("ROGUE_DBO_CLEANUP_FINISHED_DEVICES");
		finished.insertOne(new Document("deviceUUID", "dev-2").append("timestamp", 0L));

		runThreaded(ClientDedupMissingChunkFinder.class, "[dev-1, dev-2]", false, false, finished, 1);

		assertEquals(REPORT_FAILURES, failures());
		assertTrue(output.contains("total device size is....1"));
		// Two records: dev-2's seeded one and dev-1's new one.
		assertEquals(2, finished.countDocuments());
	}

	@Test
	void clientDedupChecksFilesPastTheFirstPageOfAFolder() throws Exception {
		db.getCollection("USER").insertOne(new Document("deviceUUID", "dev-7").append("deviceName", "big")
				.append("destCollection", "BACKUP_carol"));
		folder("carol", "dev-7", "", "big");
		chunk("md5-direct", "p", "direct.chunk", null, 1, "p/direct.chunk");
		List<Document> files = new ArrayList<>();
		// Two hundred passing files come ahead of one failing file, so last.txt is reported only
		// if the program reads past its first batch of a folder's files.
		for (int i = 0; i < 200; i++) {
			files.add(file("carol", "dev-7", "big", "f" + i + ".txt", 1, "md5-direct"));
		}
		files.add(file("carol", "dev-7", "big", "last.txt", 1, "md5-none"));
		db.getCollection("BACKUP_carol").insertMany(files);
		MongoCollection<Document> finished = db.getCollection("ROGUE_DBO_CLEANUP_FINISHED_DEVICES");

		runThreaded(ClientDedupMissingChunkFinder.class, "", false, true, finished, 1);

		assertEquals(Set.of("|big|last.txt|carol|dev-7|big|REASON: chunk detail not found."), failures());
	}

	// dev-1 holds every kind of file and chunk (e.txt has no chunkFiles field); dev-2 and dev-3 one file each
	// whose chunk detail is missing.
	private void seedReport(String devicesCollection) throws Exception {
		// Each device gets a docs folder at its root; dev-2 and dev-3 also get one f.txt whose
		// chunk has no detail.
		for (String[] device : new String[][] { { "dev-1", "laptop", "alice" }, { "dev-2", "desktop", "bob" },
				{ "dev-3", "tablet", "carol" } }) {
			db.getCollection(devicesCollection).insertOne(new Document("deviceUUID", device[0])
					.append("deviceName", device[1]).append("destCollection", "BACKUP_" + device[2]));
			folder(device[2], device[0], "", "docs");
			if (!device[0].equals("dev-1")) {
				db.getCollection("BACKUP_" + device[2]).insertOne(file(device[2], device[0], "docs", "f.txt", 1, "md5-none"));
			}
		}
		// A folder's path is its devicePath plus its fileName, so this folder is docs/tax, where
		// c.txt and d.txt sit.
		folder("alice", "dev-1", "docs", "tax");
		// Chunk cases that pass: md5-direct is at cloudStoragePath/cloudChunkName; md5-one has no
		// cloudStoragePath and is at 1/one.chunk; md5-enc is stored under its encodedName; md5-pre
		// is stored under its md5 plus ".0001".
		chunk("md5-direct", "p", "direct.chunk", null, 1, "p/direct.chunk");
		chunk("md5-one", null, "one.chunk", null, 1, "1/one.chunk");
		chunk("md5-enc", "p", "x.chunk", "enc.chunk", 1, "p/enc.chunk");
		chunk("md5-pre", "p", "y.chunk", null, 1, "p/md5-pre.0001");
		// Cases that fail: md5-gone has no stored file (h.txt gives "File not exists."), and
		// md5-zero has refCount 0 (g.txt gives "chunk detail not found.").
		chunk("md5-gone", "p", "gone.chunk", null, 1, null);
		chunk("md5-zero", "p", "zero.chunk", null, 0, "p/zero.chunk");
		// v.txt has two versions: the older one (time 1) points to md5-none and the newer one
		// (time 2) to md5-direct. v.txt is absent from REPORT_FAILURES, so only the latest version
		// is judged.
		db.getCollection("BACKUP_alice").insertMany(List.of(file("alice", "dev-1", "docs", "a.txt", 1, "md5-direct"),
				file("alice", "dev-1", "docs", "b.txt", 1, "md5-one"),
				file("alice", "dev-1", "docs/tax", "c.txt", 1, "md5-enc"),
				file("alice", "dev-1", "docs/tax", "d.txt", 1, "md5-pre"),
				file("alice", "dev-1", "docs", "e.txt", 1),
				file("alice", "dev-1", "docs", "f.txt", 1, "md5-none"),
				file("alice", "dev-1", "docs", "g.txt", 1, "md5-zero"),
				file("alice", "dev-1", "docs", "h.txt", 1, "md5-gone"),
				file("alice", "dev-1", "docs", "v.txt", 1, "md5-none"),
				file("alice", "dev-1", "docs", "v.txt", 2, "md5-direct")));
	}

	/**
	 * Folder records carry no userName, unlike the records built by file().
	 */
	private void folder(String user, String deviceUUID, String devicePath, String name) {
		db.getCollection("BACKUP_" + user).insertOne(new Document("deviceUUID", deviceUUID)
				.append("devicePath", devicePath).append("fileName", name).append("folder", true).append("present", true));
	}

	/**
	 * With no md5s the chunkFiles field is left out entirely rather than set to an empty list,
	 * which is the case e.txt needs.
	 */
	private static Document file(String user, String deviceUUID, String devicePath, String name, long time, String... md5s) {
		Document file = new Document("deviceUUID", deviceUUID).append("userName", user).append("devicePath", devicePath)
				.append("fileName", name).append("folder", false).append("present", true).append("storagePlace", "CLOUD")
				.append("lastServerModifiedTime", time).append("size", 10L);
		return md5s.length == 0 ? file
				: file.append("chunkFiles", Arrays.stream(md5s).map(md5 -> new Document("md5", md5)).collect(Collectors.toList()));
	}

	// A chunk detail in the collection that the programs compute for its md5, and its file under container c1.
	private void chunk(String md5, String cloudStoragePath, String chunkName, String encodedName, int refCount,
			String storedAs) throws Exception {
		// The collection suffix is the absolute value of the byte-array hash modulo 101, so it
		// lies between 0 and 100; a hash of -37 gives -37 % 101 = -37, and abs turns it into 37.
		db.getCollection("CHUNK_DETAIL_" + Math.abs(Arrays.hashCode(md5.getBytes()) % 101)).insertOne(new Document("md5", md5)
				.append("containerName", "c1").append("cloudStoragePath", cloudStoragePath).append("cloudChunkName", chunkName)
				.append("encodedName", encodedName).append("refCount", refCount));
		if (storedAs != null) {
			// An empty file at <dir>/backup/c1/<storedAs>; c1 matches the containerName above, and
			// dir is the baseStoragePath.
			Path stored = dir.resolve("backup/c1/" + storedAs);
			Files.createDirectories(stored.getParent());
			Files.write(stored, new byte[0]);
		}
	}

	private Set<String> failures() {
		// Index 6 holds the first '|', so searching from 7 finds the '|' after the thread name,
		// and the substring starts there; "@PVN@ |t1|docs|e.txt|..." becomes "|docs|e.txt|...".
		// Collecting into a set collapses repeated lines.
		return output.lines().filter(line -> line.startsWith("@PVN@ |") && !line.endsWith("File exists."))
				.map(line -> line.substring(line.indexOf('|', 7))).collect(Collectors.toSet());
	}

	// The threaded programs never exit: they are stopped once every expected device is recorded as finished.
	private void runThreaded(Class<?> program, String selection, boolean startOver, boolean brevity,
			MongoCollection<Document> finished, int devices) throws Exception {
		// Only records with a timestamp above 0 are counted, so records seeded with timestamp 0
		// never satisfy the condition.
		run(program, "127.0.0.1", selection, startOver, brevity,
				() -> finished.countDocuments(Filters.gt("timestamp", 0L)) == devices);
	}

	private int run(Class<?> program, String mongoIP, String selection, boolean startOver, boolean brevity,
			BooleanSupplier finished) throws Exception {
		Files.writeString(dir.resolve("test.properties"), "mongoIP=" + mongoIP + "\nmongoPort="
				+ server.getLocalAddress().getPort() + "\nthread=2\ndeviceUUID=" + selection + "\nuserName=" + selection
				+ "\nbaseStoragePath=" + dir + "\nstartOver=" + startOver + "\nbrevity=" + brevity + "\n");
		// The child uses the same java and classpath. Its console output goes to console.txt,
		// while the assertions read serverOutput.txt from the working directory.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), program.getName(), "test.properties").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile()).start();
		long deadline = System.currentTimeMillis() + 60_000;
		while (process.isAlive() && !finished.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
		}
		// The child is killed even if it has already exited, and waitFor makes exitValue
		// available. A killed child's exit code is discarded by runThreaded.
		process.destroyForcibly().waitFor();
		// Throws if the program never created serverOutput.txt.
		output = Files.readString(dir.resolve("serverOutput.txt"));
		return process.exitValue();
	}
}
