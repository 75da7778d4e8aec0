/*
 * Stands in for a disk image by keeping each cluster touched so far in a temporary cache file,
 * with one cluster held in memory at a time. Sectors outside any cluster come from the file
 * system's own in-memory cache. In writable mode, committed sectors are appended to a second
 * temporary file, and indexes record which sectors and clusters were committed. init must run
 * before any other call, and setSectorData writes into whichever cluster getSectorData loaded
 * last.
 */
package alvodor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class NoImageReadOnlySectorDataManager implements SectorDataManagerInterface {
	/**
	 * Maps a cluster number to its byte offset in the cache file; a cluster gets an entry the
	 * first time getSectorData sees it.
	 */
	private Map clusterOffsets = new HashMap();
	/**
	 * Maps a sector number to the offset of its latest committed copy in the write-back file.
	 */
	private IntMap dirtyIndex = new IntMap();
	private IntMap dirtyClusterIndex = new IntMap();
	private RandomAccessFile cacheAccessFile;
	private RandomAccessFile writeBackAccessFile;
	
	private byte []clusterCache;
	private byte []sectorBuffer;
	/**
	 * Next free slot in the cache file, advanced by fileSys.cacheStep for each newly seen cluster.
	 */
	private int nextCacheOffset = 0;
	private int currentCacheOffset = 0;
	/**
	 * Mirrors the write-back file pointer so a seek can be skipped when the next access continues
	 * where the last one ended.
	 */
	private long writeBackPosition = 0;
	/**
	 * Cluster whose contents are in clusterCache; -1 means none is loaded.
	 */
	private int currentCluster;
	private boolean readWritebackDisabled = false;
	private BPB bpb;
	private FileSys16 fileSys;
	private File cacheFile;
	private File writeBackFile;
	/**
	 * Shared across instances, so each manager in the process gets its own numbered pair of temp
	 * file names.
	 */
	private static int tempFileCounter = 0;
	public NoImageReadOnlySectorDataManager() {
		currentCluster = -1;
	}

	public long init(FileSys16 fileSys, String imagePathAndfileName, int mode) {
		this.fileSys = fileSys;
		bpb = fileSys.getBPB();
		// One cluster's worth of bytes; for example, 512 bytes per sector and 4 sectors per
		// cluster give a 2048-byte buffer.
		clusterCache = new byte[bpb.bytesPerSector * bpb.sectorsPerCluster];
		sectorBuffer = new byte[bpb.bytesPerSector];
		int fileCounter = tempFileCounter++;
		String cacheFileName = "Cache.tmp"+fileCounter;
		cacheFile = new File(cacheFileName);
		// Deletes any file left under the same name, so the cache starts empty.
		cacheFile.delete();
		try {
			cacheAccessFile = new RandomAccessFile(cacheFile, "rw");
			nextCacheOffset = 0;
			currentCacheOffset = 0;
			// mode 3: full access, written sectors go to a separate write-back file
			if(mode == CREATE_MODE_WRITABLE) {
				String writeBackFileName = "CacheWrite.tmp"+fileCounter;
				writeBackFile = new File(writeBackFileName);
				writeBackFile.delete();
				writeBackAccessFile = new RandomAccessFile(writeBackFile, "rw");
				writeBackPosition = 0;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			// Any failure while opening the temp files makes init return -1; on success it returns
			// 0.
			return -1;
		}
		return 0;
	}

	public boolean needWriteBack() {
		// True only in writable mode and only after at least one sector has been committed.
		if(writeBackAccessFile != null && dirtyIndex.size()>0) 
 			return true;
		return false;
	}
	public boolean isDirty(int sector) {
		if(dirtyIndex.getIndex(sector)<0) 
 			return false;
		return true;
	}
	public boolean isClusterDirty(int cluster) {
		if(dirtyClusterIndex.getIndex(cluster)<0) 
 			return false;
		return true;
	}
	public void disableRead_WritebackData(boolean disable) {
		readWritebackDisabled = disable;
	}
	public void close() {
		try {
			if(cacheAccessFile!=null) {
				cacheAccessFile.close();
				cacheFile.delete();
			}
			if(writeBackAccessFile!=null) {
				writeBackAccessFile.close();
				writeBackFile.delete();
			}
			}catch(IOException ioex) {
		}
		// After close the dirty indexes are null, so isDirty, isClusterDirty and commits must not
		// be called again.
		cacheAccessFile = null;
		dirtyIndex = null;
		dirtyClusterIndex = null;
	}
	
	public void clearCache() {
		// Deletes every plain file in the working directory whose name contains ".tmp", including
		// cache files that belong to other instances.
		File dir = new File(".");
		File files[] = dir.listFiles();
		if(files==null) return;
		int size = files.length;
		for (int i=0;i<size;i++) {
			if(files[i].isDirectory() == false && files[i].getName().indexOf(".tmp")>=0) {
				files[i].delete();
			}
		}
	}

	public  byte[] getSectorData(int sector){
		// Returns the shared sectorBuffer, which the next call overwrites, so callers must copy
		// the data if they need to keep it.
		int cluster = fileSys.getClusterIndex(sector);
		// Fast path: the sector's cluster is already in memory, so only the sector's slice is
		// copied out.
		if(currentCluster == cluster && cluster != -1) {
			int index = fileSys.getSectorInCluster(sector); 
			System.arraycopy(clusterCache, index * bpb.bytesPerSector, sectorBuffer, 0, sectorBuffer.length);
			return sectorBuffer;
		}
		if(cluster == -1) {
			getBootSectorData(sector, sectorBuffer, 0);
			return sectorBuffer;
		}
		currentCluster = cluster;
		// A cluster seen for the first time gets zeroed buffers and a reserved slot; if cacheStep
		// is 2048, clusters first seen in the order 7, 9 get offsets 0 and 2048. Nothing is
		// written to the file until fflush.
		Integer offsetObj = (Integer)clusterOffsets.get(new Integer(cluster));
		if(offsetObj == null) {
			CTools.memset(clusterCache, 0, clusterCache.length,0);
			CTools.memset(sectorBuffer, 0, sectorBuffer.length,0);
			clusterOffsets.put(new Integer(cluster), new Integer(nextCacheOffset));
			currentCacheOffset = nextCacheOffset;
			nextCacheOffset+=fileSys.cacheStep;
		}else {
			try {
				currentCacheOffset = offsetObj.intValue();
				cacheAccessFile.seek(currentCacheOffset);
				cacheAccessFile.readFully(clusterCache);
				int index = fileSys.getSectorInCluster(sector); 
				System.arraycopy(clusterCache, index * bpb.bytesPerSector, sectorBuffer, 0, sectorBuffer.length);
			}catch(IOException ex) {
				System.out.println(ex);
				// Resetting currentCluster keeps a partly read buffer from being served by the
				// fast path on the next call.
				currentCluster = -1;
				return null;
			}
		}
		return sectorBuffer;
	}

	/**
	 * Copies sector data into the current cluster cache and flushes it to the cache file.
	 */
	public int setSectorData(int sector, byte []cache,int offset) {
		// Only the sector's position within the cluster is taken from the sector number. The data
		// lands in the cluster currently in memory, and the whole cluster is then rewritten at
		// currentCacheOffset.
		int index = fileSys.getSectorInCluster(sector); 
		System.arraycopy(cache, offset, clusterCache, index * bpb.bytesPerSector, bpb.bytesPerSector);
		fflush();
		return 0;
	}
	public int setBootSectorData(int sector,byte []cache, int offset) {
		// Writes into the file system's in-memory cache at that sector's offset, not into the
		// cache file.
		System.arraycopy(cache, offset, fileSys.getCache(sector), fileSys.getCacheOffset(sector), bpb.bytesPerSector);
		return 0;
	}
	public void getBootSectorData(int sector,byte []cache, int offset) {
		byte []bootCache = fileSys.getCache(sector);
		CTools.traceBuffer(bootCache, 0, bpb.bytesPerSector);
		System.arraycopy(bootCache, fileSys.getCacheOffset(sector), cache, offset, bpb.bytesPerSector);
	}
	public void setReversedFatData(byte []buffer, int length) {}
	public void getReversedFatData(byte []buffer) {}
	
	public int fflush() {
		try {
			// Writes the whole in-memory cluster at its slot and returns -1 if an IOException
			// occurs.
			cacheAccessFile.seek(currentCacheOffset);
			cacheAccessFile.write(clusterCache);
			return 0;
		}catch(IOException ex) {}
		return -1;
	}
	
	public byte[] searchSectorData(int sector) {
		// Lookup order: the committed copy in the write-back file, then the cached cluster, then
		// the file system's cache for non-data sectors. A data sector whose cluster has never been
		// cached yields null.
		if(readWritebackDisabled==false) {
			int index =dirtyIndex.getIndex(sector);
			if(index>=0) {
				try {
					int offset = dirtyIndex.getValue(index);
					// Reads that follow one another skip the seek because writeBackPosition
					// already matches the file pointer.
					if(writeBackPosition != offset) {
						writeBackAccessFile.seek(offset);
						writeBackPosition = offset; 
					}
					writeBackAccessFile.readFully(sectorBuffer);
					writeBackPosition += (long)sectorBuffer.length;
					return sectorBuffer;
				}
				catch(IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		int cluster = fileSys.getClusterIndex(sector);
		Integer offsetObj = (Integer)clusterOffsets.get(new Integer(cluster));
		if(offsetObj != null) {
			return getSectorData(sector);		
		}
		int type = fileSys.judgeSectorType(sector);

		// type 4: user data sector
		if(type != 4)
			getBootSectorData(sector, sectorBuffer, 0);
		else 
			return null;
		return sectorBuffer;
	}
	public int commitSectorData(int sector, byte []buffer,int offset) {
		// Without a write-back file (read-only mode) the data is dropped and 0 is returned.
		if(writeBackAccessFile == null) return 0; 
		int index =dirtyIndex.getIndex(sector);
		try {
			long offsetLong;
			// A sector committed earlier is overwritten in place. A new sector is appended at the
			// end of the file: with 512-byte sectors, the first two distinct sectors land at 0 and
			// 512, and a repeat of the first rewrites at 0.
			if(index>=0) {
				offsetLong = dirtyIndex.getValue(index);
			}else {
				offsetLong = writeBackAccessFile.length();
				dirtyIndex.put(sector, (int)offsetLong);
				int cluster = fileSys.getClusterIndex(sector);
				// Marks the cluster as holding at least one committed sector, which is what
				// isClusterDirty reports.
				dirtyClusterIndex.insertKey(cluster);
			}
			if(writeBackPosition != offsetLong) {
				writeBackAccessFile.seek(offsetLong);
				writeBackPosition = offsetLong; 
			}
			writeBackAccessFile.write(buffer,offset,bpb.bytesPerSector);
			writeBackPosition += (long)bpb.bytesPerSector;
			return 0;
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
		// Returns 0 on every path, including after an IOException.
		return 0;
	}
	public boolean supportCommitSectorData() {
		return false;
	}
}
