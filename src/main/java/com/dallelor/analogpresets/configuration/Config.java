/*
 * Keeps the application's settings as a JSON document in flash/analogpresets.json and turns it
 * into static state that other code reads. loadConfiguration first migrates any settings left in
 * the registry under RegistryRoot into that file, then reads it and calls processConfiguration.
 * processConfiguration sets GlobalTransitionTime, rebuilds ConfiguredLevels from each
 * LevelSettings entry and writes the normalized JSON back. saveConfig replaces the document and
 * repeats the same processing. The getters read the Client section of the current document, so
 * loadConfiguration or saveConfig must have run before them.
 */
package com.dallelor.analogpresets.configuration;

import com.dallelor.analogpresets.AssemblyInfo;
import com.dallelor.analogpresets.FourTwentyTransition;
import com.dallelor.analogpresets.Level;
import com.dallelor.analogpresets.TenVoltTransition;
import com.dallelor.analogpresets.ThreeChannelLedTransition;
import com.dallelor.analogpresets.TriggerPointConfig;
import com.dallelor.janoslib.io.AppLog;
import com.dallelor.janoslib.utils.ObjectUtils;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Json;

public class Config
{
	/**
	 * Registry path holding settings in the older registry-based layout; any entries under it
	 * trigger migration.
	 */
	public static String                RegistryRoot = "AppData/AnalogPresets";
	private static Json                 _json;
	public static int                   GlobalTransitionTime;
	/**
	 * Maps each level's name to its Level; replaced by a new table on every processConfiguration
	 * call, so levels no longer in the JSON drop out.
	 */
	public static Hashtable             ConfiguredLevels = null;
	
	/**
	 * Loads the configuration from flash/analogpresets.json, upgrading any
	 * registry configuration first.
	 */
	public static void loadConfiguration()
	{
		// Failures anywhere, including an unreadable JSON file, are only logged, which can leave
		// _json and ConfiguredLevels as they were or only partly rebuilt.
		try
		{
			// If any registry structure exists in RegistryRoot, then we are 
			// upgrading from the old setup.
			String[] registryKeys = JANOS.getRegistryList(RegistryRoot);
			if (registryKeys.length > 0)
			{
				// Order matters: Level_ folders must be copied under LevelSettings before
				// upgradeConfig reads that subtree into the file.
				upgradeOldStaticLevelConfiguration();
				upgradeConfig(true);
			}

			long start = JANOS.uptimeMillis();
			_json = new Json(new File("flash/analogpresets.json"));
			long elapsed = JANOS.uptimeMillis() - start;
			System.out.println(" load json elapsed: " + elapsed);
			// processConfiguration also rewrites the file, so each load saves the normalized
			// document.
			processConfiguration();
		}
		catch (Exception ex)
		{
			AppLog.error("Error loading configuration", ex);
		}
	}
	
	public static Json getJson(){ return _json;}
	
	/**
	 * Within the old version of the app, static level configurations looked like
	 * this: AppData/AnalogPresets/Level_[levelName]/[setting name]
	 * 
	 * Copies any configuration that falls under Level_ parent nodes into the
	 * LevelSettings space and clears the old keys.
	 */
	private static void upgradeOldStaticLevelConfiguration()
	{
		// This flag makes the registry -s command run only once, and only if at least one Level_
		// folder exists.
		boolean upgradeNeeded = true;
		String[] oldRegistryFolders = JANOS.getRegistryList(RegistryRoot);
		System.out.println(oldRegistryFolders.length);
		for (int i = 0; i<oldRegistryFolders.length; i++)
		{
			// Entries ending in a slash are treated as folders, and only folders starting with
			// Level_ belong to the old layout.
			if (oldRegistryFolders[i].endsWith("/") && oldRegistryFolders[i].startsWith("Level_"))
			{
				if (upgradeNeeded)
				{
					JANOS.execute("registry -s", null, null, null, null, true);
				}
				upgradeNeeded = false;
				System.out.println("  " + oldRegistryFolders[i]);
				String f = RegistryRoot + "/" + oldRegistryFolders[i].substring(0, oldRegistryFolders[i].length() -1); 
				System.out.println("get list for " + f);
				String[] keys = JANOS.getRegistryList(f);
				System.out.println(keys.length);
				for (int j = 0; j < keys.length; j++)
				{
					String oldKey = f + "/" + keys[j];
					// Example: folder "Level_Day/" and key "Setting" copy
					// AppData/AnalogPresets/Level_Day/Setting to
					// AppData/AnalogPresets/LevelSettings/Level_Day/Setting, after which the old
					// key is set to an empty string.
					String newKey = RegistryRoot + "/LevelSettings/" + oldRegistryFolders[i] + keys[j];
					String oldValue = JANOS.getRegistryString(oldKey, "");
					System.out.println("  " + oldKey + " = " + oldValue + " -> " + newKey);
					JANOS.setRegistryString(newKey, oldValue);					
					System.out.println("  remove " + oldKey);
					JANOS.setRegistryString(oldKey, "");
				}
			}
		}
		
		// Remove the Levels Space from the registry.
		JANOS.setRegistryString(RegistryRoot + "/Levels", "");
	}
	
	/**
	 * Reads configuration from the registry.
	 */
	private static void upgradeConfig(boolean eraseRegistryKeys)
	{
		try
		{
			AppLog.info("Upgrading configuration from registry");
			Json json = new Json();
			// Values are copied as the strings read from the registry, an empty string when
			// absent; number parsing happens later in processConfiguration and the getters.
			json.put("GlobalTransitionTime", JANOS.getRegistryString(RegistryRoot + "/GlobalTransitionTime", ""));
			if (eraseRegistryKeys) JANOS.setRegistryString(RegistryRoot + "/GlobalTransitionTime", "");
			Json clientJson = new Json();
			clientJson.put("TcpServerPort", JANOS.getRegistryString(RegistryRoot + "/Client/TcpServerPort", ""));
			clientJson.put("TerminationString", JANOS.getRegistryString(RegistryRoot + "/Client/TerminationString", ""));
			if (eraseRegistryKeys) JANOS.setRegistryString(RegistryRoot + "/Client/TcpServerPort", "");
			if (eraseRegistryKeys) JANOS.setRegistryString(RegistryRoot + "/Client/TerminationString", "");
			json.put("Client", clientJson);
			
			String[] levelFolders = JANOS.getRegistryList(RegistryRoot + "/LevelSettings");
			Json[] levelsJson = new Json[levelFolders.length];
			for(int i=0; i<levelFolders.length; i++)
			{
				String levelName = levelFolders[i];
				if (levelName.endsWith("/")) levelName = levelName.substring(0, levelName.length()-1);
				System.out.println(levelName);
				Json levelJson = new Json();
				// Listing uses the folder name without its slash, while reads below append keys
				// directly to the slashed name; both address the same folder.
				String[] levelKeys = JANOS.getRegistryList(RegistryRoot + "/LevelSettings" + "/" + levelFolders[i].substring(0, levelFolders[i].length() - 1));
				levelJson.put("Name", levelName);
				for (int j=0; j<levelKeys.length; j++)
				{
					System.out.println("  " + levelKeys[j]);
					// Each registry key becomes a property of the level's JSON object under the
					// same name, beside Name.
					levelJson.put(levelKeys[j], JANOS.getRegistryString(RegistryRoot + "/LevelSettings" + "/" + levelFolders[i] + levelKeys[j], ""));
					if (eraseRegistryKeys) JANOS.setRegistryString(RegistryRoot + "/LevelSettings" + "/" + levelFolders[i] + levelKeys[j], "");
				}
				levelsJson[i] = levelJson;
			}
			
			json.put("LevelSettings", levelsJson);
			System.out.println(json);
			// The file is written only here; if an exception is thrown earlier, nothing is written
			// and loadConfiguration reads whatever file already exists.
			json.save(new File("flash/analogpresets.json"));
		}
		catch (Exception ex)
		{
			AppLog.error("Error upgrading configuration from the registry", ex);
		}
	}
	
	/**
	 * The passed document becomes the live one before saving; processConfiguration then rebuilds
	 * the levels from it and saves it a second time.
	 */
	public static void saveConfig(Json json) throws IOException
	{
		_json = json;

		long start = JANOS.uptimeMillis();
		json.save(new File("flash/analogpresets.json"));
		long elapsed = JANOS.uptimeMillis() - start;
		System.out.println(" save json elapsed: " + elapsed);
		
		processConfiguration();
	}
	
	private static void getDefaultGlobalTransitionTime()
	{
		System.out.print("Read default global transition time: ");
		// 5000 is the fallback given to ObjectUtils.getInt for an absent GlobalTransitionTime.
		GlobalTransitionTime = ObjectUtils.getInt(_json.get("GlobalTransitionTime"), 5000);
		System.out.println(String.valueOf(GlobalTransitionTime));
	}
	
	private static Json loadLevelSettings(Json levelSettingJson)
	{
		// A null array element is passed back unchanged, so the LevelSettings array keeps its
		// length.
		if (null == levelSettingJson) return null;

		System.out.println("Level Setting Json: " + levelSettingJson);
		String levelSettingName = ObjectUtils.getString(levelSettingJson.get("Name"),"");

		// Names migrated from registry folders can end in a slash; the trimmed name is written
		// back so the saved file and the ConfiguredLevels key match.
		if (levelSettingName.endsWith("/"))
		{
			levelSettingName = levelSettingName.substring(0, levelSettingName.length() - 1);
			levelSettingJson.put("Name", levelSettingName);
		}
		
		try
		{
			TriggerPointConfig triggerPointConfig = getTriggerPointConfig(levelSettingJson);
			Level level = new Level(triggerPointConfig);
			// The level is registered before its outputs are parsed, so a bad channel list leaves
			// it in the table without that output or later ones; the error is logged and the JSON
			// entry is still returned and saved.
			ConfiguredLevels.put(triggerPointConfig.Name, level);

			ThreeChannelLedTransition threeChannelLedTransition = loadThreeChannel(triggerPointConfig, levelSettingJson);
			System.out.println("threeChannelLedTransition: " + threeChannelLedTransition);
			if(threeChannelLedTransition != null)
				level.setThreeChannelLedTranstion(threeChannelLedTransition);
	
			FourTwentyTransition fourTwentyTransition = loadFourTwentyChannel(triggerPointConfig, levelSettingJson);
			System.out.println("fourTwentyTransition: " + fourTwentyTransition);
			if (fourTwentyTransition != null)
				level.setFourTwentyTranstion(fourTwentyTransition);
	
			TenVoltTransition tenVoltTransition = loadTenVoltChannel(triggerPointConfig, levelSettingJson);
			System.out.println("tenVoltTransition: " + tenVoltTransition);
			if (tenVoltTransition != null)
				level.setTenVoltTranstion(tenVoltTransition);
		}
		catch (Exception ex)
		{
			AppLog.error("Unable to load level settings for " + levelSettingName, ex);
		}
		return levelSettingJson;
	}
	
	/**
	 * Builds the level's trigger settings from string properties, with fixed fallbacks for absent
	 * keys; a non-numeric Setting item or TransitionTime throws, which loadLevelSettings catches.
	 */
	private static TriggerPointConfig getTriggerPointConfig(Json levelSettingJson)
	{
		
		String levelSettingName = ObjectUtils.getString(levelSettingJson.get("Name"),"");
		System.out.println("Get Trigger Point Config for " + levelSettingName);
		TriggerPointConfig triggerPointConfig = new TriggerPointConfig(levelSettingName);
		triggerPointConfig.Trigger = ObjectUtils.getString(levelSettingJson.get("Trigger"),"not set");

		String setting = ObjectUtils.getString(levelSettingJson.get("Setting"),"not set");
		System.out.println("setting: " + setting);
		if(!setting.equals("not set"))
		{
			// Example: "10,20.5" gives Settings {10.0, 20.5}; when Setting is absent, Settings is
			// not assigned here.
			String[] settings = StringUtils.split(setting, ",");
			triggerPointConfig.Settings = new double[settings.length];
			for (int i=0; i<settings.length; i++)
			{
				triggerPointConfig.Settings[i] = Double.valueOf(settings[i]); 
			}
		}
	
		triggerPointConfig.RelayOutputAction = ObjectUtils.getString(levelSettingJson.get("RelayOutputAction"),"none");
		triggerPointConfig.EndRelayOutputAction = ObjectUtils.getString(levelSettingJson.get("EndRelayOutputAction"),"none");
		
		// A missing or empty TransitionTime becomes -1.
		String transitionTime = ObjectUtils.getString(levelSettingJson.get("TransitionTime"),"-1");
		if ("".equals(transitionTime))
		{
			transitionTime = "-1";
		}
		triggerPointConfig.setTransitionTime(Integer.parseInt(transitionTime));

		return triggerPointConfig;
	}
	
	/**
	 * Each output loader follows one pattern: an absent or empty channel property returns null, so
	 * the level gets no output of that kind; otherwise the comma list, for example "1,2,3", fills
	 * the matching int array on the trigger config before the transition is built from that
	 * config.
	 */
	private static ThreeChannelLedTransition loadThreeChannel(TriggerPointConfig triggerPointConfig, Json levelSettingJson)
	{
		String channelString = ObjectUtils.getString(levelSettingJson.get("ThreeChannelLedOutputChannel"),"");
		if (channelString.equals(""))
		{
			return null;
		}
		String[] channels = StringUtils.split(channelString, ",");
		triggerPointConfig.ThreeChannelDimmerChannels = new int[channels.length];
		for (int i = 0; i < channels.length; i++)
		{
			triggerPointConfig.ThreeChannelDimmerChannels[i] = Integer.parseInt(channels[i]);
		}
		return new ThreeChannelLedTransition(triggerPointConfig);
	}
	
	private static FourTwentyTransition loadFourTwentyChannel(TriggerPointConfig triggerPointConfig, Json levelSettingJson)
	{
		String channelString = ObjectUtils.getString(levelSettingJson.get("FourTwentyOutputChannel"),"");
		System.out.println("FourTwentyTransition channelString = " + channelString);
		if (channelString.equals("") )
		{
			return null;
		}
		String[] channels = StringUtils.split(channelString, ",");
		triggerPointConfig.FourTwentyChannels = new int[channels.length];
		for (int i = 0; i < channels.length; i++)
		{
			triggerPointConfig.FourTwentyChannels[i] = Integer.parseInt(channels[i]);
		}
		return new FourTwentyTransition(triggerPointConfig);
	}
	
	private static TenVoltTransition loadTenVoltChannel(TriggerPointConfig triggerPointConfig, Json levelSettingJson)
	{
		String channelString = ObjectUtils.getString(levelSettingJson.get("TenVoltOutputChannel"),"");
		if (channelString.equals(""))
		{
			return null;
		}
		String[] channels = StringUtils.split(channelString, ",");
		triggerPointConfig.TenVoltChannels = new int[channels.length];
		for (int i = 0; i < channels.length; i++)
		{
			triggerPointConfig.TenVoltChannels[i] = Integer.parseInt(channels[i]);
		}
		return new TenVoltTransition(triggerPointConfig);
	}
	
	/**
	 * Replacing each element with loadLevelSettings' result and then saving writes trimmed names
	 * back to the file; a document without LevelSettings yields an empty ConfiguredLevels.
	 */
	private static void processConfiguration()
	{
		ConfiguredLevels = new Hashtable(); 
		System.out.println("Process Configuration");
		getDefaultGlobalTransitionTime();
		// LevelSettings must hold a Json array; any other value makes this cast throw.
		Json[] levelsJson = (Json[])_json.get("LevelSettings");
		System.out.println("Level Settings Json: " + levelsJson);
		for (int i=0; levelsJson != null && i<levelsJson.length; i++)
		{
			levelsJson[i] = loadLevelSettings(levelsJson[i]);
		}

		_json.put("LevelSettings", levelsJson);
		_json.save(new File("flash/analogpresets.json"));
		System.out.println("config json: " + _json);
	}

	/**
	 * Falls back to AssemblyInfo.DEFAULT_TCP_PORT when the Client section or its TcpServerPort
	 * value is missing.
	 */
	public static int getTcpServerPort()
	{
		Json clientJson = (Json)_json.get("Client");
		if (clientJson == null)
			return AssemblyInfo.DEFAULT_TCP_PORT;
		
		return ObjectUtils.getInt(clientJson.get("TcpServerPort"), AssemblyInfo.DEFAULT_TCP_PORT);
	}

	/**
	 * Recomputed from the current document on each call, so ClientConnection picks up a changed
	 * terminator on its next send.
	 */
	public static byte[] getTerminationBytes()
	{
		return getTerminationBytes(getTerminationString());
	}

	public static String getTerminationString()
	{
		Json clientJson = (Json)_json.get("Client");
		if (clientJson == null)
			return "\\r\\n";
		
		// The default is the four characters backslash, r, backslash, n, which the converter below
		// turns into the two bytes CR LF.
		return ObjectUtils.getString(clientJson.get("TerminationString"), "\\r\\n");
	}
	
	/**
	 * Decodes backslash escapes: n, r, t, b, f and 0 become their control characters and other
	 * characters pass through; for example "\r\n" yields bytes 13 and 10.
	 */
	private static byte[] getTerminationBytes(String terminationString)
	{
		String newTermString = "";
		boolean backslashFound = false;
		for(int i = 0; i < terminationString.length(); i++)
		{
			// A backslash starts an escape only when the previous character did not;
			// backslashFound is cleared after each escape letter or plain character.
			if (terminationString.charAt(i) == '\\' && !backslashFound)
			{
				backslashFound = true;
			}
			else
			{
				if (backslashFound)
				{
					switch(terminationString.charAt(i))
					{
						case '\\': break;
						case 'n':
							newTermString += '\n';
							break; 
						case 'r': 
							newTermString += '\r';
							break; 
						case 't': 
							newTermString += '\t';
							break; 
						case 'b': 
							newTermString += '\b';
							break; 
						case 'f': 
							newTermString += '\f';
							break; 
						case '0': 
							newTermString += '\0';
							break; 
					}
				}
				else
				{
					newTermString += terminationString.charAt(i);
				}
				backslashFound = false;
			}
		}
		// Encoded with the platform default charset, the same one send() uses for message text.
		return newTermString.getBytes();
	}
}
