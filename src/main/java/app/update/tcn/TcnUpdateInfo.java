/*
 * Holds the url, description and integer version read from an app descriptor. The description
 * doubles as the version name and the apk file name.
 */
package app.update.tcn;

public class TcnUpdateInfo {
	
	private String url;
	private String description;
	private int version;
	
	public String getUrl() {
		return url;
	}
	public int getVersion() {
		return version;
	}
	public String getDescription() {
		return description;
	}
	

	public void setContent(String content) {
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public void setVersion(int version) {
		this.version = version;
	}


	public void setDescription(String description) {
		this.description = description;
	}
}
