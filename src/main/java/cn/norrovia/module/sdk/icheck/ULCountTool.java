/*
 * Keeps named counters, each with a limit and a reset period, persisted through ULSharedInfo and
 * cached in five static maps, one per stored field. A read takes the cached value, falling back to
 * storage with a default of 0; a write goes to both. Callers set a limit and mode with setMax, ask
 * checkOverload whether adding an amount would exceed the limit, and record amounts with post.
 * Before post or checkOverload reads a counter, isSameInterval compares the stored time with now
 * under the key's mode. A stale counter is reset to 0, and its time is moved to now.
 */
package cn.norrovia.module.sdk.icheck;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.utils.ULSharedInfo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

//1.提供计数api，可统计固定时间区间和不定时间区间数值
//2.提供的模式有：单次上限，无限制，限制每天，限制每周，限制每月，限制每年，不确定时间区间
//这里不做控制超出后的行为，调用者判断调用
//次数是本地存储的
public class ULCountTool
{
	/**
	 * Modes are stored per key as ints. Any value outside these makes isSameInterval return false,
	 * so checkOverload never reports an overload for it.
	 */
	public static final int DATA_FLUSH_INTERVAL_MODE_NO_LIMIT = 0;
	public static final int DATA_FLUSH_INTERVAL_MODE_DAY = 1;
	public static final int DATA_FLUSH_INTERVAL_MODE_WEEK = 2;
	public static final int DATA_FLUSH_INTERVAL_MODE_MONTH = 3;
	public static final int DATA_FLUSH_INTERVAL_MODE_YEAR = 4;
	public static final int DATA_FLUSH_INTERVAL_MODE_UNCERTAINLY_INTERVAL = 5;
	public static final int DATA_FLUSH_INTERVAL_MODE_ONCE = 6;
	//计数map
	public static final String MAP_KEY = "countMap";
	//上限map
	public static final String MAP_MAX_KEY = "countMaxMap";
	//时间map
	public static final String MAP_TIME_KEY = "countTimeMap";
	//周期模式map
	public static final String MAP_INTERVAL_MODE_KEY = "countIntervalModeMap";
	//间隔时间
	public static final String MAP_INTERVAL_KEY = "countIntervalMap";
	/**
	 * The caches are keyed by counter name. They are static, so every instance shares them for the
	 * life of the process, and an entry is filled from storage on its first read.
	 */
	public static Map<String, Integer> countMap = new HashMap<>();
	public static Map<String, Integer> countMaxMap = new HashMap<>();
	public static Map<String, Long> countTimeMap = new HashMap<>();
	public static Map<String, Integer> countIntervalModeMap = new HashMap<>();
	public static Map<String, Integer> countIntervalMap = new HashMap<>();
	private static final String TAG = ULCountTool.class.getSimpleName();
	private static ULCountTool instance;

	public static ULCountTool getInstance()
	{
		if (instance == null)
		{
			instance = new ULCountTool();
		}
		return instance;
	}

	/**
	 * 设置上限和区间模式
	 *
	 * @param key                   设置新key
	 * @param newMax                设置新最大值
	 * @param intervalMode          区间模式，不在同一区间时计数清零
	 * @param correctionInterval    区间模式为不确定时间区间时生效，其它无效
	 */
	public void setMax(String key, int newMax, int intervalMode, int correctionInterval)
	{
		// Max and mode are written before isSameInterval runs, because it reads this key's mode.
		postStoreAndCacheValueInt(countMaxMap, MAP_MAX_KEY, key, newMax);
		postStoreAndCacheValueInt(countIntervalModeMap, MAP_INTERVAL_MODE_KEY, key, intervalMode);
		//检测记录时间
		if (!isSameInterval(key))
		{
			// A new key has a stored time of 0, so under DAY, MONTH or YEAR it lies outside the
			// interval and starts from 0 at the current time. Under ONCE the old count is kept.
			postStoreAndCacheValueInt(countMap, MAP_KEY, key, 0);
			postStoreAndCacheValueLong(countTimeMap, MAP_TIME_KEY, key, System.currentTimeMillis());
		}
		if (intervalMode == DATA_FLUSH_INTERVAL_MODE_UNCERTAINLY_INTERVAL)
		{
			// Stored only for this mode. Other modes never read this value.
			postStoreAndCacheValueInt(countIntervalMap, MAP_INTERVAL_KEY, key, correctionInterval);
		}

	}

	/**
	 * 提交一次增量
	 *
	 * @param key       提交关键字
	 * @param increment 增量值
	 */
	public void post(String key, int increment)
	{
		// The switch only logs. The steps below run whatever the mode.
		int mode = getStoreOrCacheValueInt(countIntervalModeMap, MAP_INTERVAL_MODE_KEY, key);
		switch (mode)
		{
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_ONCE:
				ULLog.i(TAG, "单次上限，不做存档");
				break;
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_NO_LIMIT:
				ULLog.i(TAG, "没有设置上限，不做存档");
				break;
		}

		// Example: a month counter at 150 from last month reads as 0 here, and an increment of 30
		// then stores 30.
		int localValue = getStoreOrCacheValueIntByInterval(key);
		//算新记录
		int newValue = localValue + increment;
		//存储新记录
		postStoreAndCacheValueInt(countMap, MAP_KEY, key, newValue);
	}

	/**
	 * 提供各种获取方式
	 *
	 * @param key   储存键值
	 * @param mapName 要读取的map名
	 * @return 读取到的值，未知map名返回0
	 */
	public Number get(String key, String mapName)
	{

		// Unknown map names fall through the switch and return 0. Times come back as Long, all
		// other fields as Integer.
		Number result = 0;
		switch (mapName)
		{
			case MAP_KEY:
				result = getStoreOrCacheValueInt(countMap, MAP_KEY, key);
				break;
			case MAP_MAX_KEY:
				result = getStoreOrCacheValueInt(countMaxMap, MAP_MAX_KEY, key);
				break;
			case MAP_TIME_KEY:
				result = getStoreOrCacheValueLong(countTimeMap, MAP_TIME_KEY, key);
				break;
			case MAP_INTERVAL_MODE_KEY:
				result = getStoreOrCacheValueInt(countIntervalModeMap, MAP_INTERVAL_MODE_KEY, key);
				break;
			case MAP_INTERVAL_KEY:
				result = getStoreOrCacheValueInt(countIntervalMap, MAP_INTERVAL_KEY, key);
				break;
		}
		return result;
	}

	/**
	 * 检查是否超出上限
	 *
	 * @param key       检索使用key
	 * @param increment 代表期望增加的次数
	 * @return true代表超过上限，false代表没有
	 */
	public boolean checkOverload(String key, int increment)
	{
		//获取上限
		int max = getStoreOrCacheValueInt(countMaxMap, MAP_MAX_KEY, key);
		//获得区间模式
		int mode = getStoreOrCacheValueInt(countIntervalModeMap, MAP_INTERVAL_MODE_KEY, key);
		//获取记录
		int localValue = getStoreOrCacheValueIntByInterval(key);

		//算新记录
		int newValue = localValue + increment;

		//时间验证是否是同一区间
		if (!isSameInterval(key))
		{
			// Reached only when the interval still differs after the reset above. That happens for
			// NO_LIMIT, unknown modes, and an UNCERTAINLY_INTERVAL of 0 or less, none of which
			// overload.
			return false;
		}

		switch (mode)
		{
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_ONCE:
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_DAY:
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_MONTH:
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_UNCERTAINLY_INTERVAL:
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_YEAR:
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_WEEK:
				// The comparison is strictly greater, so reaching the max is allowed. Example: max
				// 50, count 20, increment 30 gives 50, which is not an overload.
				if (newValue > max)
				{
					return true;
				}
				break;
		}
		//无限制模式不会出现超出上限

		return false;
	}

	/**
	 * 判断当前时间与记录时间是否处于同一区间
	 *
	 * @param key 储存键值
	 * @return true代表同一区间
	 */
	public boolean isSameInterval(String key)
	{
		// Returns true only for ONCE, or when now and the stored time fall in the same period of
		// the mode. NO_LIMIT and unknown modes return false.
		boolean result = false;
		//本地记录时间
		long localTime = getStoreOrCacheValueLong(countTimeMap, MAP_TIME_KEY, key);
		// Both calendars use the default time zone and locale, so day, week and month boundaries
		// follow the device settings.
		Calendar localTimeCal = Calendar.getInstance();
		localTimeCal.setTimeInMillis(localTime);
		int localTimeYear = localTimeCal.get(Calendar.YEAR);
		int localTimeMonth = localTimeCal.get(Calendar.MONTH) + 1;
		int localTimeWeek = localTimeCal.get(Calendar.WEEK_OF_YEAR);
		int localTimeYearDay = localTimeCal.get(Calendar.DAY_OF_YEAR);

		//现在的记录时间
		Calendar nowTimeCal = Calendar.getInstance();
		long nowTime = nowTimeCal.getTimeInMillis();
		int nowTimeYear = nowTimeCal.get(Calendar.YEAR);
		int nowTimeMonth = nowTimeCal.get(Calendar.MONTH) + 1;
		int nowTimeWeek = nowTimeCal.get(Calendar.WEEK_OF_YEAR);
		int nowTimeYearDay = nowTimeCal.get(Calendar.DAY_OF_YEAR);

		//获得区间模式
		int mode = getStoreOrCacheValueInt(countIntervalModeMap, MAP_INTERVAL_MODE_KEY, key);
		switch (mode)
		{
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_ONCE:
				result = true;
				break;
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_DAY:
				if (nowTimeYear == localTimeYear && nowTimeYearDay == localTimeYearDay)
				{
					return true;
				}
				break;
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_MONTH:
				if (nowTimeYear == localTimeYear && nowTimeMonth == localTimeMonth)
				{
					return true;
				}
				break;
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_UNCERTAINLY_INTERVAL:
				// The elapsed milliseconds are compared with the stored interval. Example: an
				// interval of 3600000 keeps the count for one hour after the recorded time.
				if (nowTime - localTime < getStoreOrCacheValueInt(countIntervalMap, MAP_INTERVAL_KEY, key))
				{
					return true;
				}
				break;
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_YEAR:
				if (nowTimeYear == localTimeYear)
				{
					return true;
				}
				break;
			case ULCountTool.DATA_FLUSH_INTERVAL_MODE_WEEK:
				// Late December can carry week 1 of the next year: the same week lies within 7 days.
				if (nowTimeYear == localTimeYear && nowTimeWeek == localTimeWeek && nowTime - localTime < 7 * 24 * 60 * 60 * 1000L)
				{
					return true;
				}
				break;
		}
		return result;
	}

	public void init()
	{

	}

	/**
	 * 注意使用map-String-键-int/long值
	 * 统计区间进行检测，不在同一区间时计数清零
	 *
	 * @param key 储存键值
	 * @return 当前区间内的计数
	 */
	private int getStoreOrCacheValueIntByInterval(String key)
	{
		//获取记录
		int localValue = getStoreOrCacheValueInt(countMap, MAP_KEY, key);

		//时间验证是否是同一区间
		if (!isSameInterval(key))
		{
			// The reset is written to cache and storage along with a fresh time, so the next
			// isSameInterval on this key sees the new period.
			localValue = 0;

			//计数清零
			postStoreAndCacheValueInt(countMap, MAP_KEY, key, localValue);
			//更新记录时间
			postStoreAndCacheValueLong(countTimeMap, MAP_TIME_KEY, key, System.currentTimeMillis());
		}
		return localValue;
	}

	/**
	 * 注意使用map-String-键-int值
	 * key为空时，默认返回0
	 * 直接获取int数值，不需要区间检测
	 *
	 * @param map  取值的存储map
	 * @param mkey 这个是存储map的对应key
	 * @param key  这个是存储map的内部key
	 * @return 缓存或本地存储的值
	 */
	private int getStoreOrCacheValueInt(Map<String, Integer> map, String mkey, String key)
	{
		// A cache hit never reads storage, so a stored value is not re-read while the cache holds
		// the key.
		int localValue = 0;
		if (map.containsKey(key))
		{
			localValue = map.get(key);
		} else
		{
			// Storage yields "0" for a missing entry, so an unknown key reads as 0. A stored value
			// that is not an int throws NumberFormatException.
			localValue = Integer.parseInt(getStoreValue(mkey, key));
			map.put(key, localValue);
		}
		return localValue;
	}

	/**
	 * 注意使用map-String-键-long值
	 * key为空时，默认返回0
	 * 直接获取Long数值，不需要区间检测
	 *
	 * @param map  取值的存储map
	 * @param mkey 这个是存储map的对应key
	 * @param key  这个是存储map的内部key
	 * @return 缓存或本地存储的值
	 */
	private long getStoreOrCacheValueLong(Map<String, Long> map, String mkey, String key)
	{
		long localTime = 0;
		if (map.containsKey(key))
		{
			localTime = map.get(key);
		} else
		{
			// Times are stored as decimal strings of epoch milliseconds. A missing time reads as
			// 0.
			localTime = Long.parseLong(getStoreValue(mkey, key));
			map.put(key, localTime);
		}
		return localTime;
	}

	/**
	 * 注意使用map-String-键-int/long值
	 * key为空时，只更新缓存
	 * 存储新值，不需要区间检测
	 *
	 * @param map  取值的存储map
	 * @param mkey 这个是存储map的对应key
	 * @param key  这个是存储map的内部key
	 * @param val  储存的值
	 */
	private void postStoreAndCacheValueInt(Map<String, Integer> map, String mkey, String key, int val)
	{
		// The cache is updated even when storage is skipped for a null key or map name.
		map.put(key, val);
		postStoreValue(mkey, key, String.valueOf(val));
	}

	/**
	 * 注意使用map-String-键-int/long值
	 * key为空时，只更新缓存
	 * 存储新值，不需要区间检测
	 *
	 * @param map  取值的存储map
	 * @param mkey 这个是存储map的对应key
	 * @param key  这个是存储map的内部key
	 * @param val  储存的值
	 */
	private void postStoreAndCacheValueLong(Map<String, Long> map, String mkey, String key, long val)
	{
		map.put(key, val);
		postStoreValue(mkey, key, String.valueOf(val));
	}

	private void postStoreValue(String mkey, String key, String val)
	{
		if (mkey == null || key == null)
		{
			return;
		} else
		{
			// Each field is a separate ULSharedInfo entry under its map name, keyed by counter
			// name.
			ULSharedInfo.getInstance().putString(ULApplication.getMApplication(), mkey, key, val);
		}
	}

	private String getStoreValue(String mkey, String key)
	{
		if (mkey == null || key == null)
		{
			return "0";
		} else
		{
			// Checked with contains first, so a missing entry yields "0" whatever the getString
			// default does.
			if (!ULSharedInfo.getInstance().contains(ULApplication.getMApplication(), mkey, key))
			{
				return "0";
			} else
			{
				return ULSharedInfo.getInstance().getString(ULApplication.getMApplication(), mkey, key, "0");
			}
		}
	}

}
