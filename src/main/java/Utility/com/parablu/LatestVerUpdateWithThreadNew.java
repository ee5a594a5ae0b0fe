/*
 * Checks each selected device's backup records in MongoDB. For the latest version of every
 * cloud-stored file in each present folder, it adds up sizes and looks for that file's chunk files
 * on disk. It prints one pipe-separated line for each problem found. main reads a properties file,
 * selects the devices and fills devList, then starts a fixed thread pool in which each job handles
 * one device through updateLatestSize and calculateSizeForPaths. A Timer task takes each finished
 * job from the completion service, records its device in RECONCILE_FINISHED_DEVICES and submits
 * the next device from devList. Devices recorded there are skipped on a later run unless startOver
 * drops that collection first.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.springframework.util.CollectionUtils;

public class LatestVerUpdateWithThreadNew {
	  private static int skipValue;
	  /**
	   * backupTimerTask and timer are created at most once; the null checks in
	   * checkThreadStatusAndStartUpdate stop a second call from scheduling another task.
	   */
	  private static TimerTask backupTimerTask;
	  private static Timer timer;
	  private static int count;
	  int deviceuuidCount;
	  private static int threads;
	  private static int limit;
	  /**
	   * Root of the chunk store; chunk files are looked up under
	   * baseStoragePath/backup/<containerName>/...
	   */
	  private static String baseStoragePath;
	  /**
	   * Shared queue of devices still to process. main fills it before any job is submitted; after
	   * that, only getDeviceFromList removes from it, under the class lock.
	   */
	  private static List<Device> devList = new ArrayList<Device>();
	  /**
	   * When true, only problem lines are printed; path probes and "File exists" lines are left
	   * out.
	   */
	  private static boolean brevity;

	public static void main(String args[]) throws ConfigurationException{
try {
	System.out.println("##########started############");
	   // Any earlier serverOutput.txt is deleted and recreated, so each run starts with an empty
	   // file. After setOut, every System.out line goes to it, while printStackTrace still writes
	   // to System.err.
	   File file = new File("serverOutput.txt");
        if (!file.exists()) {
          file.createNewFile();
        } else {
          file.delete();
          file.createNewFile();
        }
        PrintStream o = new PrintStream(file);
        System.setOut(o);
}catch(Exception e) {
	e.printStackTrace();
}
		System.out.println("This will be written to the text file");
		  // args[0] must be the properties file path. Each key read below but mongoIP and mongoPort
		  // must exist, even if empty, or toString() throws.
		  PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
		  String mongoIP = ObjectUtils.toString(config.getProperty("mongoIP"));
		  String mongoPort = ObjectUtils.toString(config.getProperty("mongoPort"));
		  String thread = config.getProperty("thread").toString();
		  String deviceUUID = config.getProperty("deviceUUID").toString();
		  baseStoragePath =config.getProperty("baseStoragePath").toString();
		  // Boolean.parseBoolean gives true only for "true", in any letter case; any other text,
		  // including an empty value, gives false.
		  boolean startOver=Boolean.parseBoolean(config.getProperty("startOver").toString());
		  brevity = Boolean.parseBoolean(config.getProperty("brevity").toString());
		  // A thread value that is not an integer makes parseInt throw NumberFormatException
		  // before any connection is made.
		  int threadCount=Integer.parseInt(thread);
		  // ObjectUtils.toString turns a missing key into "", so this check catches both missing
		  // and blank values.
		  if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
			    System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			    // Throwing here aborts main before any connection is made.
			    throw new ArrayIndexOutOfBoundsException();
			   }
		  System.out.println(new StringBuilder("mongo IP:").append(mongoIP).toString());
		  MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@"+mongoIP+":"+mongoPort+"/parablu001");
	        MongoClient client = new MongoClient(uri);
	        // The database used is the one named at the end of the URI built above.
	        MongoDatabase db = client.getDatabase(uri.getDatabase());
	        System.out.println("connectivity success  ");
	        MongoCollection deviceColl = db.getCollection("DEVICE");
	        MongoCollection latestDeviceBkpInfoColl = db.getCollection("RECONCILE_FINISHED_DEVICES");
	        MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
	        FindIterable<Document> devices = null;
	        if(StringUtils.isEmpty(deviceUUID))
	        {
	        devices = deviceColl.find();
	        }
	        else
	        {
	        	// deviceUUID may be given as "[uuid1, uuid2, ...]"
	        	BasicDBObject inQuery = new BasicDBObject();
	        	// Example: "[ab, cd ]" becomes "ab, cd", which splits into "ab" and " cd";
	        	// trimming gives "ab" and "cd", and these are matched with $in.
	        	deviceUUID= deviceUUID.replace("[", "");
	        	deviceUUID=deviceUUID.replace("]", "");
	        	deviceUUID = deviceUUID.trim();
	        	 List<String> list=Arrays.asList(deviceUUID.split(","));
		        	 list.replaceAll(String::trim);
		        	 System.out.println(deviceUUID+" Device list size:"+list.size());
		        	 System.out.println(new StringBuilder("Device list size:").append(list.toString()).toString());
		        	 inQuery.append("deviceUUID", new BasicDBObject("$in",list));
              System.out.println(new StringBuilder("inQuery:").append(inQuery.toString()).toString());
              devices = deviceColl.find(inQuery);
	        }
	        System.out.println("DEvice list:");
	        if(startOver){
	        // Dropping the finished-devices collection makes every selected device eligible again
	        // in the loop below.
	        latestDeviceBkpInfoColl.drop();
	        }
		// Runs on the main thread before the pool exists, so adding to devList here needs no lock.
		devices.forEach((Consumer<Document>) latestDevice -> {
		Device device = new Device();
		device.setDeviceUUID(latestDevice.getString("deviceUUID"));
		device.setDestCollection(latestDevice.getString("destCollection"));
		device.setDecoupled((Boolean)latestDevice.get("decoupled"));
		device.setDeviceName(latestDevice.getString("deviceName"));
		device.setBlocked((Boolean)latestDevice.get("blocked"));
		if(!startOver) {
        BasicDBObject andQuery1 = new BasicDBObject();
        List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
        whereQuery1.add(new BasicDBObject("deviceUUID", device.getDeviceUUID()));
        andQuery1.put("$and", whereQuery1);
        // A device already recorded as finished is not processed again.
        if(latestDeviceBkpInfoColl.find(andQuery1).first()==null)
		devList.add(device);
		}
		else {
			devList.add(device);
		}
	});	
	 	System.out.println("Converting device Db object to list of  device ...");
	System.out.println(new StringBuilder("total device size is....").append(devList.size()).toString());
		// threadCount sets both the pool size and how many devices the loop below starts at once.
		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		  CompletionService<Device> pool = new ExecutorCompletionService<Device>(executor);
		  // The timer is started before the first jobs; its first run comes after one second and
		  // then waits in take() until a job finishes.
		  checkThreadStatusAndStartUpdate(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, pool);
		  // Each call submits one device. If there are fewer devices than threads, the extra calls
		  // find the list empty and submit nothing.
		  for (int i=0;i<threadCount;i++) {
			  System.out.println("Creating thread for first time>>>>>>>>> i value::");
		    callUpdateDBEntries(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, pool);
		  }
	}

	/**
	 * Removes and returns the head of devList, or null when it is empty. Being static
	 * synchronized, it locks on the class, so the main thread and the timer thread can never take
	 * the same device.
	 */
	private static synchronized Device getDeviceFromList() {
		  Device dev = null;
		  try {
		  if (!CollectionUtils.isEmpty(devList) && devList.get(0) != null) {
		   dev = devList.get(0);
		   System.out.println(new StringBuilder("..............").append(dev.getDeviceUUID()).toString());
		   devList.remove(dev);
		  }
		  }catch(Exception e) {
			  e.printStackTrace();
		  }
		  return dev;
		 }
		 
		 // Every second, waits for a finished device, records it as done and starts the next device.
		 private static void checkThreadStatusAndStartUpdate(MongoDatabase db,
		   MongoCollection latestDeviceBkpInfoColl,MongoCollection deviceBkpOverviewColl, CompletionService<Device> pool) {
		  // Timer runs its tasks on a single background thread, so only one completion is handled
		  // at a time.
		  if (timer == null) {
		   timer = new Timer();
		  }
		  if (backupTimerTask == null) {
		   backupTimerTask = new TimerTask() {
		    @Override
		    public void run() {
		     try {
		      // take() blocks the timer thread until some job finishes. With schedule's fixed
		      // delay, the next run starts one second after this run ends, so each run handles one
		      // finished device.
		      Future<Device> future = pool.take();
		      if (future.isDone()) {
		       Device device = future.get();
		       System.out.println(new StringBuilder("Update finished for device...").append(device.getDeviceUUID()).toString());
					BasicDBObject andQuery1 = new BasicDBObject();
					List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
					whereQuery1.add(new BasicDBObject("deviceUUID", device.getDeviceUUID()));
					andQuery1.put("$and", whereQuery1);
					// There is one record per deviceUUID. It is inserted the first time; if one
					// already exists, only timestamp and deviceName are refreshed.
					Document latestDeviceBkpInfo=  (Document)latestDeviceBkpInfoColl.find(andQuery1).first();
					// No record yet: a new one is inserted holding the device's UUID, the current
					// time in milliseconds and the device name.
					if(latestDeviceBkpInfo==null) {
						Document latestBkpOverviewInfo = new Document();
						latestBkpOverviewInfo.put("deviceUUID", device.getDeviceUUID());
						latestBkpOverviewInfo.put("timestamp", System.currentTimeMillis());
						latestBkpOverviewInfo.put("deviceName", device.getDeviceName());
						
						latestDeviceBkpInfoColl.insertOne(latestBkpOverviewInfo);

					}
					else {
					BasicDBObject updateFields = new BasicDBObject();
					BasicDBObject updateQuery = new BasicDBObject();
					updateFields.put("deviceUUID", device.getDeviceUUID());
					updateFields.put("timestamp", System.currentTimeMillis());
					updateFields.put("deviceName", device.getDeviceName());
					  
					  updateQuery.append("$set", updateFields);
					  // The filter matches on deviceUUID only, so the single existing record for
					  // that device is the one refreshed.
					  latestDeviceBkpInfoColl.updateOne(andQuery1, updateQuery);
					}
		       System.out.println(
		         new StringBuilder(
		           Thread.currentThread().getName()).append(" future is done........").toString());
		       // Replacing each finished device with the next one keeps the number of jobs in
		       // flight at threadCount until devList runs out.
		       callUpdateDBEntries(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, pool);
		      }
		     } catch (Exception e) {
		      e.printStackTrace();
		      // A finish that could not be recorded still frees its slot for the next device.
		      callUpdateDBEntries(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl, pool);
		     }
		    }
		   };
		   // The first run is 1000 ms after scheduling, and each later run is 1000 ms after the
		   // previous one ends.
		   timer.schedule(backupTimerTask, 1000, 1000);
		  }
		 }
		 
		 private static void callUpdateDBEntries(MongoDatabase db,
		   MongoCollection latestDeviceBkpInfoColl,MongoCollection deviceBkpOverviewColl, CompletionService<Device> pool) {
		  // A null device means the list is empty, and nothing is submitted.
		  Device device = getDeviceFromList();
		  if (device != null) {
		   Runnable deviceScanJob = () -> {
		    try {
		     updateLatestSize(db, latestDeviceBkpInfoColl, deviceBkpOverviewColl,device);
		    } catch (Exception e) {
		     e.printStackTrace();
		    }

		   };
		   // The job catches its own exceptions, so the future always completes with device. A
		   // device whose update threw is still recorded as finished by the timer task.
		   pool.submit(deviceScanJob, device);
		  }
		 }
		 
		 
		 
		 // Keeps only the most recently modified image per device path and file name.
		 private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
			  // Example: for images a/b + x.txt at times 100 and 250, and a/b + y.txt at 300, the
			  // result holds x.txt@250 and y.txt@300. Sorting newest first and taking findFirst
			  // picks the largest time. get() cannot fail, because groupingBy never builds an
			  // empty group. The output order follows map iteration, not the input order.
			  List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
			  Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getDevicePath, 
			       Collectors.groupingBy(BackUpImage::getFileName)));
			  for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			   entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages
			     .add(p.getValue().stream()
			       .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)
			         .reversed())
			       .findFirst().get()));
			  }
			  return filteredBackUpImages;
			 }
		 
		 private static void updateLatestSize(MongoDatabase db, MongoCollection latestDeviceBkpInfoColl,MongoCollection deviceBkpOverviewColl, Device device) {
		  // The pool always passes a device, so this only guards direct calls with null.
		  if (device == null) { 
		   System.out.println(new StringBuilder(Thread.currentThread().getName())
			    .append(".......Device is empty so return").toString());
			  return;
			 }
		  System.out.println(new StringBuilder(Thread.currentThread().getName())
			    .append(
			      "Satrted for device :").append(device.getDeviceUUID()).append(" on ").append(System.currentTimeMillis()).toString());
			  // Each device keeps its backup records in its own collection, named by
			  // destCollection.
			  MongoCollection bkpColl = db.getCollection(device.getDestCollection());
			  String deviceUUID =  device.getDeviceUUID();
			  BasicDBObject andQuery = new BasicDBObject();
		     List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		     whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		     whereQuery.add(new BasicDBObject("folder", true));
		     whereQuery.add(new BasicDBObject("present", true));
		     andQuery.put("$and", whereQuery);
		     List<Document> allFoldersList = new ArrayList<Document>();
		     int skip=0;
		     System.out.println(new StringBuilder(Thread.currentThread().getName()).append(" getting folders................").toString());
		     long latestFileSizes = 0l;
		     // collect all present folders of the device, 200 per page
		     while (true) {
		      System.out.println(new StringBuilder("dest coll name:").append(device.getDestCollection()).toString());
		      // Page n covers matches n*200 to n*200+199; for example, page 3 reads matches 600 to
		      // 799. The loop ends at the first empty page.
		      FindIterable<Document> folders = bkpColl.find(andQuery).skip(skip*200).limit(200);
		      System.out.println("after getting folders:");
		      // first() runs the query once to test whether the page is empty; the for loop then
		      // runs it again to read the page.
		      if(folders.first()==null) {
		    	  break;
		      }
		      for (Document document : folders) {
		    	  allFoldersList.add(document);
			 }
			  skip++;
			 }
		     System.out.println(new StringBuilder(Thread.currentThread().getName()).append(" getting folders list................").append(allFoldersList.size()).toString());
			  // The running total starts at 0, and every folder's latest file sizes are added to
			  // it.
			  latestFileSizes=calculateSizeForPaths(bkpColl, deviceUUID, allFoldersList,latestFileSizes,db,device.getDeviceName());
			  allFoldersList = new ArrayList<Document>();
			  System.out.println(new StringBuilder(Thread.currentThread().getName()).append("Ended for device :").append(device.getDeviceUUID()).append(" on ").append(System.currentTimeMillis()).toString());
			  return ;
			 }
		 
		 // Sums the sizes of the latest cloud files in the given folders and reports chunks missing from storage.
		 private static long calculateSizeForPaths (MongoCollection bkpColl, String deviceUUID, List<Document> allFoldersList, long latestFileSizes, MongoDatabase db,String deviceName){
				String folderName="";
				for(Document folder:allFoldersList) {
					// Example: devicePath "C:/data" and fileName "docs" give "C:/data/docs"; a
					// top-level folder with an empty devicePath gives "docs". A file belongs to a
					// folder when its devicePath equals this string.
					if(StringUtils.isEmpty(folder.getString("devicePath")))
					folderName=folder.getString("fileName");
					else	
					folderName=folder.getString("devicePath")+"/"+folder.getString("fileName");
				BasicDBObject andQuery1 = new BasicDBObject();
			     List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			     whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			     whereQuery.add(new BasicDBObject("devicePath", folderName));
			     whereQuery.add(new BasicDBObject("folder", false));
			     whereQuery.add(new BasicDBObject("present", true));
			     // Only files whose storagePlace is CLOUD are counted and checked.
			     whereQuery.add(new BasicDBObject("storagePlace", "CLOUD"));
			     andQuery1.put("$and", whereQuery);
			     int skip1 = 0;
			     // This local count hides the static field of the same name and counts the latest
			     // images whose sizes were added.
			     int count=0;
			     while (true) {
			      FindIterable<Document> fileInfoDocs = bkpColl.find(andQuery1).skip(skip1*200).limit(200);
			      if (fileInfoDocs.first() == null) {
			       break;
			      }
			      // skip1 is advanced here; the query above has already captured the offset for
			      // the current page.
			      skip1++;
				   // A new list is built for each page of 200, so the filter below compares
				   // versions only within the same page.
				   List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
				   int k=0;
				   for (Document document : fileInfoDocs) {
						k++;
						 BackUpImage backUpImage = new BackUpImage();
						 backUpImage.setDevicePath(document.getString("devicePath"));
						 backUpImage.setFileName(document.getString("fileName"));
						 backUpImage.setLastServerModifiedTime(document.getLong("lastServerModifiedTime"));
						 backUpImage.setStoragePlace(document.getString("storagePlace"));
						 backUpImage.setUserName(document.getString("userName"));
						 backUpImage.setDeviceUUID(document.getString("deviceUUID"));
						 // A file document without a chunkFiles array is reported below as having no
						 // chunk files.
						 List<Document>chunkFilesDocs=document.get("chunkFiles", new ArrayList<Document>());
						 List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
						 chunkFilesDocs.forEach(doc ->{
							 ChunkFile chunkFile = new ChunkFile();
							 chunkFile.setMd5(doc.getString("md5"));
							 chunkFile.setFileName(doc.getString("fileName"));
							 chunkFile.setfSPath(doc.getString("fsPath"));
							 chunkFile.setCloudStoragePath(doc.getString("cloudStoragePath"));
							 chunkFiles.add(chunkFile);
						 });
						 backUpImage.setChunkFiles(chunkFiles);
						 // Entries with an empty path or name are dropped before grouping, which
						 // keeps null keys out of groupingBy; groupingBy throws
						 // NullPointerException on a null key.
						 if(StringUtils.isEmpty(backUpImage.getDevicePath())||StringUtils.isEmpty(backUpImage.getFileName())) {
							continue; 
						 }
						 // size is read only for the entries that are kept.
						 backUpImage.setSize(document.getLong("size"));
						 
						 allFilesList.add(backUpImage);
					}
				    List<BackUpImage> list = getFilteredBackupImageList(allFilesList);
				   for(BackUpImage image:list) {
					   count++;
					   // The size is added before any chunk check, so a missing chunk does not
					   // lower the total.
					   latestFileSizes+=image.getSize();
					   
						if(CollectionUtils.isEmpty(image.getChunkFiles())) {
							// Problem lines start with @PVN@ and carry pipe-separated fields:
							// thread name, devicePath, fileName, userName, deviceUUID, device name
							// and reason. They are printed whatever the value of brevity.
							System.out.println(new StringBuilder("@PVN@ |").append(Thread.currentThread().getName())
								     .append("|").append(image.getDevicePath()).append("|").append(image.getFileName()).append("|")
								     .append(image.getUserName()).append("|").append(image.getDeviceUUID()).append("|").append(deviceName).append("|").append("REASON: bkpimage - chunk file not found.").toString());
							continue;
						}
						// Chunks are checked in order, and each problem ends the loop with break,
						// so an image gets at most one problem line.
						for(ChunkFile chunkFile : image.getChunkFiles()) {
							BasicDBObject chunkQuery = new BasicDBObject();
				    		List<BasicDBObject> chunkWhereQuery = new ArrayList<BasicDBObject>();
				    	    chunkWhereQuery.add(new BasicDBObject("md5", chunkFile.getMd5()));
				    	    chunkQuery.put("$and", chunkWhereQuery);
				    	    // The md5 alone chooses which CHUNK_DETAIL_ collection to search.
				    	    MongoCollection chunkDetailColl = db.getCollection(getChunkNewCollectionName(chunkFile.getMd5()));
				    	    FindIterable<Document> chunkDetailDocs=chunkDetailColl.find(chunkQuery);
					    	List<ChunkDetail> chunkDetailList = new ArrayList<ChunkDetail>();
			    	    	 chunkDetailDocs.forEach(( Consumer<Document>) chunkDetailDoc-> {
			    				 ChunkDetail chunkDetail = new ChunkDetail();
			    				 chunkDetail.setCloudStoragePath(chunkDetailDoc.getString("cloudStoragePath"));
			    				 chunkDetail.setMd5(chunkDetailDoc.getString("md5"));
			    				 chunkDetail.setCloudChunkName(chunkDetailDoc.getString("cloudChunkName"));
			    				 chunkDetail.setContainerName(chunkDetailDoc.getString("containerName"));
			    				 chunkDetail.setRefCount(chunkDetailDoc.getInteger("refCount"));
			    				 chunkDetail.setUserName(chunkDetailDoc.getString("userName"));
			    				 chunkDetail.setEncodedName(chunkDetailDoc.getString("encodedName"));
			    				 chunkDetailList.add(chunkDetail);
			    			 });
			    	    	 	ChunkDetail chunkDetail = null;
			    	    	 	if(!CollectionUtils.isEmpty(chunkDetailList)) {
			    	    	 		// The last detail with refCount above zero, in the order the
			    	    	 		// query returns them, is kept; details with refCount zero or
			    	    	 		// below are ignored.
			    	    	 		for(ChunkDetail detailFromDB:chunkDetailList) {
			    	    	 			if(detailFromDB.getRefCount()>0) {
			    	    	 				chunkDetail = detailFromDB;
			    	    	 			}
			    	    	 		}
			    	    	 	}
			    	    	 	
			    	    	 	if(chunkDetail==null) {
			    	    	 		System.out.println(new StringBuilder("@PVN@ |").append(Thread.currentThread().getName())
										     .append("|").append(image.getDevicePath()).append("|").append(image.getFileName()).append("|")
										     .append(image.getUserName()).append("|").append(image.getDeviceUUID()).append("|").append(deviceName).append("|").append("REASON: chunk detail not found.").toString());
			    	    	 		break;
			    	    	 	}
								// Example: baseStoragePath "/store", container "c1",
								// cloudStoragePath "p" and chunk name "n" give
								// "/store/backup/c1/p/n"; with an empty cloudStoragePath the
								// result is "/store/backup/c1/n".
								String completeDownloadpath  = new StringBuilder(baseStoragePath).append("/backup")
										.append("/").append(chunkDetail.getContainerName()).toString();
								if(!StringUtils.isEmpty(chunkDetail.getCloudStoragePath())) 
									completeDownloadpath  = new StringBuilder(completeDownloadpath)
										.append("/").append(chunkDetail.getCloudStoragePath()).toString();
									
								String downloadFileName = new StringBuilder(completeDownloadpath)
										.append("/").append(chunkDetail.getCloudChunkName()).toString();
								if(!brevity)
									System.out.println(new StringBuilder("Check file exist or not for:").append(downloadFileName).toString());
								File file = new File(downloadFileName);
								// fall back to the "1" subfolder, the encoded name, then any file starting with the md5
								if (!file.exists()) {
									// The "1" folder is tried only when cloudStoragePath is empty;
									// the example above then becomes "/store/backup/c1/1/n".
									if(StringUtils.isEmpty(chunkDetail.getCloudStoragePath())) {
										completeDownloadpath  = new StringBuilder(completeDownloadpath)
												.append("/").append("1").toString();
										downloadFileName = new StringBuilder(completeDownloadpath)
												.append("/").append(chunkDetail.getCloudChunkName()).toString();
										if(!brevity)
											System.out.println(new StringBuilder("Check file exist or not for after adding 1 manually:").append(downloadFileName).toString());
										file = new File(downloadFileName);
									}
									if(!file.exists()&&chunkDetail!=null&&!StringUtils.isEmpty(chunkDetail.getEncodedName())) {
										// The encoded name is looked up in completeDownloadpath,
										// which may by now end in "/1".
										downloadFileName = new StringBuilder(completeDownloadpath).append("/").append(chunkDetail.getEncodedName()).toString();
										if(!brevity)
											System.out.println(new StringBuilder("Check file exist or not for after adding encoded name:").append(downloadFileName).toString());
										file = new File(downloadFileName);
									}
									if(!file.exists()) {
										File dir = new File(completeDownloadpath);
	    								// File.list returns null when the directory is missing or
	    								// cannot be read, and ArrayUtils.isNotEmpty treats null as
	    								// empty. When several files match, the first name returned
	    								// is used, and File.list gives no fixed order.
	    								String[] destFiles = dir.list(new PrefixFileFilter(chunkDetail.getMd5()));
	    								if(!brevity)
	    									System.out.println(new StringBuilder("Check file exist or not for after adding :").append(downloadFileName).toString());
	    								if(ArrayUtils.isNotEmpty(destFiles))
	    									file = new File(new StringBuilder(completeDownloadpath).append("/").append(destFiles[0]).toString());
										}
									if(!file.exists()) {
	    								
		    								System.out.println(new StringBuilder("@PVN@ |").append(Thread.currentThread().getName())
												     .append("|").append(image.getDevicePath()).append("|").append(image.getFileName()).append("|")
												     .append(image.getUserName()).append("|").append(image.getDeviceUUID()).append("|").append(deviceName).append("|").append("REASON: File not exists.").toString());
		    	    	 						break;
		    							}
		    								// Reached when one of the fallback paths found the
		    								// file.
		    								if(!brevity)
		    									System.out.println(new StringBuilder("@PVN@ |").append(Thread.currentThread().getName())
													     .append("|").append(image.getDevicePath()).append("|").append(image.getFileName()).append("|")
													     .append(image.getUserName()).append("|").append(image.getDeviceUUID()).append("|").append(deviceName).append("|").append("REASON: File exists.").toString());
								}
								else {
									if(!brevity)
									System.out.println(new StringBuilder("@PVN@ |").append(Thread.currentThread().getName())
										     .append("|").append(image.getDevicePath()).append("|").append(image.getFileName()).append("|")
										     .append(image.getUserName()).append("|").append(image.getDeviceUUID()).append("|").append(deviceName).append("|").append("REASON: File exists.").toString());
								}
						}
				   }
				   
					   }
				}
				// The total covers every folder in allFoldersList, including images that had
				// problem lines.
				return latestFileSizes;
	  }
		 // Chunk details are spread over 101 collections by the hash of the md5.
		 private static String getChunkNewCollectionName(String md5 ) {
				// getBytes uses the platform default charset, so the bytes hashed follow that
				// charset.
				int hashCode = Arrays.hashCode(md5.getBytes());
				
				// A negative hash gives a negative remainder, and Math.abs maps it into 0 to 100.
				// Example: a hash of -205 gives -205 % 101 = -3, then 3, so the collection is
				// CHUNK_DETAIL_3.
				int chunkDetailDest = Math.abs(hashCode % 101);
				
				return new StringBuilder("CHUNK_DETAIL_").append(chunkDetailDest).toString();
			}

}
