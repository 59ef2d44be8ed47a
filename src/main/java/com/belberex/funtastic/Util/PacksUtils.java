/*
 * Keeps the catalogue of content packs: parseGroupsJson reads groups.json from the app's files
 * directory into AppSettings.cats (ordered list) and AppSettings.catsHash (keyed by groupID),
 * marking each pack purchased from SharedPreferences. Paid content lives under
 * AppSettings.dataRoot in a directory named "v"+version+"_"+groupID, which the delete,
 * completeness and paid-image lookups each rebuild the same way. encryptPack turns PNGs into
 * encrypted files without extension, and getImage reads those back through MiscUtils.decryptBitmap
 * after first trying plain PNGs in the bundled assets. Purchases are booleans under "buy"+groupID;
 * setAllIsBuy needs parseGroupsJson to have filled AppSettings.cats first.
 */
package com.belberex.funtastic.Util;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;

import com.belberex.funtastic.AppSettings;
import com.belberex.funtastic.model.Pack;
import com.belberex.funtastic.model.PackInfo;
import com.zenrodor.MyLog;
import com.zenrodor.util.MiscUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class PacksUtils {


  //========================================================================================================
  // Encrypt pack
  //========================================================================================================

	/**
	 * Returns false if a file could not be converted, so the caller knows the pack is incomplete.
	 */
	public static boolean encryptPack(String dir, PackUtilsListener listener){

        // The directory is taken relative to AppSettings.dataRoot; if it does not exist nothing is
        // converted and the result is true.
        File file=new File(AppSettings.dataRoot, dir);
        MyLog.d(MyLog.logName, "ENCRYPT DIR:"+file.getAbsolutePath() + "/");
        if(file.exists()){
            try {
                File [] files=file.listFiles();
                int total=0;
                for(File f: files){
                    // Matches any name containing ".png", and entries that are directories are
                    // skipped.
                    if(!f.isDirectory() && f.getName().contains(".png")){
                        MyLog.d(MyLog.logName, "ENCRYPT FILE: "+f.getName());
                        FileInputStream fis = new FileInputStream(f);

                        String name = f.getName();
                        // Drops the last four characters, so "cat.png" is written as an encrypted
                        // file named "cat" in the same directory.
                        name = name.substring(0,name.length()-4);
                        FileOutputStream fos = new FileOutputStream(new File(file, name));

                        MiscUtils.encrypt(fis,fos);
                        // The source PNG is removed once encrypted, leaving only the
                        // extension-less copy that getImage later decrypts.
                        f.delete();
                        // Progress is divided by the count of every entry in the directory,
                        // skipped ones included, so it tops out at 50; e.g. 4 entries holding 2
                        // PNGs report 12 and then 25 in integer arithmetic.
                        if(listener!=null)
	                        listener.encryptPackProgress((++total*50)/files.length);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends the loop; PNGs handled before it stay encrypted and deleted.
                return false;
            }
        }
        return true;
    }

	//========================================================================================================
	// TXT to String
	//========================================================================================================

	public static String convertStreamToString(InputStream is) throws Exception {
		// Reads with the platform default charset; each line, the last one included, is
		// re-terminated with "\n", so "\r\n" endings become "\n" and an empty stream yields "".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Throws if the file cannot be opened or read, and in that case the stream is not closed here.
	 */
	public static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}


  //========================================================================================================
  // Init data structures of packs (groups.json)
  //========================================================================================================

	public static void parseGroupsJson(SharedPreferences prefs) {
		// Language code of the device locale in upper case, with "PT" mapped to the key "BR".
		String lang = Locale.getDefault().getLanguage().toUpperCase();
		lang = lang.toUpperCase();
		if("PT".equals(lang))
			lang="BR";
		// Decided once, from the first group only: if its name map holds the language and
		// AppSettings.validLangs lists it, every group uses that language, otherwise every group
		// uses "EN".
		boolean useLang = false;
		boolean isCheck = false;
		ArrayList<Pack> catsTemp = new ArrayList<Pack>();
		HashMap<String, Pack> catsHashTemp = new HashMap<String, Pack>();
		try {
			File file=new File(AppSettings.context.getFilesDir(), "groups.json");
			JSONObject obj = (JSONObject) JSONValue.parse(PacksUtils.getStringFromFile(file.getAbsolutePath()));
			JSONArray all = (JSONArray) obj.get("elementsGroupsInfo");
			for (int i = 0; i < all.size(); i++) {
				Pack pack = new Pack();
				JSONObject node = (JSONObject) all.get(i);
				pack.groupID = (String) node.get("elementsGroupId");
				if (!isCheck) {
					JSONObject n = (JSONObject) node.get("elementsGroupName");
					if (n.containsKey(lang) && AppSettings.validLangs.containsKey(lang)) {
						useLang = true;
					}
					isCheck = true;
				}
				if (!useLang) {
					pack.displayName = (String) ((JSONObject) node.get("elementsGroupName")).get("EN");
				} else {
					// Localised names go through Html.fromHtml so markup and entities become plain
					// text; "EN" names are used as stored.
					pack.displayName = Html.fromHtml((String) ((JSONObject) node.get("elementsGroupName")).get(lang)).toString();
				}
				pack.freeUrl = (String) node.get("elementsGroupFreeUrl");
				pack.paidUrl = (String) node.get("elementsGroupUrl");
				// Numbers are stored as JSON strings and parsed here; a missing or non-numeric
				// value throws and abandons the whole parse.
				pack.version = Integer.parseInt((String) node.get("elementsGroupVersion"));
				pack.numElem = Integer.parseInt((String) node.get("elementPaidNum"));

				// Each entry describes one element of the pack; its baseName is the file that
				// packFilesComplete looks for.
				JSONArray inf = (JSONArray) node.get("elementsInfo");
				for (int j = 0; j < inf.size(); j++) {
					JSONObject img = (JSONObject) inf.get(j);
					PackInfo pinfo = new PackInfo();
					pinfo.baseName = (String) img.get("elementBaseName");
					pinfo.pointScale = Float.parseFloat((String) img.get("elementScale"));
					pinfo.pointX = Integer.parseInt((String) img.get("elementPointX"));
					pinfo.pointY = Integer.parseInt((String) img.get("elementPointY"));
					pinfo.version = Integer.parseInt((String) img.get("elementVersion"));
					pack.info.add(pinfo);
				}

				// Purchase state comes from the preference key "buy"+groupID, defaulting to not
				// bought.
				if (isPackBuy(pack.groupID, prefs)) {
					pack.isPurchased = true;
				}

				catsTemp.add(pack);
				catsHashTemp.put(pack.groupID, pack);
			}
			// The shared collections are swapped only after every group parsed, so any failure
			// (missing file, bad JSON, wrong type) leaves the previous ones in place. A repeated
			// groupID appears twice in cats while catsHash keeps the later pack.
			AppSettings.cats = catsTemp;
			AppSettings.catsHash = catsHashTemp;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

  //========================================================================================================
  // Delete the content from paid pack (group)
  //========================================================================================================

	public static void deletePaidPackFiles(Pack pack){
		// Directory name example: version 3 and groupID "animals" give "v3_animals" under
		// dataRoot.
		File f= new File(AppSettings.dataRoot, "v"+pack.version+"_"+pack.groupID+"/" );
		MiscUtils.deleteRecursive(f);
	}

  //========================================================================================================
  // Check all icons exists in a pack
  //========================================================================================================

	public static boolean packFilesComplete(Pack pack){
		// True when every element's baseName exists in the pack directory; the scan stops at the
		// first missing file, and a pack with no elements counts as complete.
		boolean complete=true;
		for(PackInfo info: pack.info){
			File f= new File(AppSettings.dataRoot, "v"+pack.version+"_"+pack.groupID+"/"+info.baseName);
			if(!f.exists()){complete=false;break;}
		}
		MyLog.d("########################","Pack "+pack.groupID+" complete? "+complete);
		return complete;
	}

  //========================================================================================================
  // Check directory the paid pack
  //========================================================================================================

	public static boolean existsPaidPackDir(Pack pack){
		// A present directory is not enough: its files must also pass packFilesComplete, so a
		// partly downloaded pack reports false.
		File f= new File(AppSettings.dataRoot, "v"+pack.version+"_"+pack.groupID+"/" );
		if(f.exists()){
			MyLog.d(MyLog.logName,"EXISTS: v"+pack.version+"_"+pack.groupID+"/ ->"+f.exists());
			return packFilesComplete(pack);
		}else{
			return false;
		}
	}

	//================================================================================================
	// Create a thumb
	//================================================================================================

	public static Bitmap getThumbnail(String id, int version, String name, boolean isPurchased) {

		// Sources are tried in order: the asset id+"free/thumbnails/tn_"+name+".png", then the
		// same path under dataRoot with the version prefix, then, for purchased packs, the paid
		// directory; thumbnails are plain PNGs and null means none was found.
		Bitmap thumb=null;

		// ASSETS ########################################################

		try{
			InputStream fio=AppSettings.context.getAssets().open(id+"free/thumbnails/tn_"+name+".png");
			thumb= BitmapFactory.decodeStream(fio);
			fio.close();
		}catch (IOException e){}
		if (thumb == null) {
			File f = new File(AppSettings.dataRoot, "v" + version + "_" + id+ "free/thumbnails/tn_"+name+".png");
			if (f.exists())
				thumb = BitmapFactory.decodeFile(f.getAbsolutePath());
			else
				thumb = null;
		}

		// DOWNLOADED PAID PACKS #########################################

		if (isPurchased && thumb == null) {
			File f = new File(AppSettings.dataRoot, "v" + version + "_" + id + "/thumbnails/tn_"+name+".png");
			if (f.exists())
				thumb = BitmapFactory.decodeFile(f.getAbsolutePath());
			else
				thumb = null;
		}

		return thumb;
	}

	// GET THE BITMAP IMAGE ##############################################

	public static Bitmap getImage(String id, int version, String name, boolean isPurchased) {

		// Same order as getThumbnail, but only the asset holds a plain ".png"; the on-disk copies
		// are the extension-less encrypted files from encryptPack, decoded through
		// MiscUtils.decryptBitmap.
		Bitmap image=null;

		// ASSETS ########################################################

		try{
			InputStream fio=AppSettings.context.getAssets().open(id+"free/"+name+".png");
			image= BitmapFactory.decodeStream(fio);
			fio.close();
		}catch (IOException e){}
		if (image == null) {
			File f = new File(AppSettings.dataRoot, "v" + version + "_" + id+ "free/"+name);
			if (f.exists())
				image = MiscUtils.decryptBitmap(f);
			else
				image = null;
		}

		// DOWNLOADED PAID PACKS #########################################

		if (isPurchased && image == null) {
			File f = new File(AppSettings.dataRoot, "v" + version + "_" + id + "/"+name);
			if (f.exists())
				image = MiscUtils.decryptBitmap(f);
			else
				image = null;
		}

		return image;
	}

  //========================================================================================================
  // Is any pack purchased?
  //========================================================================================================

	public static boolean isAnyPackBuy(SharedPreferences prefs) {
		// Any key starting with "buy" counts, whatever boolean it stores.
		Boolean isBuy = false;
		for (String s : prefs.getAll().keySet()) {
			if (s.startsWith("buy")) {
				isBuy = true;
				break;
			}
		}
		return isBuy;
	}

	//========================================================================================================
	// Check if a pack was purchased
	//========================================================================================================

	public static boolean isPackBuy(String id, SharedPreferences prefs){
		return prefs.getBoolean("buy"+id,false);
	}

	//========================================================================================================
	// Sets pack bought
	//========================================================================================================

	public static void setPackIsBuy(String id, SharedPreferences prefs){

		// commit writes synchronously before returning.
		SharedPreferences.Editor edit=prefs.edit();
		edit.putBoolean("buy"+id, true);
		edit.commit();
	}

	//========================================================================================================
	// Sets all packs as bought
	//========================================================================================================

	public static void setAllIsBuy(SharedPreferences prefs){

		// Marks every pack currently in AppSettings.cats, in one commit.
		SharedPreferences.Editor edit=prefs.edit();
		for(Pack cat: AppSettings.cats) {
			edit.putBoolean("buy"+cat.groupID, true);
		}
		edit.commit();
	}

}
