package alvodor;

public class BPB {

    public static final int FAT12 = 1;
    public static final int FAT16 = 2;
    public static final int FAT32 = 3;
    public static final int UNKNOWN = 4;

    private int fatType;                    //FAT Type
    byte numberOfFats;              //Number of FAT Area
    int sectorsPerCluster;          //Sectors Per Cluster
    int bytesPerSector;            //Bytes Per Sector

    int reservedSectors;           //Reserved Sectors
    int rootEntryCount;            //Root Entry Count
    private int totalSectors16;           //Total Sectors (16-bit field)
    private int totalSectors32;           //Total Sectors (32-bit field)
    int totalSectors;              //Total Sectors = totalSectors16 or totalSectors32

    private int sectorsPerFat16;           //Sectors Per FAT (16-bit field)
    int sectorsPerFat;             //Sectors Per FAT
    int rootCluster = 2;           //Root Cluster (FAT32)
    private byte[] volumeLabel = new byte[11];     //Volume Label
    private byte[] fileSystemType = new byte[8];   //File System Type
    private byte[] oemName = new byte[8];          //OEM Name

    //Fixed fields
    private String fat16FsType = "FAT16   ";
    private String fat32FsType = "FAT32   ";

    private byte mediaDescriptor;                      //Media Descriptor = 0xF8
    private int sectorsPerTrack;                     //Sectors Per Track
    private int numberOfHeads;                       //Number Of Heads
    private int hiddenSectors;                       //Hidden Sectors
    private byte driveNumber;                          //Drive Number = 0x80
    private byte reserved1;                            //Reserved1 = 0
    private byte extendedBootSignature;           //Extended Boot Signature = 0x29
    private int volumeSerialNumber;                 //Volume Serial Number
    private byte[] jumpCode = new byte[3];             //Jump Code

    private int[] clusterSizeLimits = {8400, 32680, 262144, 524288, 1048576, 2097152, 4194304, -1};

    private byte sectorsPerClusterTable[] = {0, 2, 4, 8, 16, 32, 64, 0};

    BPB() {

        fatType = UNKNOWN;
    }

    public void setFATType(int newValue) {
        fatType = newValue;
    }

    public int getFATType() {
        return fatType;
    }

    /**
     * fatType must already be set: it picks 32 or 1 reserved sectors, 0 or 512 root entries, and
     * the type string.
     */
    public void loadDefault() {
        jumpCode[0] = -21;
        jumpCode[1] = 62;
        jumpCode[2] = -112;

        CTools.copyStringToBytes("MSWIN4.1", oemName, oemName.length);

        bytesPerSector = 0x200;

        sectorsPerCluster = 0;
        if (fatType == FAT32) {
            reservedSectors = 0x20;
        } else {
            reservedSectors = 1;
        }

        numberOfFats = 1;
        if (fatType == FAT32) {
            rootEntryCount = 0;
        } else {
            rootEntryCount = 0x200;
        }

        if (fatType == FAT32) {
            sectorsPerFat16 = 0;
            totalSectors16 = 0;
        }
        mediaDescriptor = -8;      /* 0xf8 */
        sectorsPerTrack = 63;
        numberOfHeads = 255;
        hiddenSectors = 63;
        totalSectors32 = 0;
        if (fatType == FAT32) {

            CTools.copyStringToBytes(fat32FsType, fileSystemType, fileSystemType.length);
        } else {
            CTools.copyStringToBytes(fat16FsType, fileSystemType, fileSystemType.length);
        }

        driveNumber = -128;
        reserved1 = 0;
        extendedBootSignature = 0x29;
        volumeSerialNumber = 0;

        for (int i = 0; i < volumeLabel.length; i++) {
            volumeLabel[i] = ' ';
        }

        numberOfFats = 1;
    }

    /**
     * FAT12 and unknown types give 0, since only the 16- and 32-bit entry sizes are handled.
     */
    public int getFATEntrySize() {
        if (fatType == FAT16) {
            return 2;
        } else if (fatType == FAT32) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * Shorter labels are padded with spaces to the 11-byte field.
     */
    public void setVolumeLabel(String vol) {
        int i;

        for (i = vol.length(); i < volumeLabel.length; i++) {
            vol += " ";
        }
        CTools.copyStringToBytes(vol, volumeLabel, volumeLabel.length);
    }

    /**
     * Needs at least 512 bytes from off, or -1 is returned and nothing is written. The common
     * header fills offsets 0 to 35; FAT32 adds offsets 36 to 47, and for FAT12/16 the extended
     * fields run on to offset 61. The rest of the sector is then zeroed and ends with the 0x55
     * 0xAA signature.
     */
    public int writeBPB(byte[] buf, int off) {

        int pos = off;

        if ((buf.length - off) < 512) {
            return -1;
        }

        System.arraycopy(jumpCode, 0, buf, pos, jumpCode.length);
        pos += jumpCode.length;
        System.arraycopy(oemName, 0, buf, pos, oemName.length);
        pos += oemName.length;
        CTools.putShortLittle(buf, pos, bytesPerSector);
        pos += 2;
        buf[pos] = (byte) sectorsPerCluster;
        pos += 1;
        CTools.putShortLittle(buf, pos, reservedSectors);
        pos += 2;
        buf[pos] = numberOfFats;
        pos += 1;
        CTools.putShortLittle(buf, pos, rootEntryCount);
        pos += 2;
        CTools.putShortLittle(buf, pos, totalSectors16);
        pos += 2;
        buf[pos] = mediaDescriptor;
        pos += 1;
        CTools.putShortLittle(buf, pos, sectorsPerFat16);
        pos += 2;
        CTools.putShortLittle(buf, pos, sectorsPerTrack);
        pos += 2;
        CTools.putShortLittle(buf, pos, numberOfHeads);
        pos += 2;
        CTools.putIntLittle(buf, pos, hiddenSectors);
        pos += 4;
        CTools.putIntLittle(buf, pos, totalSectors32);
        pos += 4;
        // FAT32 gets its FAT size at offset 36 and root cluster at 44 but none of the extended
        // fields here, so the zero fill starts right after offset 47.
        if (fatType == FAT32) {
            CTools.putIntLittle(buf, pos, sectorsPerFat);
            pos += 4;
            CTools.putIntLittle(buf, pos, 0);
            pos += 4;
            CTools.putIntLittle(buf, pos, rootCluster);
            pos += 4;
        }
        if (fatType == FAT12 || fatType == FAT16) {
            buf[pos] = driveNumber;
            pos += 1;
            buf[pos] = reserved1;
            pos += 1;
            buf[pos] = extendedBootSignature;
            pos += 1;
            CTools.putIntLittle(buf, pos, volumeSerialNumber);
            pos += 4;
            System.arraycopy(volumeLabel, 0, buf, pos, volumeLabel.length);
            pos += volumeLabel.length;
            System.arraycopy(fileSystemType, 0, buf, pos, fileSystemType.length);
            pos += fileSystemType.length;
        }

        for (int i = pos; i < off + 512; i++) {
            buf[i] = 0;
        }

        buf[off + 510] = (byte) 0x55;
        buf[off + 511] = (byte) 0xaa;

        return 512;
    }

    /**
     * Counts data clusters and picks the type from the 4085 and 65525 limits. Example: 512 root
     * entries * 32 bytes = 16384 bytes, which is 32 sectors of 512 bytes.
     */
    public int judgeFATType() {

        int rootDirSectors = ((rootEntryCount * 32) + (bytesPerSector - 1)) / bytesPerSector;

        // Only one of the two fields is normally nonzero, so the larger one is the real count.
        totalSectors = Math.max(totalSectors16, totalSectors32);

        int dataSectors = totalSectors - (reservedSectors + (numberOfFats * sectorsPerFat) + rootDirSectors);

        int countofClusters;

        countofClusters = dataSectors / sectorsPerCluster;

        if (countofClusters < 4085) {

            return FAT12;
        } else if (countofClusters >= 65525) {

            return FAT32;
        } else {

            return FAT16;
        }
    }

    /**
     * Fields are read in on-disk order from off, and 512 is always returned.
     */
    public int readBPB(byte[] buf, int off) {
        int pos;

        pos = off;

        System.arraycopy(buf, pos, jumpCode, 0, jumpCode.length);
        pos += jumpCode.length;
        System.arraycopy(buf, pos, oemName, 0, oemName.length);
        pos += oemName.length;
        bytesPerSector = CTools.getShortLittle(buf, pos);
        pos += 2;
        sectorsPerCluster = buf[pos] & 0xFF;
        pos += 1;
        reservedSectors = CTools.getShortLittle(buf, pos);
        pos += 2;
        numberOfFats = buf[pos];
        pos += 1;
        rootEntryCount = CTools.getShortLittle(buf, pos);
        pos += 2;
        totalSectors16 = CTools.getShortLittle(buf, pos);
        pos += 2;
        mediaDescriptor = buf[pos];
        pos += 1;
        sectorsPerFat16 = CTools.getShortLittle(buf, pos);
        pos += 2;
        sectorsPerTrack = CTools.getShortLittle(buf, pos);
        pos += 2;
        numberOfHeads = CTools.getShortLittle(buf, pos);
        pos += 2;
        hiddenSectors = CTools.getIntLittle(buf, pos);
        pos += 4;
        totalSectors32 = CTools.getIntLittle(buf, pos);
        pos += 4;

        // The type has to be known before reading on: the bytes after the common header hold the
        // extended fields only in the FAT12/16 layout. A zero 16-bit FAT size means FAT32, whose
        // FAT size and root cluster follow at offsets 36 and 44.
        sectorsPerFat = sectorsPerFat16 != 0 ? sectorsPerFat16 : CTools.getIntLittle(buf, pos);
        fatType = judgeFATType();
        if (fatType == FAT32) {
            rootCluster = CTools.getIntLittle(buf, pos + 8);
        }

        if (fatType == FAT12 || fatType == FAT16) {
            driveNumber = buf[pos];
            pos += 1;
            reserved1 = buf[pos];
            pos += 1;
            extendedBootSignature = buf[pos];
            pos += 1;
            volumeSerialNumber = CTools.getIntLittle(buf, pos);
            pos += 4;
            System.arraycopy(buf, pos, volumeLabel, 0, volumeLabel.length);
            pos += volumeLabel.length;
            System.arraycopy(buf, pos, fileSystemType, 0, fileSystemType.length);
        }

        return 512;
    }

    /**
     * Returns the entry for the first limit that is at least the sector count. The -1 entry ends
     * the scan and gives 0. Example: 20000 sectors stops at 32680, giving 2 sectors per cluster.
     * Up to 8400 sectors gives 0.
     */
    public byte calculateSecPerClus(long totalSize, int secSize) {

        int secCount = (int) (totalSize / secSize);
        int i;

        for (i = 0; (clusterSizeLimits[i] < secCount) && (clusterSizeLimits[i] != -1); i++) {

        }

        return sectorsPerClusterTable[i];
    }

    /**
     * Uses bytesPerSector, rootEntryCount, reservedSectors, numberOfFats and sectorsPerCluster, so
     * those must be set first.
     */
    public void calculateBootSector(long totalSize) {

        int rootDirSectors, totalDataSectors, totalAllocSize, sectorCount;

        sectorCount = (int) (totalSize / bytesPerSector);

        // Counts below 0x10000 fit the 16-bit field. Larger ones go in the 32-bit field, and the
        // 16-bit field is zeroed.
        if (sectorCount < 0x10000) {
            totalSectors16 = sectorCount;
            totalSectors32 = 0;
            totalSectors = totalSectors16;

        } else {
            totalSectors16 = 0;
            totalSectors32 = sectorCount;
            totalSectors = totalSectors32;
        }

        rootDirSectors = ((rootEntryCount * 32) + (bytesPerSector - 1)) / bytesPerSector;

        totalDataSectors = sectorCount - (reservedSectors + rootDirSectors);

        // 256 two-byte entries per 512-byte FAT sector, half as many four-byte ones for FAT32.
        // Rounded-up division: 131072 sectors with 1 reserved, 32 root, 4 per cluster and 1 FAT
        // gives 131039 / 1025, which is 128.
        totalAllocSize = 256 * sectorsPerCluster + numberOfFats;
        if (fatType == FAT32) {
            totalAllocSize = totalAllocSize / 2;
        }

        sectorsPerFat = (totalDataSectors + (totalAllocSize - 1)) / totalAllocSize;

        if (fatType != FAT32) {
            sectorsPerFat16 = (short) sectorsPerFat;
        }
    }
}
