/*
 * Lists supported banks: onCreate starts a BankListTask with this activity, and static helpers
 * give outside code the instance's fetched items, its row builder, adapter keys, target view ids
 * and list view. buildBankData maps each KeyValue to an "icon" entry holding its name and, when
 * its value is "1", a "goto" drawable id. An empty or nameless result instead shows an error toast
 * and finishes the activity.
 */
package com.lanvilio.chinapay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvilio.chinapay.other.KeyValue;
import com.lanvilio.chinapay.other.BankListTask;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 支持银行详情
 */
public class SustainBankList extends Activity implements OnClickListener
{
	private ListView bankListView;// 银行列表显示
	private BankListTask loadTask;// 数据获取异步任务

	private ArrayList bankItems;// 银行列表
	private Button backButton;// 返回按钮
	/**
	 * Paired by index with bankResourceIds: "icon" goes with the bankname view and "goto" with
	 * ig_jie.
	 */
	private String[] bankKeys =
	{ "icon", "goto" };// 映射图片数据
	/**
	 * Resolved when the activity object is built, so Utils.packageName has to be set by then.
	 */
	private int[] bankResourceIds =
	{ Utils.getResourceId(Utils.packageName, "id", "bankname"), Utils.getResourceId(Utils.packageName, "id", "ig_jie") };// 映射显示数据区域

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)// 如果非主动调用
		{
			if ("".equals(CPGlobaInfo.transType))
			{
				Utils.showError(SustainBankList.this, "非法操作，请退出后重试");
				return;
			}
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置布局
		setContentView(Utils.getResourceId(Utils.packageName, "layout", "chinapay_sustainbanklist"));
		// 拿到控件
		backButton = (Button) findViewById(Utils.getResourceId(Utils.packageName, "id", "user"));
		backButton.setOnClickListener(this);
		// 启动数据获取异步任务
		loadTask = new BankListTask(this);
		// bankListView is assigned only after the task starts, so getBankListView returns null if
		// called before onCreate reaches the lookup.
		loadTask.execute(new Void[0]);

		bankListView = (ListView) findViewById(Utils.getResourceId(Utils.packageName, "id", "lv_search"));
	}

	/**
	 * 构造数据集合
	 * 
	 * @return 列表数据，获取失败时为空集合
	 */
	private ArrayList buildBankData()
	{
		ArrayList data = new ArrayList();
		// The first item's name stands for the whole list: a null list, an empty list, or a first
		// item without a name all count as a failed fetch.
		if (bankItems != null && bankItems.size() != 0 && ((KeyValue) bankItems.get(0)).getName() != null)
		{
			KeyValue item;
			for (int i = 0; i < bankItems.size(); i++)
			{
				Map map = new HashMap();
				item = (KeyValue) bankItems.get(i);
				map.put("icon", item.getName());
				// Items with any other value get no "goto" entry; getValue must be non-null here,
				// since equals is called on it.
				if (item.getValue().equals("1"))
				{
					map.put("goto", Utils.getResourceId(Utils.packageName, "drawable", "chinapay_help_bank_list_icon1"));
				}
				data.add(map);
			}
		}
		else
		{
			// On failure, the empty list is still returned after finish is requested, so callers
			// get an empty collection rather than null.
			Toast.makeText(this, "获取数据失败,请稍后再试", Toast.LENGTH_SHORT).show();
			this.finish();
		}
		return data;
	}

	@Override
	public void onBackPressed()
	{

		this.finish();
	}

	@Override
	public void onClick(View v)
	{
		// 按钮快速点击处理
		if (Utils.isFastClick())
		{
			return;
		}

		if (v.getId() == Utils.getResourceId(Utils.packageName, "id", "user"))
		{
			this.finish();
		}
	}

	// 供数据获取异步任务访问的方法
	public static void setBankItems(SustainBankList list, ArrayList bankItems)
	{
		// Replaces any earlier list; buildBankData reads this field each time it runs.
		list.bankItems = bankItems;
	}

	public static ArrayList createBankData(SustainBankList list)
	{
		return list.buildBankData();
	}

	public static String[] getBankKeys(SustainBankList list)
	{
		return list.bankKeys;
	}

	public static int[] getBankResourceIds(SustainBankList list)
	{
		return list.bankResourceIds;
	}

	public static ListView getBankListView(SustainBankList list)
	{
		return list.bankListView;
	}
}
