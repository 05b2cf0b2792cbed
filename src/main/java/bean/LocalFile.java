package bean;

import java.io.Serializable;

/**
 * A picture picked from the device gallery: its original and thumbnail Uris, file path and
 * orientation in degrees.
 */
public class LocalFile implements Serializable {

	private static final long serialVersionUID = 1L;
	private String originalUri;
	private String thumbnailUri;
	private String path;
	private int orientation;

	public String getOriginalUri() {
		return originalUri;
	}
	public void setOriginalUri(String originalUri) {
		this.originalUri = originalUri;
	}
	public String getThumbnailUri() {
		return thumbnailUri;
	}
	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
