/*
 * Plain holder for one set of versions: three integer codes, three version names and a base URL
 * for APK downloads. It is filled either from installed packages or from the parsed manifest.
 * Unset strings stay null and unset codes stay 0, while manifest codes that are not digits are
 * stored as -1.
 */
package app.update;

public class UpdateInfo {
	private int versionSmile;
	private int versionMaster;
	private int versionService;

	/**
	 * Used as a prefix to which an APK file name is appended directly.
	 */
	private String url;
	private String masterName;
	private String serviceName;
	private String smileName;

	public UpdateInfo() {

	}

	public String getUrl() {
		return url;
	}

	public int getVersionMaster() {
		return versionMaster;
	}

	public int getVersionService() {
		return versionService;
	}

	public int getVersionSmile() {
		return versionSmile;
	}

	public String getMasterName() {
		return masterName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getSmileName() {
		return smileName;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersionMaster(int versionMaster) {
		this.versionMaster = versionMaster;
	}

	public void setVersionService(int versionService) {
		this.versionService = versionService;
	}

	public void setVersionSmile(int versionSmile) {
		this.versionSmile = versionSmile;
	}

	public void setMasterName(String masterName) {
		this.masterName = masterName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setSmileName(String smileName) {
		this.smileName = smileName;
	}
}
