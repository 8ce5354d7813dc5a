package anetwork.channel.ssl;

import anetwork.channel.aidl.ssl.ParcelableSslPublickey;

/**
 * Contract for SSL checking: a mode, certificate check and public key lookup.
 */
public interface ISslCallback {
	/**
	 * 该SSL校验集合名称
	 */
	public int sslMode();
	
	/**
	 * 校验证书
	 * @param certification 证书
	 * @param seqnum 版本号
	 */
	public int putCertificate(byte[] certification, int seqnum);
	
	/**
	 * 获取公钥信息
	 */
	public ParcelableSslPublickey getPublicKey();
}
