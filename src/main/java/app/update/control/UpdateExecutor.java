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

	public UpdateExecutor(Context context, Handler handler) {
		this.context = context;
		TcnUpdateManager.getInstance().attach(context, handler);
		UpdateController.getInstance().init(context, handler);
	}

	/**
	 * Runs the update checks: this service's own apk, the update package when one is set, then
	 * the Ali apps.
	 */
	public void execute() {
		new UpdateManager(context, "YsService.apk", "http://updates.example:4103/Android/YsService/update.xml").checkUpdate();

		String updatePackage = AppPrefs.getInstance().getUpdatePackage();
		if (!TextUtils.isEmpty(updatePackage)) {
			TcnUpdateManager.getInstance().checkUpdate(updatePackage);
		}

		UpdateController.getInstance().checkUpdate();
	}
}
