/*
 * The touched set only grows and is never cleared. Dirty tracking, write-back and commits always
 * report nothing, whatever has been written.
 */
package alvodor;

import java.util.HashSet;
import java.util.Set;

/**
 * Delegates to an image sector manager and remembers which sectors were written;
 * only those are returned by searchSectorData.
 */
public class PartlyImageSectorDataManager implements SectorDataManagerInterface {
	private ImageSectorDataManager imageManager;
	private Set touchedSectors;
	
	public PartlyImageSectorDataManager() {
		imageManager = new ImageSectorDataManager();
		touchedSectors = new HashSet();
	}

	public long init(FileSys16 fileSys, String imagePath, int mode){
		// The image manager's init result is ignored, and 0 is always returned.
		imageManager.init(fileSys, imagePath, mode);
		return 0;
	}

	public boolean needWriteBack() {
		return false;
	}
	public boolean isDirty(int sector) {
		return false;
	}
	public boolean isClusterDirty(int cluster) {
		return false;
	}
	public void disableRead_WritebackData(boolean disable) {}
	public void close() {
		if(imageManager!=null) {
			imageManager.close();
		}
	}
	
	public  byte[] getSectorData(int sector) {
		return imageManager.getSectorData(sector);
	}
	/**
	 * Records the sector as written and passes the data to the image manager.
	 */
	public int setSectorData(int sector, byte []cache,int offset) {
		// Sector numbers are boxed as Integer so the HashSet matches them by value.
		touchedSectors.add(new Integer(sector));
		return imageManager.setSectorData(sector, cache, offset);
	}
	public int setBootSectorData(int sector, byte []cache,int offset) {
		// Boot-sector writes count as touched too, so searchSectorData returns them.
		touchedSectors.add(new Integer(sector));
		return imageManager.setBootSectorData(sector, cache, offset);
	}
	public void getBootSectorData(int sector,byte []cache, int offset) {
		imageManager.getBootSectorData(sector, cache, offset);
	}
	public void setReversedFatData(byte []buffer, int length) {
		imageManager.setReversedFatData(buffer, length);
	}
	public void getReversedFatData(byte []buffer) {
		imageManager.getReversedFatData(buffer);
	}
	
	public int fflush() {
		return imageManager.fflush();
	}
	public byte[] searchSectorData(int sector) {
		// A sector counts only after a write through this object; data already in the image is not
		// found here.
		if(touchedSectors.contains(new Integer(sector))) {
			return this.getSectorData(sector);
		}
		return null;
	}
	public int commitSectorData(int sector, byte []buffer,int offset) {
		// Commits are a no-op that always returns 0.
		return 0;
	}
	public boolean supportCommitSectorData() {
		return false;
	}
}
