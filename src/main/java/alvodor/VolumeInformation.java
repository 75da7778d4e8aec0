/*
 * Holds one volume's file id, type code, name, size, path and image name. It turns them into a
 * one-line description whose last part is a method name chosen by the type code. Setters store
 * values without checks. toString returns that description, so anything that prints the object
 * shows it.
 */
package alvodor;

public class VolumeInformation
{

	public static final int CREATEFULL = 1;
	public static final int MOUNTFULL = 2;
	public static final int CREATEPARTLY = 3;
	public static final int MOUNTPARTLY = 4;
	public static final int CREATENOIMAGEREADONLY = 5;
	public static final int CREATENOIMAGEFULLACCESS = 6;
	public static final int MOUNTCDIMAGE = 7;
	
	public int getFileId()
	{
		return fileId;
	}

	public void setFileId(int fileId)
	{
		this.fileId = fileId;
	}

	public int getVolumeType()
	{
		return volumeType;
	}

	public void setVolumeType(int volumeType)
	{
		this.volumeType = volumeType;
	}

	public String getVolumeName()
	{
		return volumeName;
	}

	public void setVolumeName(String volumeName)
	{
		this.volumeName = volumeName;
	}

	public long getVolumeSize()
	{
		return volumeSize;
	}

	public void setVolumeSize(long volumeSize)
	{
		this.volumeSize = volumeSize;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getImgName()
	{
		return imgName;
	}

	public void setImgName(String imgName)
	{
		this.imgName = imgName;
	}

	/**
	 * Builds a prefix from the file id, path and image name, then appends the name matched by
	 * volumeType; for example type 7 with fileId 3 ends in "Method: mountCDImage". Any code
	 * outside 1 to 7, including the default 0, leaves "Error" as the method part.
	 */
	public String getMethodName()
	{
		String message = "File id:" + this.fileId +", path:" + this.path + "Img name: " + this.imgName + ", Method: ";
		String messageMethod = "Error";
		switch(this.volumeType)
		{
		    case CREATEFULL:
		    	messageMethod = "generateFullImageFileSystem";
		    	break;
		    	
		    case MOUNTFULL:
		    	messageMethod = "mountFullImageFromFileSystem";
		    	break;
		    	
		    case CREATEPARTLY:
		    	messageMethod = "generatePartlyImageFileSystem";
		    	break;
		    	
		    case MOUNTPARTLY:
		    	messageMethod = "mountPartlyImageFromFileSystem";
		    	break;
		    	
		    case CREATENOIMAGEREADONLY:
		    	messageMethod = "createNoImageReadOnlyFromFileSystem";
		    	break;
		    	
		    case CREATENOIMAGEFULLACCESS:
		    	messageMethod = "createNoImageFullAccessFromFileSystem";
		    	break;
		    	
		    case MOUNTCDIMAGE:
		    	messageMethod = "mountCDImage";
		}
		return message + messageMethod;
	}
	
	private String volumeName;	
	
	private long volumeSize;

	private String path;

	private String imgName;
	
	private int volumeType;
	
	private int fileId;
	
	/**
	 * Final, so subclasses cannot change the text shown for a volume.
	 */
	@Override
    public final String toString()
    {
        return this.getMethodName();
    }
}
