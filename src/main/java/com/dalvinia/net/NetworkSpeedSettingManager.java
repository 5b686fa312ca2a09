package com.dalvinia.net;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.StringUtils;

import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds a sorted set of speed settings. The static initializer builds two shared managers: the
 * full list (getInstance) and the simple mode list (getSimpleInstance).
 */
public class NetworkSpeedSettingManager {

    /*****************************************************************************************
     *   C L A S S    F I E L D S
     ****************************************************************************************/
    
    private final SortedSet<NetworkSpeedSetting> _settings;    
    
    
    /*****************************************************************************************
     *   C O N S T R U C T O R S
     ****************************************************************************************/
    
    public NetworkSpeedSettingManager(SortedSet<NetworkSpeedSetting> settings) {
        // The set is kept by reference, not copied, so later changes the caller makes to it show
        // up here. An empty set makes the default getters throw NoSuchElementException.
        _settings = settings;
    }
     
    
    /*****************************************************************************************
     *    P U B L I C   M E T H O D S
     ****************************************************************************************/
    
    public int getNumberSettings() {
        return _settings.size();
    }

    public NetworkSpeedSetting getSettingForName(String name) {
        for (Iterator<NetworkSpeedSetting> iter = _settings.iterator(); iter.hasNext(); ) {
            NetworkSpeedSetting setting = iter.next();
            // Exact, case-sensitive match, and the first hit in sort order wins. Returns null when
            // nothing matches, including when name is null.
            if (setting.getName().equals(name)) return setting;
        }
        return null;
    }

    /**
     * @deprecated
     * @param speed
     * @return
     */
    @Deprecated
    public NetworkSpeedSetting getSettingForValue(int speed) {
        // Nearest match by old integer speed. Because the test is strict <, a tie keeps the
        // setting that comes earlier in sort order. An empty set returns null.
        NetworkSpeedSetting best_match = null;
        int best_match_delta = Integer.MAX_VALUE;
        for (Iterator<NetworkSpeedSetting> iter = _settings.iterator(); iter.hasNext(); ) {
            NetworkSpeedSetting setting = iter.next();
            int setting_speed = setting.getOldDownloadSpeedBitsPerSec();
            if (setting_speed == speed) return setting;
            int delta = Math.abs(speed - setting_speed);
            if (delta < best_match_delta) {
                best_match = setting;
                best_match_delta = delta;
            }
        }
        return best_match;
    }
    
	/**
	 * Nearest match by download speed. A NaN speed matches nothing and returns null. An infinite
	 * speed finds only a setting that is itself infinite, because an infinite delta never beats
	 * the infinite starting value.
	 */
	public NetworkSpeedSetting getSettingForValue(double speed) {
		NetworkSpeedSetting best_match = null;
		double best_match_delta = Double.POSITIVE_INFINITY;
		for (Iterator<NetworkSpeedSetting> iter = _settings.iterator(); iter.hasNext();) {
			NetworkSpeedSetting setting = iter.next();
			double setting_speed = setting.getDownloadSpeedBitsPerSec();
			if (setting_speed == speed)
				return setting;
			double delta = Math.abs(speed - setting_speed);
			if (delta < best_match_delta) {
				best_match = setting;
				best_match_delta = delta;
			}
		}
		return best_match;
	}

    public NetworkSpeedSetting getRecordDefaultSetting() {
        String default_name = SystemProperties.getInstance().getDefaultRecordingNetworkSpeed();
        NetworkSpeedSetting setting = null;
        if (default_name != null) setting = getSettingForName(default_name);
        // An unset or unknown stored name falls back to the last setting in the set's sort order.
        if (setting == null) {
            setting = _settings.last();
        }
        return setting;
    }
    
    /**
     * Only the name is persisted. Renaming a setting makes the stored default miss, so the getter
     * falls back to the last setting.
     */
    public void setDefaultRecordSetting(NetworkSpeedSetting setting) {
        SystemProperties.getInstance().setDefaultRecordingNetworkSpeed(setting.getName());
    }
    
    public NetworkSpeedSetting getReplayDefaultSetting() {
        String default_name = SystemProperties.getInstance().getDefaultReplayNetworkSpeed();
        NetworkSpeedSetting setting = null;
        if (default_name != null) setting = getSettingForName(default_name);
        if (setting == null) {
            setting = _settings.last();
        }
        return setting;
    }
    
    public void setDefaultReplaySetting(NetworkSpeedSetting setting) {
        SystemProperties.getInstance().setDefaultReplayNetworkSpeed(setting.getName());
    }

    
    /*****************************************************************************************
     *    B E G I N _ X X X _ M E T H O D S
     ****************************************************************************************/
    
    /**
     * Gets the default recording speed.
     * 
     * @return <code>int</code> default speed in bits per second.
     * @deprecated
     */
    @Deprecated
    public int getDefaultRecordingSpeed() {
        return (100178914);
    }
    
    /**
     * Gets the default load test speed.
     * 
     * @return <code>int</code> default speed in bits per second.
     * @deprecated
     */
    @Deprecated
    public int getDefaultLoadTestSpeed() {
        return (100178914);
    }
    
    /**
     * Gets all of the speed settings.
     * 
     * @return <code>SortedSet</code> of {@link NetworkSpeedSetting}.  The set is unmodifiable.
     */
    public SortedSet<NetworkSpeedSetting> getSettings() {
        // Read-only view over the live set, so it reflects later changes to the backing set.
        return Collections.unmodifiableSortedSet(_settings);
    }

    
    /*****************************************************************************************
     *    C L A S S    M E T H O D S
     ****************************************************************************************/
    
    /*
     * private method that creates a NetworkSpeedSetting
     * Just to avoid extra length code at creating static fields
     */ 
    private static NetworkSpeedSetting createSetting(double speed, String scalar, String suffix, String layman_key,  DecimalFormatSymbols dfs){
    	// Builds the label from scalar, suffix and optional text. The '.' in scalar becomes the
    	// locale's decimal separator, so "1.5" shows as "1,5" where the separator is a comma. The
    	// non-breaking space keeps number and unit on one line.
    	StringBuilder builder = new StringBuilder(32);
        builder.append(scalar.replace('.', dfs.getDecimalSeparator()));
        builder.append('\u00A0'); // non-breaking space
        builder.append(suffix);
        //Some speeds are shown without a layman label
        if (layman_key != null) {
        	builder.append(" (");
        	builder.append(TextFactory.getText(layman_key));
	    	builder.append(')');
        }
        return new NetworkSpeedSetting(builder.toString(), speed);
    } 
    
    /**
     * Our generic fast speed.
     */
    public static final NetworkSpeedSetting UNLIMITED = new NetworkSpeedSetting(
            TextFactory.getText("Unlimited"), Double.POSITIVE_INFINITY);
    
	public static final NetworkSpeedSetting MODEM_SPEED;
	public static final NetworkSpeedSetting ONEMBPS;
	public static final NetworkSpeedSetting ETHERNET_SPEED;
	public static final NetworkSpeedSetting FAST_ETHERNET_SPEED;
	public static final NetworkSpeedSetting GIGABIT_ETHERNET_SPEED;
	public static final NetworkSpeedSetting T1_SPEED;
	public static final NetworkSpeedSetting OC1_SPEED;
	public static final NetworkSpeedSetting UMTS_3G_SPEED;
	
	private static final NetworkSpeedSettingManager INSTANCE;

	private static final NetworkSpeedSettingManager SIMPLE_INSTANCE;
	
	public static final SortedSet<NetworkSpeedSetting> SERVER_PROVIDER_SPEEDS;
	
	// these are used to calculate link speeds
	public static final short TCPIP_MAX_PACKET_SIZE = 1524;
	public static final short TCPIP_MAX_PACKET_PAYLOAD_SIZE = 1456;
	/**
	 * Equals TCPIP_MAX_PACKET_PAYLOAD_SIZE / TCPIP_MAX_PACKET_SIZE = 1456 / 1524 ≈ 0.9554. The
	 * speeds below are nominal link rates scaled by this share of payload.
	 */
	public static final double TCPIP_OVERHEAD = 0.9553805774278216;
	public static final double STM_OVERHEAD = 0.9666666666666667;
	public static final double MODEM_OVERHEAD = 0.9330981775426219;
	
	/*
	 * static initializer to create all speed settings.
	 */
	static {
		/**
		 *  In order to be as accurate as possible, all stored data are in bps.
		 *  And for same reason, we will keep constant used for rounded values in bps as well
		 */
		double eth_kbps = 955.3805774278215;
		double eth_mbps = 955380.5774278216;
		double eth_gbps = 9.553805774278216E08;
		//Used to persure some localisation
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		
		// 56,000 × 0.9554 × MODEM_OVERHEAD ≈ 49,922 bps.
		MODEM_SPEED = createSetting(49921.97703682101, "56", NumberUtil.KbitsPS_SUFFIX, 
				"Modem", dfs);
		ONEMBPS = createSetting(955380.5774278216, "1", NumberUtil.MbitsPS_SUFFIX, null, dfs);
		// Nominal rate × 1456/1524, for example 10,000,000 × 0.9554 ≈ 9,553,806 bps. T1 is
		// 1,544,000 × 0.9554 ≈ 1,475,108 and 3G is 384,000 × 0.9554 ≈ 366,866.
		ETHERNET_SPEED = createSetting(9.553805774278216E06, "10", NumberUtil.MbitsPS_SUFFIX, 
        		"Ethernet", dfs);
		FAST_ETHERNET_SPEED = createSetting(9.553805774278216E07, "100", 
				NumberUtil.MbitsPS_SUFFIX, "Fast_Ethernet", dfs);
		GIGABIT_ETHERNET_SPEED = createSetting(9.553805774278216E08, "1", 
				NumberUtil.GbitsPS_SUFFIX, "Gigabit_Ethernet", dfs);
		T1_SPEED = createSetting(1.4751076115485565E06, "1.5", NumberUtil.MbitsPS_SUFFIX, 
                "T1", dfs);
		UMTS_3G_SPEED = createSetting(366866.14173228346, "384", NumberUtil.KbitsPS_SUFFIX, 
				"Mobile_3G", dfs);
		// 51,840,000 × STM_OVERHEAD = 50,112,000 bps. OC3 below is three times this.
		double oc1_bps = 5.0112E07;
		OC1_SPEED = createSetting(oc1_bps, "51.8", NumberUtil.MbitsPS_SUFFIX, 
				"OC1", dfs);
		SortedSet<NetworkSpeedSetting> server_speeds = new TreeSet<NetworkSpeedSetting>();
		server_speeds.add(T1_SPEED);
		server_speeds.add(OC1_SPEED);
		server_speeds.add(createSetting(4.2739905511811025E07, "44.7", NumberUtil.MbitsPS_SUFFIX, 
				"T3", dfs));
		server_speeds.add(createSetting(oc1_bps * 3.0, "155.5", NumberUtil.MbitsPS_SUFFIX, 
				"OC3", dfs));
		SERVER_PROVIDER_SPEEDS = Collections.unmodifiableSortedSet(server_speeds);

		SortedSet<NetworkSpeedSetting> settings = new TreeSet<NetworkSpeedSetting>();
		SortedSet<NetworkSpeedSetting> simple_settings = new TreeSet<NetworkSpeedSetting>();
		SystemProperties sysprops = SystemProperties.getInstance();
		
		String names_encoded = sysprops.getNetworkSpeedNames();
		String speeds_encoded = sysprops.getNetworkDownloadSpeeds();
		boolean settings_populated = false;
		// Stored names and speeds replace the built-in list. If either is present, both are
		// decoded. A speeds array shorter than the names array throws inside the try, which leads
		// to the built-in defaults.
		if (names_encoded != null || speeds_encoded != null) {
			try {
				String[] names = StringUtils.decodeArray(names_encoded);
				int[] speeds = StringUtils.decodeIntegerArray(speeds_encoded);

				for (int idx = 0; idx < names.length; idx++) {
					// if the speed value was 0 then set it to infinity
					double speed;
					// Speeds are stored as whole bps, and 0 is how an unlimited speed is stored.
					if (speeds[idx] == 0)
						speed = Double.POSITIVE_INFINITY;
					else
						speed =  speeds[idx];
					// TreeSet drops a setting that compares equal to one already added.
					settings.add(new NetworkSpeedSetting(names[idx], speed));
				}
				settings_populated = true;
			} catch (RuntimeException re) {
				Debug.log.out("NetworkSpeedSettingManager<clinit> unable to decode speed settings:\n"
						+ "\tnames="
						+ names_encoded + "\n" + "\tspeeds=" + speeds_encoded,
						re);
				// Drops any partly decoded entries so the defaults below are not mixed with them.
				settings.clear();
			}
		}

		// The built-in full list is used only when no stored settings were decoded. The simple
		// list below is built in either case.
		if (!settings_populated) {
			settings.add(createSetting(1.4330708661417323E06, "1.5", NumberUtil.MbitsPS_SUFFIX, 
					"Slow_Mobile", dfs));
			settings.add(createSetting(4.776902887139108E06, "5", NumberUtil.MbitsPS_SUFFIX, 
					"Slow_DSL", dfs));
			settings.add(createSetting(1.4330708661417324E07, "15", NumberUtil.MbitsPS_SUFFIX, 
                    "Mobile_LTE", dfs));
			settings.add(createSetting(2.388451443569554E07, "25", NumberUtil.MbitsPS_SUFFIX, 
                    "Slow_Cable", dfs));
			settings.add(createSetting(4.776902887139108E07, "50", NumberUtil.MbitsPS_SUFFIX, 
                    "Mobile_5G", dfs));
			settings.add(createSetting(9.553805774278216E07, "100", NumberUtil.MbitsPS_SUFFIX, 
                    "Standard_Broadband", dfs));
			settings.add(createSetting(2.8661417322834647E08, "300", NumberUtil.MbitsPS_SUFFIX, 
                    "Fast_Broadband", dfs));
			settings.add(GIGABIT_ETHERNET_SPEED);
			// UNLIMITED is declared above this block, so its initializer has already run. Moving
			// that declaration below the block would add null here.
			settings.add(UNLIMITED);
		}
		
		/*
		 * Create Simple Mode speed setting Manager
		 */
		simple_settings.add(MODEM_SPEED);
		simple_settings.add(UMTS_3G_SPEED);
		simple_settings.add(createSetting(4.776902887139108E06, "5", NumberUtil.MbitsPS_SUFFIX, 
				"Typical_Home_User", dfs));
		simple_settings.add(createSetting(1.9107611548556432E07, "20", NumberUtil.MbitsPS_SUFFIX, 
                "High_Speed_Home_User", dfs));
		simple_settings.add(FAST_ETHERNET_SPEED);
		simple_settings.add(UNLIMITED);
		
		// Created last, after every constant it contains has been assigned.
		INSTANCE = new NetworkSpeedSettingManager(settings);
		SIMPLE_INSTANCE = new NetworkSpeedSettingManager(simple_settings);
	} // end static initializer
	
	/** Gets the singleton.
     * 
     * @return <code>NetworkSpeedSettingManager</code>
     */
    public static NetworkSpeedSettingManager getInstance() {
        return (INSTANCE);
    }
	
    /** Gets the simple mode singleton.
     * 
     * @return <code>NetworkSpeedSettingManager</code>
     */
    public static NetworkSpeedSettingManager getSimpleInstance() {
        return (SIMPLE_INSTANCE);
    }
    
}
