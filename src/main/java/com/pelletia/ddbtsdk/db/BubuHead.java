/*
 * Collects the integer codes and limits shared across the package: job types, data types, device
 * types, timing values, sensor command codes and sensor value bounds. Other code matches these as
 * plain ints. For example, BubuDb.str2Obj tests its type against the literal 4, so changing a
 * value here without its users breaks those matches.
 */
package com.pelletia.ddbtsdk.db;

public class BubuHead {
	/**
	 * The job codes are 1, 2, 4 and 5, and 3 is not assigned here.
	 */
	public static final int JOB_ANALYSE_BUBU = 1;
	public static final int JOB_GET_DIAPER_STATE = 2;
	public static final int JOB_GET_DIAPER_STATE_OLD_MAN = 5;
	public static final int JOB_ANALYSE_OLD_MAN_BUBU = 4;

	public static final int BUBU_DATA_SHITTYPE = 1;
	public static final int BUBU_DATA_PEETYPE = 2;

	public static final int DEV_TYPE_OLD_HW = 0;
	public static final int DEV_TYPE_NEW_HW_H = 1;
	public static final int DEV_TYPE_NEW_HW_NH = 2;

	public static final int PEE_TIME_INTERVAL = 60 * 60;
	public static final int MAX_PEE_COUNT = 5;

	public static final int MISTAKE_TIME = 60 * 1;

	// sensor数据类型
	public static final int SENSOR_CMD_STATE = 0x15;
	public static final int SENSOR_CMD_UTC = 0x11;
	public static final int SENSOR_CMD_NOT_GET_UTC = 0x22;
	public static final int SENSOR_CMD_USED = 0x12;
	public static final int SENSOR_CMD_DATA_S = 0x18;
	public static final int SENSOR_CMD_DATA_V = 0x19;
	public static final int SENSOR_CMD_DATA_H = 0x1A;
	public static final int SENSOR_CMD_DATA_I = 0x1B;
	public static final int SENSOR_CMD_DATA_E = 0x1C;
	public static final int SENSOR_CMD_STATE_H = 0x1E;
	public static final int SENSOR_CMD_DATA_T = 0x1F;
	public static final int SENSOR_CMD_DATA_U = 0x20;
	public static final int SENSOR_CMD_STATE_BATTERY = 0x21;
	public static final int SENSOR_CMD_FIRMWARE_VER = 0x23;

	// 其他藏量数值
	public static final int SENSOR_MAX_VALUE = 16382;
	public static final int SENSOR_MIN_VALUE = 3000;
	/**
	 * This is one above SENSOR_MAX_VALUE, so it never falls inside the 3000 to 16382 range set by
	 * SENSOR_MIN_VALUE and SENSOR_MAX_VALUE.
	 */
	public static final int SENSOR_DEF_VAL = 16383;
	public static final int SENSOR_LOW_BATTERY = 14700;

	// 记录多少秒写一次尿布数据
	public static final int DIAPER_WRITE_DATA_TIME_INTERVAL = 60;

}
