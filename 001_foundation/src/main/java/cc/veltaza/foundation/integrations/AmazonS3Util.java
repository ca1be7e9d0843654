package cc.veltaza.foundation.integrations;

import cc.veltaza.foundation.model.VeltazaException;
import cc.veltaza.foundation.util.GzipUtil;

import com.amazonaws.AmazonClientException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class AmazonS3Util {
	/**
	 * Created once at class load with the credentials built below.
	 */
	public final static AmazonS3 s3 = new AmazonS3Client(getCredentials());
	public final static String bucketName = System.getenv("S3_BUCKET_NAME");

	static AWSCredentials getCredentials() {
		return new AWSCredentials() {
			// Both values are captured when the credentials object is built; an unset variable
			// gives null.
			final String accessKey = System.getenv("AWS_ACCESS_KEY_ID");
			final String secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");

			@Override
			public String getAWSSecretKey() {
				return secretKey;
			}

			@Override
			public String getAWSAccessKeyId() {
				return accessKey;
			}
		};
	}

	/**
	 * Retrieve file from S3 as a ByteArray
	 */
	public static byte[] get(String key) {
		InputStream stream = getAsStream(key);
		try {
			// Reads the whole object into memory; a read error becomes a VeltazaException.
			return ByteStreams.toByteArray(stream);
		} catch (IOException e) {
			throw new VeltazaException(e.getLocalizedMessage());
		}
	}

	/**
	 * Retrieve file from S3 as an InputStream
	 */
	public static InputStream getAsStream(String key) {
		try {
			return s3.getObject(bucketName, key).getObjectContent();
		} catch (AmazonClientException e) {
			throw new VeltazaException(e.getLocalizedMessage());
		}
	}

	public static String put(String key, byte[] in, String contentType, boolean compress, boolean publicRead) {
		return put(key, new ByteArrayInputStream(in), contentType, compress, publicRead);
	}

	public static String put(String key, InputStream is, String contentType, boolean compress, boolean publicRead) {
		try {
			InputStream stream = is;
			// Compression gzips the whole input into memory first, and getMetadata then marks the
			// object with gzip content encoding. The input is kept in memory too, so the uncompressed
			// retry below reads it again from the start.
			if (compress) {
				byte[] raw = ByteStreams.toByteArray(is);
				is = new ByteArrayInputStream(raw);
				byte[] compressed = GzipUtil.compress(new ByteArrayInputStream(raw));
				stream = new ByteArrayInputStream(compressed);
			}
			s3.putObject(new PutObjectRequest(bucketName, key, stream, getMetadata(contentType, compress)).withCannedAcl(getAcl(publicRead)));
		} catch (AmazonClientException e) {
			throw new VeltazaException(e.getLocalizedMessage());
		} catch (Exception e) {
			// retry without compression if this fails
			if (!compress) {
				throw new VeltazaException(e.getLocalizedMessage());
			} else {
				// A non-client failure with compression on is retried once uncompressed; the URL
				// below is returned either way.
				put(key, is, contentType, false, publicRead);
			}
		}
		return "https://" + bucketName + ".s3.amazonaws.com/" + key;
	}

	public static void remove(String key) {
		// Accepts a bare key or a full URL in this bucket, stripping the URL prefix from the
		// latter.
		if (StringUtils.startsWith(key, "https://" + bucketName + ".s3.amazonaws.com/")) {
			key = StringUtils.substringAfter(key, "https://" + bucketName + ".s3.amazonaws.com/");
		}
		try {
			s3.deleteObject(bucketName, key);
		} catch (AmazonClientException e) {
			throw new VeltazaException(e.getLocalizedMessage());
		}
	}

	public static String copy(String oldKey, String newKey, boolean publicRead) {
		try {
			s3.copyObject(new CopyObjectRequest(bucketName, oldKey, bucketName, newKey).withCannedAccessControlList(getAcl(publicRead)));
		} catch (AmazonClientException e) {
			throw new VeltazaException(e.getLocalizedMessage());
		}
		return "https://" + bucketName + ".s3.amazonaws.com/" + newKey;
	}

	static ObjectMetadata getMetadata(String contentType, boolean compressed) {
		ObjectMetadata metadata = new ObjectMetadata();
		// Every stored object tells caches to revalidate and is stamped with the current time.
		metadata.setCacheControl("must-revalidate");
		metadata.setContentType(contentType);
		if (compressed) {
			metadata.setContentEncoding("gzip");
		}
		metadata.setLastModified(new Date());
		return metadata;
	}

	static CannedAccessControlList getAcl(boolean publicRead) {
		// Public objects are world-readable; otherwise any authenticated AWS user may read them.
		return publicRead ? CannedAccessControlList.PublicRead : CannedAccessControlList.AuthenticatedRead;
	}

	public static String getUploadRequest(String key) {
		// The default expiry is 3600000 ms, i.e. one hour.
		return getUploadRequest(key, 3600000);
	}

	public static String getUploadRequest(String key, int expirationMilliseconds) {
		// The expiry is an absolute time, now plus the given milliseconds; as an int this is
		// capped near 24 days.
		Date expiration = new Date(System.currentTimeMillis() + expirationMilliseconds);
		GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(bucketName, key);
		// A presigned PUT URL lets a client upload straight to this key without AWS credentials of
		// its own.
		generatePresignedUrlRequest.setMethod(HttpMethod.PUT);
		generatePresignedUrlRequest.setExpiration(expiration);
		return s3.generatePresignedUrl(generatePresignedUrlRequest).toExternalForm();
	}

	public static boolean isBucketResource(String url) {
		if (StringUtils.startsWith(url, "https://" + bucketName + ".s3.amazonaws.com/")) {
			return true;
		}
		return false;
	}

	public static String getKeyFromUrl(String url) {
		// Returns null for any URL outside this bucket, e.g. another host or a plain http link.
		if (StringUtils.startsWith(url, "https://" + bucketName + ".s3.amazonaws.com/")) {
			return StringUtils.substringAfter(url, "https://" + bucketName + ".s3.amazonaws.com/");
		}
		return null;
	}
}
