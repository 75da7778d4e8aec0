/*
 * Turns the host's sector requests into calls on one GenFileSys. createFS chooses how the volume
 * is built; needToRead copies out whole sectors; a write is announced by needToWrite and then fed
 * in chunks through setWriteData, which commits sectors as they fill. release closes the sector
 * manager and the backing file.
 */
package alvodor;

import java.io.IOException;

/**
 * One mounted volume: builds its GenFileSys and serves the host's sector reads and writes.
 */
public class FileSystemProxy {
	GenFileSys fileSystem;
	private int result;
	/** The pending write: first sector, bytes expected and bytes received so far. */
	private int writeLba;
	private byte[] writeBuffer;
	private int writeCount;

	/**
	 * Builds the volume by its type (VolumeInformation.getMethodName names the method). Never
	 * returns null; getResult() is negative when the volume could not be built.
	 */
	static FileSystemProxy createFS(VolumeInformation v, ProgressObserver observer) {
		FileSystemProxy fs = new FileSystemProxy();
		fs.fileSystem = new GenFileSys();
		fs.fileSystem.setObserver(observer);
		switch (v.getVolumeType()) {
			case VolumeInformation.CREATEFULL:
				fs.result = fs.fileSystem.generateFullImageFileSystem(v);
				break;
			case VolumeInformation.MOUNTFULL:
				// Mount cases leave result at its default 0.
				fs.fileSystem.mountFullImageFromFileSystem(v);
				break;
			case VolumeInformation.CREATEPARTLY:
				fs.result = fs.fileSystem.generatePartlyImageFileSystem(v);
				break;
			case VolumeInformation.MOUNTPARTLY:
				fs.fileSystem.mountPartlyImageFromFileSystem(v);
				break;
			case VolumeInformation.CREATENOIMAGEREADONLY:
				fs.result = fs.fileSystem.createNoImageReadOnlyFromFileSystem(v, false);
				break;
			case VolumeInformation.CREATENOIMAGEFULLACCESS:
				fs.result = fs.fileSystem.createNoImageFullAccessFromFileSystem(v);
				break;
			case VolumeInformation.MOUNTCDIMAGE:
				fs.result = fs.fileSystem.mountCDImage(v);
				break;
			// An unknown type is reported through result, not by an exception.
			default:
				fs.result = GenFileSys.FORMATERROR;
		}
		return fs;
	}

	int getResult() {
		return result;
	}

	BPB getBPB() {
		return fileSystem.getBPB();
	}

	/**
	 * Reads secs sectors from lba into a new buffer. Each sector is copied at once, since the
	 * arrays GenFileSys returns are reused; missing bytes and sectors past the volume end are zero.
	 */
	VMDataStruct needToRead(int lba, int secs) {
		int bps = getBPB().bytesPerSector;
		VMDataStruct data = new VMDataStruct();
		data.length = secs * bps;
		data.buffer = new byte[data.length];
		for (int k = 0; k < secs; k++) {
			// The long cast keeps the byte offset from overflowing int on large volumes.
			if ((long) (lba + k) * bps >= fileSystem.getVolumeSize()) {
				break;
			}
			byte[] sector = fileSystem.getSectorDataForUSB(lba + k);
			if (sector != null) {
				System.arraycopy(sector, 0, data.buffer, k * bps, Math.min(sector.length, bps));
			}
		}
		return data;
	}

	/** Starts a write of secs sectors at lba; its bytes follow through setWriteData. */
	void needToWrite(int lba, int secs) {
		writeLba = lba;
		writeCount = 0;
		// When the file system does not take writes, the buffer is null and setWriteData drops all
		// data for this request.
		writeBuffer = fileSystem.supportWriteForUSB() ? new byte[secs * getBPB().bytesPerSector] : null;
	}

	/** Appends bytes to the pending write and commits each sector once it is complete. */
	void setWriteData(byte[] buf, int off, int len) {
		if (writeBuffer == null) {
			return;
		}
		int bps = getBPB().bytesPerSector;
		// Bytes beyond the announced length are dropped.
		len = Math.min(len, writeBuffer.length - writeCount);
		System.arraycopy(buf, off, writeBuffer, writeCount, len);
		// Commits only sectors completed by this call; e.g. 512-byte sectors with 300 bytes held
		// and 800 more gives k = 0 and 1, leaving 76 bytes waiting.
		for (int k = writeCount / bps; k < (writeCount + len) / bps; k++) {
			fileSystem.setSectorDataForUSB(writeLba + k, writeBuffer, k * bps);
		}
		writeCount += len;
		if (writeCount == writeBuffer.length) {
			// Clearing the buffer ends the request; later data is ignored until the next
			// needToWrite.
			writeBuffer = null;
		}
	}

	/** Closes the volume's files and deletes its temporary cache files. */
	void release() {
		fileSystem.getSectorDataManagerInterface().close();
		try {
			if (fileSystem.randomAccessFile != null) {
				fileSystem.randomAccessFile.close();
			}
		} catch (IOException e) {
		}
	}
}
