/*
 * Singleton gate in front of an UpdateExecutor: init stores the context and executor, and
 * checkUpdate runs that executor once per call. Before init it returns false.
 */
package app.update.control;

import android.content.Context;
import android.util.Log;

import controller.AppUtils;

public class UpdateControl {

	private static UpdateControl instance;
	
	private UpdateExecutor executor = null;
	private Context context = null;
	
	public synchronized static UpdateControl getInstance() {
		if (instance == null) {
			instance = new UpdateControl();
		}
		
		return instance;
	}
	
	public void init(Context context, UpdateExecutor executor) {
		this.context = context;
		this.executor = executor;
	}

	/**
	 * Returns true once the executor has run. A count of exactly 3 runs it without looking at
	 * connectivity. Any other count needs an available network first, and returns false without
	 * one.
	 */
	public boolean checkUpdate(int checkCount) {
		Log.i("TcnUpdateControl", "checkUpdate checkCount " + checkCount);
		if ( executor == null ) {
			return false;
		}

		if ( checkCount == 3 ) {
			executor.execute();  // 不判断网络强制检查更新
		} else {
			if ( !AppUtils.isNetworkAvailable(context) ) {
				return false;
			}
			executor.execute();
		}

		return true;
	}
}
