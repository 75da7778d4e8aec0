/*
 * Lays out a FAT16 image whose metadata lives in byte arrays while its data sectors are served
 * elsewhere. format or loadBPBFromImage must run first, since both call setGeometry, which sets
 * the sector offsets every lookup uses. Files are added either by size alone, recording which file
 * owns each cluster so reads can be mapped back, or by streaming through createFile(path),
 * writeFileData and closeFile. Clusters come from a forward-only counter and are never reused.
 * writeFATToSector then pushes the metadata, and judgeSectorType, getCache and getCacheOffset tell
 * callers where any sector's bytes are.
 */
package alvodor;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * A FAT16 volume built in memory over a folder. The boot sector, the FAT, the root directory and
 * the sub-directory clusters are held here; file contents stay in the real files and are found
 * through getFileFromCluster. Each file gets its clusters in one contiguous run, so cluster c of a
 * file starting at cluster first holds the file bytes from (c - first) * cluster size.
 * Logical paths are rooted and backslash separated ("\a", "\a\b.txt"); the root is "".
 */
public class FileSys16 {
	private BPB bpb;
	private SectorDataManagerInterface sectorManager;
	private byte[] bootBytes;
	/**
	 * A single FAT copy, two little-endian bytes per cluster; getCache serves this same array for
	 * every FAT copy.
	 */
	byte[] fatBytes;
	byte[] rootDirBytes;
	/** Byte size of one cache slot of the sector managers: one cluster. */
	int cacheStep;

	private int rootStart;
	private int firstDataSector;
	private int clusterBytes;
	/**
	 * Highest valid cluster number; data clusters run from 2 to maxCluster.
	 */
	private int maxCluster;
	/**
	 * Next free cluster; allocation only moves it forward.
	 */
	private int nextCluster;
	/** Directory path -> Dir. */
	private HashMap dirs = new HashMap();
	/** Cluster number -> byte[] of that sub-directory cluster. */
	private HashMap dirClusters = new HashMap();
	/** The file owning each data cluster, null for free and directory clusters. */
	private MyFile[] owners;
	/** Files opened by createFile(String), by handle. */
	private Vector openFiles = new Vector();
	/** The directory array of the entry addEntry made last. */
	private byte[] entryBuf;

	/**
	 * count is the number of entries used so far, including "." and ".."; names holds the 11-byte
	 * short names already taken.
	 */
	private static class Dir {
		Vector clusters;	// null for the root
		int count;
		HashSet names = new HashSet();
	}

	/**
	 * A file being streamed: its entry's array and offset, first and last cluster, bytes written
	 * and the sector being filled.
	 */
	private static class OpenFile {
		byte[] dirBuf;
		int off, first, last, size;
		byte[] sector;
	}

	public FileSys16() {
		bpb = new BPB();
		bpb.setFATType(BPB.FAT16);
		bpb.loadDefault();
	}

	public BPB getBPB() {
		return bpb;
	}

	public byte[] getBootBytes() {
		return bootBytes;
	}

	public void loadDefaultBPB(int fatType, long vsize) {
		bpb.setFATType(fatType);
		bpb.loadDefault();
		bpb.sectorsPerCluster = bpb.calculateSecPerClus(vsize, bpb.bytesPerSector);
		bpb.calculateBootSector(vsize);
	}

	/**
	 * Builds the empty volume in memory: boot sector, FAT (entries 0 and 1 set), empty root.
	 */
	public void format() {
		int bps = bpb.bytesPerSector;
		bootBytes = new byte[bpb.reservedSectors * bps];
		bpb.writeBPB(bootBytes, 0);
		fatBytes = new byte[bpb.sectorsPerFat * bps];
		rootDirBytes = new byte[bpb.rootEntryCount * 32];
		setGeometry();
		// FAT entries 0 and 1 are reserved by the FAT format, so allocation starts at cluster 2.
		setFat(0, 0xFFF8);
		setFat(1, 0xFFFF);
		nextCluster = 2;
		owners = new MyFile[maxCluster + 1];
		dirs.clear();
		dirClusters.clear();
		dirs.put("", new Dir());
	}

	private void setGeometry() {
		rootStart = bpb.reservedSectors + bpb.numberOfFats * bpb.sectorsPerFat;
		// Root directory size rounded up to whole sectors; e.g. 512 entries * 32 = 16384 bytes is
		// 32 sectors of 512 bytes.
		firstDataSector = rootStart + (bpb.rootEntryCount * 32 + bpb.bytesPerSector - 1) / bpb.bytesPerSector;
		clusterBytes = bpb.bytesPerSector * bpb.sectorsPerCluster;
		cacheStep = clusterBytes;
		// Whole clusters in the data area, plus 1 because numbering starts at 2; e.g. 1000 data
		// sectors at 4 per cluster gives clusters 2 to 251.
		maxCluster = (bpb.totalSectors - firstDataSector) / bpb.sectorsPerCluster + 1;
	}

	public long getVolumeSize() {
		return (long) bpb.totalSectors * bpb.bytesPerSector;
	}

	public void setSectorManagerInstance(SectorDataManagerInterface m) {
		sectorManager = m;
	}

	/**
	 * Reads the BPB of an image's sector 0 into the BPB object. The reversed cluster map is not
	 * needed: the image managers answer every sector themselves.
	 */
	public void loadBPBFromImage(boolean withReverseMap) {
		byte[] buf = new byte[bpb.bytesPerSector];
		sectorManager.getBootSectorData(0, buf, 0);
		bpb.readBPB(buf, 0);
		setGeometry();
	}

	private void setFat(int cluster, int value) {
		CTools.putShortLittle(fatBytes, cluster * 2, value);
	}

	/** Allocates n chained clusters in one run; 0 for n == 0, -1 when there is no room. */
	private int allocClusters(int n) {
		// Rejects a run that would end past maxCluster; e.g. nextCluster 250 and n 3 with
		// maxCluster 251 fails, leaving the FAT untouched.
		if (n < 0 || nextCluster + n - 1 > maxCluster) {
			return -1;
		}
		if (n == 0) {
			return 0;
		}
		int first = nextCluster;
		for (int i = 0; i < n; i++) {
			setFat(first + i, i == n - 1 ? 0xFFFF : first + i + 1);
		}
		nextCluster += n;
		return first;
	}

	/**
	 * Adds a directory entry for path to its parent directory, growing a sub-directory by a
	 * cluster when it is full. Returns the entry's offset in entryBuf, or -1 when there is no room.
	 */
	private int addEntry(String path, int attr, int cluster, int size, long time) {
		int p = path.lastIndexOf('\\');
		// The parent is everything before the last backslash: "\a\b.txt" looks up "\a", and "\x"
		// looks up the root "".
		Dir dir = (Dir) dirs.get(path.substring(0, p));
		if (dir == null) {
			return -1;
		}
		// Entries are only appended, so entry n sits at byte 32n of the directory.
		int off = dir.count * 32;
		if (dir.clusters == null) {
			if (dir.count >= bpb.rootEntryCount) {
				return -1;
			}
			entryBuf = rootDirBytes;
		} else {
			// Equals the cluster count only when every cluster is full; e.g. 2048-byte clusters
			// hold 64 entries, so entry 64 needs a second cluster.
			int i = off / clusterBytes;
			if (i == dir.clusters.size()) {
				int c = allocClusters(1);
				if (c < 0) {
					return -1;
				}
				// Chains the new cluster after the old last one, replacing its end-of-chain mark.
				setFat(((Integer) dir.clusters.lastElement()).intValue(), c);
				dir.clusters.add(Integer.valueOf(c));
				dirClusters.put(Integer.valueOf(c), new byte[clusterBytes]);
			}
			// entryBuf keeps the array holding the entry, which createFile(String) stores for
			// closeFile.
			entryBuf = (byte[]) dirClusters.get(dir.clusters.get(i));
			off = off % clusterBytes;
		}
		dir.count++;
		putEntry(entryBuf, off, shortName(dir, path.substring(p + 1)), attr, cluster, size, time);
		return off;
	}

	private static void putEntry(byte[] buf, int off, String name, int attr, int cluster, int size, long time) {
		CTools.copyStringToBytes(name, buf, off, 11);
		buf[off + 11] = (byte) attr;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// DOS time packs hour, minute and half the seconds; e.g. 13:45:30 gives
		// (13<<11)|(45<<5)|15 = 28079.
		int t = (cal.get(Calendar.HOUR_OF_DAY) << 11) | (cal.get(Calendar.MINUTE) << 5) | (cal.get(Calendar.SECOND) / 2);
		// DOS date packs years since 1980, month 1-12 and day; years before 1980 are clamped to 0.
		int d = (Math.max(cal.get(Calendar.YEAR) - 1980, 0) << 9) | ((cal.get(Calendar.MONTH) + 1) << 5) | cal.get(Calendar.DAY_OF_MONTH);
		CTools.putShortLittle(buf, off + 14, t);
		CTools.putShortLittle(buf, off + 16, d);
		CTools.putShortLittle(buf, off + 18, d);
		CTools.putShortLittle(buf, off + 22, t);
		CTools.putShortLittle(buf, off + 24, d);
		CTools.putShortLittle(buf, off + 26, cluster);
		CTools.putIntLittle(buf, off + 28, size);
	}

	/**
	 * The 11-byte 8.3 name: upper case, invalid characters as '_', spaces and inner dots dropped.
	 * A name that does not fit as it is, or is taken in the directory, gets a "~N" tail.
	 */
	private static String shortName(Dir dir, String name) {
		String up = name.toUpperCase(Locale.ROOT);
		int dot = up.lastIndexOf('.');
		String base = clean(dot > 0 ? up.substring(0, dot) : up);
		String ext = clean(dot > 0 ? up.substring(dot + 1) : "");
		// Set when cleaning changed the name or a part is too long; e.g. "report 1.txt" becomes
		// "REPORT1" and "TXT", which differs from "REPORT 1.TXT".
		boolean lossy = base.length() > 8 || ext.length() > 3 || !(dot > 0 ? base + "." + ext : base).equals(up);
		ext = pad(ext, 3);
		String n = pad(base, 8) + ext;
		// Tries ~1, ~2 and so on, cutting the base so base and tail fit 8 characters; e.g.
		// "LONGFILENAME.TXT" becomes "LONGFI~1TXT".
		for (int i = 1; lossy || dir.names.contains(n); i++) {
			String tail = "~" + i;
			n = pad(base.substring(0, Math.min(base.length(), 8 - tail.length())) + tail, 8) + ext;
			lossy = false;
		}
		dir.names.add(n);
		return n;
	}

	private static String clean(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ' || c == '.') {
				continue;
			}
			// Any other character becomes '_', e.g. "A+B" gives "A_B".
			boolean ok = (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "!#$%&'()-@^_`{}~".indexOf(c) >= 0;
			sb.append(ok ? c : '_');
		}
		return sb.toString();
	}

	private static String pad(String s, int len) {
		return (s + "        ").substring(0, len);
	}

	/** Creates a directory with its "." and ".." entries; null when there is no room. */
	public MyFile mkdir(String logicalPath) {
		int c = allocClusters(1);
		String parent = logicalPath.substring(0, logicalPath.lastIndexOf('\\'));
		Dir pdir = (Dir) dirs.get(parent);
		if (c < 0 || pdir == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		byte[] buf = new byte[clusterBytes];
		dirClusters.put(Integer.valueOf(c), buf);
		// The new directory's cluster starts with "." pointing to itself and ".." to the parent's
		// first cluster, 0 for the root.
		putEntry(buf, 0, ".          ", 0x10, c, 0, now);
		putEntry(buf, 32, "..         ", 0x10, pdir.clusters == null ? 0 : ((Integer) pdir.clusters.get(0)).intValue(), 0, now);
		if (addEntry(logicalPath, 0x10, c, 0, now) < 0) {
			return null;
		}
		Dir dir = new Dir();
		dir.clusters = new Vector();
		dir.clusters.add(Integer.valueOf(c));
		dir.count = 2;
		dirs.put(logicalPath, dir);
		return new MyFile(logicalPath, c);
	}

	/**
	 * Adds a file whose contents stay in the real file. Returns 0, or -1 when there is no room.
	 */
	public int createFile(String logicalPath, int size, long lastModified) {
		// Rounds up to whole clusters; e.g. 5000 bytes with 2048-byte clusters needs 3, while size
		// 0 needs none and gets first cluster 0.
		int n = (int) (((long) size + clusterBytes - 1) / clusterBytes);
		int first = allocClusters(n);
		if (first < 0 || addEntry(logicalPath, 0x20, first, size, lastModified) < 0) {
			return -1;
		}
		MyFile f = new MyFile(logicalPath, first);
		for (int i = 0; i < n; i++) {
			// Every cluster of the run points to the file, so getFileFromCluster can map any data
			// cluster back to it.
			owners[first + i] = f;
		}
		return 0;
	}

	/** Adds an empty file to be filled by writeFileData; returns its handle, or -1. */
	public int createFile(String logicalPath) {
		int off = addEntry(logicalPath, 0x20, 0, 0, System.currentTimeMillis());
		if (off < 0) {
			return -1;
		}
		OpenFile f = new OpenFile();
		f.dirBuf = entryBuf;
		f.off = off;
		f.sector = new byte[bpb.bytesPerSector];
		openFiles.add(f);
		// The handle is the index into openFiles; entries are never removed, so handles stay
		// valid.
		return openFiles.size() - 1;
	}

	/**
	 * Appends data to an open file, writing each full sector through the sector manager. Returns
	 * the bytes taken, less than len when the volume is full.
	 */
	public int writeFileData(int handle, byte[] buf, int off, int len) {
		OpenFile f = (OpenFile) openFiles.get(handle);
		int done = 0;
		while (done < len) {
			// A cluster is taken at size 0 and at each cluster boundary; f.last == 0 means none
			// yet, since clusters start at 2.
			if (f.size % clusterBytes == 0) {
				int c = allocClusters(1);
				if (c < 0) {
					return done;
				}
				if (f.last == 0) {
					f.first = c;
				} else {
					setFat(f.last, c);
				}
				f.last = c;
			}
			// Bytes gather in f.sector until it is full; e.g. with 512-byte sectors and size 500,
			// a 100-byte write fills 12 bytes, writes the sector and then starts the next.
			int pos = f.size % bpb.bytesPerSector;
			int n = Math.min(len - done, bpb.bytesPerSector - pos);
			System.arraycopy(buf, off + done, f.sector, pos, n);
			f.size += n;
			done += n;
			if (f.size % bpb.bytesPerSector == 0) {
				writeSector(f);
			}
		}
		return done;
	}

	private void writeSector(OpenFile f) {
		// The last cluster's first sector plus the sector of the last byte; e.g. size 1024,
		// 2048-byte clusters, 512-byte sectors gives 1023 / 512 = 1.
		sectorManager.setSectorData(clusterToSector(f.last) + (f.size - 1) % clusterBytes / bpb.bytesPerSector, f.sector, 0);
		// Zeroing the buffer keeps the unused tail of a partial last sector zero.
		CTools.memset(f.sector, 0, f.sector.length, 0);
	}

	/** Writes the last partial sector and puts the first cluster and size into the entry. */
	public void closeFile(int handle) {
		OpenFile f = (OpenFile) openFiles.get(handle);
		if (f.size % bpb.bytesPerSector != 0) {
			writeSector(f);
		}
		CTools.putShortLittle(f.dirBuf, f.off + 26, f.first);
		CTools.putIntLittle(f.dirBuf, f.off + 28, f.size);
	}

	/** Pushes every metadata sector (boot, FAT, root, directory clusters) to the sector manager. */
	public void writeFATToSector() {
		// With several FAT copies, getCacheOffset wraps their sectors so every copy receives the
		// same bytes.
		for (int s = 0; s < firstDataSector; s++) {
			sectorManager.setBootSectorData(s, getCache(s), getCacheOffset(s));
		}
		java.util.Iterator it = dirClusters.keySet().iterator();
		while (it.hasNext()) {
			int s = clusterToSector(((Integer) it.next()).intValue());
			for (int k = 0; k < bpb.sectorsPerCluster; k++) {
				sectorManager.setBootSectorData(s + k, getCache(s + k), getCacheOffset(s + k));
			}
		}
	}

	/** The cluster of a data-area sector, -1 for boot, FAT and root sectors. */
	public int getClusterIndex(long sector) {
		if (sector < firstDataSector) {
			return -1;
		}
		// Data sector 0 is cluster 2; e.g. firstDataSector 100 and 4 sectors per cluster put
		// sector 109 in cluster 9 / 4 + 2 = 4.
		return (int) ((sector - firstDataSector) / bpb.sectorsPerCluster) + 2;
	}

	public int getSectorInCluster(int sector) {
		return (sector - firstDataSector) % bpb.sectorsPerCluster;
	}

	public int clusterToSector(int cluster) {
		return firstDataSector + (cluster - 2) * bpb.sectorsPerCluster;
	}

	/** The FAT entry of cluster: the next cluster, 0xFFFF at a chain's end, 0 when free or out of range. */
	public int getNextClusterNum(int cluster) {
		// fatBytes stays null when only loadBPBFromImage ran, so every lookup then gives 0.
		if (fatBytes == null || cluster < 0 || cluster * 2 + 1 >= fatBytes.length) {
			return 0;
		}
		return CTools.getShortLittle(fatBytes, cluster * 2);
	}

	/** A fresh MyFile positioned at the start of cluster, or null when no file owns it. */
	public MyFile getFileFromCluster(int cluster) {
		if (owners == null || cluster < 2 || cluster >= owners.length || owners[cluster] == null) {
			return null;
		}
		MyFile f = owners[cluster];
		MyFile ret = new MyFile(f.pathName, f.startCluster);
		// Offset of this cluster within the file, valid because each file's clusters are
		// contiguous.
		ret.filePosition = (long) (cluster - f.startCluster) * clusterBytes;
		return ret;
	}

	/** 1 boot/reserved, 2 FAT, 3 root or directory cluster, 4 file data or free. */
	public int judgeSectorType(int sector) {
		if (sector < bpb.reservedSectors) {
			return 1;
		} else if (sector < rootStart) {
			return 2;
		} else if (sector < firstDataSector || dirClusters.containsKey(Integer.valueOf(getClusterIndex(sector)))) {
			return 3;
		}
		return 4;
	}

	/** The array holding a sector of type 1 to 3; getCacheOffset gives the sector's offset in it. */
	public byte[] getCache(int sector) {
		if (sector < bpb.reservedSectors) {
			return bootBytes;
		} else if (sector < rootStart) {
			return fatBytes;
		} else if (sector < firstDataSector) {
			return rootDirBytes;
		}
		byte[] c = (byte[]) dirClusters.get(Integer.valueOf(getClusterIndex(sector)));
		// A non-directory data cluster gives a new zero-filled array each call.
		return c != null ? c : new byte[clusterBytes];
	}

	public int getCacheOffset(int sector) {
		if (sector < bpb.reservedSectors) {
			return sector * bpb.bytesPerSector;
		} else if (sector < rootStart) {
			// e.g. with 200 sectors per FAT, the 205th FAT sector maps to offset 5 sectors, the
			// same bytes as the 5th.
			return (sector - bpb.reservedSectors) % bpb.sectorsPerFat * bpb.bytesPerSector;
		} else if (sector < firstDataSector) {
			return (sector - rootStart) * bpb.bytesPerSector;
		}
		return getSectorInCluster(sector) * bpb.bytesPerSector;
	}
}
