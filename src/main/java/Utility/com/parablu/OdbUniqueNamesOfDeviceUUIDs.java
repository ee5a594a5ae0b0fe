/*
 * Reads every record in the DEVICE collection of a MongoDB database, whose host and port come from
 * the properties file named by the first argument, and rebuilds a collection that maps each device
 * UUID and user name to a short folder name. main first sends console output to serverOutput.txt,
 * then connects, drops the old mapping collection and inserts one mapping document per device.
 * getUniqueODUserFolder derives each folder name from the MD5 value of the UUID.
 */
package Utility.com.parablu;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.parablu.pcbd.domain.Device;

import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

/**
 * This utility script can be used to generate the unique ODB folder names for all device UUIDs.
 * 
 *param should be the mongo db location properties file.. Kindly provide the mongo Ip and port
 *
 */
public class OdbUniqueNamesOfDeviceUUIDs {

	public static void main(String[] args) throws ConfigurationException {

		// Start - To redirect all the output to serverOutput.txt
		try {
			System.out.println("##########started############");
			File file = new File("serverOutput.txt");
			// The file is deleted and recreated when it already exists, so each run starts with an
			// empty log.
			if (!file.exists()) {
				file.createNewFile();
			} else {
				file.delete();
				file.createNewFile();
			}

			PrintStream o = new PrintStream(file);

			// Assign o to output stream
			System.setOut(o);
		} catch (Exception e) {
			// If redirecting fails, the run carries on and prints to the original console.
			e.printStackTrace();
		}
		
		// End- Redirecting all the output to a text file

		System.out.println("This will be written to the text file");

         PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
		
		
		String mongoIP = ObjectUtils.toString(config.getProperty("mongoIP"));
		String mongoPort = ObjectUtils.toString(config.getProperty("mongoPort"));

		
		// Missing keys also end up here, because ObjectUtils.toString turns a null property into
		// an empty string.
		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
			System.out.println(
					"mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

	

			System.out.println("mongo IP:"+mongoIP);

			// Loading mongo details
			MongoClientURI uri = new MongoClientURI(
					"mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort  + "/parablu001");
			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");
			MongoCollection deviceColl = db.getCollection("DEVICE");
			MongoCollection folderNameMappingColl = db.getCollection("ODB_FOLDER_NAME_DEVICEUUID_MAPPING");

		FindIterable<Document> devices = deviceColl.find();
		System.out.println("DEvice list:");

		// The mapping is rebuilt from scratch on each run, so documents from an earlier run never
		// stay next to the new ones.
		folderNameMappingColl.drop();

		devices.forEach((Consumer<Document>) latestDevice -> {
			Device device = new Device();

			device.setDeviceUUID(latestDevice.getString("deviceUUID"));
			device.setDestCollection(latestDevice.getString("destCollection"));
			// A missing field gives null here.
			device.setDecoupled((Boolean) latestDevice.get("decoupled"));
			device.setDeviceName(latestDevice.getString("deviceName"));
			device.setBlocked((Boolean) latestDevice.get("blocked"));
			device.setUserName(latestDevice.getString("userName"));
			Document folderNameMapping = new Document();
			folderNameMapping.put("deviceUUID", device.getDeviceUUID());
			folderNameMapping.put("userName", device.getUserName());
			String uniqueName = getUniqueODUserFolder(device.getDeviceUUID());
			folderNameMapping.put("OdbFolderName", uniqueName);
			System.out.println("DEvice uuid:"+device.getDeviceUUID()+" Unique name:"+uniqueName);
			folderNameMappingColl.insertOne(folderNameMapping);
		});
		System.out.println("Script finished.....");
		System.exit(0);

	}

	// Generating unique folder for each Device UUID
	private static String getUniqueODUserFolder(String deviceUUID) {
		// A null or empty UUID skips hashing and yields an empty folder name, which is still
		// stored in the mapping.
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			// Reads the first eight bytes of the string's default-charset encoding as one
			// big-endian long, so the value can be negative.
			Long l = ByteBuffer.wrap(md5Val.getBytes()).getLong();
			// Radix 36 uses digits and lowercase letters, and a negative value keeps a leading
			// minus sign.
			convertedString = Long.toString(l, Character.MAX_RADIX);
		}

		return convertedString;
	}
}
