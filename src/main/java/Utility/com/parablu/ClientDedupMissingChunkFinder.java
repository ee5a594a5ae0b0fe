/*
 * Finds backed-up files whose stored chunks are missing from disk, for every device in the USER
 * collection or only those whose deviceUUID is listed in the properties file, and writes one
 * "@PVN@" line per finding to serverOutput.txt. main loads the devices into the shared static
 * devList, starts a one-second timer task and submits one scan job per thread to a fixed pool
 * wrapped in a completion service. Each time the timer task takes a finished job, it records that
 * device in ROGUE_DBO_CLEANUP_FINISHED_DEVICES and submits the next device, so no more than the
 * configured thread count of scans run at once. A scan reads the device's present folders, then
 * the CLOUD files in each folder, keeps the newest version of each file, looks up each chunk MD5
 * in one of the hashed CHUNK_DETAIL collections and checks that the chunk file exists under
 * baseStoragePath.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Device;

import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.util.CollectionUtils;

/**
 * All state used across threads is static, so one run of main drives one set of scans.
 */
public class ClientDedupMissingChunkFinder {
	private static int skipValue;
	private static TimerTask backupTimerTask;
	private static Timer timer;
	private static int count;
	int deviceuuidCount;
	private static int threads;
	private static int limit;
	private static String baseStoragePath;
	/**
	 * Holds the devices still to be scanned. main fills it before any job starts, and after that
	 * it is read and shrunk only through the synchronized getDeviceFromList.
	 */
	private static List<Device> devList = new ArrayList<Device>();
	/**
	 * When true, only the missing-chunk findings are printed; the per-path checks and "File
	 * exists" lines are suppressed.
	 */
	private static boolean brevity;
	public static void main(String[] args) throws ConfigurationException {
	 try{
	// Runs before output is redirected, so this line appears on the console. It prints the results
	// of the two helpers for fixed inputs.
	System.out.println(getChunkNewCollectionName("2442bfec619b75039c2852b6cf11b9c1")+"##########started############" +getUniqueODUserFolder("b!KqIIkTSMT0-9ji7q48ABkBernxLfUSJMjeZvCWSBMNroTeZJ_VSsRI3iX_cM5rmj"));
	 // all further output goes to serverOutput.txt
	 File f = new File("serverOutput.txt"); if(!f.exists()) { f.createNewFile(); } else { f.delete(); f.createNewFile(); } PrintStream o = new PrintStream(f); System.setOut(o);
      } catch(Exception e){
	 // If the file cannot be created or opened, System.out is left pointing at the console and the
	 // run goes on.
	 e.printStackTrace();
      }
	 System.out.println("This will be written to the text file");
	// args[0] is the properties file. Every key read below but mongoIP and mongoPort must be
	// present, since getProperty returns null for a missing key and toString then throws.
	PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
	// ObjectUtils.toString gives an empty string for a missing key, which is how the emptiness
	// check below catches an absent mongoIP or mongoPort.
	String mongoIP = ObjectUtils.toString(config.getProperty("mongoIP"));
	String mongoPort = ObjectUtils.toString(config.getProperty("mongoPort"));
	String thread = config.getProperty("thread").toString();
	String userName = config.getProperty("userName").toString();
	baseStoragePath = config.getProperty("baseStoragePath").toString();
	// Boolean.parseBoolean returns true only for "true" in any letter case, so a misspelt value
	// counts as false.
	boolean startOver =Boolean.parseBoolean(config.getProperty("startOver").toString());
	brevity =Boolean.parseBoolean(config.getProperty("brevity").toString());
	// A non-numeric thread value throws NumberFormatException here. A value of zero or below makes
	// newFixedThreadPool throw later.
	int threadCount = Integer.parseInt(thread); 
	
	if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
		System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
		// An unchecked exception ends main here, before any connection is attempted.
		throw new ArrayIndexOutOfBoundsException();
	}
	System.out.println("mongo IP:" + mongoIP);
	// The database name is part of the URI, so uri.getDatabase() below returns it.
	MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
	MongoClient client = new MongoClient(uri);
	MongoDatabase db = client.getDatabase(uri.getDatabase());
	System.out.println("connectivity success  ");
	MongoCollection userColl = db.getCollection("USER");
	 MongoCollection latestDeviceBkpInfoColl = db.getCollection("ROGUE_DBO_CLEANUP_FINISHED_DEVICES");
	 MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
	 FindIterable<Document> devices = null;
	 // An empty userName selects every USER document. Otherwise the value is parsed as a list of
	 // device UUIDs.
	 if (StringUtils.isEmpty(userName)){
		 devices = userColl.find();
	 }
	 else{
		 BasicDBObject inQuery = new BasicDBObject();
		 // Accepts a bracketed, comma-separated list: "[ d1 , d2 ]" becomes "d1 , d2", then the
		 // split and per-item trim give ["d1","d2"].
		 userName = userName.replace("[", "");
		 userName = userName.replace("]", "");
		 userName = userName.trim();
		 List<String> list = Arrays.asList(userName.split(","));
		 list.replaceAll(String::trim);
		 System.out.println(userName +" Device list size:" + list.size());
		 System.out.println("Device list size:" + list.toString());
		 // The listed values are matched against deviceUUID, not against a user name field.
		 inQuery.append("deviceUUID", new BasicDBObject("$in", list));
		 System.out.println("inQuery:" + inQuery.toString());
		 devices = userColl.find(inQuery);

	 }
	 System.out.println("DEvice list:");
	 // With startOver, the finished-devices record is wiped before any job runs. Otherwise
	 // devices already recorded there are skipped.
	 if(startOver){
		 latestDeviceBkpInfoColl.drop();
	 }
	 // Builds a Device from each selected USER document. This runs on the main thread before the
	 // pool and the timer start, so the list needs no locking yet.
	 devices.forEach((Consumer<Document>) latestDevice -> {
		 Device device = new Device();
		 device.setDeviceUUID(latestDevice.getString("deviceUUID"));
		 device.setDestCollection(latestDevice.getString("destCollection"));
		 device.setDecoupled((Boolean)latestDevice.get("decoupled"));
		 device.setDeviceName(latestDevice.getString("deviceName"));
		 device.setBlocked((Boolean) latestDevice.get("blocked"));
		 if (!startOver) {
			 BasicDBObject andQuery1 = new BasicDBObject();
			 List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
			 whereQuery1.add(new BasicDBObject("deviceUUID", device.getDeviceUUID()));
			 // An $and holding a single condition matches the same documents as a plain deviceUUID
			 // equality.
			 andQuery1.put("$and", whereQuery1);
 		 
 		 
 		
      
       // A device that already has a finished record is left out of this run.
       if (latestDeviceBkpInfoColl.find(andQuery1).first() == null)
       devList.add(device);

    } else{
    	devList.add(device);
    }

	 });
	 System.out.println("Converting device Db object to list of  device ...");
	
	System.out.println("total device size is...."+ devList.size());
	// The pool size caps how many device scans run at the same time.
	ExecutorService executor = Executors.newFixedThreadPool(threadCount);
	CompletionService<Device> pool = new ExecutorCompletionService<Device>(executor);
	// The timer is started before the first jobs are submitted. Its first run waits one second and
	// then blocks in take until some job completes.
	checkThreadStatusAndStartUpdate(db,latestDeviceBkpInfoColl,deviceBkpOverviewColl,pool);
	// Submits the first batch of one device per thread. If there are fewer devices than threads,
	// the extra calls find the list empty and submit nothing.
	for (int i=0; i<threadCount; i++)
	{
	
			System.out.println("Creating thread for first time>>>>>>>>> i value::");
			callUpdateDBEntries(db,latestDeviceBkpInfoColl,deviceBkpOverviewColl,pool);
		
	}
	}
	 private static String convertStringTOBase64(String name) {
		 String base64EncodeString=null;
			if (name != null) {
				byte[] bytes = DigestUtils.md5(name);
				byte[] bytesEncoded = Base64.encodeBase64(bytes);
				base64EncodeString=new String(bytesEncoded);
				base64EncodeString=base64EncodeString.substring(0,base64EncodeString.length() - 2);
				System.out.println("ecncoded value for given string is "+ base64EncodeString);
			}
			 return base64EncodeString;
	 }
	/**
	 * Returns an empty string for a null or empty deviceUUID.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
		   String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
		  // first 8 bytes of the MD5 text, rendered in base 36
		  Long l = ByteBuffer.wrap(md5Val.getBytes()).getLong();
		   // Long.toString keeps the sign, so a read value with its high bit set gives a result
		   // that starts with "-".
		   convertedString = Long.toString(l, Character.MAX_RADIX);
		}
	   return convertedString;
	}
	
	/**
	 * Synchronized on the class, so the main thread and the timer thread can never take the same
	 * device. Returns null once the list is empty.
	 */
	private static synchronized Device getDeviceFromList(){
		Device dev= null;
		try{
		if(!CollectionUtils.isEmpty(devList)&& devList.get(0)!=null){
			dev =devList.get(0);
		 System.out.println(".............."+dev.getDeviceUUID());
		 // Removes the first element equal to dev, which is the element just read from index 0.
		 // For [A,B] this returns A and leaves [B].
		 devList.remove(dev);
		 }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return dev;
	 }
		/**
		 * Creates the timer and its task only once. A second call with a task already in place
		 * schedules nothing.
		 */
		private static void checkThreadStatusAndStartUpdate(MongoDatabase db,MongoCollection latestDeviceBkpInfoColl,MongoCollection deviceBkpOverviewColl,
				CompletionService<Device> pool) {
			
			if (timer == null) {
				timer = new Timer();
			}
			if (backupTimerTask == null) {
				// every second: wait for a finished device, record it and start the next one
				backupTimerTask = new TimerTask() {

					@Override
					public void run() {
						try {
							// take blocks the single timer thread until a job finishes. Because
							// Timer.schedule uses a fixed delay, the next run starts one second
							// after this one returns.
							Future<Device> future = pool.take();
							
							// A future returned by take has already completed, so this check
							// always passes.
							if (future.isDone()) {
								// The result is the Device passed to submit. The job catches its
								// own exceptions, so a scan that failed partway is also recorded
								// here as finished.
								Device device=  future.get();
								System.out.println("Update finished for device..."+ device.getDeviceUUID());
								BasicDBObject andQuery1 = new BasicDBObject();
								List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
								whereQuery1.add(new BasicDBObject("deviceUUID", device.getDeviceUUID()));
								andQuery1.put("$and", whereQuery1);
								Document latestDeviceBkpInfo=(Document) latestDeviceBkpInfoColl.find(andQuery1).first();
								// There is one record per device. It is inserted on the device's
								// first finish; if one already exists, only its timestamp and name
								// are refreshed.
								if(latestDeviceBkpInfo==null){
									Document latestBkpOverviewInfo= new Document();
									latestBkpOverviewInfo.put("deviceUUID", device.getDeviceUUID());
									latestBkpOverviewInfo.put("timestamp", System.currentTimeMillis()); 
									latestBkpOverviewInfo.put("deviceName", device.getDeviceName()); 
									latestDeviceBkpInfoColl.insertOne(latestBkpOverviewInfo);
									
								}
								else {
									BasicDBObject updateFields = new BasicDBObject();
									BasicDBObject updateQuery = new BasicDBObject();
									updateFields.put("deviceUUID",device.getDeviceUUID());
									updateFields.put("timestamp",System.currentTimeMillis());
									updateFields.put("deviceName",device.getDeviceName());
									updateQuery.append("$set", updateFields);
									 latestDeviceBkpInfoColl.updateOne(andQuery1,updateQuery);
								}
								
								
								System.out.println(Thread.currentThread().getName() + " future is done........");
							    // Replacing each finished job with exactly one new one keeps the
							    // number of jobs in flight at or below the thread count.
							    callUpdateDBEntries(db,latestDeviceBkpInfoColl,deviceBkpOverviewColl,pool);
							}

						} catch (Exception e) {
							e.printStackTrace();
							// A finish that could not be recorded still frees its slot for the next device.
							callUpdateDBEntries(db,latestDeviceBkpInfoColl,deviceBkpOverviewColl,pool);
						}
					}

				};
				// Runs every second after an initial one-second delay.
				timer.schedule(backupTimerTask, 1*1000, 1*1000);
			}
		}
		/**
		 * Does nothing once devList is empty, so repeated calls at the end of a run are harmless.
		 */
		private static void callUpdateDBEntries(MongoDatabase db,MongoCollection latestDeviceBkpInfoColl, MongoCollection deviceBkpOverviewColl,
				CompletionService<Device> pool) {
			Device device = getDeviceFromList();
			if (device != null) {
				// Exceptions are caught inside the job so that the future completes normally and
				// the timer can record the device and move on.
				Runnable deviceScanJob = () -> {
					try {
							updateLatestSize(db,latestDeviceBkpInfoColl, deviceBkpOverviewColl,device);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
				// submit with a result makes the future yield this same device when the job
				// completes.
				pool.submit(deviceScanJob, device);
			}
		}
		// keeps only the most recently modified image per devicePath/fileName
		private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages){
			List<BackUpImage> filteredBackUpImages =new ArrayList<BackUpImage>();
			// Groups by devicePath and then by fileName. The caller drops images with an empty
			// path or name before calling this method.
			Map<String, Map<String, List<BackUpImage>>>  map=backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
			
			for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
				// Sorting each group by descending lastServerModifiedTime and taking the first
				// keeps the newest one: for times 5 and 9 the image with 9 is kept. The order of
				// the returned list follows map iteration, not input order.
				entry.getValue().entrySet()
						.stream()
						.forEach(
								p -> filteredBackUpImages.add(p.getValue()
										.stream().sorted((o1, o2) -> o2.getLastServerModifiedTime().compareTo(o1.getLastServerModifiedTime()))
										.findFirst().get()));
			}
			return filteredBackUpImages;

			
		}
		/**
		 * Reads all present folders of one device into memory, then hands them to
		 * calculateSizeForPaths, which prints the findings.
		 */
		private static void updateLatestSize(MongoDatabase db,MongoCollection latestDeviceBkpInfoColl, MongoCollection deviceBkpOverviewColl,Device device){
		if(device==null){
		  System.out.println(Thread.currentThread().getName() + ".......Device is empty so return");
		  return;
		  }
			System.out.println(Thread.currentThread().getName() + "Satrted for device :" + device.getDeviceUUID() + " on "+System.currentTimeMillis());
			// Each device's backup records live in the collection named by its destCollection
			// field.
			MongoCollection bkpColl = db.getCollection(device.getDestCollection());
			String deviceUUID = device.getDeviceUUID();
			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery.add(new BasicDBObject("folder", true));
			whereQuery.add(new BasicDBObject("present", true));
			andQuery.put("$and", whereQuery);
			List<Document> allFoldersList = new ArrayList<Document>();
			int skip = 0;
			System.out.println(Thread.currentThread().getName() + " getting folders................");
			long latestFileSizes =0;
			while (true) {
				System.out.println("dest coll name:"+device.getDestCollection());
				// Pages through 200 documents at a time. Page n skips n*200, so pages 0, 1, 2
				// start at 0, 200, 400.
				FindIterable<Document> folders = bkpColl.find(andQuery).skip(skip * 200).limit(200);
				System.out.println("after getting folders:");
				// first() issues its own query, and an empty page ends the loop. Iterating the
				// same FindIterable below runs the query again.
				if (folders.first() == null) {
					break;
				}
				for (Document folder : folders) {
					
						allFoldersList.add(folder);
						
				
				}
				skip++;
			}
			System.out.println(Thread.currentThread().getName() + " getting folders list................"
					+ allFoldersList.size());
			latestFileSizes = calculateSizeForPaths(bkpColl, deviceUUID, allFoldersList, latestFileSizes, db, device.getDeviceName());
			allFoldersList = new ArrayList<Document>();
		
			System.out.println(Thread.currentThread().getName() + "Ended for device :" + device.getDeviceUUID() + " on "+System.currentTimeMillis());

		}
		/**
		 * Returns latestFileSizes plus the sizes of all newest CLOUD files checked; the findings
		 * themselves go only to standard output.
		 */
		private static long calculateSizeForPaths(MongoCollection bkpColl,	String deviceUUID, List<Document> allFoldersList, long latestFileSizes,
				MongoDatabase db, String deviceName) {

			
			for (Document folder : allFoldersList) {
				String folderName = "";
				// A folder with an empty devicePath is at the top level, so its own name is the
				// path. Otherwise devicePath "C:/Users" and fileName "Docs" give "C:/Users/Docs".
				if (StringUtils.isEmpty(folder.getString("devicePath"))) {
					folderName = folder.getString("fileName");
				} else {
					folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
				}
				BasicDBObject andQuery1 = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("devicePath", folderName));
				whereQuery.add(new BasicDBObject("folder", false));
				whereQuery.add(new BasicDBObject("present", true));
				whereQuery.add(new BasicDBObject("storagePlace", "CLOUD"));
				andQuery1.put("$and", whereQuery);
				int skip1 = 0;
				int count = 0;
				while (true) {
					// Selects only files held directly in this folder, since devicePath must equal
					// the folder path exactly, and only those stored in CLOUD.
					FindIterable<Document> files = bkpColl.find(andQuery1).skip(skip1 * 200).limit(200);
					if (files.first() == null) {
						break;
					}
			

					// The page number is advanced before the page is processed, so the next query
					// skips another 200.
					skip1++;
					List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
					for (Document document : files) {
						BackUpImage backUpImage = new BackUpImage();
						backUpImage.setDevicePath(document.getString("devicePath"));
						backUpImage.setFileName(document.getString("fileName"));
						backUpImage.setLastServerModifiedTime(document.getLong("lastServerModifiedTime"));
						backUpImage.setStoragePlace(document.getString("storagePlace"));
						backUpImage.setUserName(document.getString("userName"));
						backUpImage.setDeviceUUID(document.getString("deviceUUID"));
						// A document without chunkFiles gets an empty list, which is reported
						// below as having no chunk files.
						List<Document> chunkFilesDocs = document.get("chunkFiles", new ArrayList<Document>());
						List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
						chunkFilesDocs.forEach(doc -> {
							ChunkFile chunkFile = new ChunkFile();
							chunkFile.setMd5(doc.getString("md5"));
							chunkFile.setFileName(doc.getString("fileName"));
							chunkFile.setfSPath(doc.getString("fsPath"));
							chunkFile.setCloudStoragePath(doc.getString("cloudStoragePath"));
							chunkFiles.add(chunkFile);
						});
						backUpImage.setChunkFiles(chunkFiles);
						// Only images with both a path and a name are kept, which keeps null keys
						// out of the grouping in getFilteredBackupImageList.
						if (!StringUtils.isEmpty(backUpImage.getDevicePath())
								&& !StringUtils.isEmpty(backUpImage.getFileName())) {
							backUpImage.setSize(document.getLong("size"));
							allFilesList.add(backUpImage);
						}
					}
					// The newest-version filter works on one page at a time, so versions of the
					// same file that fall on different pages are each checked.
					List<BackUpImage> list = getFilteredBackupImageList(allFilesList);
					for (BackUpImage image : list) {
						count++;
						latestFileSizes = latestFileSizes + image.getSize();
						// The size is added before this check, so images without chunks still
						// count toward the total.
						if (CollectionUtils.isEmpty(image.getChunkFiles())) {
							System.out.println("@PVN@ |" + Thread.currentThread().getName() + "|"
									+ image.getDevicePath() + "|" + image.getFileName() + "|" + image.getUserName()
									+ "|" + image.getDeviceUUID() + "|" + deviceName
									+ "|REASON: bkpimage - chunk file not found.");
							continue;
						}
						// Every chunk of an image must be found. The first chunk that fails stops
						// the loop with one finding line for that image.
						for (ChunkFile chunkFile : image.getChunkFiles()) {
							BasicDBObject chunkQuery = new BasicDBObject();
							List<BasicDBObject> chunkWhereQuery = new ArrayList<BasicDBObject>();
							chunkWhereQuery.add(new BasicDBObject("md5", chunkFile.getMd5()));
							chunkQuery.put("$and", chunkWhereQuery);

							// The chunk's detail record is looked up only in the collection chosen
							// by hashing its MD5.
							MongoCollection chunkDetailColl = db
									.getCollection(getChunkNewCollectionName(chunkFile.getMd5()));
							FindIterable<Document> chunkDetailDocs = chunkDetailColl.find(chunkQuery);
							List<ChunkDetail> chunkDetailList = new ArrayList<ChunkDetail>();
							chunkDetailDocs.forEach((Consumer<Document>) ch -> {
								ChunkDetail chunkDetail = new ChunkDetail();
								chunkDetail.setCloudStoragePath(ch.getString("cloudStoragePath"));
								chunkDetail.setMd5(ch.getString("md5"));
								chunkDetail.setCloudChunkName(ch.getString("cloudChunkName"));
								chunkDetail.setContainerName(ch.getString("containerName"));
								chunkDetail.setRefCount(ch.getInteger("refCount"));
								chunkDetail.setUserName(ch.getString("userName"));
								chunkDetail.setEncodedName(ch.getString("encodedName"));
								chunkDetailList.add(chunkDetail);
							});
							// When several details have refCount above zero, the last one returned
							// by the cursor is the one used.
							ChunkDetail chunkDetail = null;
							if (!CollectionUtils.isEmpty(chunkDetailList)) {
								for (ChunkDetail detailFromDB : chunkDetailList) {
									if (detailFromDB.getRefCount() > 0) {
										chunkDetail = detailFromDB;
									}
								}
							}
							if (chunkDetail == null) {
								System.out.println("@PVN@ |" + Thread.currentThread().getName() + "|"
										+ image.getDevicePath() + "|" + image.getFileName() + "|" + image.getUserName()
										+ "|" + image.getDeviceUUID() + "|" + deviceName
										+ "|REASON: chunk detail not found.");
								// This ends the check of this image's remaining chunks and moves
								// on to the next image.
								break;
							}
							// Builds
							// baseStoragePath/backup/container[/cloudStoragePath]/cloudChunkName.
							// With base "/data", container "c1", an empty storage path and chunk
							// "x", this is "/data/backup/c1/x".
							String completeDownloadpath = baseStoragePath + "/backup" + "/"
									+ chunkDetail.getContainerName();
							if (!StringUtils.isEmpty(chunkDetail.getCloudStoragePath())) {
								completeDownloadpath = completeDownloadpath + "/" + chunkDetail.getCloudStoragePath();
							}

							String downloadFileName = completeDownloadpath + "/" + chunkDetail.getCloudChunkName();
							if(!brevity)
							System.out.println("Check file exist or not for:" + downloadFileName);
							File file = new File(downloadFileName);
							if (!file.exists()) {
								// fall back to the "1" subfolder, the encoded name and finally any file starting with the MD5
								if (StringUtils.isEmpty(chunkDetail.getCloudStoragePath())) {

									// Only when cloudStoragePath is empty. The example above
									// becomes "/data/backup/c1/1/x", and the later fallbacks then
									// search in "/data/backup/c1/1".
									completeDownloadpath = completeDownloadpath + "/" + "1";
									downloadFileName = completeDownloadpath + "/" + chunkDetail.getCloudChunkName();
									if(!brevity)
									System.out.println("Check file exist or not for after adding 1 manually:"
											+ downloadFileName);
									file = new File(downloadFileName);
								}

								// The encoded name is tried in the same directory as the last
								// attempt.
								if (!file.exists() && chunkDetail != null
										&& !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
									downloadFileName = completeDownloadpath + "/" + chunkDetail.getEncodedName();
									if(!brevity)
									System.out.println("Check file exist or not for after adding encoded name:"
											+ downloadFileName);
									file = new File(downloadFileName);
								}
								if (!file.exists()) {
									File dir = new File(completeDownloadpath);
									// dir.list returns null when the directory is missing, and
									// ArrayUtils.isNotEmpty treats null as empty. Only the first
									// matching name is used.
									String[] destFiles = dir.list(new PrefixFileFilter(chunkDetail.getMd5()));
									if(!brevity)
									System.out.println("Check file exist or not for after adding :" + downloadFileName);
									if (ArrayUtils.isNotEmpty(destFiles)) {
										file = new File(completeDownloadpath + "/" + destFiles[0]);
									}

								}
								// The chunk counts as missing only after the direct path, the "1"
								// subfolder, the encoded name and the MD5 prefix have all failed.
								if (!file.exists()) {

									System.out.println("@PVN@ |" + Thread.currentThread().getName() + "|"
											+ image.getDevicePath() + "|" + image.getFileName() + "|" + image.getUserName()
											+ "|" + image.getDeviceUUID() + "|" + deviceName + "|REASON: File not exists.");

									break;

								} else {
									if(!brevity){
									System.out.println("@PVN@ |" + Thread.currentThread().getName() + "|"
											+ image.getDevicePath() + "|" + image.getFileName() + "|" + image.getUserName()
											+ "|" + image.getDeviceUUID() + "|" + deviceName + "|REASON: File exists.");
									}
								}
								continue;
							} else {
								// Reached when the first path tried exists.
								if(!brevity){
								System.out.println("@PVN@ |" + Thread.currentThread().getName() + "|"
										+ image.getDevicePath() + "|" + image.getFileName() + "|" + image.getUserName()
										+ "|" + image.getDeviceUUID() + "|" + deviceName + "|REASON: File exists.");
								}
							}
						}
					}

				}
			}
			return latestFileSizes;
		}
		// chunk details are spread over 101 collections chosen by the hash of the MD5
		private static String getChunkNewCollectionName(String md5) {

			// Arrays.hashCode over the MD5 text's bytes gives the same result for the same string
			// on every run, so each MD5 always maps to the same collection.
			int hashCode = Arrays.hashCode(md5.getBytes());
			// Java's % keeps the dividend's sign, so the remainder is in -100..100 and abs brings
			// it to 0..100. A hash of -205 gives -3, then 3, so the name is CHUNK_DETAIL_3.
			int chunkDetailDest = Math.abs(hashCode % 101);
			return "CHUNK_DETAIL_" + chunkDetailDest;

		}
	
}
