/*
 * Builds S3 file and folder uploaders through static factory methods. Each takes credentials, a
 * bucket name, a key or path, and the local file or folder. The five-argument forms can inject an
 * S3Operations instance, and the four-argument forms delegate to them with null.
 */
package com.dalvinia.cloud.services;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.S3Operations;
import com.dalvinia.commandline.S3FileUploaderV2;
import com.dalvinia.commandline.S3FolderUploaderV2;

import java.io.File;

public class S3UploadService {
    
    public static S3FileUploaderV2 createFileUploader(AwsCredentials credentials, String bucketName, String key, File file, S3Operations s3Operations) {
        S3FileUploaderV2 uploader = new S3FileUploaderV2(credentials, bucketName, key, file);
        // A null s3Operations leaves setS3Operations uncalled, so the uploader is returned exactly
        // as its constructor left it.
        if (s3Operations != null) {
            uploader.setS3Operations(s3Operations);
        }
        return uploader;
    }
    
    public static S3FileUploaderV2 createFileUploader(AwsCredentials credentials, String bucketName, String key, File file) {
        return createFileUploader(credentials, bucketName, key, file, null);
    }
    
    public static S3FolderUploaderV2 createFolderUploader(AwsCredentials credentials, String bucketName, String path, File folder, S3Operations s3Operations) {
        S3FolderUploaderV2 uploader = new S3FolderUploaderV2(credentials, bucketName, path, folder);
        // Same null rule as for the file uploader: setS3Operations runs only for a non-null
        // argument.
        if (s3Operations != null) {
            uploader.setS3Operations(s3Operations);
        }
        return uploader;
    }
    
    public static S3FolderUploaderV2 createFolderUploader(AwsCredentials credentials, String bucketName, String path, File folder) {
        return createFolderUploader(credentials, bucketName, path, folder, null);
    }
}
