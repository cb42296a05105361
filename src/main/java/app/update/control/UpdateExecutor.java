package app.update.control;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.update.UpdateController;
import app.update.info.UpdateManager;
import app.update.tcn.TcnUpdateManager;
import controller.AppPrefs;

public class UpdateExecutor {

	private final Context context;
	private final Handler handler;

	public UpdateExecutor(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Runs the update checks: this service's own apk, the update package when one is set, then
	 * the Ali apps.
	 */
	public void execute() {
		new UpdateManager(context, "YsService.apk", "http://updates.example:4103/Android/YsService/update.xml").checkUpdate();

		String updatePackage = AppPrefs.getInstance().getUpdatePackage();
		if (!TextUtils.isEmpty(updatePackage)) {
			TcnUpdateManager.getInstance().attach(context, handler);
			TcnUpdateManager.getInstance().checkUpdate(updatePackage);
		}

		UpdateController.getInstance().init(context, handler);
		UpdateController.getInstance().checkUpdate();
	}
}
