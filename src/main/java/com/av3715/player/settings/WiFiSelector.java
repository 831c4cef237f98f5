/*
 * Builds a spoken Wi-Fi menu whose item ids carry their state in marker characters. get routes
 * each id by those markers: turning the radio on or off, listing scanned networks, asking for a
 * password, confirming, or connecting. getWiFiList records each network's security mode in
 * networkmodes, and connect2network reads it later, so a scan listing should precede a connect.
 * longPress, connect and getNetworkStatus work on networks the system already has configured.
 */
package com.av3715.player.settings;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/*
* Wi-Fi networks connection menu.
*/

public class WiFiSelector extends menuProvider {
	/**
	 * SSID to security mode, where 0 is open, 1 is WEP and 2 is WPA. Only getWiFiList fills it,
	 * and it keeps the last mode seen for each SSID.
	 */
	HashMap<String, Integer> networkmodes = new HashMap<String,Integer>();
	TextInput password;
	
	public WiFiSelector(platformInterface platform) {
		super(platform);
		password = new TextInput(platform);
	}
	
	/**
	 * Returns the text between the first ':' and the first '|', so "wifi.connect:Home|abc^" gives
	 * "Home". If '|' is missing or comes before ':', substring throws.
	 */
	private String extractSSID(String selString) {
		int sep1 = selString.indexOf(':');
		int sep2 = selString.indexOf('|');
		return selString.substring(sep1 + 1, sep2);
	}
	
	/**
	 * Returns the text between the first '|' and the first '^', so "Home|abc^" gives "abc". An
	 * open network's "Home|^" gives "", which get treats as unprotected.
	 */
	private String extractPass(String selString) {
		int sep1 = selString.indexOf('|');
		int sep2 = selString.indexOf('^');
		return selString.substring(sep1 + 1, sep2);
	}
	
	/**
	 * Replaces any saved entry for the SSID with a fresh configuration and then switches to it.
	 * The security mode comes from networkmodes, not from the id.
	 */
	private void connect2network(String key, String pass)
	{
		Logger.e("WiFiSelector", "connect to " + key);
        WifiConfiguration conf = new WifiConfiguration();  
        conf.SSID = "\"" + key + "\"";  
        // Please note the quotes. String should contain ssid in quotes 
        int mode = 0;
        // An SSID not seen in a scan falls back to mode 0 and is configured as an open network.
        if(networkmodes.containsKey(key))
        	mode = networkmodes.get(key);
        
        switch (mode) { 
            case 0:
            	Logger.d("connect2network", "FREE");
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break; 
            case 2:
            	Logger.d("connect2network", "WPA");
            	conf.preSharedKey = "\"" + pass + "\"";  
                break; 
            case 1:
            	Logger.d("connect2network", "WEP");
                conf.wepKeys[0] = "\"" + pass + "\"";  
                conf.wepTxKeyIndex = 0;  
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);  
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); 
                break; 
            default: 
                break; 
        } 
      
        WifiManager wifiManager = (WifiManager)platform.getWifiManager();  
        //remove the network
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();  
        // Only the first saved entry with the same quoted SSID is removed, because of the break.
        for( int i = 0; i < list.size(); i++ ) {  
            WifiConfiguration ec = list.get(i);  
            if ( ec.SSID != null && ec.SSID.equals("\""+key+"\"") ) { 
            	Logger.e("WiFiSelector", "remove connection");
                wifiManager.removeNetwork(ec.networkId);  
                break;  
            }  
        }  
        wifiManager.saveConfiguration();

        // The new entry is found again by its quoted SSID rather than by any returned id. The code
        // disconnects, enables it with the exclusive flag, and then reconnects.
        wifiManager.addNetwork(conf);
        List<WifiConfiguration> cur = wifiManager.getConfiguredNetworks();
        for(WifiConfiguration ec : cur)
        {
        	Logger.e("WiFiSelector", "check: " + ec.SSID);
        	if ( ec.SSID != null && ec.SSID.equals("\""+key+"\"") ) {
        		Logger.e("WiFiSelector", "enable connection");
        		wifiManager.disconnect();
        		wifiManager.enableNetwork(ec.networkId, true);
        		wifiManager.reconnect();
        		break;
        	}
        }
        wifiManager.saveConfiguration();
	}
	
	/**
	 * If the radio is off, the menu offers only the turn-on item. If the scan result is null, an
	 * empty menu is returned with an error message. Otherwise each non-WEP network becomes an
	 * item, followed by a turn-off item.
	 */
	private doResponse getWiFiList() {
		WifiManager wifiManager = (WifiManager)platform.getWifiManager();
		
		Vector<QUESTION> menu = new Vector<QUESTION>();
	        
		if(!wifiManager.isWifiEnabled())
		{
			menu.add(new QUESTION(">wifi.turnon", "Включить беспроводной модуль"));
			return new doResponse(">wifi", "Подключение к беспроводной сети. Беспроводной модуль отключен.",
					menu, false, false);
		}
		
		List<ScanResult> aps = wifiManager.getScanResults();
		if(aps == null)
			return new doResponse(">wifi", "Подключение к беспроводной сети. Не удалось получить список сетей.",
					menu, false, false);
		
		for(ScanResult ap : aps)
		{
			int mode;
			String label = ap.SSID;
			
			// The WPA test comes first, so any capability text containing "WPA" counts as WPA.
			// Open networks also get a spoken suffix on their label.
			if (ap.capabilities.contains("WPA"))
			{
				mode = 2;
			}
			else if (ap.capabilities.contains("WEP"))
			{
				mode = 1;
			}
			else
			{
				mode = 0;
				label = label + " (открытая сеть)";
			}
			
			if(mode == 1)
				continue;		//not supported WEP
			
			// Duplicate SSIDs from several access points each get a menu item, but they share one
			// map entry.
			networkmodes.put(ap.SSID, mode);
	        
	        // Open networks get "|^" appended, meaning an empty password and a ready confirmation.
	        // Their next selection therefore skips password entry and goes straight to the confirm
	        // step.
	        menu.add(new QUESTION( ">wifi.connect:" + ap.SSID + ((mode == 0) ? "|^" : ""), label));
		}
		
		menu.add(new QUESTION(">wifi.turnoff", "Отключить беспроводной модуль"));
		return new doResponse(">wifi", "Подключение к беспроводной сети. Выберите доступную сеть.", menu, false, false);
	}
	
	@Override
	public doResponse get(String selString)
	{
		Logger.d("WiFiSelector", "get(" + selString + ")");
		// Both items are handled here. Any exception from the toggle is discarded, and null is
		// returned either way.
		if(selString.contains(".turnon") || selString.contains(".turnoff"))
		{
			try{
				((WifiManager)platform.getWifiManager()).setWifiEnabled(selString.contains(".turnon"));
				} catch(Exception ex){}
			return null;
		}
		if(!selString.contains(".connect"))
		{
			return getWiFiList();
		}
			
		// '!' is tested before '^' because a confirmed id such as "wifi.connect:Home|abc^!"
		// contains both markers.
		if(selString.contains("!"))	//Connect to network
		{
			Vector<QUESTION> menu = new Vector<QUESTION>();
			menu.add(new QUESTION( "root", "Перейти в приёмную"));
			
			connect2network(extractSSID(selString), extractPass(selString));
			
			return new doResponse(">wifi.connection", "Подключение к " + extractSSID(selString), menu, false, false);
		}
		
		if(selString.contains("^"))	//Ask connection method 
		{
			Vector<QUESTION> menu = new Vector<QUESTION>();
			menu.add(new QUESTION( ">" + selString + "!", "Подключиться к сети"));
	        // The change-password item drops the trailing '^'. The resulting id still has '|' but
	        // neither '^' nor '!', so selecting it routes back to password entry.
	        boolean unprotectedNetwork = extractPass(selString).length() == 0;
	        
	        if(!unprotectedNetwork)
	        	menu.add(new QUESTION( ">" + selString.substring(0, selString.length() - 1), "Изменить пароль"));
	        
	        menu.add(new QUESTION(">wifi", "Отмена"));
			
			return new doResponse(">" + selString, 
					"Подключение к " + (unprotectedNetwork ? "незащищенной " : "") + "сети " + extractSSID(selString)
					+ (unprotectedNetwork ? "" : (" используя пароль " + extractPass(selString))) + ". Выберите действие",
					menu, false, false);
	    }
		
		//Password request 
		password.init("Подключение к сети " + selString.substring(selString.indexOf(':') + 1) + ". Введите пароль", TextInput.Mode.ALPHANUMERIC);
		// Any connect id without '^' or '!' lands here. The prompt names everything after ':', and
		// TextInput then handles the input.
		return password.get(selString);
	}
	
	@Override
	public doResponse back(String curmenu)
	{
		// Only ids that contain '|' (password entry or confirmation) are handled here. Password
		// input gets the first chance, then the network list is shown again; an open network's
		// confirmation ("|^", no password) goes straight back to the list.
		int sep = curmenu.indexOf("|");
		if(sep >= 0)
		{
			doResponse ret = curmenu.endsWith("|^") ? null : password.back(curmenu);
			if(ret != null)
				return ret;
			return getWiFiList();
		}
		return null;
	}
	
	//Announce connection to an already configured network
	@Override
	public boolean longPress(String selString)
	{
		Logger.d("wifimenu", "longPress(" + selString + ")");
		// This applies only to plain network-list ids, not to confirm or connect ids. An open
		// network's list id ends in "|^", so it is excluded too.
		if(!selString.contains(".connect:") || selString.contains("^") || selString.contains("!"))
			return false;
		
		String network = selString.substring(1 + selString.indexOf(':'));
		WifiManager wifiManager = (WifiManager)platform.getWifiManager();
		
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();  
	    for( WifiConfiguration ec : list )
	    {
	    	Logger.e("WiFiSelector", "check: " + ec.SSID);
	        if ( ec.SSID != null && ec.SSID.equals("\""+network+"\"") )
	        {
		        // When the network is configured, the announcement is tagged "wificonnect:" plus
		        // the network name, and the method returns true. An unconfigured network gets an
		        // untagged message and false.
		        platform.say("Запущено подключение к сети " + network, "wificonnect:" + network);
		        return true;								//Already configured
	        }
	    }
	    platform.say("Беспроводная сеть " + network + " не настроена.", "");
		
		return false;
	}
	
	/*
	* Connect to AP, selected with longPress 
	* */
	public void connect(String network) {
		// The network is re-joined only if a saved entry matches the quoted name. No new
		// configuration is created here, so an unknown network just produces a spoken message.
		WifiManager wifiManager = (WifiManager)platform.getWifiManager();
		
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();  
	    for( WifiConfiguration ec : list )
	    {
	        if ( ec.SSID != null && ec.SSID.equals("\""+network+"\"") )
	        {	//Already configured
	    		Logger.d("WiFiSelector", "reconnect to " + network);
	    		wifiManager.disconnect();
	    		wifiManager.enableNetwork(ec.networkId, true);
	    		wifiManager.reconnect();
	    		return;
	        }
	    }
	    platform.say("Беспроводная сеть " + network + " не настроена.", "");
	}
	
	public String getNetworkStatus(String network)
	{
		WifiManager wifiManager = (WifiManager)platform.getWifiManager();
		WifiInfo info = wifiManager.getConnectionInfo();
		// The system reports the SSID in quotes, which are stripped before comparing. A null
		// connection info is treated as an empty SSID. A connected network is reported as
		// connected before any check of whether it is configured.
		if(network.equals((info != null && info.getSSID() != null) ? info.getSSID().replace("\"", "") : ""))
			return "подключена";			//Already connected
		
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if(list != null)
		{
		    for( WifiConfiguration ec : list )
		    {
		    	Logger.e("WiFiSelector", "check: " + ec.SSID);
		        if ( ec.SSID != null && ec.SSID.equals("\""+network+"\"") )
		        	return "настроена";
		    }
		}
		// An empty string means the network is neither connected nor configured, including when
		// the configured list is null.
		return "";
	}
}
