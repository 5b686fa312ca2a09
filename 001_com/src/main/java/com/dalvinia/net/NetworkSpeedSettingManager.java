package com.dalvinia.net;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.StringUtils;

import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class manages the NetworkSpeedSetting enumerated types
 */
public class NetworkSpeedSettingManager
{
    /**
     * Maximum TCP/IP packet size and its payload, used to estimate
     * the protocol overhead.
     */
    public static final short TCPIP_MAX_PACKET_SIZE = 1524;
    /**
     * 1524 - 68 = 1456 payload bytes, so TCPIP_OVERHEAD = 1456 / 1524 ≈ 0.9554.
     */
    public static final short TCPIP_MAX_PACKET_PAYLOAD_SIZE =
        TCPIP_MAX_PACKET_SIZE - 68; // 8 + 20 + 20 + 20
    /**
     * Fraction of a TCP/IP packet that carries payload.
     */
    public static final double TCPIP_OVERHEAD =
        TCPIP_MAX_PACKET_PAYLOAD_SIZE / (double) TCPIP_MAX_PACKET_SIZE;
    /**
     * Fraction of an STM frame that carries payload.
     */
    public static final double STM_OVERHEAD = 0.9666666666666667;
    /**
     * Extra factor applied to modem rates on top of TCPIP_OVERHEAD.
     */
    public static final double MODEM_OVERHEAD = 0.9330981775426219;
    public static final NetworkSpeedSetting MODEM_SPEED;
    public static final NetworkSpeedSetting ONEMBPS;
    public static final NetworkSpeedSetting ETHERNET_SPEED;
    public static final NetworkSpeedSetting FAST_ETHERNET_SPEED;
    public static final NetworkSpeedSetting GIGABIT_ETHERNET_SPEED;
    public static final NetworkSpeedSetting T1_SPEED;
    public static final NetworkSpeedSetting OC1_SPEED;
    public static final NetworkSpeedSetting UMTS_3G_SPEED;
    public static final SortedSet<NetworkSpeedSetting> SERVER_PROVIDER_SPEEDS;
    
    public static final NetworkSpeedSetting UNLIMITED =
        new NetworkSpeedSetting(TextFactory.getText("Unlimited"),
        Double.POSITIVE_INFINITY);
    /**
     * Ordered by NetworkSpeedSetting's natural order. Settings that compare equal are kept only
     * once.
     */
    private final SortedSet<NetworkSpeedSetting> _settings;
    private static final NetworkSpeedSettingManager INSTANCE;
    private static final NetworkSpeedSettingManager SIMPLE_INSTANCE;
    
    
    /**
     * Each rate is its nominal value times the payload fractions above. Modem rates also take
     * MODEM_OVERHEAD: 56,000 × 0.9554 × 0.9331 ≈ 49,921.98. The locale's decimal separator is
     * captured once here for all labels.
     */
    static
    {
        // use separator for the locale
        final DecimalFormatSymbols symbols =
            DecimalFormatSymbols.getInstance();
        
        // speeds below are the nominal bit rate less the modem, TCP/IP
        // or STM overhead
        MODEM_SPEED =
            createSetting(49921.97703682101,
                "56",
                NumberUtil.KbitsPS_SUFFIX,
                "Modem",
                symbols);
        // 1,000,000 × TCPIP_OVERHEAD ≈ 955,380.58. The Ethernet rates below use the same factor
        // times 10, 100 and 1000.
        ONEMBPS =
            createSetting(955380.5774278216,
                "1",
                NumberUtil.MbitsPS_SUFFIX,
                null,
                symbols);
        ETHERNET_SPEED =
            createSetting(9.553805774278216E06,
                "10",
                NumberUtil.MbitsPS_SUFFIX,
                "Ethernet",
                symbols);
        FAST_ETHERNET_SPEED =
            createSetting(9.553805774278216E07,
                "100",
                NumberUtil.MbitsPS_SUFFIX,
                "Fast_Ethernet",
                symbols);
        GIGABIT_ETHERNET_SPEED =
            createSetting(9.553805774278216E08,
                "1",
                NumberUtil.GbitsPS_SUFFIX,
                "Gigabit_Ethernet",
                symbols);
        // The label reads 1.5, but the rate is 1,544,000 × TCPIP_OVERHEAD ≈ 1,475,107.6.
        T1_SPEED =
            createSetting(1.4751076115485565E06,
                "1.5", NumberUtil.MbitsPS_SUFFIX, "T1", symbols);
        //UMTS is the technology for GSM evolution
        UMTS_3G_SPEED =
            createSetting(366866.14173228346,
                "384",
                NumberUtil.KbitsPS_SUFFIX,
                "Mobile_3G", symbols);
        // OC1 uses STM_OVERHEAD instead: 51,840,000 × 0.96667 = 50,112,000. OC3 below is exactly
        // three times this.
        double oc1Speed = 5.0112E07;
        OC1_SPEED = createSetting(oc1Speed, "51.8", NumberUtil.MbitsPS_SUFFIX,
            "OC1", symbols);
        
        // Server class providers
        final SortedSet<NetworkSpeedSetting> serverProviderSpeeds =
            new TreeSet<NetworkSpeedSetting>();
        serverProviderSpeeds.add(T1_SPEED);
        serverProviderSpeeds.add(OC1_SPEED);
        // 44,736,000 × TCPIP_OVERHEAD ≈ 42,739,905.5.
        serverProviderSpeeds.add(createSetting(4.2739905511811025E07, "44.7",
            NumberUtil.MbitsPS_SUFFIX, "T3", symbols));
        serverProviderSpeeds.add(createSetting(oc1Speed * 3, "155.5",
            NumberUtil.MbitsPS_SUFFIX,
            "OC3", symbols));
        SERVER_PROVIDER_SPEEDS = Collections.unmodifiableSortedSet(
            serverProviderSpeeds);
        
        final SortedSet<NetworkSpeedSetting> settings =
            new TreeSet<NetworkSpeedSetting>();
        final SortedSet<NetworkSpeedSetting> simple =
            new TreeSet<NetworkSpeedSetting>();
        
        final SystemProperties systemProps = SystemProperties.getInstance();
        final String speedNames = systemProps.getNetworkSpeedNames();
        final String speedList = systemProps.getNetworkDownloadSpeeds();
        boolean needDefaults = true;
        // Configured names and speeds replace all the defaults. The names drive the loop: a speed
        // list shorter than the names throws and falls back to the defaults, and extra speeds are
        // ignored. A speed of 0 means unlimited. The simple set is built in either case.
        if ((speedNames != null) || (speedList != null))
        {
            try
            {
                final String[] names = StringUtils.decodeArray(speedNames);
                final int[] speeds =
                    StringUtils.decodeIntegerArray(speedList);
                for (int i = 0; i < names.length; ++i)
                {
                    final double bps =
                        (speeds[i] == 0)
                              ? Double.POSITIVE_INFINITY
                              : speeds[i];
                    settings.add(new NetworkSpeedSetting(names[i], bps));
                }
                needDefaults = false;
            }
            catch (RuntimeException ex)
            {
                Debug.log.out("NetworkSpeedSettingManager<clinit> unable to decode speed settings:\n\tnames=" +
                    speedNames + "\n\tspeeds=" + speedList, ex);
                // Drops the settings added before the failure, so the defaults are not mixed with
                // a partial configured list.
                settings.clear();
            }
        }
        
        if (needDefaults)
        {
            // These dial-up rates use the modem factor, e.g. 9,600 × 0.9554 × 0.9331 ≈ 8,558.05.
            settings.add(
                createSetting(8558.053206312172,
                    "9.6",
                    NumberUtil.KbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(
                createSetting(12837.079809468261,
                    "14.4",
                    NumberUtil.KbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(
                createSetting(25674.159618936523,
                    "28.8",
                    NumberUtil.KbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(
                createSetting(29953.18622209261,
                    "33.6",
                    NumberUtil.KbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(MODEM_SPEED); //56k
            settings.add(
                createSetting(122288.71391076116,
                    "128",
                    NumberUtil.KbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(
                createSetting(244577.42782152232,
                    "256",
                    NumberUtil.KbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(
                createSetting(366866.14173228346,
                    "384",
                    NumberUtil.KbitsPS_SUFFIX,
                    "Cable/DSL",
                    symbols));
            settings.add(
                createSetting(489154.85564304463,
                    "512",
                    NumberUtil.KbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(ONEMBPS);
            settings.add(T1_SPEED);
            settings.add(
                createSetting(1.9107611548556432E06,
                    "2",
                    NumberUtil.MbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(
                createSetting(2.8661417322834646E06,
                    "3",
                    NumberUtil.MbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(
                createSetting(4.776902887139108E06,
                    "5",
                    NumberUtil.MbitsPS_SUFFIX,
                    null,
                    symbols));
            settings.add(ETHERNET_SPEED);
            
            settings.add(
                createSetting(1.5286089238845145E07,
                    "16",
                    NumberUtil.MbitsPS_SUFFIX,
                    "Token-Ring",
                    symbols));
            
            settings.add(FAST_ETHERNET_SPEED);
            settings.add(GIGABIT_ETHERNET_SPEED);
            
            
            // add unlimited... truly boundless... all you can eat, etc.
            settings.add(UNLIMITED);
            
        } // if have defaults
        
        simple.add(MODEM_SPEED);
        // The simple set is chosen separately. Here 384 Kbps carries the mobile label, while
        // the built-in full list shows it as Cable/DSL.
        simple.add(UMTS_3G_SPEED); // mobile
        // Same rate as the plain 5 Mbps entry but with a different label. It goes only into
        // the simple set.
        final NetworkSpeedSetting fiveMbpsExternal =
            createSetting(4.776902887139108E06,
            "5",
            NumberUtil.MbitsPS_SUFFIX,
            "Typical_Home_User", symbols);
        simple.add(fiveMbpsExternal);
        simple.add(
            createSetting(1.9107611548556432E07,
                "20",
                NumberUtil.MbitsPS_SUFFIX,
                "High_Speed_Home_User", symbols));
        simple.add(FAST_ETHERNET_SPEED);
        simple.add(UNLIMITED);
        
        INSTANCE = new NetworkSpeedSettingManager(settings);
        SIMPLE_INSTANCE = new NetworkSpeedSettingManager(simple);
    }
    
    
    /**
     * Keeps the given set itself rather than a copy, so later changes to it show through
     * getSettings.
     */
    public NetworkSpeedSettingManager(
        final SortedSet<NetworkSpeedSetting> inSettings)
    {
        _settings = inSettings;
    }
    
    public int getNumberSettings()
    {
        return _settings.size();
    }
    
    /**
     * Returns the NetworkSpeedSetting which matches the given name.
     *
     * @param inName the name of the setting desired
     *
     * @return null if the given name is not found, otherwise the setting of
     * the desired name
     */
    public NetworkSpeedSetting getSettingForName(final String inName)
    {
        // Exact, case-sensitive match. Labels contain localized text and the locale's decimal
        // separator, so a name stored under one locale may not be found under another. A null name
        // never matches.
        for (NetworkSpeedSetting ns : _settings)
        {
            if (ns.getName().equals(inName))
                return ns;
        }
        
        return null;
    }
    
    
    /**
     * Returns the NetworkSpeedSetting closest to that of the given speed.
     *
     * @param inSpeed the speed to match
     *
     * @return the closest setting, or null if there are no settings
     *
     */
    @Deprecated
    public NetworkSpeedSetting getSettingForValue(final int inSpeed)
    {
        // Compares against the legacy integer speeds. On a tie, the first setting in set order is
        // kept.
        int diff, min;
        NetworkSpeedSetting result;
        int speed;
        
        // search through the list of speeds to find one that matches previous
        result = null;
        min = Integer.MAX_VALUE;
        
        for (NetworkSpeedSetting ns : _settings)
        {
            speed = ns.getOldDownloadSpeedBitsPerSec();
            if (speed == inSpeed)
                return ns; // found an exact match, so return it
            
            diff = Math.abs(inSpeed - speed);
            if (diff < min)
            {
                // found a new minimum difference
                min = diff;
                result = ns;
            }
        }
        
        return result;
    }
    
    
    /**
     * Returns the NetworkSpeedSetting closest to that of the given speed.
     *
     * @param inSpeed the speed to match
     *
     * @return the closest setting, or null if there are no settings
     *
     */
    public NetworkSpeedSetting getSettingForValue(final double inSpeed)
    {
        double diff, min;
        NetworkSpeedSetting result;
        double speed;
        
        // search through the list of speeds to find one that matches previous
        result = null;
        // Starting at infinity means UNLIMITED, whose difference from any finite input is
        // infinite, is returned only for an exact infinite match. An infinite input with no
        // unlimited setting gives null. On a tie, the earliest setting in set order is kept.
        min = Double.POSITIVE_INFINITY;

        for (final NetworkSpeedSetting ns : _settings)
        {
            speed = ns.getDownloadSpeedBitsPerSec();
            if (speed == inSpeed)
                return ns; // found an exact match, so return it
            
            diff = Math.abs(inSpeed - speed);
            if (diff < min)
            {
                // found a new minimum difference
                min = diff;
                result = ns;
            }
        }
        
        return result;
    }
    
    /**
     * Falls back to the last setting in order when no name is stored or the name is no longer
     * found. With an empty set, last() throws NoSuchElementException.
     */
    public NetworkSpeedSetting getRecordDefaultSetting()
    {
        final SystemProperties systemProperties = SystemProperties.getInstance();
        final String defaultRecordingNetworkSpeed =
            systemProperties.getDefaultRecordingNetworkSpeed();
        NetworkSpeedSetting setting = null;
        if (defaultRecordingNetworkSpeed != null)
        {
            setting = getSettingForName(defaultRecordingNetworkSpeed);
        }
        if (setting == null)
            setting = _settings.last();
        return setting;
    }
    
    /**
     * Stores only the name, which getRecordDefaultSetting looks up again later.
     */
    public void setDefaultRecordSetting(final NetworkSpeedSetting inSetting)
    {
        final SystemProperties systemProperties = SystemProperties.getInstance();
        systemProperties.setDefaultRecordingNetworkSpeed(inSetting.getName());
    }
    
    public NetworkSpeedSetting getReplayDefaultSetting()
    {
        final SystemProperties systemProperties = SystemProperties.getInstance();
        final String defaultReplayNetworkSpeed =
            systemProperties.getDefaultReplayNetworkSpeed();
        NetworkSpeedSetting setting = null;
        if (defaultReplayNetworkSpeed != null)
        {
            setting = getSettingForName(defaultReplayNetworkSpeed);
        }
        if (setting == null)
            setting = _settings.last();
        return setting;
    }
    
    public void setDefaultReplaySetting(final NetworkSpeedSetting inSetting)
    {
        final SystemProperties systemProperties = SystemProperties.getInstance();
        systemProperties.setDefaultReplayNetworkSpeed(inSetting.getName());
    }
    
    /**
     * Creates a NetworkSpeedSetting named by the given value, a non-breaking
     * space and the suffix, followed by the localized description in
     * parentheses if one is given.
     *
     * @param inBytesPerSec the speed of the setting
     * @param inName the value to label the network speed setting with
     * @param inSuffix the suffix which is stated after the value in the name
     * @param inDescription the text key of the description, or null
     * @param inSymbols supplies the locale's decimal separator
     */
    private static NetworkSpeedSetting createSetting(
        final double inBytesPerSec, final String inName,
        final String inSuffix, final String inDescription,
        final DecimalFormatSymbols inSymbols)
    {
        // For example, "1.5" becomes "1,5" in a locale with a comma separator. The non-breaking
        // space keeps the number and suffix on one line. The description is a text key and is
        // translated here.
        final StringBuilder builder = new StringBuilder(32);
        builder.append(inName.replace('.', inSymbols.getDecimalSeparator()));
        builder.append('\u00A0');
        builder.append(inSuffix);
        if (inDescription != null)
        {
            builder.append(" (");
            builder.append(TextFactory.getText(inDescription));
            builder.append(')');
        }
        return new NetworkSpeedSetting(builder.toString(), inBytesPerSec);
    }
    
    /**
     * Returns the default speed for network recordings.
     *
     * Default of about 100 Mbps.
     */
    @Deprecated
    public int getDefaultRecordingSpeed()
    {
        return 100178914;
    }
    
    
    /**
     * Returns the "default" speed someone might see during a load test.
     *
     * Default of about 5Mbps.
     */
    @Deprecated
    public int getDefaultLoadTestSpeed()
    {
        return 5008945;
    }
    
    public SortedSet<NetworkSpeedSetting> getSettings()
    {
        // Read-only view that still reflects changes made to the set passed to the constructor.
        return Collections.unmodifiableSortedSet(_settings);
    }
    
    
    /**
     * Returns an instance of the NetworkSpeedSettingManager class.
     *
     * The instance contains the configured network speeds, or the
     * default network speeds if none are configured.
     */
    public static NetworkSpeedSettingManager getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * The built-in simple mode speeds, also when the full list comes from system properties.
     */
    public static NetworkSpeedSettingManager getSimpleInstance()
    {
        return SIMPLE_INSTANCE;
    }

} // class NetworkSpeedSettingManager
