/*
 * Holds the fields read from an update descriptor: the download URL, a description used as the
 * version name, the integer version and three ul values the descriptor may carry. It offers plain
 * getters and setters and checks no values.
 */
package app.update.info;

public class UpdateInfo {
	
	private String url;
	private String description;
	/**
	 * Stays 0 when the descriptor has no version element; the parser sets -1 when the text is not
	 * all digits.
	 */
	private int version;
	private String ulId;
	private String ulSn;
	private String ulCustomerType;
	
	
	public String getUlCustomerType() {
		return ulCustomerType;
	}
	public String getUlId() {
		return ulId;
	}
	public String getUlSn() {
		return ulSn;
	}

	public String getUrl() {
		return url;
	}
	public int getVersion() {
		return version;
	}
	public String getDescription() {
		return description;
	}

	public void setUlCustomerType(String strUlCustomerType) {
		this.ulCustomerType = strUlCustomerType;
	}


	public void setUlId(String strUlId) {
		this.ulId = strUlId;
	}


	public void setUlSn(String strUlSn) {
		this.ulSn = strUlSn;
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


	public void setContent(String content) {
	}


	
}
