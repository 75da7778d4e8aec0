/*
 * Stores a volume's sectors in a plain file opened for random access, with sector n at byte n
 * times bytesPerSector. init either opens an existing image (mount mode) or creates one and fills
 * it with zeros up to the volume size. Bytes past the volume size hold the block that
 * setReversedFatData writes and getReversedFatData reads. Every write goes straight to the file,
 * so the dirty and write-back queries report false and commits are plain writes. init must run
 * first, since every other call uses raf and bpb.
 */
package alvodor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageSectorDataManager implements SectorDataManagerInterface {
	private File sectorFile;
	private BPB bpb;
	private FileSys16 fileSys;
	private String path;
	private RandomAccessFile raf;

	/**
	 * Returns 0 on success and -1 when the file cannot be opened or filled. Outside mount mode the
	 * file is created if absent, and zeros are written from its start up to the volume size.
	 */
	public long init(FileSys16 fileSys, String path, int flag) {
		this.fileSys = fileSys;
		this.path = path;
		if (flag == MOUNT_MODE) {
			this.bpb = fileSys.getBPB();
			try {
				this.raf = new RandomAccessFile(path, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			}
		} else {
			this.bpb = fileSys.getBPB();
			this.sectorFile = new File(path);
			try {
				this.sectorFile.createNewFile();
				this.raf = new RandomAccessFile(path, "rw");
				long volumeSize = fileSys.getVolumeSize();

				// Zeros are written one cluster at a time, then a final partial block. Example: a
				// 10000-byte volume with 4096-byte clusters gives two full writes and one of 1808
				// bytes.
				int cluster = this.bpb.bytesPerSector
						* this.bpb.sectorsPerCluster;
				byte[] sector = new byte[cluster];
				for (int i = 0; i < volumeSize / cluster; i++) {
					this.raf.write(sector);
				}

				int cnt = (int) (volumeSize % cluster);
				if (cnt > 0) {
					byte[] sector2 = new byte[cnt];
					this.raf.write(sector2);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}

		return 0L;
	}

	public boolean needWriteBack() {
		return false;
	}

	public boolean isDirty(int sectorId) {
		return false;
	}

	public boolean isClusterDirty(int clusterId) {
		return false;
	}

	public void disableRead_WritebackData(boolean flag) {
	}

	public void close() {
		try {
			if (this.raf != null)
				this.raf.close();
		} catch (IOException ignored) {
		}
		this.raf = null;
	}

	/**
	 * The long cast keeps large sector ids from overflowing; returns null when the read fails or
	 * the file ends early.
	 */
	public byte[] getSectorData(int sectorId) {
		long offset = (long) sectorId * this.bpb.bytesPerSector;
		byte[] sector = new byte[this.bpb.bytesPerSector];
		try {
			this.raf.seek(offset);
			this.raf.readFully(sector);
			return sector;
		} catch (IOException e) {
		}return null;
	}

	/**
	 * Writes exactly bytesPerSector bytes from data starting at offset, and returns that count, or
	 * 0 on failure.
	 */
	public int setSectorData(int sectorId, byte[] data, int offset) {
		long sectorOffset = (long) sectorId * this.bpb.bytesPerSector;
		try {
			this.raf.seek(sectorOffset);
			this.raf.write(data, offset, this.bpb.bytesPerSector);
			return this.bpb.bytesPerSector;
		} catch (IOException e) {
		}return 0;
	}

	public int setBootSectorData(int sectorId, byte[] data, int offset) {
		return setSectorData(sectorId, data, offset);
	}

	public void getBootSectorData(int sectorId, byte[] data, int offset) {
		byte[] sector = getSectorData(sectorId);
		System.arraycopy(sector, 0, data, offset, this.bpb.bytesPerSector);
	}

	public void setReversedFatData(byte[] data, int length) {
		try {
			long offset = this.fileSys.getVolumeSize();
			this.raf.seek(offset);
			this.raf.write(data, 0, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads everything from the volume size to the end of the file; data must be at least that
	 * long.
	 */
	public void getReversedFatData(byte[] data) {
		try {
			long offset = this.fileSys.getVolumeSize();
			this.raf.seek(offset);
			int length = (int) (this.raf.length() - offset);
			this.raf.readFully(data, 0, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes and reopens the file; returns 0 whether or not that succeeds.
	 */
	public int fflush() {
		try {
			this.raf.close();
			this.raf = new RandomAccessFile(this.path, "rw");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public byte[] searchSectorData(int sectorId) {
		return getSectorData(sectorId);
	}

	public int commitSectorData(int sectorId, byte[] data, int offset) {
		return setSectorData(sectorId, data, offset);
	}

	public boolean supportCommitSectorData() {
		return true;
	}
}
