/*
 * Enforces single-payment and monthly spending limits by age, on top of ULCountTool counters.
 * setConsumptionLimit stores the current identity and writes a limit and a reset mode under two
 * keys. The eventPrepareOpenPay listener checks a pending payment against those counters through
 * ULCheckManager and this class's checkResult; on a refusal it reports a failed pay result and
 * shows a notice. The eventPaySuccessfully listener adds the paid amount to the monthly counter
 * and syncs it to identity history. Both listeners are registered by the instance initializer, so
 * they exist once the singleton is first obtained.
 */
package cn.norrovia.module.sdk.icheck;

import android.app.Activity;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULTool;
import cn.norrovia.widget.ULDialog;

import com.eclipsesource.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ULConsumptionCheck implements ULICheck
{
	public static final String CONSUMPTION_LIMIT_BY_MONTH_KEY = "consumption_limit_by_month";//这里的key用于countTool用
	public static final String CONSUMPTION_LIMIT_BY_ONCE_KEY = "consumption_limit_by_once";//这里的key用于countTool用
	private static final String TAG = ULConsumptionCheck.class.getSimpleName();
	/**
	 * Limits are in whole yuan, matching the rounded-up amounts the listeners derive from prices.
	 */
	private static final int CONSUMPTION_LIMIT_BY_SINGLE_8_TO_16_EXCLUSION = 50;
	private static final int CONSUMPTION_LIMIT_BY_SINGLE_16_TO_18_EXCLUSION = 100;
	private static final int CONSUMPTION_LIMIT_BY_MONTH_8_TO_16_EXCLUSION = 200;
	private static final int CONSUMPTION_LIMIT_BY_MONTH_16_TO_18_EXCLUSION = 400;
	/**
	 * A limit of 0 makes any amount above 0 an overload.
	 */
	private static final int CONSUMPTION_LIMIT_BELOW_8 = 0;
	private static ULConsumptionCheck instance;

	{
		// Runs for every construction, so each new instance registers its own pair of listeners.
		// getInstance keeps this to a single instance.
		addListener();
	}

	/**
	 * The identity currently in force. It stays null until setConsumptionLimit receives a non-null
	 * info, and while it is null the prepare listener refuses nothing.
	 */
	private ULIdentityTool.IdentityInfo identityInfo;

	public static ULConsumptionCheck getInstance()
	{
		if (instance == null)
		{
			instance = new ULConsumptionCheck();
		}
		return instance;
	}


	/**
	 * 根据用户年龄设置单次和月消费上限
	 *
	 * @param info 用户身份信息
	 */
	public void setConsumptionLimit(ULIdentityTool.IdentityInfo info)
	{
		if (info == null)
		{
			return;
		}
		//相同证件号码不重复刷新数据。
		if (identityInfo != null && info != null
				&& identityInfo.getIdentityNumber().equals(info.getIdentityNumber())
				)
		{
			return;
		}
		// Stored before the limits are written, so later post calls sync history against this
		// identity.
		identityInfo = info;
		ULLog.i(TAG, "最近一月消费:" + ULCountTool.getInstance().get(CONSUMPTION_LIMIT_BY_MONTH_KEY, ULCountTool.MAP_KEY));
		// The bands are half-open: age 8 falls in the 8 to 16 band, 16 in the 16 to 18 band, and
		// 18 or older in the unlimited branch.
		int age = identityInfo.getAge();
		if (age < 8)
		{
			ULLog.i(TAG, "当前用户单次消费额度为" + CONSUMPTION_LIMIT_BELOW_8);
			ULLog.i(TAG, "当前用户月消费额度为" + CONSUMPTION_LIMIT_BELOW_8);

			// The once key uses ONCE mode, and neither listener posts to it. Its check therefore
			// compares only the pending amount with the limit.
			ULCountTool.getInstance().setMax(CONSUMPTION_LIMIT_BY_ONCE_KEY
					, CONSUMPTION_LIMIT_BELOW_8, ULCountTool.DATA_FLUSH_INTERVAL_MODE_ONCE, 0);
			ULCountTool.getInstance().setMax(CONSUMPTION_LIMIT_BY_MONTH_KEY
					, CONSUMPTION_LIMIT_BELOW_8, ULCountTool.DATA_FLUSH_INTERVAL_MODE_MONTH, 0);

		} else if (age >= 8 && age < 16)
		{

			ULLog.i(TAG, "当前用户单次消费额度为" + CONSUMPTION_LIMIT_BY_SINGLE_8_TO_16_EXCLUSION);
			ULLog.i(TAG, "当前用户月消费额度为" + CONSUMPTION_LIMIT_BY_MONTH_8_TO_16_EXCLUSION);

			ULCountTool.getInstance().setMax(CONSUMPTION_LIMIT_BY_ONCE_KEY
					, CONSUMPTION_LIMIT_BY_SINGLE_8_TO_16_EXCLUSION, ULCountTool.DATA_FLUSH_INTERVAL_MODE_ONCE, 0);
			ULCountTool.getInstance().setMax(CONSUMPTION_LIMIT_BY_MONTH_KEY
					, CONSUMPTION_LIMIT_BY_MONTH_8_TO_16_EXCLUSION, ULCountTool.DATA_FLUSH_INTERVAL_MODE_MONTH, 0);

		} else if (age >= 16 && age < 18)
		{

			ULLog.i(TAG, "当前用户单次消费额度为" + CONSUMPTION_LIMIT_BY_SINGLE_16_TO_18_EXCLUSION);
			ULLog.i(TAG, "当前用户月消费额度为" + CONSUMPTION_LIMIT_BY_MONTH_16_TO_18_EXCLUSION);

			ULCountTool.getInstance().setMax(CONSUMPTION_LIMIT_BY_ONCE_KEY
					, CONSUMPTION_LIMIT_BY_SINGLE_16_TO_18_EXCLUSION, ULCountTool.DATA_FLUSH_INTERVAL_MODE_ONCE, 0);
			ULCountTool.getInstance().setMax(CONSUMPTION_LIMIT_BY_MONTH_KEY
					, CONSUMPTION_LIMIT_BY_MONTH_16_TO_18_EXCLUSION, ULCountTool.DATA_FLUSH_INTERVAL_MODE_MONTH, 0);
		} else
		{
			ULLog.i(TAG, "当前用户消费不受限");
			// NO_LIMIT mode makes checkOverload return false whatever max is passed here, because
			// isSameInterval is false for that mode.
			ULCountTool.getInstance().setMax(CONSUMPTION_LIMIT_BY_ONCE_KEY
					, CONSUMPTION_LIMIT_BY_SINGLE_16_TO_18_EXCLUSION, ULCountTool.DATA_FLUSH_INTERVAL_MODE_NO_LIMIT, 0);
			ULCountTool.getInstance().setMax(CONSUMPTION_LIMIT_BY_MONTH_KEY
					, CONSUMPTION_LIMIT_BY_MONTH_16_TO_18_EXCLUSION, ULCountTool.DATA_FLUSH_INTERVAL_MODE_NO_LIMIT, 0);
		}


	}

	/**
	 * 提交新的值给ULCountTool
	 * 然后同步到身份历史记录
	 *
	 * @param key       键值
	 * @param increment 数量
	 */
	public void post(String key, int increment)
	{
		// ULCountTool.post first resets the counter if its stored time lies in an earlier
		// interval, then adds the increment.
		ULCountTool.getInstance().post(key, increment);
		//同步到身份历史记录
		ULIdentityTool.getInstance().restoreAdditionInfoToHistory(identityInfo, key);
	}

	/**
	 * 添加支付请求回调
	 */
	public void addListener()
	{
		// Counts only completed payments. The amount is looked up by payId in the base pay info
		// rather than taken from the event.
		ULEventDispatcher.getInstance().addEventListener("eventPaySuccessfully", -1, new ULEvent.EventCallBack()
		{
			@Override
			public void callEvent(ULEvent event)
			{
				// Called before any parsing, so it takes effect even if the price parse below
				// throws.
				event.stopImmediatePropagation();
				JsonObject payResultObj = (JsonObject) event.data;
				String payId = ULTool.GetJsonVal(payResultObj, "payId", "");
				JsonObject payObj = ULTool.GetJsonValObject(ULModuleBaseSdk.getBasePayInfo(), payId, null);

				String moneyStr = ULTool.GetJsonVal(payObj, "price", "");
				// The price is in cents and is added to the monthly total in whole yuan, rounded up:
				// 1999 becomes 20, so the total never falls below what was spent. A non-numeric
				// price throws.
				int price = Integer.parseInt(moneyStr);
				ULConsumptionCheck.this.post(CONSUMPTION_LIMIT_BY_MONTH_KEY, (price + 99) / 100);
			}
		});
		// Runs before the payment opens. A refusal goes through callPayFail, and when nothing is
		// refused the event is left to continue.
		ULEventDispatcher.getInstance().addEventListener("eventPrepareOpenPay", 10000, new ULEvent.EventCallBack()
		{
			@Override
			public void callEvent(final ULEvent event)
			{
				JsonObject payObj = (JsonObject) event.data;
				// payId must be present: minimal-json's get returns null for a missing member, and
				// asString then throws.
				String payId = payObj.get("payId").asString();

				String moneyStr = ULTool.GetJsonVal(ULTool.GetJsonValObject(ULModuleBaseSdk.getBasePayInfo(), payId, null), "price", "");
				// To whole yuan, rounded up: a price of 5001 gives 51, over a limit of 50.
				int money = (Integer.parseInt(moneyStr) + 99) / 100;

				// The current activity supplies the resources and host for the notice dialogs.
				final Activity activity = ULApplication.getCurrentActivity();

				if (identityInfo != null)
				{
					// Only the tourist and under-age types are handled. Any other identity type
					// lets the payment through.
					switch (identityInfo.getIdentityType())
					{
						case ULIdentityTool.IDENTITY_TYPE_TOURIST:
							// Every tourist payment is refused whatever its amount. The dialog's
							// second button opens identity verification.
							callPayFail(event, payObj, payId);
							//游客模式无法消费
							String identity_check_anti_addiction_tourist_charge_notice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_tourist_charge_notice"));
							ULDialog.showOperationMessage(activity
									, ULIdentityTool.IDENTITY_NOTICE_TITLE
									, identity_check_anti_addiction_tourist_charge_notice
									, "确定", "实名认证"
									, null, new ULDialog.OnClickListener()
							{
								@Override
								public void onClick()
								{
									ULIdentityTool.getInstance().showIdentityDialog(activity, false);
								}
							});
							break;
						// Under 8 is always refused, and 8 to 17 is refused only on an overload.
						// An age of 18 or more under this type matches neither branch and is let
						// through.
						case ULIdentityTool.IDENTITY_TYPE_UNDER_AGE:

							// Both checks use the same rounded amount, once against the
							// single-payment limit and once against the monthly total.
							Map<String, Object> onceParam = new HashMap<>();
							onceParam.put("key", ULConsumptionCheck.CONSUMPTION_LIMIT_BY_ONCE_KEY);
							onceParam.put("increment", money);
							Map<String, Object> monthParam = new HashMap<>();
							monthParam.put("key", ULConsumptionCheck.CONSUMPTION_LIMIT_BY_MONTH_KEY);
							monthParam.put("increment", money);
							ULLog.i(TAG, String.format("本月已消费%s元", ULCountTool.getInstance().get(ULConsumptionCheck.CONSUMPTION_LIMIT_BY_MONTH_KEY, ULCountTool.MAP_KEY)));
							//8岁以下不允许支付
							if (identityInfo.getAge() < 8)
							{
								callPayFail(event, payObj, payId);
								String identity_check_anti_addiction_below_8_years_old_charge_notice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_below_8_years_old_charge_notice"));
								ULDialog.showMessage(activity, ULIdentityTool.IDENTITY_NOTICE_TITLE, identity_check_anti_addiction_below_8_years_old_charge_notice);
								//8岁以上检查上限有无超过
							} else if (identityInfo.getAge() >= 8 && identityInfo.getAge() < 18)
							{
								// Refuses when either check reports an overload; if the once check
								// already does, the month check is skipped. Example: age 12, 180
								// spent this month, price 3000. The once check gives 0 + 30 ≤ 50
								// and passes, while the month check gives 180 + 30 = 210 > 200 and
								// the payment is refused.
								if (ULCheckManager.getInstance().checkConditionMap(onceParam, ULConsumptionCheck.getInstance())
										|| ULCheckManager.getInstance().checkConditionMap(monthParam, ULConsumptionCheck.getInstance()))
								{
									callPayFail(event, payObj, payId);
									String identity_check_anti_addiction_under_age_out_of_charge_notice = activity.getResources().getString(CPResourceUtil.getStringId(activity, "ul_identity_check_anti_addiction_under_age_out_of_charge_notice"));
									ULDialog.showMessage(activity, ULIdentityTool.IDENTITY_NOTICE_TITLE, identity_check_anti_addiction_under_age_out_of_charge_notice);
								}
							}
							break;
					}
				}


			}
		});
	}


	/**
	 * Stops the event and reports a pay result with code -1 through the JSON-RPC call, echoing
	 * payId and userData so the receiver can match it. The same message is sent for tourist,
	 * under-8 and over-limit refusals, and userData is an empty string when absent.
	 */
	private void callPayFail(ULEvent event, JsonObject payObj, String payId)
	{
		event.stopImmediatePropagation();
		String userData = ULTool.GetJsonVal(payObj, "userData", "");
		JsonObject retObj = new JsonObject();
		retObj.add("code", -1);
		retObj.add("msg", "支付金额超出限制");
		retObj.add("payId", payId);
		retObj.add("userData", userData);
		NorroViaManager.JsonRpcCall("/c/payResult", retObj);
	}

	@Override
	public boolean checkResult(Object obj)
	{
		// obj must be a map holding a String "key" and an Integer "increment". A missing increment
		// throws on unboxing, and a non-map throws ClassCastException.
		Map<String, Object> map = (Map<String, Object>) obj;
		String key = (String) map.get("key");
		int increment = (int) map.get("increment");
		//返回true代表超出上限
		return ULCountTool.getInstance().checkOverload(key, increment);
	}
}
