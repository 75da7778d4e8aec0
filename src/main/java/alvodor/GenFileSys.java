/*
 * Builds a FAT16 volume model from a host directory tree, or mounts an existing image, and serves
 * its sectors one at a time. Each generate or create method loads a default BPB, formats it, and
 * attaches a sector data manager of a chosen kind. It then walks the source directory recursively
 * to create matching directories and files, and writes the FAT. Sector reads ask the sector data
 * manager first. If it has nothing, the sector is mapped to a cluster and read from the host file
 * that owns it. One open RandomAccessFile, the last cluster and the current file are kept between
 * calls, so consecutive sectors avoid reopening and seeking. A mount or create method must run
 * before any sector read, because reads use the volumeInfo, bpb and sectorDataManager it sets.
 */
package alvodor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class GenFileSys {
	/**
	 * Shared FAT16 model; mountCDImage sets it to null, and getVolumeSize then falls back to
	 * volumeInfo.
	 */
	FileSys16 fileSys = new FileSys16();
	BPB bpb;
    private SectorDataManagerInterface sectorDataManager;
	VolumeInformation volumeInfo;
	
	private ProgressObserver observer = null;

	/**
	 * Entries counted by getSizeOfOneLevelDir, used as the progress maximum; progressCount counts
	 * entries visited by searchAndGenOneLevelDir.
	 */
	private int dirEntryCount = 0;
	private int progressCount = 0;

	public FileSys16 getFileSys() {
		return fileSys;
	}

	public ProgressObserver getObserver() {
		return observer;
	}

	public void setObserver(ProgressObserver observer) {
		this.observer = observer;
	}

	/**
	 * Every generate and create method calls this first, so the volume is formatted and bpb cached
	 * before a sector manager is attached.
	 */
	public void createFileSys(long vsize) {
		fileSys.loadDefaultBPB(BPB.FAT16,vsize);
		fileSys.format();		
		bpb = fileSys.getBPB();
	}

	public void mountFileSys(String sysGuid) {
		
	}
	public BPB getBPB() {
		return bpb;
	}
	public long getVolumeSize()
	{
		if(fileSys==null)
		{
			return volumeInfo.getVolumeSize();
		}
		else
		{
			return fileSys.getVolumeSize();
		}
	}
	/**
	 * Writes the host file into the already created handle in chunks of at most 512 bytes, so a
	 * 1300-byte file goes out as 512, 512 and 276. Returns 1 after closing the handle, or
	 * FORMATERROR when a write returns 0 or less or the file cannot be opened or read.
	 */
	protected int copyFile(int fileHandle, File file) {
		int remaining;
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[512];
			int bufSize;
			remaining = in.available();
			while (remaining > 0) {
				bufSize = Math.min(remaining, buf.length);
				in.read(buf, 0, bufSize);
				remaining = in.available();
				int re = fileSys.writeFileData(fileHandle, buf, 0, bufSize);
				if (re <= 0) {
					return FORMATERROR;
				}
			}
			fileSys.closeFile(fileHandle);
			return 1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return FORMATERROR;
	}

	/**
	 * Mirrors one host directory level into the volume under the prefix name, recursing into
	 * subdirectories. With isCopyData each file is created and its bytes copied; otherwise only
	 * its length and last-modified time are recorded. Returns 0 if every entry succeeds, -1 if
	 * source cannot be listed, or the first negative result from deeper levels.
	 */
	protected int searchAndGenOneLevelDir(String source, String name, boolean isCopyData) {
		File dir = new File(source);
		File[] entries = dir.listFiles();
		if (entries == null) {
			return -1;
		}
		CTools.sleep(1);
		for (int j = 0; j < entries.length; j++) {
			progressCount++;
			// Progress is reported on counts 1, 11, 21 and so on.
			if (observer != null && progressCount % 10 == 1)
				observer.setCurrentValue(progressCount);
			String srcName = entries[j].getPath();
			int pos = srcName.indexOf(source);
			// Strips the source prefix and its separator: source "C:\data" with entry
			// "C:\data\a.txt" gives posconnector 8, so the target is "a.txt", and with name "\" it
			// becomes "\a.txt".
			int posconnector = source.endsWith(File.separator) ? source.length() : source.length() + 1;
			String targetName = srcName.substring(pos+posconnector);
			targetName = name+targetName;
			System.out.println("Srcname:"+srcName+",Target Name:"+targetName);
			if (entries[j].isDirectory()) {
				MyFile re = fileSys.mkdir(targetName);
				if (re == null) {
					System.out.println("Not enough room for " + targetName);
					return FORMATERROR;
				}
				// Children of a subdirectory get the prefix "\sub\".
				int result=searchAndGenOneLevelDir(srcName, targetName+"\\", isCopyData);
				if(result<0){
					System.out.println("Not enough room for " + targetName);
					return result;
				}
			} else {
				// create file
				if(isCopyData){
					int fileHandle = fileSys.createFile(targetName);
					if(fileHandle<0)
					{
						return fileHandle;
					}
					int result=copyFile(fileHandle, entries[j]);
					if(result<0){
						return result;
					}
				}
				else
				{
					// The host file length is narrowed to int here.
					int re = fileSys.createFile(targetName, (int) entries[j].length(),entries[j].lastModified());

					if (re < 0) {
						return FORMATERROR;
					}
				}
			}
		}
		return 0;
	}
	/**
	 * Sums the byte lengths of all files under source recursively and counts every entry into
	 * dirEntryCount; an unlistable directory adds 0. The total is kept as an int.
	 */
	protected int getSizeOfOneLevelDir(String source) {
		File dir = new File(source);
		File[] entries = dir.listFiles();
		if (entries == null) {
			return 0;
		}
		CTools.sleep(1);
		int ret = 0;
		for (int j = 0; j < entries.length; j++) {
			dirEntryCount++;
			String srcName = entries[j].getPath();
			if (entries[j].isDirectory()) {
				 int result=getSizeOfOneLevelDir(srcName);
				ret+=result;
			} else {
				ret += entries[j].length();
			}
		}
		return ret;
	}

	/**
	 * Copies every file's bytes into an image-backed volume of the requested size, then writes the
	 * FAT; returns the directory walk's result.
	 */
	public int generateFullImageFileSystem(VolumeInformation volume) {
		volumeInfo = volume;
		createFileSys(volumeInfo.getVolumeSize());
		sectorDataManager = new ImageSectorDataManager();
		fileSys.setSectorManagerInstance(sectorDataManager);
		sectorDataManager.init(fileSys, volumeInfo.getImgName(),
				SectorDataManagerInterface.CREATE_MODE);
		progressCount=0;
		if(observer!=null)
			observer.setMaxValue(0);
		int result=searchAndGenOneLevelDir(volumeInfo.getPath(), "\\",true);
		if(observer!=null)
			observer.progressFinished();
		fileSys.writeFATToSector();		
		bpb=fileSys.getBPB();
		return result;
	}

	/**
	 * Same sequence as the full image, but file entries are created without data.
	 */
	public int generatePartlyImageFileSystem(VolumeInformation volume) {
		
		volumeInfo = volume;
		createFileSys(volumeInfo.getVolumeSize());
		sectorDataManager = new PartlyImageSectorDataManager();
		fileSys.setSectorManagerInstance(sectorDataManager);
		sectorDataManager.init(fileSys, volumeInfo.getImgName(),
				SectorDataManagerInterface.CREATE_MODE);
		progressCount=0;
		if(observer!=null)
			observer.setMaxValue(0);
		int result=searchAndGenOneLevelDir(volumeInfo.getPath(), "\\",false);
		if(observer!=null)
			observer.progressFinished();
		fileSys.writeFATToSector();		
		bpb=fileSys.getBPB();	
		return result;
	}
	/**
	 * Attaches the manager to the named image in mount mode and reads the BPB from it instead of
	 * formatting.
	 */
	public void mountFullImageFromFileSystem(VolumeInformation volume) {

		volumeInfo = volume;
		sectorDataManager = new ImageSectorDataManager();
		fileSys.setSectorManagerInstance(sectorDataManager);
		sectorDataManager.init(fileSys, volumeInfo.getImgName(),
				SectorDataManagerInterface.MOUNT_MODE);	
		fileSys.loadBPBFromImage(false);
		bpb=fileSys.getBPB();	
	}

	public void mountPartlyImageFromFileSystem(VolumeInformation volume) {

		volumeInfo = volume;
		sectorDataManager = new PartlyImageSectorDataManager();
		fileSys.setSectorManagerInstance(sectorDataManager);
		sectorDataManager.init(fileSys, volumeInfo.getImgName(),
				SectorDataManagerInterface.MOUNT_MODE);	
		fileSys.loadBPBFromImage(true);
		bpb=fileSys.getBPB();	
	}	

	
	/**
	 * @param volume
	 * @param isFileOnDemand
	 * @return 0:success;
	 */
	public int createNoImageReadOnlyFromFileSystem(VolumeInformation volume,boolean isFileOnDemand) {
		// When the volume size is 0 it is derived from the source tree: 10,000,000 bytes of files
		// gives 13,000,000, while 1,000,000 gives 1,300,000, which is raised to the 7340032-byte
		// floor.
		volumeInfo = volume;
		long vsize = volume.getVolumeSize();
		dirEntryCount = 0;
		int result;
		if (vsize == 0) {
			
			vsize = getSizeOfOneLevelDir(volumeInfo.getPath());	
			vsize = (long) (vsize + vsize * 0.3);
			if (vsize < 7340032L)
				vsize = 7340032L;
		}
		// dirEntryCount is filled only by the size scan, so when a size is given the maximum stays
		// 0.
		if (observer != null)
			observer.setMaxValue(dirEntryCount);
		createFileSys(vsize);
		sectorDataManager = new NoImageReadOnlySectorDataManager();
		fileSys.setSectorManagerInstance(sectorDataManager);
		// The manager gets no image name; isFileOnDemand selects the writable create mode.
		int initFlag=SectorDataManagerInterface.CREATE_MODE;
		if(isFileOnDemand)
		{
			initFlag=SectorDataManagerInterface.CREATE_MODE_WRITABLE;
		}
		sectorDataManager.init(fileSys, null,initFlag);

		progressCount=0;
		result=searchAndGenOneLevelDir(volumeInfo.getPath(), "\\",false );
		if (observer != null)
			observer.progressFinished();
		if (observer != null)
			observer.progressFinished();
		fileSys.writeFATToSector();
		bpb=fileSys.getBPB();

		return result;
	}

	public int createNoImageFullAccessFromFileSystem(VolumeInformation volume) {
		volumeInfo=volume;
		createFileSys(volumeInfo.getVolumeSize());
		sectorDataManager=new NoImageFullAccessSectorDataManager();
		fileSys.setSectorManagerInstance(sectorDataManager);
		sectorDataManager.init(fileSys, null, SectorDataManagerInterface.CREATE_MODE_WRITABLE);
		progressCount=0;
		int result=searchAndGenOneLevelDir(volumeInfo.getPath(), "\\",false);
		if(observer!=null)
			observer.progressFinished();
		fileSys.writeFATToSector();
		bpb=fileSys.getBPB();	
		return result;
	}
	
	/**
	 * Picks the manager by a case-insensitive ".iso" or ".bin" suffix and returns FORMATERROR for
	 * any other name. The BPB is built by hand with 2048-byte sectors and one sector per cluster.
	 * The value returned by init becomes the volume size and is stored even when it equals
	 * FORMATERROR.
	 */
	public int mountCDImage(VolumeInformation volume) {
		volumeInfo = volume;

		String originPath=volumeInfo.getImgName();
		sectorDataManager=null;
		
		if(originPath.toLowerCase().endsWith(".iso"))
		{
			sectorDataManager = new CDImage_ISO_SectorDataManager();
		}
		if(originPath.toLowerCase().endsWith(".bin"))
		{
			sectorDataManager = new CDImage_BIN_SectorDataManager();
		}
		if(sectorDataManager==null)
		{
			return FORMATERROR;
		}
		fileSys=null;
		long volumeSize=sectorDataManager.init(null, volumeInfo.getImgName(), SectorDataManagerInterface.MOUNT_MODE);
		if(observer!=null)
			observer.progressFinished();
		bpb=new BPB();
		bpb.bytesPerSector=2048;
		bpb.sectorsPerCluster=1;
		
		volumeInfo.setVolumeSize(volumeSize);
		if(volumeSize==FORMATERROR)
		{
			return FORMATERROR;
		}
		return 0;
	}
	
	public SectorDataManagerInterface getSectorDataManagerInterface(){
		return sectorDataManager;
	}

	

    /**
     * Streaming cursor for getSectorDataForUSB; both are cleared whenever the manager supplies a
     * sector.
     */
    private int lastCluster = 0;
    private MyFile currentFile = null;
    /**
     * Grows to the largest length requested and is reused, so an array returned by readFromFile is
     * overwritten by the next read.
     */
    private byte[] readBuffer = new byte[1];

    //failed flag;
    public static final int FORMATERROR=-2;
    
    /**
     * CD images are served wholly by the manager. The sector just past the last one, at volume
     * size divided by bytesPerSector, reads as zeros. Otherwise, data already held by the manager
     * wins; host file reads are used only when it returns null.
     */
    public byte[] getSectorDataForUSB(int sector) {
        if (volumeInfo.getVolumeType() == VolumeInformation.MOUNTCDIMAGE) {
            return sectorDataManager.searchSectorData(sector);
        }
        if(sector == fileSys.getVolumeSize()/bpb.bytesPerSector)
        	return new byte[bpb.bytesPerSector];
        //First find if the imgOffset have the data 
        int c = fileSys.getClusterIndex(sector);
        byte[] ret = sectorDataManager.searchSectorData(sector);
        if (ret != null) {  
            currentFile = null;
            lastCluster = 0;
            return ret;
       } else if (c == lastCluster) {
            if (currentFile != null) {
                currentFile.filePosition += (sector - currentFile.currentSector) * bpb.bytesPerSector;
                currentFile.currentSector = sector;
                ret = readFromFile(currentFile, bpb.bytesPerSector);
                return (ret == null) ? new byte[bpb.bytesPerSector] : ret;
            } else {
                return new byte[bpb.bytesPerSector];
            }
        } else if ((fileSys.getNextClusterNum(lastCluster) == c) && (currentFile != null)) {
            int lastClusterSector = fileSys.clusterToSector(lastCluster);
            int addLength = (lastClusterSector + bpb.sectorsPerCluster - currentFile.currentSector) * bpb.bytesPerSector;
            currentFile.filePosition += addLength;
            addLength = fileSys.getSectorInCluster(sector) * bpb.bytesPerSector;
            currentFile.filePosition += addLength;
            currentFile.currentSector = sector;
            lastCluster = c;

            ret = readFromFile(currentFile, bpb.bytesPerSector);
            return (ret == null) ? new byte[bpb.bytesPerSector] : ret;
        } else {
            // Unrelated cluster: look up its owning file and offset filePosition by the sector's
            // index within the cluster.
            currentFile = fileSys.getFileFromCluster(c);
            if (currentFile == null) {
                return new byte[bpb.bytesPerSector];
            } else {
                int addLength = fileSys.getSectorInCluster(sector) * bpb.bytesPerSector;
                currentFile.filePosition += addLength;
                lastCluster = c;
                currentFile.currentSector = sector;
                ret = readFromFile(currentFile, bpb.bytesPerSector);
                return (ret == null) ? new byte[bpb.bytesPerSector] : ret;
            }
        }
    }


    /**
     * Writes go straight to the manager with no FAT or directory interpretation here.
     */
    public void setSectorDataForUSB(int sector, byte[] data, int offset) {
        sectorDataManager.commitSectorData(sector, data, offset);
    }

    protected void dealDirectoryChange(int c, byte[] data, int offset, byte[] seqChain) {
    }

    protected void dealFatChange(int c, byte[] data, int offset, byte[] seqChain) {
    }

    protected void dealNormalChange(int c, byte[] seqChain, int offset, byte[] data) {
    }

    public boolean supportWriteForUSB() {
        return sectorDataManager.supportCommitSectorData();
    }

    /**
     * Reads length bytes at myfile.filePosition from volumeInfo.getPath() plus pathName. The open
     * file is reused while the path is unchanged, and the seek is skipped when the previous read
     * ended at the requested position. Returns null on any exception.
     */
    protected byte[] readFromFile(MyFile myfile, int length) {
        String actualPathAndName = volumeInfo.getPath() + myfile.pathName;

        try {
            if (!actualPathAndName.equals(openFilePath) && randomAccessFile != null) {
                randomAccessFile.close();
                randomAccessFile = null;
            }
            if (randomAccessFile == null) {
                randomAccessFile = new RandomAccessFile(actualPathAndName, "r");
                openFileLength = randomAccessFile.length();
                openFilePosition = 0l;
                openFilePath = actualPathAndName;
            }
            if (openFilePosition != myfile.filePosition) {
                randomAccessFile.seek(myfile.filePosition);
            }

            // Recorded before reading so the next call can tell whether a seek is needed.
            openFilePosition = myfile.filePosition + length;
            // For a 1000-byte file at position 512 with length 512, toRead is 488 and memset
            // zeroes the last 24 bytes.
            long toRead = Math.min(openFileLength - myfile.filePosition, length);

            byte[] buf = readBuffer;
            if (toRead <= 0) {
                return new byte[length];
            }
            if (buf.length < length) {
                readBuffer = new byte[length];
                buf = readBuffer;
            }
            randomAccessFile.readFully(buf, 0, (int) toRead);
            CTools.memset(buf, (int) toRead, length - (int) toRead, 0);
            return buf;

        } catch (Exception e) {
            // Clearing the path makes the next call close and reopen the file.
            openFilePath = "";
            openFileLength = 0;
            openFilePosition = 0;
            return null;
        }
    }

    private String openFilePath = "";
    private long openFileLength = 0;
    private long openFilePosition = 0;
    RandomAccessFile randomAccessFile = null;

}
