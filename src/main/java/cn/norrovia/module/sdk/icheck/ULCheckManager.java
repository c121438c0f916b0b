/*
 * Runs a ULICheck predicate over one map, a list of maps, or a ULQueue of such lists, and combines
 * the results with AND or OR. Every method leaves the per-item decision to iCheck.checkResult and
 * only counts results or stops early, and the singleton holds no state.
 */
package cn.norrovia.module.sdk.icheck;

import cn.norrovia.utils.ULQueue;

import java.util.List;
import java.util.Map;

public class ULCheckManager
{
	private static final String TAG = ULCheckManager.class.getSimpleName();
	private static ULCheckManager instance;

	public static ULCheckManager getInstance()
	{
		if (instance == null)
		{
			instance = new ULCheckManager();
		}
		return instance;
	}

	@Deprecated
	public boolean checkConditionString(String str, ULICheck iCheck)
	{
		return iCheck.checkResult(str);
	}

	public boolean checkConditionMap(Map<String, Object> map, ULICheck iCheck)
	{
		return iCheck.checkResult(map);
	}

	/**
	 * Counts every passing item instead of stopping at the first failure, so iCheck runs on each
	 * item. An empty list gives 0 == 0 and returns true.
	 */
	public boolean checkConditionListByAnd(List<Map<String, Object>> list, ULICheck iCheck)
	{
		int validCount = 0;
		for (Object item : list)
		{
			if (iCheck.checkResult(item))
			{
				validCount++;
			}
		}
		return validCount == list.size();
	}

	/**
	 * Returns on the first passing item. An empty list returns false.
	 */
	public boolean checkConditionListByOr(List<Map<String, Object>> list, ULICheck iCheck)
	{
		for (Object item : list)
		{
			if (iCheck.checkResult(item))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns on the first passing item, so deQueue is not called for any list after the one that
	 * held it.
	 */
	public boolean checkConditionQueueByOr(ULQueue queue, ULICheck iCheck)
	{
		// The length is read once before the loop, so deQueue is called exactly that many times.
		int times = queue.QueueLength();
		for (int i = 0; i < times; i++)
		{
			List<Map<String, Object>> list = (List<Map<String, Object>>) queue.deQueue();
			for (Object item : list)
			{
				if (iCheck.checkResult(item))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean checkConditionQueueByAnd(ULQueue queue, ULICheck iCheck)
	{
		int count = 0;
		int validCount = 0;
		int times = queue.QueueLength();
		for (int i = 0; i < times; i++)
		{
			List<Map<String, Object>> list = (List<Map<String, Object>>) queue.deQueue();
			for (Object item : list)
			{
				if (iCheck.checkResult(item))
				{
					validCount++;
				}
			}
			// Item counts are totalled across all lists, so the result is true only when every
			// item in every list passed. An empty queue returns true.
			count = count + list.size();
		}
		return validCount == count;
	}


	public interface ULCheckResultInterface
	{
		void checkSuccess(Object obj);

		void checkFailed(Object obj);
	}
}
