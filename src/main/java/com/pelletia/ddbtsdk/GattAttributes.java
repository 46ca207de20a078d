/*
 * Holds string constants shared by the Bluetooth code: broadcast action and extra names, a log
 * tag, and GATT service, characteristic and descriptor UUIDs.
 */
package com.pelletia.ddbtsdk;

import java.util.UUID;

/**
 * GATT UUIDs and broadcast action names used by the diaper detector.
 */
public class GattAttributes {
    /**
     * Intent action strings, which only need to match between sender and receiver.
     */
    public static final String ACTION_DIAPER_TIME_TICK = "diaper_time_tick";
    public static final String ACTION_DIAPER_REBOOT_BLUETOOTH = "diaper_reboot_bluetooth";
    public static final String ACTION_DIAPER_STOP_SERVICE = "diaper_stop_service";
    public static final String manualStartService = "manualStartService";
    public static final String EXTRA_TIME_TICK_PERIOD = "time_tick_period";
    public static final String DIAPER_TYPE = "DiaperDetector";

    public static final String TAG = "qjp";
    /**
     * Full-form UUID built on the Bluetooth base UUID; 0x2A37 is the standard Heart Rate
     * Measurement characteristic.
     */
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String AConfig = "2b00";
    public static final String BConfig = "2b01";

    /**
     * Unlike DIAPER_UUID, the upgrade UUIDs are not built on the base UUID, so they must be used
     * exactly as written.
     */
    public static final String DIAPER_UUID = "00001900-0000-1000-8000-00805f9b34fb";
    public static final String DIAPER_UPGRADE_SERVICE_UUID = "00010203-0405-0607-0809-0a0b0c0d1910";
    public static final String DIAPER_UPGRADE_CHARACTER_UUID = "00010203-0405-0607-0809-0a0b0c0d1913";

    // 客户端特征配置
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString(HEART_RATE_MEASUREMENT);
}
