package net.garnelia.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * NTLMv2 client (MS-NLMP) with extended session security, key exchange, 128-bit sealing and
 * signing. One instance holds one authentication and the message security context that follows it:
 * seal_message and sign_message protect what the client sends, unseal_message and
 * verify_signature read what the server sends, each direction keeping its own RC4 stream and
 * sequence number.
 */
public class NTLM {
	private static final int NEGOTIATE_UNICODE = 0x00000001;
	private static final int REQUEST_TARGET = 0x00000004;
	private static final int NEGOTIATE_SIGN = 0x00000010;
	private static final int NEGOTIATE_SEAL = 0x00000020;
	private static final int NEGOTIATE_NTLM = 0x00000200;
	private static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
	private static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
	private static final int NEGOTIATE_TARGET_INFO = 0x00800000;
	private static final int NEGOTIATE_128 = 0x20000000;
	private static final int NEGOTIATE_KEY_EXCH = 0x40000000;
	private static final int NEGOTIATE_56 = 0x80000000;
	private static final int FLAGS = NEGOTIATE_UNICODE | REQUEST_TARGET | NEGOTIATE_SIGN | NEGOTIATE_SEAL | NEGOTIATE_NTLM
			| NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_EXTENDED_SESSIONSECURITY | NEGOTIATE_TARGET_INFO | NEGOTIATE_128
			| NEGOTIATE_KEY_EXCH | NEGOTIATE_56;

	private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

	public String targetInfoNBComputerName = "";
	public String targetInfoNBDomainName = "";
	public String targetInfoDNSComputerName = "";
	public String targetInfoDNSDomainName = "";

	private int serverFlags;
	private byte[] serverChallenge;
	private byte[] targetInfo = new byte[0];
	private byte[] timestamp;

	private byte[] clientSigningKey;
	private byte[] serverSigningKey;
	private RC4 clientSealingHandle;
	private RC4 serverSealingHandle;
	private int clientSeqNum = 0;

	public byte[] createType1Message(String domain, String workstation) {
		byte[] domainBytes = domain == null ? new byte[0] : domain.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
		byte[] workstationBytes = workstation == null ? new byte[0] : workstation.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
		byte[] msg = new byte[32 + domainBytes.length + workstationBytes.length];
		System.arraycopy(SIGNATURE, 0, msg, 0, 8);
		WriteBuffer.enc_uint32le(1, msg, 8);
		WriteBuffer.enc_uint32le(FLAGS, msg, 12);
		int offset = 32;
		offset = writeSecurityBuffer(msg, 16, domainBytes, offset);
		writeSecurityBuffer(msg, 24, workstationBytes, offset);
		return msg;
	}

	/**
	 * Reads the server challenge, the negotiated flags and the target info, whose names are kept
	 * in the targetInfo fields (the DNS domain name is what a retry with the server's domain uses).
	 */
	public void decodeType2Message(byte[] msg) {
		serverFlags = ReadBuffer.dec_uint32le(msg, 20);
		serverChallenge = ReadBuffer.readBytes(msg, 24, 8);
		int infoLength = ReadBuffer.dec_uint16le(msg, 40) & 0xffff;
		int infoOffset = ReadBuffer.dec_uint32le(msg, 44);
		targetInfo = ReadBuffer.readBytes(msg, infoOffset, infoLength);

		int p = 0;
		while (p + 4 <= targetInfo.length) {
			int avId = ReadBuffer.dec_uint16le(targetInfo, p) & 0xffff;
			int avLen = ReadBuffer.dec_uint16le(targetInfo, p + 2) & 0xffff;
			if (avId == 0)
				break;
			byte[] value = ReadBuffer.readBytes(targetInfo, p + 4, avLen);
			switch (avId) {
				case 1: targetInfoNBComputerName = new String(value, StandardCharsets.UTF_16LE); break;
				case 2: targetInfoNBDomainName = new String(value, StandardCharsets.UTF_16LE); break;
				case 3: targetInfoDNSComputerName = new String(value, StandardCharsets.UTF_16LE); break;
				case 4: targetInfoDNSDomainName = new String(value, StandardCharsets.UTF_16LE); break;
				case 7: timestamp = value; break;
			}
			p += 4 + avLen;
		}
	}

	/**
	 * Builds the NTLMv2 response and, with key exchange, a random session key sent RC4-encrypted
	 * under the key exchange key. The signing and sealing keys of both directions derive from it.
	 */
	public byte[] createType3Message(String user, String password, String workstation, String domain) {
		if (user == null) user = "";
		if (password == null) password = "";
		if (domain == null) domain = "";
		if (workstation == null) workstation = "";

		byte[] responseKey = hmacMD5(md4(password.getBytes(StandardCharsets.UTF_16LE)),
				(user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));

		byte[] clientChallenge = random(8);
		byte[] time = timestamp;
		if (time == null) {
			time = new byte[8];
			long filetime = (System.currentTimeMillis() + 11644473600000L) * 10000L;
			for (int i = 0; i < 8; i++)
				time[i] = (byte) (filetime >>> (8 * i));
		}

		byte[] temp = new byte[28 + targetInfo.length + 4];
		temp[0] = 1;
		temp[1] = 1;
		System.arraycopy(time, 0, temp, 8, 8);
		System.arraycopy(clientChallenge, 0, temp, 16, 8);
		System.arraycopy(targetInfo, 0, temp, 28, targetInfo.length);

		byte[] ntProofStr = hmacMD5(responseKey, concat(serverChallenge, temp));
		byte[] ntResponse = concat(ntProofStr, temp);
		byte[] lmResponse = concat(hmacMD5(responseKey, concat(serverChallenge, clientChallenge)), clientChallenge);
		byte[] keyExchangeKey = hmacMD5(responseKey, ntProofStr);

		byte[] exportedSessionKey = keyExchangeKey;
		byte[] encryptedSessionKey = new byte[0];
		if ((serverFlags & NEGOTIATE_KEY_EXCH) != 0) {
			exportedSessionKey = random(16);
			encryptedSessionKey = new byte[16];
			new RC4(keyExchangeKey).update(exportedSessionKey, 0, 16, encryptedSessionKey, 0);
		}

		clientSigningKey = md5(concat(exportedSessionKey, "session key to client-to-server signing key magic constant\0".getBytes(StandardCharsets.US_ASCII)));
		serverSigningKey = md5(concat(exportedSessionKey, "session key to server-to-client signing key magic constant\0".getBytes(StandardCharsets.US_ASCII)));
		clientSealingHandle = new RC4(md5(concat(exportedSessionKey, "session key to client-to-server sealing key magic constant\0".getBytes(StandardCharsets.US_ASCII))));
		serverSealingHandle = new RC4(md5(concat(exportedSessionKey, "session key to server-to-client sealing key magic constant\0".getBytes(StandardCharsets.US_ASCII))));
		clientSeqNum = 0;

		byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_16LE);
		byte[] userBytes = user.getBytes(StandardCharsets.UTF_16LE);
		byte[] workstationBytes = workstation.getBytes(StandardCharsets.UTF_16LE);

		byte[] msg = new byte[64 + lmResponse.length + ntResponse.length + domainBytes.length + userBytes.length
				+ workstationBytes.length + encryptedSessionKey.length];
		System.arraycopy(SIGNATURE, 0, msg, 0, 8);
		WriteBuffer.enc_uint32le(3, msg, 8);
		int offset = 64;
		offset = writeSecurityBuffer(msg, 12, lmResponse, offset);
		offset = writeSecurityBuffer(msg, 20, ntResponse, offset);
		offset = writeSecurityBuffer(msg, 28, domainBytes, offset);
		offset = writeSecurityBuffer(msg, 36, userBytes, offset);
		offset = writeSecurityBuffer(msg, 44, workstationBytes, offset);
		writeSecurityBuffer(msg, 52, encryptedSessionKey, offset);
		WriteBuffer.enc_uint32le(FLAGS & serverFlags, msg, 60);
		return msg;
	}

	/**
	 * Encrypts a message on the client's RC4 stream. The sequence number is left for sign_message,
	 * which must follow for the same message.
	 */
	public byte[] seal_message(byte[] message) {
		byte[] sealed = new byte[message.length];
		clientSealingHandle.update(message, 0, message.length, sealed, 0);
		return sealed;
	}

	/**
	 * The 16-byte signature: version 1, the first 8 bytes of HMAC-MD5 over the sequence number and
	 * the message, encrypted on the same RC4 stream, and the sequence number, which then moves on.
	 */
	public byte[] sign_message(byte[] message) {
		byte[] signature = makeSignature(clientSigningKey, clientSealingHandle, clientSeqNum, message);
		clientSeqNum++;
		return signature;
	}

	public byte[] unseal_message(byte[] message) {
		byte[] plain = new byte[message.length];
		serverSealingHandle.update(message, 0, message.length, plain, 0);
		return plain;
	}

	/**
	 * Computes the signature the server gave the message with this sequence number. Its checksum
	 * is encrypted on the server's RC4 stream, which keeps that stream in step for the next message.
	 */
	public byte[] verify_signature(byte[] message, int seqNum) {
		return makeSignature(serverSigningKey, serverSealingHandle, seqNum, message);
	}

	private static byte[] makeSignature(byte[] signingKey, RC4 sealingHandle, int seqNum, byte[] message) {
		byte[] seq = new byte[4];
		WriteBuffer.enc_uint32le(seqNum, seq, 0);
		byte[] checksum = new byte[8];
		System.arraycopy(hmacMD5(signingKey, concat(seq, message)), 0, checksum, 0, 8);
		byte[] signature = new byte[16];
		WriteBuffer.enc_uint32le(1, signature, 0);
		sealingHandle.update(checksum, 0, 8, signature, 4);
		System.arraycopy(seq, 0, signature, 12, 4);
		return signature;
	}

	private static int writeSecurityBuffer(byte[] msg, int at, byte[] data, int offset) {
		WriteBuffer.enc_uint16le((short) data.length, msg, at);
		WriteBuffer.enc_uint16le((short) data.length, msg, at + 2);
		WriteBuffer.enc_uint32le(offset, msg, at + 4);
		System.arraycopy(data, 0, msg, offset, data.length);
		return offset + data.length;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	private static byte[] md4(byte[] data) {
		MD4Digest digest = new MD4Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[16];
		digest.doFinal(out, 0);
		return out;
	}

	@SneakyThrows
	private static byte[] md5(byte[] data) {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	@SneakyThrows
	private static byte[] hmacMD5(byte[] key, byte[] data) {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}
}
