/*
 * Describes a filter for sensors and tests sensors against it. Chained setters build up the
 * criteria, and each setter returns this. One passes overload checks a ConnectionParams using only
 * the fields it carries, and the other checks a StdSensor, adding connection state, pairing and
 * RSSI. Unset criteria are kept as sentinel values: empty sets, empty strings, an ant id of -1,
 * RSSI bounds at the 16-bit extremes and a null trainer choice. encode writes format 3 and decode
 * accepts formats 0 to 3, reading later fields only when the format is high enough, so both
 * methods must keep the same field order.
 */
package com.ralrevio.support.stdsensors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class StdSensorQuery {

    @NonNull
    private static final Logger logger = new Logger("StdSensorQuery");

    /**
     * These bounds are the range of a signed 16-bit value, matching the sint16 wire encoding;
     * passes and toString treat a bound equal to these as unset.
     */
    private static final int RSSI_MIN = -32768;
    private static final int RSSI_MAX = 32767;

    @NonNull
    private final Set<ProductType> onlyProductTypes = EnumSet.noneOf(ProductType.class);

    @NonNull
    private final Set<SensorType> onlySensorTypes = EnumSet.noneOf(SensorType.class);

    @NonNull
    private final Set<NetworkType> onlyNetworkTypes = EnumSet.noneOf(NetworkType.class);

    @NonNull
    private final Set<Integer> onlyPairedToProfiles = new HashSet<>();
    
    /**
     * Inclusive bounds; an explicit -32768 or 32767 cannot be told apart from an unset bound.
     */
    private int onlyRssi_gte = RSSI_MIN;
    private int onlyRssi_lte = RSSI_MAX;

    /**
     * null means no trainer constraint; on the wire it is 0 for null, 1 for true and 2 for false.
     */
    private Boolean trainers; // true = only trainers, false == no trainers

    @NonNull
    private String nameEquals = "";

    @NonNull
    private String nameContains = "";

    @NonNull
    private String btleMachAddressEquals = "";
    
    /**
     * -1 means unset. encode writes only non-negative ids, as decimal text.
     */
    private int antIdEquals = -1;

    /**
     * Five state flags, read only by the StdSensor overload of passes; each setter can turn one on
     * but none turns it off.
     */
    private boolean onlyAvailable;

    private boolean onlyConnected;

    private boolean onlyNewlyDiscovered;

    private boolean onlyPairedToDefaultProfile;

    private boolean onlyRequested;

    /**
     * Writes the format number, then one flags byte, then fixed-width fields. Each list is
     * preceded by its uint16 count so decode knows how many codes to read.
     */
    public void encode(@NonNull Encoder encoder) {
        encoder.format(3);
        // The flag order must match decode's indexes 0 to 4; the last three bits are always false.
        encoder.flags(onlyConnected, onlyAvailable, onlyPairedToDefaultProfile, onlyNewlyDiscovered, onlyRequested, false, false, false);
        if (trainers != null) {
            if (trainers) {
                encoder.uint8(1);
            } else {
                encoder.uint8(2);
            }
        } else {
            encoder.uint8(0);
        }
        // Both bounds are always written, including unset ones, so decode restores the sentinels
        // unchanged.
        encoder.sint16(Encode.latch_sint16(onlyRssi_gte));
        encoder.sint16(Encode.latch_sint16(onlyRssi_lte));
        encoder.uint16(onlyProductTypes.size());
        for (ProductType onlyProductType : onlyProductTypes) {
            encoder.uint16(onlyProductType.getCode());
        }
        encoder.uint16(onlySensorTypes.size());
        for (SensorType onlySensorType : onlySensorTypes) {
            encoder.uint16(onlySensorType.getCode());
        }
        encoder.uint16(onlyNetworkTypes.size());
        for (NetworkType onlyNetworkType : onlyNetworkTypes) {
            encoder.uint16(onlyNetworkType.getCode());
        }
        encoder.stringWithNull(nameEquals);
        encoder.stringWithNull(nameContains);
        encoder.stringWithNull(btleMachAddressEquals);
        // For example, 12345 is written as "12345" and -1 as "". decode sets an id only when the
        // text converts to an integer.
        encoder.stringWithNull(antIdEquals >= 0 ? "" + antIdEquals : "");
        // This list belongs to format 3 and is read only in decode's format >= 3 block.
        encoder.uint16(onlyPairedToProfiles.size());
        for (Integer onlyPairedToProfile : onlyPairedToProfiles) {
            encoder.uint16(onlyPairedToProfile);
        }           
    }

    @NonNull
    public String getNameEquals() {
        return nameEquals;
    }
    
    @NonNull
    public String getBtleMachAddressEquals() {
        return btleMachAddressEquals;
    }

    @NonNull
    public StdSensorQuery nameEquals(@NonNull String name) {
        this.nameEquals = name;
        return this;
    }

    @NonNull
    public StdSensorQuery btleMachAddressEquals(@NonNull String btleMachAddress) {
        this.btleMachAddressEquals = btleMachAddress;
        return this;
    }

    @NonNull
    public StdSensorQuery nameContains(@NonNull String name) {
        this.nameContains = name;
        return this;
    }
    
    @NonNull
    public StdSensorQuery antIdEquals(int antId) {
        this.antIdEquals = antId;
        return this;
    }    

    @NonNull
    public StdSensorQuery noTrainers() {
        trainers = false;
        return this;
    }

    @NonNull
    public StdSensorQuery only(@NonNull ProductType... onlyProductType) {
        Collections.addAll(this.onlyProductTypes, onlyProductType);
        return this;
    }

    @NonNull
    public StdSensorQuery only(@NonNull SensorType... onlySensorType) {
        Collections.addAll(this.onlySensorTypes, onlySensorType);
        return this;
    }

    @NonNull
    public StdSensorQuery only(@NonNull NetworkType... onlyNetworkType) {
        Collections.addAll(this.onlyNetworkTypes, onlyNetworkType);
        return this;
    }

    @NonNull
    public StdSensorQuery onlyAvailable() {
        this.onlyAvailable = true;
        return this;
    }

    @NonNull
    public StdSensorQuery onlyConnected() {
        this.onlyConnected = true;
        return this;
    }

    @NonNull
    public StdSensorQuery onlyTrainers() {
        this.trainers = true;
        return this;
    }

    @NonNull
    public StdSensorQuery onlyNewlyDiscovered() {
        this.onlyNewlyDiscovered = true;
        return this;
    }

    @NonNull
    public StdSensorQuery onlyPairedToDefaultProfile() {
        this.onlyPairedToDefaultProfile = true;
        return this;
    }

    @NonNull
    public StdSensorQuery onlyPairedToProfiles(@NonNull Integer... profiles) {
        Collections.addAll(this.onlyPairedToProfiles, profiles);
        return this;
    }

    @NonNull
    public StdSensorQuery onlyRequested() {
        this.onlyRequested = true;
        return this;
    }

    @NonNull
    public StdSensorQuery onlyRssi_gte(int value) {
        this.onlyRssi_gte = value;
        return this;
    }

    @NonNull
    public StdSensorQuery onlyRssi_lte(int value) {
        this.onlyRssi_lte = value;
        return this;
    }

    /**
     * Tests only what a ConnectionParams can answer: trainer choice, type sets, name and address
     * or ant id. It ignores the state flags, RSSI and paired profiles. Unlike the StdSensor
     * overload, a Kickr product counts as a trainer here.
     */
    public boolean passes(@NonNull ConnectionParams params) {
        ProductType productType = params.getProductType();
        
        if (trainers != null) {
            boolean isTrainer = productType.isKickr() || productType.isTrainer();
            if (trainers != isTrainer)
                return false;
        }
        
        if ((onlyProductTypes.size() > 0) && !onlyProductTypes.contains(productType))
            return false;
        
        if ((onlySensorTypes.size() > 0) && !onlySensorTypes.contains(params.getSensorType()))
            return false;
        
        if ((onlyNetworkTypes.size() > 0) && !onlyNetworkTypes.contains(params.getNetworkType()))
            return false;
        
        String name = params.getName();
        
        // A name match is case-sensitive and exact; nameContains is a plain substring test.
        if (!nameEquals.isEmpty() && !name.equals(nameEquals))
            return false;
        
        if (!nameContains.isEmpty() && !name.contains(nameContains))
            return false;

        // A mismatch fails only for BTLE params with a non-null address. Other params, or an
        // address of null, leave this criterion passed.
        if (!btleMachAddressEquals.isEmpty()) {
            if (params instanceof BTLEConnectionParams) {
                String btleMachAddress = ((BTLEConnectionParams) params).getBluetoothDevice().getAddress();
                if (btleMachAddress != null && !btleMachAddress.equals(btleMachAddressEquals))
                    return false;
            }
        }
        
        // Params reporting -1 have no known ant id and pass; only a known, different id fails.
        if (antIdEquals != -1) {
            int connectionAntId = params.getAntId();
            if (connectionAntId != -1) {
                if (antIdEquals != connectionAntId)
                    return false;
            }
        }

        return true;
    }

    /**
     * Checks the cheap state flags first, then types, RSSI, name, identifiers and finally pairing.
     * Profile 65535 is the profile used for the default-profile and newly-discovered tests.
     */
    public boolean passes(@NonNull StdSensor sensor) {
        StdSensorProfileManager pm = StdSensorProfileManager.get();
        
        // Newly discovered means not paired to profile 65535, not connected, and currently
        // available.
        if (onlyNewlyDiscovered && (pm.isPaired(sensor, 65535) || sensor.isConnected() || !sensor.isAvailable()))
            return false;
        
        if (onlyConnected && !sensor.isConnected())
            return false;
        
        if (onlyAvailable && !sensor.isAvailable())
            return false;        
        
        if (onlyPairedToDefaultProfile && !pm.isPaired(sensor, 65535))
            return false;        
        
        if (onlyRequested && !sensor.isRequested())
            return false;
        
        ProductType productType = sensor.getProductType();
        
        if (trainers != null) {
            // Only isTrainer counts here, so a product for which only isKickr is true passes a
            // noTrainers query through this overload.
            boolean isTrainer = productType.isTrainer();
            if (trainers != isTrainer)
                return false;
        }
        
        if ((onlyProductTypes.size() > 0) && !onlyProductTypes.contains(productType))
            return false;
        
        if ((onlySensorTypes.size() > 0) && !onlySensorTypes.contains(sensor.getSensorType()))
            return false;
        
        // Every connection param's network type must be allowed. With allowed {A}, a sensor with
        // params on A and B fails, and a sensor with no params passes.
        if (onlyNetworkTypes.size() > 0) {
            for (ConnectionParams connectionParams : sensor.getConnectionParamsSet().getConnectionParams()) {
                NetworkType networkType = connectionParams.getNetworkType();
                if (!onlyNetworkTypes.contains(networkType))
                    return false;
            }
        }
        
        // Integer.MIN_VALUE is passed in and treated as no reading, which skips both bounds. With
        // gte = -70, a reading of -80 fails and -60 passes.
        int rssi = sensor.getRssi(Integer.MIN_VALUE);
        
        if ((rssi != Integer.MIN_VALUE) && (onlyRssi_gte != RSSI_MIN) && (rssi < onlyRssi_gte))
            return false;
        
        if ((rssi != Integer.MIN_VALUE) && (onlyRssi_lte != RSSI_MAX) && (rssi > onlyRssi_lte))
            return false;
        
        String name = sensor.getName();
        
        if (!nameEquals.isEmpty() && !name.equals(nameEquals))
            return false;
        
        if (!nameContains.isEmpty() && !name.contains(nameContains))
            return false;

        // Unlike the ConnectionParams overload, the sensor fails when none of its connection
        // params contain the address.
        if (!btleMachAddressEquals.isEmpty() && !sensor.getConnectionParamsSet().containsBtleMachAddress(btleMachAddressEquals))
            return false;
        
        if (antIdEquals != -1) {
            if (!sensor.getConnectionParamsSet().containsAntId(antIdEquals))
                return false;
        }      
        
        // The first pairing found is enough. isPaired is returned directly because this is the
        // last check.
        if (onlyPairedToProfiles.size() > 0) {
            boolean isPaired = false;
            for (Integer pairedToProfile : onlyPairedToProfiles) {
                if (StdSensorProfileManager.get().isPaired(sensor, pairedToProfile)) {
                    isPaired = true;
                    break;
                }
            }
            
            return isPaired;
        }
        
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StdSensorQuery [");

        if (!onlyProductTypes.isEmpty()) {
            sb.append(" ProductTypes=");
            sb.append(ToString.obj(onlyProductTypes));
        }
        
        if (!onlySensorTypes.isEmpty()) {
            sb.append(" SensorTypes=");
            sb.append(ToString.obj(onlySensorTypes));
        }     
        
        if (!onlyNetworkTypes.isEmpty()) {
            sb.append(" NetworkTypes=");
            sb.append(ToString.obj(onlyNetworkTypes));
        }
        
        if (onlyConnected)
            sb.append(" onlyConnected");
        
        if (onlyAvailable)
            sb.append(" onlyAvailable");

        if (onlyPairedToDefaultProfile)
            sb.append(" onlyPairedToDefaultProfile");
        
        if (onlyNewlyDiscovered)
            sb.append(" onlyNewlyDiscovered");
        
        if (trainers != null) {
            sb.append(trainers ? "onlyTrainers" : "excludeTrainers");
        }
        
        if (onlyRssi_gte != RSSI_MIN) {
            sb.append(" onlyRssi_gte=");
            sb.append(onlyRssi_gte);
        }
        
        if (onlyRssi_lte != RSSI_MAX) {
            sb.append(" onlyRssi_lte=");
            sb.append(onlyRssi_lte);
        }
        
        if (!nameEquals.isEmpty()) {
            sb.append(" name=");
            sb.append(nameEquals);
        }
        
        if (!nameContains.isEmpty()) {
            sb.append(" nameContains=");
            sb.append(nameContains);
        }
        
        if (!btleMachAddressEquals.isEmpty()) {
            sb.append(" btle=");
            sb.append(btleMachAddressEquals);
        }
        
        if (antIdEquals != -1) {
            sb.append(" antId=");
            sb.append(antIdEquals);
        }

        sb.append(']');
        return sb.toString();
    }

    @Nullable
    public static StdSensorQuery decode(@NonNull Decoder decoder) {
        try {
            StdSensorQuery query = new StdSensorQuery();
            
            int format = decoder.format(0, 1, 2, 3);
            
            // Only indexes 0 to 4 are used; the remaining bits that encode writes as false are
            // ignored.
            boolean flag[] = decoder.flags();
            if (flag[0]) query.onlyConnected();
            if (flag[1]) query.onlyAvailable();
            if (flag[2]) query.onlyPairedToDefaultProfile();
            if (flag[3]) query.onlyNewlyDiscovered();
            if (flag[4]) query.onlyRequested();
            
            // Any value other than 1 or 2, including 0, leaves trainers null.
            int isTrainer = decoder.uint8();
            if (isTrainer == 1) {
                query.onlyTrainers();
            } else if (isTrainer == 2) {
                query.noTrainers();
            }
            
            int onlyRssi_gte = decoder.sint16();
            query.onlyRssi_gte(onlyRssi_gte);
            
            int onlyRssi_lte = decoder.sint16();
            query.onlyRssi_lte(onlyRssi_lte);
            
            // Each code takes a fixed uint16, so an unknown code is logged and skipped without
            // losing the position of later fields.
            int onlyProductTypesSize = decoder.uint16();
            for (int sampleNum = 0; sampleNum < onlyProductTypesSize; sampleNum++) {
                int productTypeCode = decoder.uint16();
                ProductType productType = ProductType.fromCode(productTypeCode);
                if (productType != null) {
                    query.only(productType);
                } else {
                    logger.e("decode invalid productTypeCode", productTypeCode);
                }
            }

            int onlySensorTypesSize = decoder.uint16();
            for (int sampleNum = 0; sampleNum < onlySensorTypesSize; sampleNum++) {
                int senserTypeCode = decoder.uint16();
                SensorType sensorType = SensorType.fromCode(senserTypeCode);
                if (sensorType != null) {
                    query.only(sensorType);
                } else {
                    logger.e("decode invalid sensorTypeCode", senserTypeCode);
                }
            }            

            int onlyNetworkTypesSize = decoder.uint16();
            for (int sampleNum = 0; sampleNum < onlyNetworkTypesSize; sampleNum++) {
                int networkTypeCode = decoder.uint16();
                NetworkType networkType = NetworkType.fromCode(networkTypeCode);
                if (networkType != null) {
                    query.only(networkType);
                } else {
                    logger.e("decode invalid networkTypeCode", networkTypeCode);
                }
            }
            
            String equals = decoder.stringWithNull();
            query.nameEquals(equals);
            
            // Format 0 ends after nameEquals. Each higher format adds fields in the order encode
            // writes them.
            if (format >= 1) {
                String contains = decoder.stringWithNull();
                query.nameContains(contains);
            }
            
            if (format >= 2) {
                String btleMachAddress = decoder.stringWithNull();
                query.btleMachAddressEquals(btleMachAddress);
                
                String antIdText = decoder.stringWithNull();
                // The ant id travels as text. For example, "12345" sets the id, while text that
                // gives null from Convert.toInt leaves it at -1.
                Integer antId = Convert.toInt(antIdText);
                if (antId != null) {
                    query.antIdEquals(antId);
                }
                
            }
            
            if (format >= 3) {
                int onlyPairedToProfilesSize = decoder.uint16();
                for (int sampleNum = 0; sampleNum < onlyPairedToProfilesSize; sampleNum++) {
                    int pairedToProfile = decoder.uint16();
                    // Each int is boxed to Integer and passed as a single-element vararg.
                    query.onlyPairedToProfiles(pairedToProfile);
                }
            }
            
            return query;
        } catch (Exception e) {
            logger.e("decode Exception", e);
            e.printStackTrace();
        }

        return null;
    }

}
