package alvodor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads raw CD images whose sectors wrap 2048 bytes of user data in headers. Sector size and data
 * offset are chosen from the first sector.
 */
public class CDImage_BIN_SectorDataManager implements SectorDataManagerInterface
{
	/**
	 * The file used to read the image's data
	 */
	private RandomAccessFile file;

	/**
	 * The file data cache buffer
	 */
	private byte[] buffer = new byte[3072];

	/**
	 * The sync header expected at the start of a raw CD sector
	 */
	private final byte[] syncPattern;

	/**
	 * The offset of the image's data from the beginning of the sector
	 */
	private int dataOffset;

	/**
	 * The image's file size
	 */
	private long fileLength;

	/**
	 * The size of each sector in the image
	 */
	private int sectorSize;

	{
		// The 12-byte sync field that opens a raw 2352-byte CD sector.
		syncPattern = new byte[]
		{ 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
				(byte) 255, (byte) 255, 0 };
	}

	/**
	 * Initialize this SectorDataManagerInterface object
	 * 
	 * @param binFileName the BIN file used to read the image's data
	 * @return -2 if some errors occurred, or return the volume size if normally
	 */
	public long init(FileSys16 fs16, String binFileName, int mode)
	{
		try
		{
			file = new RandomAccessFile(binFileName, "r");
			fileLength = file.length();
			// 16 bytes: 12 sync bytes, 3 address bytes, and the mode byte at index 15.
			file.readFully(buffer, 0, 16);
			boolean isPatternValid = true;
			for (int i = 0; i < syncPattern.length; i++)
			{
				if (syncPattern[i] != buffer[i])
				{
					isPatternValid = false;
					break;
				}
			}
			if (!isPatternValid) // Sectors without sync header
			{
				// Without a sync field, sectors are taken as 2336 bytes with user data after an
				// 8-byte subheader.
				dataOffset = 8;
				sectorSize = 2336;
			}
			else
			{
				switch (buffer[15])
				{
				case 1:
				{
					// Mode 1
					dataOffset = 16;
					sectorSize = 2352;
					break;
				}
				// Mode 2 data starts after the 16-byte header plus an 8-byte subheader.
				case 2:
				{
					// Mode 2
					dataOffset = 24;
					sectorSize = 2352;
					break;
				}
				default:
				{
					// Any other mode byte makes init fail with -2.
					return GenFileSys.FORMATERROR;
				}
				}
			}
			return getVolumeSize();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return GenFileSys.FORMATERROR;
	}

	/**
	 * Whether cached items need to be written back.
	 * Never for a CD-ROM image.
	 */
	@Override
	public boolean needWriteBack()
	{
		return false;
	}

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

	/**
	 * Close the opened file.
	 */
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

	/**
	 * Get the total volume size
	 * 
	 * @return The total number of bytes for all sectors in the volume
	 */
	public long getVolumeSize()
	{
		// Whole sectors times 2048 data bytes, with a trailing partial sector dropped. A
		// 23,520,000-byte file of 2352-byte sectors gives 10,000 × 2048 = 20,480,000.
		return ((fileLength / sectorSize) << 11);
	}

	/**
	 * Get sector data.
	 * 
	 * @param lba specific the sector number
	 * @return The sector data's byte array
	 */
	@Override
	public byte[] getSectorData(int lba)
	{
		// Example: in Mode 1, lba 10 is read from offset 10 × 2352 + 16 = 23,536.
		long filePointer = ((long) lba * sectorSize) + dataOffset;

		try
		{
			file.seek(filePointer);
			file.readFully(buffer, 0, 2048);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		// The same 3072-byte buffer is returned on every call, with only the first 2048 bytes
		// filled. The next read overwrites it; an IOException gives null.
		return buffer;
	}

	/**
	 * Write sector data with a given sector number.
	 * Not supported for a CD-ROM image.
	 *
	 * @param lba specific the sector number
	 * @param sectorDataBuffer store the data to write
	 * @param offset specific the offset of the sector data in the buffer
	 * @return always 0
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

	/**
	 * 暂不支持
	 */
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
