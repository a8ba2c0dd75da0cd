/*
 * Builds the value of an Authorization header by signing a SignableRequest with the AWS Signature
 * Version 4 scheme. authorizationHeader drives the work through trySignature and buildSignature.
 * That path builds a canonical request, hashes it, wraps the hash in a string to sign with the
 * request date and credential scope, and signs it with a key derived through chained HMACs. The
 * date formatters are kept per thread because SimpleDateFormat instances are not thread-safe. When
 * signing throws, the exception is logged and the header comes back null.
 */
package com.allefen.insights.kinesis;

import com.allefen.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

	private static final String logTag = RequestSigner.class.getName();

	/**
	 * Timestamp pattern of eight date digits, a literal T, six time digits and a literal Z, always
	 * rendered in UTC whatever the JVM default zone is.
	 */
	private static ThreadLocal<SimpleDateFormat> amzDateFormats = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return createFormat();
		}

		protected SimpleDateFormat createFormat() {
			final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
			final SimpleTimeZone zone = new SimpleTimeZone(0, "UTC");
			format.setTimeZone(zone);
			return format;
		}
	};

	/**
	 * Date-only stamp used in the credential scope and in key derivation. It is formatted from the
	 * same Date as the timestamp, so the two always agree.
	 */
	private static ThreadLocal<SimpleDateFormat> dateStampFormats = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return createFormat();
		}

		protected SimpleDateFormat createFormat() {
			final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
			final SimpleTimeZone zone = new SimpleTimeZone(0, "UTC");
			format.setTimeZone(zone);
			return format;
		}
	};

	static String formatAmzDate(final Date date) {
		final SimpleDateFormat f = amzDateFormats.get();
		return f.format(date);
	}

	private static String formatDateStamp(final Date date) {
		final SimpleDateFormat f = dateStampFormats.get();
		return f.format(date);
	}

	/**
	 * Builds one "name:value\n" line per header, with the name lowercased and each whitespace run
	 * in name or value collapsed to a single space; for example, Content-Type with value "a  b"
	 * gives "content-type:a b\n". The last line also ends in a newline.
	 */
	private static String canonicalHeaders(final SignableRequest request) {

		// Sort canonical headers
		final List<String> canHeaders = new ArrayList<String>();
		canHeaders.addAll(request.getHeaders().keySet());
		// Uses the same case-insensitive sort as signedHeaderNames, so both list the headers in
		// the same order.
		Collections.sort(canHeaders, String.CASE_INSENSITIVE_ORDER);

		final StringBuilder sb = new StringBuilder();

		for (final String header : canHeaders) {
			final String value = request.getHeaders().get(header);
			sb.append(header.toLowerCase().replaceAll("\\s+", " "));
			sb.append(":");
			sb.append(value.replaceAll("\\s+", " "));
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Joins the lowercased names of the same sorted header set with semicolons, e.g. Host and
	 * X-Amz-Date give "host;x-amz-date".
	 */
	private static String signedHeaderNames(final SignableRequest request) {
		final List<String> canHeaders = new ArrayList<String>();
		canHeaders.addAll(request.getHeaders().keySet());
		Collections.sort(canHeaders, String.CASE_INSENSITIVE_ORDER);

		final StringBuilder sb = new StringBuilder();
		for (final String header : canHeaders) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(header.toLowerCase());
		}
		return sb.toString();
	}

	// SHA-256 digest as lowercase hex
	public static String sha256Hex(final String b_string) {

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (final NoSuchAlgorithmException e) {
			Logger2.error(logTag, "", e);
		}

		try {
			digest.update(b_string.getBytes());
		} catch (final NullPointerException e) {
			Logger2.error(logTag, "", e);
		}

		final byte[] bytes = digest.digest();

		final StringBuilder sb = new StringBuilder();
		for (final byte b : bytes) {
			// Adding 0x100 forces three hex digits, and substring(1) keeps the last two,
			// zero-padded; e.g. byte 0x0a becomes 0x10a, then "10a", then "0a".
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}

	private static String canonicalRequest(final SignableRequest request) {
		// Joins with newlines the method, a fixed "/" path, an empty query string, the header
		// lines, the signed header names and the payload hash.
		return request.getMethod() + "\n" + "/" + "\n" + "" + "\n" + canonicalHeaders(request) + "\n" + signedHeaderNames(request) + "\n" + sha256Hex(request.getPayload());
	}

	private static String stringToSign(final String dateTime, final String dateStamp, final String hashedCanonicalRequest, final SignableRequest signableRequest) {
		// Joins the algorithm name, the timestamp, the scope "date/region/service/aws4_request"
		// and the hex hash of the canonical request.
		return "AWS4-HMAC-SHA256" + "\n" + dateTime + "\n" + dateStamp + "/" + signableRequest.getRegion() + "/" + signableRequest.getServiceName() + "/" + "aws4_request" + "\n" + hashedCanonicalRequest;
	}

	private static byte[] hmacSha256(final String stringData, final byte[] key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		final String algorithm = "HmacSHA256";
		final Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(stringData.getBytes("UTF8"));
	}

	private static String computeSignature(final String dateStamp, final SignableRequest signableRequest, final String stringToSign) {
		String result = null;
		try {
			// Each HMAC output becomes the key for the next step, starting from the secret
			// prefixed with "AWS4". The date, region and service used here must match the scope in
			// the string to sign.
			final byte[] kDate = hmacSha256(dateStamp, ("AWS4" + signableRequest.getSecretKey()).getBytes("UTF8"));
			final byte[] kRegion = hmacSha256(signableRequest.getRegion(), kDate);
			final byte[] kService = hmacSha256(signableRequest.getServiceName(), kRegion);
			final byte[] kSigning = hmacSha256("aws4_request", kService);
			final byte[] signatureBytes = hmacSha256(stringToSign, kSigning);
			final Formatter formatter = new Formatter();
			for (final byte b : signatureBytes) {
				// For a negative byte, %02x prints its unsigned value, so every byte yields
				// exactly two lowercase hex digits.
				formatter.format("%02x", b);
			}
			result = formatter.toString();
		} catch (final Exception e) {
			Logger2.error(logTag, "", e);
		}
		return result;
	}

	private static String buildSignature(final SignableRequest signableRequest) {
		final String canonicalRequest = canonicalRequest(signableRequest);

		final String hashedCanonicalRequest = sha256Hex(canonicalRequest);

		final String StringToSign = stringToSign(formatAmzDate(signableRequest.getDate()), formatDateStamp(signableRequest.getDate()), hashedCanonicalRequest, signableRequest);

		final String signature = computeSignature(formatDateStamp(signableRequest.getDate()), signableRequest, StringToSign);

		return signature;
	}

	static String authorizationHeader(final SignableRequest signableRequest) {
		final String signature = trySignature(signableRequest);

		// A failed signature gives a null header rather than an unsigned one.
		if (signature == null)
			return null;

		final StringBuilder pAuthorization = new StringBuilder();
		// The credential scope and SignedHeaders list repeat what was signed, so they come from
		// the same date stamp and header set used for the signature.
		pAuthorization.append("AWS4-HMAC-SHA256" + " " + "Credential=" + signableRequest.getAccessKey() + "/" + formatDateStamp(signableRequest.getDate()) + "/"
				+ signableRequest.getRegion() + "/" + signableRequest.getServiceName() + "/" + "aws4_request" + ", SignedHeaders=" + signedHeaderNames(signableRequest) + ", Signature="
				+ signature);

		return pAuthorization.toString();
	}

	private static String trySignature(final SignableRequest signableRequest) {
		String signature = null;
		try {
			signature = buildSignature(signableRequest);
		} catch (final Exception e) {
			Logger2.error(logTag, "", e);
		}
		return signature;
	}
}
