/*
 * Plain holder of the identifiers and paths that describe one file transfer, filled field by field
 * by callers.
 */
package com.jd.netdisk;

public class FileTransferBean {
    public String transferId;
    public String ownerUuid;
    public String userUuid;
    public String parentUuid;
    public String uuid;
    public String fileFullPath;
    public String localFilePath;
}
