/*
 * Stand-in for net.gotev:uploadservice 4.x (the registry serves only 3.3, another API): the
 * description of one upload handed to the observer's callbacks.
 */
package net.gotev.uploadservice.data;

public class UploadInfo {
    public final String uploadId;

    public UploadInfo(String uploadId) {
        this.uploadId = uploadId;
    }
}
