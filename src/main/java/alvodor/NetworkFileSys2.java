/*
 * Keeps the file-system proxies that opened successfully, together with their volume information,
 * in two maps keyed by the same boxed file id in insertion order. Adding creates a proxy and
 * stores both entries. Removing releases the proxies and drops both entries together, so the maps
 * stay in step.
 */
package alvodor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NetworkFileSys2 {
	public final static int BUFFERSIZE = 1024;
	private Map fileSystems;
	private Map volumeInfos;
	NetworkFileSys2() {
		fileSystems = new LinkedHashMap();
		volumeInfos = new LinkedHashMap();
	}

	public int addFileSystem(VolumeInformation vinfo) {
		FileSystemProxy fs = FileSystemProxy.createFS(vinfo, null);
		// The volume size is copied back to vinfo before the result is checked.
		vinfo.setVolumeSize(fs.fileSystem.getVolumeSize());
		int ret;
		// Only a non-negative result from the proxy stores anything; a negative result is just
		// returned to the caller.
		if ((ret=fs.getResult())>=0) {
			Integer fileId = new Integer(vinfo.getFileId());
			// Both maps use the same Integer key, which is what lets the removal methods clear
			// them together.
			fileSystems.put(fileId, fs);
			volumeInfos.put(fileId, vinfo);
		}
		return ret;
	}
	FileSystemProxy getFileSystemProxy(int fileId) {
		return (FileSystemProxy)fileSystems.get(new Integer(fileId));
	}
	public void removeFileSystem() {
		FileSystemProxy f;
		Iterator it;
		int size;
		Map.Entry me;
		size = fileSystems.size();
		it = fileSystems.entrySet().iterator();
		// Every registered proxy is released before both maps are cleared.
		for(int i=0;i<size;i++) {
			me = (Map.Entry)it.next();
			f = (FileSystemProxy)me.getValue();
			f.release();
		}
		fileSystems.clear();
		volumeInfos.clear();
	}
	public void removeFileSystem(int fileId) {
		FileSystemProxy f;
		Integer fid = new Integer(fileId);
		// The id must be registered: for an unknown id, get returns null and the release call
		// throws NullPointerException.
		f = (FileSystemProxy)fileSystems.get(fid);
		f.release();
		fileSystems.remove(fid);
		volumeInfos.remove(fid);
	}
	public void stop() {
	}
}
