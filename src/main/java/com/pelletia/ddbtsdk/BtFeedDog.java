/*
 * Polls ActivityManager once a second on a Timer thread to see whether this package still appears
 * among the running processes and tasks, and calls DogRespond.onDogBite once it disappears after
 * having been seen. getInstance builds the single object from the first caller's Context and
 * callback. letDogGo starts the polling and destroy stops it. Each tick runs MyTask, which asks
 * alreadyExitApp. The sticky flags haveTask and haveProc make a package that was never found count
 * as alive rather than dead.
 */
package com.pelletia.ddbtsdk;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description:看门狗，检测程序是否存活，当程序被杀死时通过回调告知
 */
public class BtFeedDog
{
	public static interface DogRespond
	{
		public void onDogBite();//狗要咬人
	}
	private DogRespond dogRespond=null;//当检测到程序被杀死时，通过接口的方式告知
	/**
	 * Delay and period in milliseconds: the first check runs 1 s after letDogGo, then one runs
	 * every 1 s.
	 */
	private static final int loopTime=1000;//循环检测的时间
	/**
	 * Static and paired with dogTask; stopTimer nulls both because a cancelled Timer or TimerTask
	 * cannot be scheduled again.
	 */
	private static Timer dogTimer=null;//看门狗的定时器
	private static MyTask dogTask=null;//看门狗的任务
	private static BtFeedDog btFeedDog=null;//单例
	/**
	 * Set on the first tick that finds the package and never cleared, so a later absence can be
	 * read as a kill.
	 */
	private boolean haveTask=false;//是否查找到程序的任务
	private boolean haveProc=false;//是否查找到程序的进程
	//--------------应用程序的信息
	private String pkgName=null;//插件包的名字
	private Context context;//插件上下文对象
	//--------------处理循环任务
	class MyTask extends TimerTask
	{
		@Override
		public void run() 
		{
			// Runs on the Timer thread, so onDogBite is called off the main thread; the timer is
			// then stopped, so the callback fires once per letDogGo.
			if(alreadyExitApp())
			{
				if(dogRespond!=null){dogRespond.onDogBite();}//回调
				stopTimer();//停止定时器
			}
		}
	}
//-----------------------------构造方法---------------------
	public BtFeedDog(Context context,DogRespond des)
	{
		this.context=context;
		dogRespond=  des;
		// Package of the app that owns this context, used as the substring searched for in the
		// process and task lists.
		pkgName=context.getApplicationInfo().packageName;
	}
	/**
	 * @Description:获取单例对象
	 * @param context
	 * @param des
	 * @return
	 */
	public static BtFeedDog getInstance(Context context,DogRespond des)
	{
		// Only the first call's context and callback are kept; arguments of later calls are
		// ignored.
		if(btFeedDog==null)
		{
			btFeedDog=new BtFeedDog(context,des);
		}
		return btFeedDog;
	}
	/**
	 * @Description:让看门狗动起来
	 */
	public void letDogGo()
	{
		startTimer();//让看门狗动起来
	}
	/**
	 * @Description:启动定时器
	 */
	private void startTimer()
	{	
		// Cancelling first lets letDogGo be called again without leaving a second timer polling.
		stopTimer();//需要先停止定时器
		if(dogTimer==null){dogTimer=new Timer();}
		if(dogTask==null){dogTask=new MyTask();}
		dogTimer.scheduleAtFixedRate(dogTask, loopTime, loopTime);
	}
	/**
	 * @Description:停止定时器
	 */
	private void stopTimer()
	{
		if(dogTimer!=null){dogTimer.cancel();dogTimer=null;}
		if(dogTask!=null){dogTask.cancel();dogTask=null;}
	}
	/**
	 * @Description:查看应用程序是否被杀死
	 * @return
	 */
	private boolean alreadyExitApp()
	{	
		boolean result=false;
		ActivityManager actManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The process check runs first; if it already reports the app gone, the task list is not
		// queried on that tick.
		result=isDisappearProc(actManager)||isDisappearTask(actManager);
		return result;
	}
	/**
	 * @Description:通过ActivityMananger中Task查看应用程序是否被杀死
	 * @param actManager
	 * @return
	 */
	private boolean isDisappearTask(ActivityManager actManager)
	{
		List< ActivityManager.RunningTaskInfo > info = actManager.getRunningTasks(65535);
		if(info!=null)
		{
			boolean isContain=false;
			//-----------查找包名中是否包含（应用程序的包名）
			for(int i=0;i<info.size();i++)
			{
				String tempName=info.get(i).baseActivity.getPackageName();
				// Substring match, so a base activity from any package whose name contains pkgName
				// counts as found.
				if(tempName.contains(pkgName))
				{
					isContain=true;
					break;
				}
			}
			//-----------包名是否出现
			if(isContain){haveTask=true;}//若包名中查找到应用程序包名，则说明进程一直存在
			else
			{
				// Example: found on ticks 1 to 4 and missing on tick 5, so tick 5 returns true; if
				// the package is never found, this keeps returning false.
				if(haveTask){return true;}//之前找到，后来找不到，说明进程被杀死
			}
		}
		return false;
	}
	/**
	 * @Description:通过ActivityMananger中的进程查看应用程序是否被杀死
	 * @param actManager
	 * @return
	 */
	private boolean isDisappearProc(ActivityManager actManager)
	{
		List< ActivityManager.RunningAppProcessInfo > info = actManager.getRunningAppProcesses();
		if(info!=null)
		{
			boolean isContain=false;
			//-----------查找包名中是否包含（应用程序的包名）
			for(int i=0;i<info.size();i++)
			{
				String tempName=info.get(i).processName;
				// Substring match also counts extra processes named pkgName plus a suffix; there
				// is no break, so every entry is scanned.
				if(tempName.contains(pkgName))
				{
					isContain=true;	
				}
			}
			//-----------包名是否出现
			if(isContain){haveProc=true;}//若包名中查找到应用程序包名，则说明进程一直存在
			else
			{
				if(haveProc){return true;}//之前找到，后来找不到，说明进程被杀死
			}
		}
		return false;
	}
	//-----------------------------清理-----------------------
	/**
	 * @Description:销毁时调用
	 */
	public void destroy()
	{
		stopTimer();//停止定时器
	}
}
