/*
 * Serves a plain ISO image as read-only 2048-byte sectors, where sector n starts at byte n * 2048
 * of the file. init opens the file and reports its length as the volume size, and getSectorData
 * fills one shared buffer. A remembered last sector lets back-to-back sequential reads skip the
 * seek. Write and commit calls accept input but change nothing and return 0, and close releases
 * the file.
 */
package alvodor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CDImage_ISO_SectorDataManager implements SectorDataManagerInterface
{
	private RandomAccessFile file;
	/**
	 * One buffer is reused and returned by every read, so its contents hold only until the next
	 * getSectorData call.
	 */
	private byte[] buffer = new byte[2048];
	private long fileLength;
	/** 上次读取的扇区号，用于连续读取时省去seek */
	private int lastSector;

	public long init(FileSys16 fs16, String isoFileName, int mode)
	{
		try
		{
			file = new RandomAccessFile(isoFileName, "r");
			fileLength = file.length();
			// -100 is never one less than a nonnegative lba, so the first read always seeks.
			lastSector = -100;
			return getVolumeSize();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return GenFileSys.FORMATERROR;
	}

	@Override
	public boolean needWriteBack()
	{
		return false;
	}

	/** 我们默认不是修改内存数据，因此我们返回false */
	public boolean isDirty(int lba)
	{
		return false;
	}

	@Override
	public boolean isClusterDirty(int lba)
	{
		return false;
	}

	@Override
	public void disableRead_WritebackData(boolean flag)
	{
	}

	@Override
	public void close()
	{
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch (IOException e)
			{
			}
		}
		file = null;
	}

	public long getVolumeSize()
	{
		// The size is in bytes, not sectors.
		return fileLength;
	}

	@Override
	public byte[] getSectorData(int lba)
	{
		try
		{
			// After reading lba 5 the file pointer sits at 6 * 2048, so a request for 6 reads on
			// without a seek. The long cast keeps lba << 11 from overflowing int when lba is
			// 1048576 or more.
			if (lastSector + 1 != lba)
				file.seek((long) lba << 11);
			lastSector = lba;
			// readFully throws EOFException when fewer than 2048 bytes remain, which is handled by
			// the catch below.
			file.readFully(buffer);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// The file pointer is unknown now, so the next read seeks; no stale data is returned.
			lastSector = -100;
			return null;
		}
		return buffer;
	}

	/**
	 * 暂不支持
	 */
	@Override
	public int setSectorData(int lba, byte[] sectorDataBuffer, int offset)
	{
		return 0;
	}

	@Override
	public int setBootSectorData(int bootImageLba, byte[] sectorDataBuffer, int offset)
	{
		return 0;
	}

	@Override
	public void getBootSectorData(int bootImageLba, byte[] sectorDataBuffer, int offset)
	{
	}

	@Override
	public void setReversedFatData(byte[] lastReversedFatCache, int ReversedFatLength)
	{

	}

	@Override
	public void getReversedFatData(byte[] bs)
	{

	}

	@Override
	public int fflush()
	{
		return 0;
	}

	@Override
	public byte[] searchSectorData(int lba)
	{
		return getSectorData(lba);
	}

	/** 暂不支持 */
	@Override
	public int commitSectorData(int lba, byte[] sectorDataBuffer, int offset)
	{
		return 0;
	}

	@Override
	public boolean supportCommitSectorData()
	{
		return false;
	}
}
