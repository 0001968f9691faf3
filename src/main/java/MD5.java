/*
 * Hashes data fed in pieces through one MessageDigest kept for the object's life. A JVM without
 * MD5 makes the constructor throw IllegalStateException.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/********************************
* MD5摘要: update()加入数据, md5final()写出16字节的摘要,
* dumpBytes()把摘要转成32位小写十六进制串。摘要由java.security.MessageDigest计算。
*/
class MD5
{
	private MessageDigest m_Digest;

	public MD5()
	{
		try
		{
			m_Digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// 加入b的前iLen个字节
	public void update(byte[] b, int iLen)
	{
		m_Digest.update(b, 0, iLen);
	}

	public void md5final(byte[] digest)
	{
		// digest() also resets the digest, so the object can hash again. The target array needs at
		// least 16 bytes.
		System.arraycopy(m_Digest.digest(), 0, digest, 0, 16);
	}

	public String dumpBytes(byte[] digest)
	{
		return HexFormat.of().formatHex(digest);
	}
}
